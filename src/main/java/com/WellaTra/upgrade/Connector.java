/*
 * Opens a fresh JDBC connection from the settings in Config.p on each call. Its close methods
 * release result set, statement and connection in that order.
 */
package com.WellaTra.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 按配置的DRIVER、URL、USER、PASSWORD取得数据库连接
 */
public class Connector {

	public static Connection initConnection() throws Exception {
		// Loads the driver class by name so it registers itself with DriverManager; an unknown
		// DRIVER throws before any connect.
		Class.forName(Config.p.getProperty("DRIVER"));
		return DriverManager.getConnection(Config.p.getProperty("URL"),
				Config.p.getProperty("USER"), Config.p.getProperty("PASSWORD"));
	}

	public static void close(Connection conn, Statement st) {
		close(conn, null, st);
	}

	public static void close(Connection conn, ResultSet rs, Statement st) {
		// Null arguments are skipped; an exception from one close skips the closes after it and is
		// only printed.
		try {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
