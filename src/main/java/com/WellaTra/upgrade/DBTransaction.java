/*
 * Owns one connection, opened in the constructor, plus a slot stmt for the most recent statement
 * made through it. closeStmt() and close() act on that slot only. A caller runs queries or
 * updates, calls closeStmt() between them if it likes, then commit() or rollback() when
 * auto-commit is off, and finally close().
 */
package com.WellaTra.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 一个数据库连接；transaction为true时关闭自动提交，由调用者提交或回滚
 */
public class DBTransaction {

	private Connection conn;

	private Statement stmt;

	private Statement stmt1;

	public DBTransaction(boolean transaction) {
		try {
			conn = Connector.initConnection();
			conn.setAutoCommit(!transaction);
		} catch (Exception e) {
			// A connection failure is rethrown unchecked with the cause kept, so callers'
			// signatures need not declare it.
			throw new IllegalStateException("数据库连接失败:" + e.getMessage(), e);
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public Statement getStatement() throws SQLException {
		// Each call replaces stmt without closing the statement it held, so only the latest one is
		// later closed by closeStmt() or close().
		stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		return stmt;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return getStatement().executeQuery(sql);
	}

	/** 结果集所用的语句不随closeStmt()关闭 */
	public ResultSet executeQuery1(String sql) throws SQLException {
		stmt1 = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		return stmt1.executeQuery(sql);
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		// Stored in the same slot as plain statements, so closeStmt() also closes a prepared
		// statement.
		stmt = ps;
		return ps;
	}

	public int executeUpdate(String sql) throws SQLException {
		stmt = conn.createStatement();
		return stmt.executeUpdate(sql);
	}

	public void closeStmt() {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Clearing the slot keeps close() from closing the same statement a second time.
		stmt = null;
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		Connector.close(conn, stmt);
	}
}
