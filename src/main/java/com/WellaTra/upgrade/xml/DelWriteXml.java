/*
 * Exports a ResultSet to numbered XML chunk files path/table.xml, path/table1.xml and so on, each
 * holding up to Config.maxRow rows under a root element. Column values become element text; binary
 * columns are written as hex, and SQL NULL becomes "null". The write methods move the cursor back
 * with absolute or previous between chunks, so the ResultSet must support scrolling. The static
 * iCounter numbers chunks across successive write calls that pass a group number.
 */
package com.WellaTra.upgrade.xml;

import com.WellaTra.upgrade.Config;
import com.WellaTra.upgrade.Debug;

import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DelWriteXml {

	private DelXmlPublic pub = new DelXmlPublic();

	private int maxOrMinRow;

	public static int iCounter = 0;

	public void write(ResultSet rs, String table, String path) throws Exception {
		maxOrMinRow = Config.maxRow;
		Debug.prtOut(table+"--1");
		this._write(rs, table, "", path);

		// With maxRow 100, the first chunk holds rows 1-100; next() finds row 101, absolute(100)
		// moves back, and the next chunk starts at 101. At most 50000 chunks are written.
		for (int i = 1; i < 50000; i++) {
			if (rs.next()) {
				rs.absolute(maxOrMinRow * i);
				Debug.prtOut(table+"--"+(i + 1));
				this._write(rs, table, String.valueOf(i), path);
			} else {
				break;
			}
		}
	}

	public void write(ResultSet rs, String table, String path, int iGroup)
			throws Exception {
		maxOrMinRow = Config.maxRow;
		// Group 0 writes the unnumbered first chunk and restarts numbering at 1; for later groups
		// the first probe is undone with previous() so that row goes into the next chunk.
		if (iGroup == 0) {
			Debug.prtOut(table+"--1");
			this._write(rs, table, "", path);
			iCounter = 1;
		}

		for (int i = 1; i < 50000; i++) {
			if (rs.next()) {
				if (iGroup == 0) {
					rs.absolute(maxOrMinRow * i);
				} else if (iGroup > 0 && i==1) {
					rs.previous();
				} else if (i>1) {
					rs.absolute(maxOrMinRow * (i - 1));
				}
				Debug.prtOut(table+"--"+(iCounter + 1));
				this._write(rs, table, String.valueOf(iCounter), path);
				iCounter++;
			} else {
				break;
			}
		}

	}

	private void _write(ResultSet rs, String table, String index, String path)
			throws Exception {
		Document document = new Document(new Element("root"));
		ResultSetMetaData rsmd = rs.getMetaData();
		int i = 0;
		int count = 0;
		int numberOfColumns = rsmd.getColumnCount();
		// The count test comes first, so a full chunk stops without consuming the row after it.
		while (count < maxOrMinRow && rs.next()) { // 这里其实是最原始的分组，超过N条就分组
			count++;
			Element element0 = new Element(table);
			document.getRootElement().addContent(element0);
			for (i = 1; i <= numberOfColumns; i++) {
				String colValue;
				if (DelXmlPublic.isBinary(String.valueOf(rsmd.getColumnType(i)))) { // 二进制类型
					colValue = rs.getBytes(i) == null ? "null" : pub.bytes2HEX(rs.getBytes(i));
					// One binary value lowers the limit to Config.minRow for the rest of this
					// chunk and for later chunks until the next write call.
					maxOrMinRow = Config.minRow;
				} else {
					colValue = String.valueOf(rs.getObject(i));
					colValue = DelXmlPublic.conver2Valid(colValue);
				}
				Element element1 =
					new Element(rsmd.getColumnName(i)).setText(
						colValue);
				element0.addContent(element1);
			}
		}

		XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());
		FileOutputStream file =
			new FileOutputStream(path + "/" + table + index + ".xml");
		// 输出 xml 文件
		outp.output(document, file);
		file.close();
	}

	public static void main(String[] args) throws Exception {
		DelWriteXml ex = new DelWriteXml();
		try {
			ex.write(null, null, null);
		} catch (Exception exp2) {
			System.out.print("调用异常！");
		}
	}

}
