/*
 * Tests DelWriteSql against a real table: DelXmlPublic's query of t_sql supplies the column
 * elements, and the create script's exact spacing and tabs are pinned. The header remark and the
 * script are then written to a file, and two appends follow.
 */
package com.WellaTra.upgrade.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.WellaTra.upgrade.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelWriteSqlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheCreateTableScriptOfATable() throws Exception {
		TestSupport.sql("drop table if exists t_sql", "create table t_sql(id int not null primary key, name varchar(20))");
		DelXmlPublic pub = new DelXmlPublic();
		pub.setRsBySql("select * from t_sql limit 1");
		DelWriteSql ws = new DelWriteSql();
		String sql = ws.createTableSql("t_sql", pub.getElements("t_sql"));
		assertEquals("\ncreate table t_sql\n (\n\n   id\t\t\tINT\t\tNOT NULL,\t\n   name\t\t\tVARCHAR(20)\t\t\t\n);\n\n", sql);
		String remark = ws.remarkDB();
		assertTrue(remark, remark.startsWith("--==") && remark.contains("-- DBMS name:      MYSQL VERSION 5.05"));

		File f = new File(tmp.getRoot(), "t.sql");
		ws.writeToFile(f.getPath(), remark + sql);
		DelWriteSql.appendToFile("-- a", f.getPath());
		DelWriteSql.appendToFile("-- b", f.getPath());
		ws.finalize();
		// The expected text has a newline before "-- a" but none between "-- a" and "-- b".
		assertEquals(remark + sql + "\n-- a-- b", Files.readString(f.toPath()));
	}
}
