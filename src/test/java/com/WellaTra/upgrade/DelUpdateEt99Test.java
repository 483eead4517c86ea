/*
 * Tests DelUpdateEt99: lock info with no dongle, the version and customer read from the database,
 * the configured update sites, fetching lock.jar, and upgradeLockFile's refusals. The site tests
 * lay out a war whose ptconfig.xml points at a local server. They load the class through
 * TestSupport.loader on that war and call it by reflection, so its Config reads that file.
 */
package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelUpdateEt99Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, byte[]> files = new HashMap<>();

	private HttpServer server;

	private File war;

	/** A DelUpdateEt99 of the web app's classes, with the site of its ptconfig.xml on the local server. */
	private Object et99;

	@Before
	public void layOut() throws Exception {
		server = TestSupport.serve(files);
		war = TestSupport.war(tmp.getRoot());
		Path conf = new File(war, "WEB-INF/classes/ptconfig.xml").toPath();
		// Swaps the configured address for the local server's, so getAllSites and downloadLockFile
		// reach it.
		Files.writeString(conf, Files.readString(conf).replace("http://127.0.0.1:8080", site()));
		// Config reads its file once per class load, so a DelUpdateEt99 from the test's own class
		// path would not see this edited config.
		et99 = TestSupport.loader(war).loadClass("com.WellaTra.upgrade.DelUpdateEt99").getDeclaredConstructor().newInstance();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String site() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * A null map calls the no-argument method; otherwise the one taking a Map.
	 */
	private Object call(String method, Map lock) throws Exception {
		return lock == null ? et99.getClass().getMethod(method).invoke(et99)
				: et99.getClass().getMethod(method, Map.class).invoke(et99, lock);
	}

	/** Serves lock.jar holding the file sysUi: the text encrypted as the lock files are, or "00" where text is null. */
	private void serveLock(String sysUi, String text) throws Exception {
		// A null text serves "00", one byte, which is no whole DES block, so decryptWithDES
		// returns null for it.
		String hex = "00";
		if (text != null) {
			// Reads DelEncrypt's private KEY and uses the same cipher settings, so the served text
			// decrypts under decryptWithDES.
			Field key = DelEncrypt.class.getDeclaredField("KEY");
			key.setAccessible(true);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "DES"));
			hex = DelPublic.bytes2HEX(cipher.doFinal(text.getBytes(UTF_8)));
		}
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		// The hex is written as a serialised Java string and stored in lock.jar under the name
		// sysUi.
		new ObjectOutputStream(object).writeObject(hex);
		files.put("/lock.jar", TestSupport.zip(Map.of(sysUi, object.toByteArray())));
	}

	private Map lock(String sysUi) {
		Map lock = new HashMap();
		// sysUi is the lock id, also the entry name serveLock uses inside lock.jar.
		lock.put("sysUi", sysUi);
		lock.put("sysUs", "2");
		return lock;
	}

	@Test
	public void readsNoLockWithNoDongle() {
		// No dongle is attached during tests, so no lock info comes back.
		assertNull(new DelUpdateEt99().getLockInfo());
	}

	@Test
	public void readsTheVersionFromTheDatabase() throws Exception {
		TestSupport.sql("update k_system set `version`='2.7'");
		assertEquals("2.7", new DelUpdateEt99().getVersionFormDB());
		// With k_system empty, 2.0 is expected as the fallback; the finally restores a row for the
		// other tests.
		TestSupport.sql("delete from k_system");
		try {
			assertEquals("2.0", new DelUpdateEt99().getVersionFormDB());
		} finally {
			TestSupport.sql("insert into k_system values('2.0')");
		}
	}

	@Test
	public void joinsTheCustomer() throws Exception {
		TestSupport.sql("delete from k_customer", "insert into k_customer values(1,'示例事务所','张三','123','555555')");
		// Expects the given id, then the customer's second to fourth columns, joined by
		// backquotes.
		assertEquals("DOG1`示例事务所`张三`123", new DelUpdateEt99().getCustom("DOG1"));
	}

	@Test
	public void downloadsTheLockFileFromTheFirstSite() throws Exception {
		Collection sites = (Collection) call("getAllSites", null);
		// The config lists one site, and its IP entry is the full address written in layOut.
		assertEquals(1, sites.size());
		assertEquals(site(), ((Map) sites.iterator().next()).get("IP"));
		// Nothing is served at /lock.jar yet, so the download fails.
		assertEquals(false, call("downloadLockFile", lock("ID1")));
		serveLock("ID1", null);
		assertEquals(true, call("downloadLockFile", lock("ID1")));
		// The fetched file lands as help/lock.jar in the war.
		assertTrue(new File(war, "help/lock.jar").exists());
	}

	@Test
	public void checksTheLockFileAndTheDongleRefuses() throws Exception {
		// An empty lock id is refused before any download.
		assertEquals("你的锁不支持在线升级，请与示例公司联系！", call("upgradeLockFile", lock("")));
		// Each row pairs served lock text, three comma-separated fields, with the refusal
		// expected. The cases are a first field other than audit, a third field other than the
		// lock's ID1, a second field that is not a number, and an undecryptable file, whose
		// expected text is the no-dongle message.
		String[][] cases = { { "other,5,ID1", "下载的升级锁文件不是本系统的合法升级文件" },
				{ "audit,5,ID2", "下载的升级锁文件不是本系统现用的锁" }, { "audit,x,ID1", "升级锁文件已经损坏" },
				{ null, "没有检测到加密锁(no Rockey2 dongle attached)" } };
		for (String[] c : cases) {
			serveLock("ID1", c[0]);
			assertEquals(true, call("downloadLockFile", lock("ID1")));
			assertEquals(c[1], call("upgradeLockFile", lock("ID1")));
		}
	}
}
