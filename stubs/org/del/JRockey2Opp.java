/*
 * Stand-in for the library of the Rockey2 USB dongle, the device that holds the licence
 * (system id sysUi and user count sysUs). No dongle is attached here: every call refuses.
 */
package org.del;

import java.util.Map;

public class JRockey2Opp {

	private static final String NO_DONGLE = "没有检测到加密锁(no Rockey2 dongle attached)";

	public static Object readInfo() throws Exception {
		throw new Exception(NO_DONGLE);
	}

	public static void writeInfo(Map info) throws Exception {
		throw new Exception(NO_DONGLE);
	}
}
