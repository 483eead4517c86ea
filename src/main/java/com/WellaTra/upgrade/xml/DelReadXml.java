/*
 * Imports table rows from XML chunk files into the database through the transaction that IDelegate
 * supplies. The two createInsertSql methods read each chunk with readXmlData, which turns every
 * row element into a Uvo keyed by lowercased column names, shifts the primary key by the table's
 * current maximum and applies fixed values from colValMap. Tables with any binary column are
 * inserted row by row through buildInsBlobSql; the others get parameterised inserts built by
 * buildInsCoreSql. The fields maxPK, min and max are shared state: getMaxPkValue must run before
 * any rows are read, and setMaxMin tracks the range of the original key values that is returned as
 * {maxPK, max, min}.
 */
package com.WellaTra.upgrade.xml;

import com.WellaTra.upgrade.Debug;
import com.WellaTra.upgrade.IDelegate;
import com.WellaTra.upgrade.Uvo;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DelReadXml extends IDelegate {
	/**
	 * Cached connection; createInsertSql sets it, and buildInsBlobSql fetches it only if it is
	 * still null.
	 */
	Connection conn = null;

	java.sql.Statement stmt = null;

	/**
	 * Shared by the batch path of createInsertSql and by buildInsBlobSql, each of which reassigns
	 * and closes it.
	 */
	java.sql.PreparedStatement pstmt = null;

	DelXmlPublic pub = new DelXmlPublic();

	/**
	 * Largest primary key already in the table, added to every imported key so imported rows
	 * follow existing ones: existing max 120 and file key 5 give 125.
	 */
	long maxPK;

	/**
	 * Smallest and largest original key read from the files, with 0 meaning "not yet set"; they
	 * are reset only when the first chunk is read, so the range spans all chunks of a table.
	 */
	long min;

	long max;

	org.jdom.input.SAXBuilder sb = new org.jdom.input.SAXBuilder(false);

	org.jdom.Document doc;

	public DelReadXml() {
		this.maxPK = 0L;
		this.min = 0L;
		this.max = 0L;
		// 导入文件不解析外部实体
		this.sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		this.sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Also skips fetching an external DTD, so parsing needs nothing beyond the chunk file
		// itself.
		this.sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Runs only if the garbage collector finalizes the object; it just drops references and zeroes
	 * the counters.
	 */
	public void finalize() {
		conn = null;
		stmt = null;
		pstmt = null;
		pub = null;
		sb = null;
		doc = null;
		maxPK = 0L;
		min = 0L;
		max = 0L;
	}

	/**
	 * An aggregate query always returns one row; on an empty table max() is SQL NULL, which
	 * getLong reads as 0, so keys are then imported unchanged.
	 */
	private void getMaxPkValue(String table, String pk) throws Exception {
		String sql = "select max(" + pk + ") from " + table;
		java.sql.ResultSet rs = this.getTransaction().executeQuery(sql);
		// Reset before reading so a missing row cannot leave the previous table's maximum in
		// place.
		maxPK = 0L;
		if (rs.next())
			maxPK = rs.getLong(1);
		rs.close();
		this.getTransaction().closeStmt();
	}

	/**
	 * @param table
	 * @return
	 * @throws Exception
	 */
	private Collection readXmlData(String table, int index, String path,
			String pk, Map colValMap) throws Exception {
		// Parses one chunk into a list of Uvo rows, or returns null when the chunk file does not
		// exist, which callers treat as the end of the import.
		Collection coll = null;
		// Index 0 maps to path/table.xml and index 3 to path/table3.xml, matching the names
		// DelWriteXml writes.
		String filepath = path + "/" + table + (index != 0 ? "" + index : "")
				+ ".xml";
		File f = new File(filepath);
		if (!f.exists()) {
			return null;
		}

		try {
			doc = sb.build(new java.io.File(filepath));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		org.jdom.Element root = doc.getRootElement();
		org.jdom.Element elms = null;
		org.jdom.Element elms1 = null;
		// Only direct children named exactly like the table count as rows; any other element is
		// ignored.
		List list = root.getChildren(table);

		List list1;
		coll = new ArrayList();
		Uvo uvo = null;
		if (index == 0) {
			max = 0;
			min = 0;
		}
		for (int i = 0; i < list.size(); i++) {
			elms = (org.jdom.Element) list.get(i);
			list1 = elms.getChildren();
			uvo = new Uvo();
			for (int j = 0; j < list1.size(); j++) {
				elms1 = (org.jdom.Element) list1.get(j);
				String name = elms1.getName().toLowerCase();
				String value = elms1.getText();
				// A key column counts as given only when pk is non-null, non-empty and not the
				// text "null", the same test the callers use.
				if (pk != null && !pk.equals("") && !pk.equalsIgnoreCase("null")) {
					if (name.equalsIgnoreCase(pk)) {
						// The original value feeds the range before it is shifted, so file value
						// "7" with maxPK 100 records 7 and stores "107"; non-numeric key text
						// throws NumberFormatException and aborts the import.
						this.setMaxMin(Long.parseLong(value));
						value = String.valueOf(Long.parseLong(value) + maxPK);
					}
				}

				// Overrides are looked up by the lowercased name and applied after the shift, so
				// an override also wins over the key column.
				if (colValMap != null && colValMap.get(name) != null) {
					value = String.valueOf(colValMap.get(name));
				}

				uvo.setString(name, value);
			}
			coll.add(uvo);
		}

		return coll;
	}

	/**
	 * A zero field counts as unset and is seeded by the first value; keys 5, 2, 9 end with max 9
	 * and min 2.
	 */
	private void setMaxMin(long value) {
		max = max != 0 ? max : value;
		min = min != 0 ? min : value;

		max = Math.max(max, value);
		min = Math.min(min, value);
	}

	/**
	 * @param structs
	 * @param tabEN
	 * @return
	 * @throws Exception
	 */
	public long[] createInsertSql2(Collection structs, String tabEN,
			String path, String pk, Map colValMap) throws Exception {
		// structs holds one Uvo per column, with "enname" and "type1"; its order fixes the column
		// order of every insert, and each value is looked up in the row by enname.
		if (structs == null)
			throw new Exception("表结构为空");

		boolean isHasBlob = false;

		if (pk != null && !pk.equals("") && !pk.equalsIgnoreCase("null")) {
			this.getMaxPkValue(tabEN, pk);
		}
		String enname = "";
		StringBuffer buf1 = null;
		StringBuffer buf2 = null;
		String envalue = "";
		String type = "";
		Iterator it1 = structs.iterator();
		Uvo uvo1;
		// 当检测到有Blob大数据类型的数据，后期按不同方法处理
		while (it1.hasNext()) {
			uvo1 = (Uvo) it1.next();
			// A single binary column switches the whole table to the row-by-row binding in
			// buildInsBlobSql.
			if (DelXmlPublic.isBinary(uvo1.getString("type1", ""))) {
				isHasBlob = true;
				break;
			}
		}

		// 从n表每个表最多不能超过n个xml分块文件
		for (int i = 0; i < 1000; i++) {
			// Chunk 0 is always attempted; later chunks are read while their file exists, up to
			// index 999.
			if (i > 0) {
				File f = new File(path + "/" + tabEN + i + ".xml");
				if (!f.exists()) {
					break;
				}
			}

			Collection records = this.readXmlData(tabEN, i, path, pk, colValMap);
			if (records == null || records.size() < 1) {
				// A missing first file or a chunk with no rows ends the method with null instead
				// of the key range.
				return null;
			}

			int index = 0;
			if (isHasBlob) {
				Uvo uvo2;
				Map map;
				Uvo uvo3;
				for (Iterator it = records.iterator(); it.hasNext();) {
					// Placeholder numbering restarts at 1 for each row because JDBC parameters are
					// 1-based.
					index = 1;
					uvo2 = (Uvo) it.next();
					map = new HashMap();
					buf2 = new StringBuffer();
					buf2.append("values(");
					buf1 = new StringBuffer();
					buf1.append("insert into ");
					buf1.append(tabEN);
					buf1.append("(");

					for (Iterator it11 = structs.iterator(); it11.hasNext();) {
						uvo3 = new Uvo();
						uvo1 = (Uvo) it11.next();
						enname = uvo1.getString("enname");
						buf1.append("`" + enname + "`");
						buf1.append(",");
						buf2.append("?,");
						type = uvo1.getString("type1");
						envalue = uvo2.getString(enname);
						uvo3.setString("type", type);
						uvo3.setString("value", envalue);
						// Maps placeholder position to a Uvo holding the column type and the raw
						// text value.
						map.put(new Integer(index++), uvo3);
					}

					// Drops the trailing commas, giving for example "insert into t(`a`,`b`)
					// values(?,?)".
					buf1.delete(buf1.length() - 1, buf1.length());
					buf2.delete(buf2.length() - 1, buf2.length());
					buf2.append(")");
					buf1.append(") ");
					this.buildInsBlobSql(map, buf1.toString() + buf2.toString());
				}
			} else {

				for (Iterator it = records.iterator(); it.hasNext();) {
					Uvo uvo2 = (Uvo) it.next();
					List params = new ArrayList();
					buf2 = new StringBuffer();
					buf2.append("values(");
					buf1 = new StringBuffer();
					buf1.append("insert into ");
					buf1.append(tabEN);
					buf1.append("(");

					for (Iterator it11 = structs.iterator(); it11.hasNext();) {
						uvo1 = (Uvo) it11.next();
						enname = uvo1.getString("enname");
						buf1.append("`" + enname + "`");
						buf1.append(",");

						type = uvo1.getString("type1");
						envalue = uvo2.getString(enname);

						this.buildInsCoreSql(buf2, envalue, type, params);
					}

					buf1.delete(buf1.length() - 1, buf1.length());
					buf2.delete(buf2.length() - 1, buf2.length());
					buf2.append(")");
					buf1.append(") ");
					String sql = buf1.toString() + buf2.toString();
					sql = DelXmlPublic.conver2ValidSql(sql);

					try {
						java.sql.PreparedStatement ps = this.getTransaction().getPreparedStatement(sql);
						for (int k = 0; k < params.size(); k++)
							ps.setString(k + 1, (String) params.get(k));
						ps.executeUpdate();
						this.getTransaction().closeStmt();
					} catch (Exception e) {
						throw new Exception("导入导出的数据出错，sql=" + sql, e);
					}
				}

			}
		}

		// Returns {maxPK, max, min} for the caller.
		return new long[] { maxPK, max, min };
	}

	/**
	 * @param structs
	 * @param tabEN
	 * @return
	 * @throws Exception
	 */
	public long[] createInsertSql(Collection structs, String tabEN,
			String path, String pk, Map colValMap) throws Exception {
		StringBuffer buf1 = null;
		StringBuffer buf2 = null;
		// Cached in the field so the batch statement and buildInsBlobSql share one connection.
		conn = this.getTransaction().getConnection();
		if (structs == null)
			throw new Exception("表结构为空");

		boolean isHasBlob = false;
		String enname = "";
		String envalue = "";
		String type = "";
		Uvo uvo1;
		Iterator it1;
		String sql = "";

		if (pk != null && !pk.equals("") && !pk.equalsIgnoreCase("null")) {
			this.getMaxPkValue(tabEN, pk);
		}
		it1 = structs.iterator();
		// 当检测到有Blob大数据类型的数据，后期按不同方法处理
		while (it1.hasNext()) {
			uvo1 = (Uvo) it1.next();
			if (DelXmlPublic.isBinary(uvo1.getString("type1", ""))) {
				isHasBlob = true;
				break;
			}
		}

		// 从n表每个表最多不能超过n个xml分块文件
		for (int i = 0; i < 1000; i++) {
			if (i > 0) {
				File f = new File(path + "/" + tabEN + i + ".xml");
				if (!f.exists()) {
					break;
				}
			}

			Collection records = this.readXmlData(tabEN, i, path, pk, colValMap);
			if (records == null || records.size() < 1) {
				return null;
			}

			int index = 0;
			if (isHasBlob) {
				Uvo uvo2;
				Map map;
				Uvo uvo3;
				for (Iterator it = records.iterator(); it.hasNext();) {
					index = 1;
					uvo2 = (Uvo) it.next();
					map = new HashMap();
					buf2 = new StringBuffer();
					buf2.append("values(");
					buf1 = new StringBuffer();
					buf1.append("insert into ");
					buf1.append(tabEN);
					buf1.append("(");
					Iterator it11;
					for (it11 = structs.iterator(); it11.hasNext();) {
						uvo3 = new Uvo();
						uvo1 = (Uvo) it11.next();
						enname = uvo1.getString("enname");
						buf1.append("`" + enname + "`");
						buf1.append(",");
						buf2.append("?,");
						type = uvo1.getString("type1");
						envalue = uvo2.getString(enname);
						uvo3.setString("type", type);
						uvo3.setString("value", envalue);
						map.put(new Integer(index++), uvo3);
					}

					buf1.delete(buf1.length() - 1, buf1.length());
					buf2.delete(buf2.length() - 1, buf2.length());
					buf2.append(")");
					buf1.append(") ");
					this.buildInsBlobSql(map, buf1.toString() + buf2.toString());
					Debug.prtOut(buf1.toString() + buf2.toString());
				}
			} else {
				// Prepared from the first row's SQL and reused for the whole chunk; this works
				// because buildInsCoreSql makes the SQL text depend only on the column types,
				// never on the values.
				pstmt = null;
				for (Iterator it = records.iterator(); it.hasNext();) {
					Uvo uvo2 = (Uvo) it.next();
					List params = new ArrayList();
					buf2 = new StringBuffer();
					buf2.append("values(");
					buf1 = new StringBuffer();
					buf1.append("insert into ");
					buf1.append(tabEN);
					buf1.append("(");
					Iterator it11;
					for (it11 = structs.iterator(); it11.hasNext();) {
						uvo1 = (Uvo) it11.next();
						enname = uvo1.getString("enname");
						buf1.append("`" + enname + "`");
						buf1.append(",");
						type = uvo1.getString("type1");
						envalue = uvo2.getString(enname);

						this.buildInsCoreSql(buf2, envalue, type, params);
					}

					buf1.delete(buf1.length() - 1, buf1.length());
					buf2.delete(buf2.length() - 1, buf2.length());
					buf2.append(")");
					buf1.append(") ");
					sql = buf1.toString() + buf2.toString();
					sql = DelXmlPublic.conver2ValidSql(sql);

					if (pstmt == null)
						pstmt = conn.prepareStatement(sql);
					for (int k = 0; k < params.size(); k++)
						pstmt.setString(k + 1, (String) params.get(k));
					pstmt.addBatch();
				}

				try {
					// One batch per chunk; a chunk always has rows here, since an empty one
					// returns earlier, so pstmt has been prepared.
					int[] howRow = pstmt.executeBatch();
					Debug.prtOut("insert " + howRow.length);

				} catch (Exception e) {
					if (buf1 != null && buf2 != null)
						Debug.prtOut(sql);
					e.printStackTrace();
					throw new Exception("导入导出的数据出错", e);
				} finally {
					// Closed after each chunk, so the next chunk prepares a fresh statement.
					pstmt.close();
				}
			}
		}

		return new long[] { maxPK, max, min };
	}

	/**
	 * @param map
	 * @param sql
	 * @throws Exception
	 */
	public void buildInsBlobSql(Map map, String sql) throws Exception {
		// Binds each map entry at its Integer key, so HashMap iteration order does not matter;
		// binary values are decoded from hex text, and null, blank or "null" text is bound as SQL
		// NULL. It runs a single insert and always closes the statement.
		int insRow;
		if (conn == null)
			conn = this.getTransaction().getConnection();
		pstmt = conn.prepareStatement(sql);
		try {
			Set set = map.keySet();
			for (Iterator it = set.iterator(); it.hasNext();) {
				Integer integer = (Integer) it.next();
				Uvo uvo = (Uvo) map.get(integer);
				if (DelXmlPublic.isBinary(uvo.getString("type"))) {
					if (uvo.getString("value") != null
							&& !uvo.getString("value").trim()
									.equalsIgnoreCase("null")
							&& !uvo.getString("value").trim().equals("")) {
						byte[] b = pub.HEX2bytes(uvo.getString("value"));
						pstmt.setBytes(integer.intValue(), b);
					} else {
						pstmt.setBytes(integer.intValue(), null);
					}
					continue;
				}

				if (uvo.getString("value") != null
						&& !uvo.getString("value").trim()
								.equalsIgnoreCase("null")
						&& !uvo.getString("value").trim().equals("")) {
					pstmt.setString(integer.intValue(), uvo.getString("value"));
				} else {
					pstmt.setString(integer.intValue(), null);
				}
			}

			insRow = pstmt.executeUpdate();
			Debug.prtOut("insert blob record " + insRow);
		} finally {
			pstmt.close();
		}
	}

	/**
	 * 值写成参数?，依次放入params
	 * @param buf2
	 * @param value
	 * @param type
	 * @param params
	 */
	public void buildInsCoreSql(StringBuffer buf2, String value, String type, List params) {

		// SQL text depends only on type, and values go into params in placeholder order. For types
		// 3, 000, -4 and 12 with values null, null, x and "a" it appends "?,TO_DATE(?),null,?,"
		// and adds "0", the current date and "a". The test for "null" is case-sensitive here. A
		// null type gives a quoted blank with no parameter.
		if (type != null && buf2 != null) {
			type = type.trim();

			if (type.equals("3") || type.equals("5")
					|| type.equals("-5") || type.equals("7")
					|| type.equals("8")) {
				if (value == null || value.equals("null")) {
					value = "0";
				}
				buf2.append("?");
				buf2.append(",");
				params.add(value);
			} else if (type.equals("000")) {
				if (value == null || value.equals("null")) {
					value = DelXmlPublic.getDateValue().toString();
				}
				buf2.append("TO_DATE(?),");
				params.add(value);

			} else if (type.equals("-4")) { //如果是带有二进制参数
				buf2.append("null");
				buf2.append(",");
			} else {
				if (value == null || value.equals("null")) {
					value = null;
				}
				buf2.append("?");
				buf2.append(",");
				params.add(value);
			}
		} else {
			buf2.append("' ',");
		}
	}

}
