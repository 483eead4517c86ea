/*
 * Generates SQL script text and writes it to files. createTableSql walks the column Uvos and asks
 * buildCrtCoreSql for one aligned column line each, and remarkDB builds a header banner whose
 * lines printLen pads to a fixed width. writeToFile(module, buf) writes a buffer to
 * filepath/module.sql, records the path in filepaths and then empties the buffer. appendToFile
 * keeps one static stream shared by all instances and reopens it only when the file name changes.
 */
package com.WellaTra.upgrade.xml;

import com.WellaTra.upgrade.IDelegate;
import com.WellaTra.upgrade.Uvo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

public class DelWriteSql extends IDelegate {

	/**
	 * Banner width in bytes, passed to printLen for every header line.
	 */
	private final int length = 62;

	/**
	 * 数据库类型
	 */
	private String dbtype;

	/**
	 * 文件导出的路径
	 */
	private String filepath;

	/**
	 * 文件导出的多个文件路径
	 */
	private String filepaths;

	private String start = "--";

	private String end = "--\n";

    private String sep=";";

	/**
	 * Static, so the open append stream and its file name are shared across all instances.
	 */
	private static PrintStream goHandle;

	private static String goFile;

	public DelWriteSql() {
		dbtype = "MYSQL Version 5.05";
	}

	public String getFilePath() {
		return filepath;
	}

	/**
	 * Iteration state lives in fields, so it is shared by every call on the same instance.
	 */
	private Uvo uvo1;

	private Iterator it1;

	public String createTableSql(String tabEN, Collection col) {
		if (col == null)
			return "";

		StringBuffer buf = new StringBuffer();
		String cn = "";
		String enname;
		String type;
		String len;
		String typename;
		String isnull;
		buf.append("\n");
		buf.append("create table ");
		buf.append(tabEN);
		buf.append("\n");
		buf.append(" (");
		buf.append("\n");
		int count = 0;
		// Every column except the last one is built with a trailing comma.
		for (it1 = col.iterator(); it1.hasNext();) {
			count++;
			uvo1 = (Uvo) it1.next();
			enname = uvo1.getString("enname");
			type = uvo1.getString("type1");
			len = uvo1.getString("length", "10");
			typename = uvo1.getString("typename", "char");
			isnull = uvo1.getString("property");
			if (count < col.size())
				buf.append(this.buildCrtCoreSql(enname, len, type, typename,
						isnull, cn, true));
			else
				buf.append(this.buildCrtCoreSql(enname, len, type, typename,
						isnull, cn, false));

		}
		/* 删除最后一个"," */
		buf.delete(buf.length() - 1, buf.length());
		buf.append("\n)");
		buf.append(sep);
		buf.append("\n\n");

		return buf.toString();
	}

	/**
	 * @param en
	 * @param cn
	 * @param len
	 * @param type
	 * @param isnull
	 */
	public String buildCrtCoreSql(String en, String len, String type,
			String typename, String isnull, String cn, boolean withComma) {
		// A column with any null argument, such as a missing "property", yields an empty string
		// and is left out of the statement.
		StringBuffer buf = new StringBuffer();
		String _t = "\t\t";

		if (en == null || len == null || type == null || isnull == null
				|| cn == null)
			return "";

		buf.append("\n");
		buf.append("   ");
		buf.append(en);

		// Names shorter than five characters get an extra tab to keep the type column aligned.
		if (en.trim().length() < 5)
			buf.append("\t\t\t");
		else
			buf.append("\t\t");

		if (type.equals("1") || type.equals("12")) { //如果是字符串参数
			buf.append(typename);
			buf.append("(");
			buf.append(len);
			buf.append(")");
		} else if (type.equals("-1") || type.equals("-5") || type.equals("5")
				|| type.equals("4") || type.equals("7") || type.equals("8")) {
			/* 整形参数或是小数类型 */
			buf.append(typename);
		} else if (type.equals("3")) {
			buf.append(typename);
			buf.append("(");
			buf.append(len);
			buf.append(")");
		} else if (type.equals("-4")) { //如果是带有二进制参数
			buf.append(typename);
		} else if (type.equals("000")) { //如果是日期类型
			buf.append("date");
		} else { //默认为字符串
			// Unrecognised types always become varchar(10), whatever length was given.
			buf.append("varchar");
			buf.append("(");
			buf.append(10);
			buf.append(")");
		}
		buf.append("\t\t");
		// A property containing "3" adds NOT NULL, and the trailing tabs shrink to one to keep
		// alignment; en "id", type "4", typename "int", property "3" with a comma gives "\n
		// id\t\t\tint\t\tNOT NULL,\t".
		if (isnull != null && isnull.indexOf("3") != -1) {
			buf.append("NOT NULL");
			_t = "\t";
		}
		if (withComma) {
			buf.append(",");
		}
		buf.append(_t);

		return buf.toString();
	}

