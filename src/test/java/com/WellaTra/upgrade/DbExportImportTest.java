/*
 * Exercises DelUpdatOnline's export and import of table data, both driven by a descriptor XML. The
 * descriptor lists, for each table, its key, sub-tables with their foreign key, default values,
 * restore pairs and update statements. Helpers write the descriptor into a temporary folder and
 * aim a bean's xmlFile and dataPath there. Each test then compares table contents through
 * TestSupport.query, and the failure cases show how much an aborted import leaves behind.
 */
package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.WellaTra.upgrade.xml.DelReadXml;
import com.WellaTra.upgrade.xml.DelXmlPublic;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The descriptor folder and its data folder stand where the web app's help/update/help/update would. */
public class DbExportImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * xmlFile is the descriptor folder for export and the descriptor file for import, as the tests
	 * pass them; dataPath is its data subfolder.
	 */
	private DelUpdatOnline bean(String xmlFile) {
		DelUpdatOnline upd = new DelUpdatOnline();
		upd.xmlFile = xmlFile;
		upd.dataPath = tmp.getRoot() + "/data";
		return upd;
	}

	private void descriptor(String name, String rows) throws Exception {
		// MAXROW 2 caps each data file at two rows, and AUTOINCREASE , lists no auto-increment
		// columns.
		String xml = "<root><conf><MAXROW>2</MAXROW><AUTOINCREASE>,</AUTOINCREASE></conf>" + rows + "</root>";
		Files.write(new File(tmp.getRoot(), name).toPath(), xml.getBytes(UTF_8));
	}

	/** Imports name.zip, holding tables, by the descriptor name.xml; gives what the import threw. */
	private Exception importFailure(String name, Map<String, byte[]> tables) throws Exception {
		// Uses the same data subfolder each bean gets as its dataPath.
		Files.write(new File(tmp.newFolder("data"), name + ".zip").toPath(), TestSupport.zip(tables));
		// Auto-commit stays on, so whatever the import writes before it fails is kept; the two
		// failure tests check how much that is.
		DBTransaction tran = new DBTransaction(false);
		try {
			bean(tmp.getRoot() + "/" + name + ".xml").dbImport(null, name + ".zip", tran);
		} catch (Exception e) {
			return e;
		} finally {
			tran.close();
		}
		// Reached only when the import returned normally, which every caller treats as a failed
		// test.
		throw new AssertionError("imported");
	}

	@Test
	public void exportsAndImportsWithMovedKeys() throws Exception {
		TestSupport.sql("drop table if exists t_main", "create table t_main(id int primary key, name varchar(20), depart varchar(20))",
				"insert into t_main values(1,'n1','a'),(2,'n2','a'),(3,'n3','a'),(4,'n4','a'),(5,'C:\\\\n5','a')",
				"drop table if exists t_sub", "create table t_sub(id int primary key, mainid int)",
				"insert into t_sub values(1,1),(2,2)", "drop table if exists t_bin",
				"create table t_bin(id int primary key, pic blob, at datetime, code varbinary(4))",
				"insert into t_bin values(1,x'00ff10','2006-06-08 10:00:00',x'0a0b'),(2,null,null,null)");
		// The first row entry covers several steps. t_main is keyed on id with a sub-table t_sub
		// linked by mainid for rows matching id=${sub}. depart gets a default from a query using
		// ${dept}. A restore entry pairs a query with an insert, and an update statement follows.
		// The second entry is t_bin, whose columns are binary and datetime.
		descriptor("data.xml", "<row><main><table>t_main</table><pk>id</pk><sql>select * from t_main</sql></main>"
				+ "<sub><s><table>t_sub</table><fk>mainid</fk><where>id=${sub}</where></s></sub>"
				+ "<defval><depart>select '${dept}' as depart</depart></defval>"
				+ "<restore><r>select id from t_sub where id=9|insert into t_sub values(9,0)</r></restore>"
				+ "<update><u>update t_main set name=concat(name,'+more') where id (more) 5</u></update></row>"
				+ "<row><main><table>t_bin</table><pk>id</pk><sql>select * from t_bin</sql></main></row>");

		bean(tmp.getRoot().getPath()).dbExport(null, "data.xml");
		// Five t_main rows at two per file need three files: t_main.xml, t_main1.xml and
		// t_main2.xml.
		assertTrue(new File(tmp.getRoot(), "data/t_main2.xml").exists());

		Map vars = new HashMap();
		vars.put("dept", "审计部");
		vars.put("sub", "2");
		DBTransaction tran = new DBTransaction(false);
		// The import reads the data.zip that the export left in dataPath.
		bean(tmp.getRoot() + "/data.xml").dbImport(vars, "data.zip", tran);
		tran.close();

		// Existing rows 1 to 5 stay, and the imported copies take keys 6 to 10. Each copy gets
		// depart from the defval query with dept filled in, and +more from the update. The
		// backslash in row 5's name survives both trips.
		assertEquals("1,n1,a;2,n2,a;3,n3,a;4,n4,a;5,C:\\n5,a;6,n1+more,审计部;7,n2+more,审计部;8,n3+more,审计部;9,n4+more,审计部;10,C:\\n5+more,审计部",
				TestSupport.query("select * from t_main order by id"));
		// Sub row 2, picked by id=${sub} with sub 2, now points at 7, the new key of main row 2.
		// Row 1 is untouched, and 9,0 comes from the restore entry.
		assertEquals("1,1;2,7;9,0", TestSupport.query("select * from t_sub order by id"));
		// t_bin rows come back as 3 and 4, with blob, datetime and varbinary values intact and
		// nulls still null.
		assertEquals("3,00FF10,2006-06-08 10:00:00,0A0B;4,null,null,null",
				TestSupport.query("select id, hex(pic), at, hex(code) from t_bin where id>2 order by id"));
	}

	@Test
	public void refusesAPackageThatLacksATable() throws Exception {
		TestSupport.sql("drop table if exists t_main", "create table t_main(id int primary key, name varchar(20), depart varchar(20))");
		// The descriptor names t_gone, which the zip lacks.
		descriptor("x.xml", "<row><main><table>t_main</table><pk>id</pk></main></row><row><main><table>t_gone</table><pk>id</pk></main></row>");
		Map<String, byte[]> tables = new HashMap<>();
		tables.put("t_main.xml", "<root><t_main><id>1</id><name>a</name><depart>b</depart></t_main></root>".getBytes(UTF_8));
		assertEquals("该恢复的包中缺少表t_gone,请确定其合法性!", importFailure("x", tables).getMessage());
		// The refusal comes before any row is written, so t_main stays empty.
		assertEquals("", TestSupport.query("select * from t_main"));
	}

	@Test
	public void stopsAtADataFileThatDoesNotParse() throws Exception {
		TestSupport.sql("drop table if exists t_np", "create table t_np(id int, name varchar(20))");
		descriptor("np.xml", "<row><main><table>t_np</table></main><update><u>update t_np set name='done'</u></update></row>");
		Map<String, byte[]> tables = new HashMap<>();
		tables.put("t_np.xml", "<root><t_np><id>1</id><name>a</name></t_np></root>".getBytes(UTF_8));
		// The second chunk stops mid-element and cannot parse.
		tables.put("t_np1.xml", "<root><t_np><id>2</id>".getBytes(UTF_8));
		Exception e = importFailure("np", tables);
		// Passing e.toString() as the message shows the real exception if its type differs.
		assertTrue(e.toString(), e instanceof org.jdom.JDOMException);
		// The first chunk's row is already stored, and the update never ran, so name is still a.
		assertEquals("1,a", TestSupport.query("select * from t_np"));
	}

	@Test
	public void givesTheKeyRangeOfAllTheChunkFiles() throws Exception {
		TestSupport.sql("drop table if exists t_range", "create table t_range(id int primary key)");
		Files.write(new File(tmp.getRoot(), "t_range.xml").toPath(), "<root><t_range><id>1</id></t_range><t_range><id>2</id></t_range></root>".getBytes(UTF_8));
		Files.write(new File(tmp.getRoot(), "t_range1.xml").toPath(), "<root><t_range><id>3</id></t_range></root>".getBytes(UTF_8));
		DelXmlPublic pub = new DelXmlPublic();
		pub.setRsBySql("select * from t_range limit 1");
		// Calls DelReadXml directly: pub supplies the column elements from a one-row query, and
		// createInsertSql reads t_range.xml and its chunk t_range1.xml from the folder.
		long[] range = new DelReadXml().createInsertSql(pub.getElements("t_range"), "t_range", tmp.getRoot().getPath(), "id", null);
		assertEquals("[0, 3, 1]", Arrays.toString(range));
		// Rows from both chunk files were inserted.
		assertEquals("1;2;3", TestSupport.query("select * from t_range order by id"));
	}
}
