/*
 * Checks DaoUniversal and Uvo against a table named test, dropped and recreated before each test.
 * The checks cover inserts, lookups by key, by example Uvo, by map and by paged SQL, then update,
 * delete and rejection of a key column the table lacks. Results are compared through
 * TestSupport.query, which prints rows as comma-joined columns separated by semicolons.
 */
package com.WellaTra.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DaoUniversalTest {

	@Before
	public void createTable() throws Exception {
		TestSupport.sql("drop table if exists test",
				"create table test(id int primary key, char1 varchar(20), f1 float, d1 double, date1 date)");
	}

	/**
	 * Concatenates the id of each returned Uvo in iteration order, so rows 2 and 3 give "23".
	 */
	private String ids(Collection rows) {
		String ids = "";
		for (Iterator it = rows.iterator(); it.hasNext();)
			ids += ((Uvo) it.next()).getString("id");
		return ids;
	}

	@Test
	public void insertsFindsUpdatesAndDeletes() throws Exception {
		// Auto-commit is off, so the writes below become durable only at tranc.commit() near the
		// end.
		DBTransaction tranc = new DBTransaction(true);
		DaoUniversal dao = new DaoUniversal("test", "id");
		dao.setTransaction(tranc);
		for (int i = 1; i <= 3; i++) {
			Uvo uvo = new Uvo();
			uvo.set("id", i);
			uvo.set("char1", "c" + i);
			uvo.set("d1", i * 1.5);
			uvo.set("date1", "2006-06-0" + i);
			assertTrue(dao.insert(uvo));
		}
		assertEquals(3, dao.getAllCount());
		assertEquals("c2", dao.findByPrimaryKey(Integer.valueOf(2)).getString("char1"));
		Uvo where = new Uvo();
		where.set("char1", "c3");
		assertEquals("3", ids(dao.find(where)));
		Map map = new HashMap();
		map.put("id", "1");
		assertEquals("1", ids(dao.find(map)));
		assertEquals("23", ids(dao.find("select * from test order by id", 2, 2)));
		assertEquals("2", ids(dao.findByTab("test", 1, 1)));
		// The largest d1 among 1.5, 3.0 and 4.5 is 4.5, and a delta of 0 demands that exact
		// double.
		assertEquals(4.5, dao.findByPrimarySql("select max(d1) m from test").getDbl("m"), 0);

		Uvo change = new Uvo();
		change.set("id", 1);
		change.set("char1", "new");
		// update locates the row by the id set in the Uvo and changes char1 of row 1 only.
		assertTrue(dao.update(change));
		assertEquals("new", dao.findByPrimaryKey(Integer.valueOf(1)).getString("char1"));
		Uvo gone = new Uvo();
		gone.set("id", 3);
		assertTrue(dao.delete(gone));
		tranc.commit();
		tranc.close();
		// After the commit, row 3 is gone and row 1 shows its new char1.
		assertEquals("1,new;2,c2", TestSupport.query("select id, char1 from test order by id"));
	}

	@Test
	public void findsAValueAsItIsAndUpdatesOnlyByTheKey() throws Exception {
		// Each doubled backslash in the Java literal reaches SQL as \\, which the database stores
		// as one backslash, giving C:\dir\ as the assertion below confirms.
		TestSupport.sql("insert into test(id, char1) values(1,'C:\\\\dir\\\\'),(2,'b')");
		DaoUniversal dao = new DaoUniversal("test", "id");
		Map map = new HashMap();
		// The map value holds raw backslashes, and a match on row 1 shows find compares them as
		// plain characters.
		map.put("char1", "C:\\dir\\");
		assertEquals("1", ids(dao.find(map)));
		Uvo noKey = new Uvo();
		noKey.set("char1", "all");
		// With no key column set, update changes nothing and returns false, and the table stays as
		// inserted.
		assertFalse(dao.update(noKey));
		assertEquals("1,C:\\dir\\;2,b", TestSupport.query("select id, char1 from test order by id"));
	}

	@Test
	public void uvoNamesAreCaseBlindAndItsListGrows() {
		Uvo uvo = new Uvo();
		uvo.set("Name", "a");
		assertTrue(uvo.hasField("name"));
		uvo.setNull("name");
		assertNull(uvo.get("NAME"));
		assertEquals(1, uvo.fields().size());
		assertEquals(0, uvo.getByte("none"));
		// Setting index 5 on a one-element list appends at index 1, as get(1) shows; index 0 is
		// overwritten, not shifted.
		uvo.set(0, "x");
		uvo.set(5, "y");
		uvo.set(0, "z");
		assertEquals("z", uvo.get(0));
		assertEquals("y", uvo.get(1));
	}

	@Test
	public void refusesAPrimaryKeyThatTheTableLacks() {
		try {
			// The constructor checks the key column against the table and throws AppException
			// naming both the table and the column.
			new DaoUniversal("test", "nosuch");
			fail();
		} catch (AppException e) {
			assertEquals("test中没有nosuch字段！", e.getMessage());
		}
	}
}