	/**
	 * Opens in append mode and flushes on every call, so text reaches the file even though the
	 * stream stays open between calls.
	 */
	public static void appendToFile(String str, String filename)
			throws Exception {
		if (goHandle == null || !filename.equals(goFile)) {
			if (goHandle != null)
				goHandle.close();
			goHandle = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(filename, true)));
			goFile = filename;
		}
		goHandle.print(str);
		goHandle.flush();
	}

	/**
	 * Because goHandle is static, this closes the stream that every instance writes through.
	 */
	public void finalize() {
		if (goHandle != null)
			goHandle.close();
		goHandle = null;
	}

	public void writeToFile(String module, StringBuffer buf) throws Exception {
		if (filepath == null)
			throw new Exception("导出文件路径有误！");
		// filepath "/out" and module "user" give "/out/user.sql".
		String _fPath = filepath + File.separator + module + ".sql";

		if (!this.writeToFile(_fPath, buf.toString())) {
			throw new Exception("写文件出错！");
		}
		if (filepaths == null) {
			filepaths = "";
		}
		// Each written path is added between newlines; the buffer is cleared only after a
		// successful write.
		filepaths += "\n" + _fPath + "\n";
		buf.delete(0, buf.length());
	}

	/**
	 * @return
	 */
	public String remarkDB() {
		StringBuffer buf = new StringBuffer();

		buf.append(printLen(start, null, "=", length, end));
		buf.append(printLen(start, " Database name:  asdb V1.0", " ", length,
				end));
		buf.append(printLen(start, " DBMS name:      " + dbtype.toUpperCase(),
				" ", length, end));
		buf.append(printLen(start, " Created on:     " + DelXmlPublic.getTimestampValue(),
				" ", length, end));
		buf.append(printLen(start, " Created by:     jdoe", " ", length, end));
		buf.append(printLen(start, "", "=", length, end));

		return buf.toString();
	}

	/**
	 * 输出到文件
	 *
	 * @param path
	 * @param content
	 * @return
	 */
	public boolean writeToFile(String path, String content) {
		// Overwrites the file and returns false only when it cannot be opened; println adds a
		// final newline.
		PrintStream fileout = null;
		try {
			fileout = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(path)));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return false;
		}
		fileout.println(content);
		fileout.close();

		return true;
	}

	/**
	 * 根据开始和结束字符串，然后定义字符串长度输出定点字符串
	 *
	 * @param start
	 * @param content
	 * @param left
	 * @param len
	 * @param end
	 * @return
	 */
	public String printLen(String start, String content, String left, int len,
			String end) {

		if (content == null) {
			content = "";
		}
		if (left == null) {
			left = " ";
		}
		if (len < 0) {
			len = 1;
		}
		// Padding counts bytes in the platform charset, so multi-byte text gets less padding;
		// start "--", content "abc", left "=", len 5, end "--\n" give "--abc==--\n", and content
		// of len bytes or more is not padded.
		int i = content.getBytes().length;
		StringBuffer buff = new StringBuffer();

		buff.append(start);
		buff.append(content);
		for (int j = 0; j < len - i; j++) {
			buff.append(left);
		}
		buff.append(end);

		return buff.toString();
	}

	public static void main(String[] args) {

	}
}
