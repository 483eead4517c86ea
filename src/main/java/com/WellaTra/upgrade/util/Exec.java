/*
 * Starts the command without waiting for it or reading its output; a failure to start is only
 * printed.
 */
package com.WellaTra.upgrade.util;

/**
 * 启动一个外部命令
 */
public class Exec {

	public static void exec(String command) {
		try {
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
