/*
 * Tests table listing and data clearing on the audit database. clearData with a list empties only
 * the named tables. clearData without arguments, run inside a DBTransaction, also empties t_keep;
 * that is rolled back afterwards.
 */
package com.WellaTra.upgrade.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.WellaTra.upgrade.DBTransaction;
import com.WellaTra.upgrade.TestSupport;

import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

public class DelXmlPublicTest {

	@Test
	public void listsAndClearsTables() throws Exception {
		TestSupport.sql("drop table if exists t_clear", "create table t_clear(id int)", "insert into t_clear values(1),(2)",
				"drop table if exists t_keep", "create table t_keep(id int)", "insert into t_keep values(1)");
		DelXmlPublic pub = new DelXmlPublic();
		// k_system must already exist in the audit schema.
		assertTrue(pub.getTables(null, "%", new String[] { "TABLE" }).containsAll(Arrays.asList("k_system", "t_clear")));
		pub.clearData(Arrays.asList("t_clear"));
		assertEquals("", TestSupport.query("select * from t_clear"));
		assertEquals("1", TestSupport.query("select * from t_keep"));

		DBTransaction tran = new DBTransaction(true);
		pub.setTransaction(tran);
		pub.clearData();
		// The count goes through tran so that the uncommitted delete is visible.
		ResultSet rs = tran.executeQuery("select count(*) from t_keep");
		rs.next();
		assertEquals(0, rs.getInt(1));
		tran.rollback();
		tran.close();
	}
}
