/*
 * DEBUG is a public mutable static, true from class load, so any code can silence both methods for
 * the whole JVM at once.
 */
package com.WellaTra.upgrade;

/**
 * 调试输出：DEBUG为true时才打印
 */
public class Debug {

	public static boolean DEBUG = true;

	public static void prtOut(Object o) {
		if (DEBUG)
			System.out.println(o);
	}

	public static void prtErr(Object o) {
		if (DEBUG)
			System.err.println(o);
	}
}
