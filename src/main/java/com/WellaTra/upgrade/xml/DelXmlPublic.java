/*
 * Provides database helpers for an XML data upgrade: running queries whose result set is kept in
 * one static field, describing that result set's columns, listing and emptying tables, and
 * converting values between objects, serialized bytes, ISO8859_1 strings and hexadecimal text. A
 * caller first runs setResultSet, setRsBySql or getMaxCount, which store their result in grs.
 * getElements then reads column metadata from that same result set, and closeRsPsp closes and
 * clears it. Because grs is static, all instances share it, so a new query replaces one another
 * caller may still be reading. All database access goes through the transaction returned by
 * getTransaction().
 */
package com.WellaTra.upgrade.xml;

import com.WellaTra.upgrade.Config;
import com.WellaTra.upgrade.DBTransaction;
import com.WellaTra.upgrade.Debug;
import com.WellaTra.upgrade.DelPublic;
import com.WellaTra.upgrade.IDelegate;
import com.WellaTra.upgrade.Uvo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DelXmlPublic extends IDelegate {
	/**
	 * Holds the most recent query result; the query methods set it, getElements reads it and
	 * closeRsPsp closes it.
	 */
	private static ResultSet grs;

	/**
	 * Scratch buffer that each bytes2HEX call replaces.
	 */
	private StringBuffer buffer;

	// 16进制字符对应表
	private static char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public DelXmlPublic() {
	}

	// 创建结果集对象,参数：表名
	public ResultSet setResultSet(String table) throws Exception {
		String sql = "select * from " + table;
		grs = getTransaction().executeQuery1(sql);
		return grs;
	}
	
	public static String conver2Valid(String name){
		
		return name;
	}
	
	// 去掉字符串中的反斜杠
	public static String conver2ValidSql(String name){
		if(name==null || name.trim().equals("")) return name;
		// replaceAll takes a regex, so the pattern "\\\\" matches a single backslash; every
		// backslash is removed, e.g. a\b becomes ab.
		if(name.indexOf("\\")!=-1) name = name.replaceAll("\\\\","");
		return name;
	}

	// 创建结果集对象,参数：表名，开始条数，条数，排序
	public ResultSet setResultSet(String table, int fromRow, int toRow, String order) throws Exception {
		// Example: setResultSet("t", 20, 10, "id") builds "select * from t order by id  limit
		// 20,10"; a null or blank order leaves out the order by clause, and both numbers are
		// copied into the limit clause as given.
		String orderby = order != null && !"".equals(order.trim()) ? (" order by " + order + " ") : "";
		 String sql ="select * from "+table+orderby+" limit "+fromRow+","+toRow;

		grs = getTransaction().executeQuery1(sql);

		return grs;
	}

	public int getMaxCount(String table) throws Exception {
		String sql = "select count(*) from " + table;

		grs = getTransaction().executeQuery1(sql);
		// An empty result yields 0 rather than an exception.
		if (grs.next()) {
			return grs.getInt(1);
		}
		return 0;
	}

	// 创建结果集对象（参数：SQL)
	public ResultSet setRsBySql(String sql) throws Exception {
		grs = getTransaction().executeQuery1(sql);

		return grs;
	}

	// 关闭结果集
	public void closeRsPsp() {
		// Errors on close are swallowed so cleanup never throws; grs is set to null only when
		// close succeeds.
		try {
			if (grs != null) {
				grs.close();
				grs = null;
			}
		} catch (Exception e) {
		}
	}

	// 返回表中字段详细信息,参数：表名
	public Collection getElements(String table) throws Exception {
		// Needs a prior query: it reads the metadata of whatever result set grs holds at that
		// moment, and the table name is not used for the lookup.
		return getColumns(table, grs);
	}

	// 返回表字段信息的二维集合,参数：表名，所得到的结果集
	private Collection getColumns(String tabName, ResultSet rs) throws Exception {
		Collection coll = new ArrayList();
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			Uvo uvo = new Uvo();
			String columnName = rsmd.getColumnName(i + 1);
			String columnType = getType(rsmd.getColumnType(i + 1));
			String columnTypeName = rsmd.getColumnTypeName(i + 1);
			// Config.AutoIncrease is matched as a comma-wrapped, case-insensitive list, so it must
			// begin and end with commas for its first and last names to match; e.g. ",id," skips a
			// column named ID.
			if (Config.AutoIncrease.toLowerCase().indexOf("," + columnName.toLowerCase() + ",") != -1) {
				continue; // 过滤自动增长表ID
			}

			String columnLen = String.valueOf(rsmd.getColumnDisplaySize(i + 1));
			String precision = String.valueOf(rsmd.getPrecision(i + 1));
			int isnull = rsmd.isNullable(i + 1);
			// Any column whose name contains lowercase "id" gets 390 added to its JDBC nullability
			// code, e.g. columnNullable 1 becomes 391, and the sum is stored as property.
			if (columnName.indexOf("id") != -1) {
				isnull += 390;
			}

			String scale = String.valueOf(rsmd.getScale(i + 1));

			// 作为一列,形成二维集合
			uvo.setString("enname", columnName);
			uvo.setString("type1", columnType);
			uvo.setString("typename", columnTypeName);
			// For type code "17" the length comes from precision and scale: precision 10 with
			// scale 2 gives "10,2", and scale 255 gives just the precision; all other types use
			// the display size.
			if (columnType != null && columnType.trim().equals("17")) {
				if (scale.equals("255"))
					uvo.setString("length", precision);
				else
					uvo.setString("length", precision + "," + scale);
			} else
				uvo.setString("length", columnLen);
			uvo.setInt("property", isnull);
			coll.add(uvo);
		}
		return coll;
	}

	// 将数据类型编号转为字符串
	private String getType(int typeNum) throws Exception {

		return String.valueOf(typeNum);

	}

	// 是否二进制类型(-4、-3、-2)，这些列导出为16进制
	public static boolean isBinary(String type) {
		// The type is the numeric JDBC code as text, as getType produces; wrapping both sides in
		// commas stops "2" from matching inside "-2".
		return ",-4,-3,-2,".indexOf("," + type + ",") != -1;
	}

	// 返回表名的集合，参数（模式名，表名匹配模式，表的类型）
	public Collection getTables(String schema, String tablemask, String types[]) throws Exception {
		ResultSet results = null;
		String catalog = null;

		Collection coll = new ArrayList();
		Connection con = getTransaction().getConnection();
		DatabaseMetaData dma = con.getMetaData();
		// On DB2, names come from the first column of syscat.tables and the schema, mask and types
		// arguments are ignored; otherwise JDBC getTables filters by them and column 3 holds the
		// table name.
		if (Config.dataBase.equalsIgnoreCase("DB2")) {
			String sql = "select * from syscat.tables";
			PreparedStatement ps = con.prepareStatement(sql);
			results = ps.executeQuery();
			while (results.next()) {
				coll.add(results.getString(1));
			}
			ps.close();
		} else {
			results = dma.getTables(catalog, schema, tablemask, types);
			while (results.next()) {
				coll.add(results.getString(3));
			}
		}

		results.close();
		// When the database reports no tables, Config.tables is used instead; Arrays.asList gives
		// a fixed-size list, so callers cannot add to it.
		if (coll.size() < 1 && Config.tables.length > 0) {
			coll = Arrays.asList(Config.tables);
		}
		return coll;
	}

	public void clearData() throws Exception {
		String[] types = { "TABLE" };
		Collection tables = getTables(null, "%", types);
		if (tables == null || tables.size() < 1) {
			throw new Exception("得不到数据库中的表");
		}
		Iterator it = tables.iterator();
		while (it.hasNext()) {
			// Each delete runs and has its statement closed before the next table, so a failing
			// table throws and stops the loop before the remaining tables.
			String sql = "delete from " + it.next();
			getTransaction().executeUpdate(sql);
			getTransaction().closeStmt();
		}
	}

	public void clearData(Collection tables) throws Exception {
		if (tables == null || tables.size() < 1) {
			throw new Exception("得不到数据库中的表");
		}
		// All truncates go in one JDBC batch; the finally block closes the statement even if the
		// batch fails, and the log shows how many statements ran.
		Statement st = getTransaction().getConnection().createStatement();
		Iterator it = tables.iterator();
		while (it.hasNext()) {
			String sql = "truncate table " + it.next();
			st.addBatch(sql);
		}

		int[] count;
		try {
			count = st.executeBatch();
		} finally {
			st.close();
		}
		Debug.prtOut("truncate " + count.length);
	}

	// 读取表字段的元数据，返回的集合为空
	private Collection getColumns(String schema, String tableNames, String columnNames) throws Exception {
		ResultSet results = null;
		String catalog = null;

		Collection coll = new ArrayList();
		try {
			Connection con = getTransaction().getConnection();
			DatabaseMetaData dma = con.getMetaData();
			results = dma.getColumns(catalog, schema, tableNames, columnNames);
			ResultSetMetaData rsmd = results.getMetaData();
			int columnCount = rsmd.getColumnCount();
			int i = 1;
			while (results.next()) {
			}

			results.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return coll;
	}

	/**
	 * Each of these three returns the current system time as the matching JDBC type.
	 */
	public static Date getDateValue() {
		return new Date(System.currentTimeMillis());
	}

	public static java.sql.Time getTimeValue() {
		return new java.sql.Time(System.currentTimeMillis());
	}

	public static Timestamp getTimestampValue() {
		return new Timestamp(System.currentTimeMillis());
	}

	// 数值和字符串直接转为字符串，其他对象序列化后按ISO8859_1转为字符串
	public String object2String(Object o) throws Exception {

		// null becomes an empty string, so it cannot be told apart from an empty String value.
		if (o == null)
			return "";
		if (o instanceof Integer)
			return String.valueOf(o);
		if (o instanceof Long)
			return String.valueOf(o);
		if (o instanceof Float)
			return String.valueOf(o);
		if (o instanceof Double)
			return String.valueOf(o);
		if (o instanceof BigDecimal)
			return String.valueOf(o);
		if (o instanceof String)
			return String.valueOf(o);
		// Any other object goes through Java serialization and must be Serializable, or
		// writeObject throws.
		ByteArrayOutputStream baos = null; // 实例化内存缓冲流
		ObjectOutputStream oos = null; // 实例化对象输出流
		byte[] byteObj = null;
		String strObj = null;
		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		byteObj = baos.toByteArray();
		// ISO8859_1 maps each byte value 0-255 to exactly one char, so string2Object can recover
		// the same bytes with getBytes("ISO8859_1").
		strObj = new String(byteObj, "ISO8859_1");
		return strObj;
	}

	// 将一个对象序列化成字节数组
	public byte[] object2Bytes(Object o) throws Exception {
		ByteArrayOutputStream baos = null; // 实例化内存缓冲流
		ObjectOutputStream oos = null; // 实例化对象输出流
		byte[] byteObj = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			byteObj = baos.toByteArray();
		} catch (Exception e) {
			System.err.println("object2Bytes出错：");
			e.printStackTrace();
			// The error is printed and then rethrown, so callers still see the failure.
			throw e;

		}
		return byteObj;
	}

	// 将一个序列化后的字符串还原为对象
	public Object string2Object(String o) throws Exception {
		ByteArrayInputStream bais = null; // 实例化字节数组输入流
		ObjectInputStream ois = null; // 实例化ObjectInputStream类
		// Expects text from object2String's serialization branch; text from its number or string
		// branches is not a serialized stream, and readObject fails on it.
		byte[] byteObj = o.getBytes("ISO8859_1"); // 将字符串转换为字节组
		Object obj = null;
		bais = new ByteArrayInputStream(byteObj); // 创建字节输入流
		ois = new ObjectInputStream(bais); // 对象输入流
		obj = ois.readObject();
		return obj;
	}

	// 将一个字节数组还原
	public Object bytes2Object(byte[] o) throws Exception {
		ByteArrayInputStream bais = null; // 实例化字节数组输入流
		ObjectInputStream ois = null; // 实例化ObjectInputStream类

		byte[] byteObj = o;

		Object obj = null;

		bais = new ByteArrayInputStream(byteObj); // 创建字节输入流

		ois = new ObjectInputStream(bais); // 对象输入流

		obj = ois.readObject();

		return obj;
	}

	/**
	 * 字节数组转16进制字符串
	 * 
	 * @param ib
	 * @return
	 */
	public String bytes2HEX(byte[] ib) {
		// Each call starts a new buffer and adds two characters per byte, so an empty array gives
		// an empty string.
		buffer = new StringBuffer();
		for (int i = 0; i < ib.length; i++) {
			buffer.append(byte2HEX(ib[i]));
		}
		return buffer.toString();
	}

	public String byte2HEX(byte ib) {

		char[] ob = new char[2];
		// The byte is widened to a sign-extended int before shifting; masking with 0x0F keeps only
		// the high nibble, e.g. (byte)0xA5 gives 'A' then '5'.
		ob[0] = Digit[(ib >>> 4) & 0X0F];
		ob[1] = Digit[ib & 0X0F];

		return new String(ob);
	}

	// 16进制字符串转为字节数组

	public byte[] HEX2bytes(String s) {

		char[] c = s.toCharArray();
		if (c.length % 2 != 0) {
			return new byte[1];// 如不是偶数返回一个字节的数组
		}
		byte[] b = new byte[c.length / 2];
		byte b0;
		byte b1;
		int j = 0;
		for (int i = 0; i < c.length; i += 2) {

			// Prefixing "0" keeps each parsed value within 0-15, which fits Byte.parseByte;
			// lower-case a-f also parse, other characters throw NumberFormatException. Example:
			// "3A" gives 3 and 10, which combine to 0x3A.
			b0 = Byte.parseByte("0" + c[i], 16);
			b1 = Byte.parseByte("0" + c[i + 1], 16);
			b[j++] = (byte) ((b0 << 4) | b1); // 高4位和低4位合成一个字节
		}

		return b;

	}

	// 列出目录下的文件，sFilter不为空时只列出子目录
	private File[] getFileObject(String path, final String sFilter) {
		File dir = null;
		// A null path falls back to the root of drive C.
		if (path == null)
			path = "c:\\";
		dir = new File(path);

		File[] files = null;
		// Any non-null sFilter, whatever its value, switches to directories only; listFiles
		// returns null when the path is not a readable directory.
		if (sFilter != null) {
			FileFilter filter = new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory();
				}
			};
			// 使用过滤接口的accept方法过滤，
			files = dir.listFiles(filter);

		} else
			files = dir.listFiles();

		return files;
	}

	

	/**
	 * Drops the hex buffer when the object is finalized.
	 */
	public void finalize() {
		buffer = null;
	}

	/**
	 * Manual check that opens its own transaction, prints each column name of table test and then
	 * the column count, and closes the transaction.
	 */
	public static void main2(String[] args) throws Exception {
		DBTransaction tran = new DBTransaction(false);
		Statement stmt = tran.getStatement();
		ResultSet rs = stmt.executeQuery("select * from test");
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			Debug.prtOut(rsmd.getColumnName(i + 1));
		}
		Debug.prtOut(colCount);
		tran.close();
	}

	/**
	 * Compares DelPublic.HEX2bytes called directly with the result of dymInvoke given the class
	 * name, method name, parameter types and argument, printing both as strings.
	 */
	public static void test2(String[] args) throws Exception {
		DelPublic pub = new DelPublic();
		String className = "org.del.DelPublic";
		String methodName = "HEX2bytes";
		Class[] paras = { String.class };
		Object[] values = { "12334567" };

		byte[] bytes = DelPublic.HEX2bytes("12334567");
		Debug.prtOut("实际调用：" + new String(bytes));
		Object o = pub.dymInvoke(className, methodName, paras, values);
		Debug.prtOut("动态调用：" + new String((byte[]) o));
	}

	public static void main(String[] args) throws Exception {
		// Neither input contains a backslash, so both strings are printed unchanged.
		Debug.prtOut(conver2ValidSql("你好>"));
		Debug.prtOut(conver2Valid("a>a"));
	}
}
