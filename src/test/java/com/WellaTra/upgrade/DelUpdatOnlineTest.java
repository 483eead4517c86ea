/*
 * Runs DelUpdatOnline against a local HTTP server that TestSupport.serve starts before each test
 * and stops after it; the server answers paths from the files map. The first test lays out a
 * web-app folder and runs the example OnlineUpgrade in a separate JVM, then checks the upgrade's
 * effects. The other tests check a plain fetch, the messages for a missing address, and the
 * version and white-list writes.
 */
package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelUpdatOnlineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tests fill this after the server is up, and the server looks request paths up in it.
	 */
	private Map<String, byte[]> files = new HashMap<>();

	private HttpServer server;

	private String url;

	@Before
	public void serve() throws Exception {
		server = TestSupport.serve(files);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void upgradesTheWebAppAsItsPageDoes() throws Exception {
		// The version starts at 1.0, so the served server readme's 2.0 counts as newer.
		TestSupport.sql("drop table if exists t_on", "create table t_on(id int primary key, name varchar(20))",
				"update k_system set `version`='1.0'");
		File install = tmp.getRoot();
		File war = TestSupport.war(install);
		Files.write(new File(war, "help/readme.txt").toPath(), "version=1.0;".getBytes(UTF_8));
		new File(install, "Database").mkdirs();
		File restart = new File(install, "tomcat5/bin/restart.bat");
		restart.getParentFile().mkdirs();
		// The restart script only touches a marker file, so the reboot step leaves something to
		// observe; despite the .bat name it is a shell script and is made executable.
		Files.write(restart.toPath(), ("#!/bin/sh\ntouch '" + install + "/restarted'\n").getBytes(UTF_8));
		restart.setExecutable(true);
		Map<String, byte[]> jar = TestSupport.updatePackage("u", "t_on");
		// An extra Database entry, expected afterwards in the install folder's Database directory.
		jar.put("Database/x.sql", "select 1;".getBytes(UTF_8));
		files.put("/server/update.jar", TestSupport.zip(jar));
		// Server readme says 2.0 and client readme says 1.0, which compareVersion reports as
		// server 2.0, client 1.0.
		files.put("/server/readme.txt", "version=2.0;".getBytes(UTF_8));
		files.put("/client/readme.txt", "version=1.0;".getBytes(UTF_8));

		// Runs the example from source with the war's classes, from the install folder, passing
		// the server and client base addresses.
		String out = TestSupport.java(install, new File(war, "WEB-INF/classes").getPath(),
				new File("examples/OnlineUpgrade.java").getAbsolutePath(), url + "/server", url + "/client");

		assertTrue(out, out.contains("compareVersion: true (server 2.0, client 1.0)") && out.contains("upgradeDB: true"));
		// The package's data reached t_on, its page reached the war, the database version is now
		// 2.0 and help/update was cleaned away.
		assertEquals("1,a;2,b", TestSupport.query("select * from t_on order by id"));
		assertTrue(new File(war, "pages/new.jsp").exists());
		assertTrue(new File(install, "Database/x.sql").exists());
		assertEquals("2.0", TestSupport.query("select `version` from k_system"));
		assertFalse(new File(war, "help/update").exists());
		// The script can finish after the run returns, so the test polls up to 100 times at 100
		// ms, about ten seconds, for the marker.
		for (int i = 0; i < 100 && !new File(install, "restarted").exists(); i++)
			Thread.sleep(100);
		assertTrue("the restart script ran", new File(install, "restarted").exists());
	}

	@Test
	public void readsTheServer() {
		files.put("/readme.txt", "version=2.0;".getBytes(UTF_8));
		assertEquals("version=2.0;", new DelUpdatOnline().httpRequest(url + "/readme.txt"));
	}

	@Test
	public void givesTheMessageOfAnAddressThatFails() {
		DelUpdatOnline upd = new DelUpdatOnline();
		// Failures come back as strings, not exceptions: a 404 gives the connect-failed text with
		// the code, and compareVersion gives its own read-error text.
		assertEquals("连接到远程服务器" + url + "/none.jar失败,返回代码:404", upd.download(url + "/none.jar"));
		assertEquals("连接到远程服务器" + url + "/none失败,返回代码:404", upd.httpRequest(url + "/none"));
		assertEquals("远程升级包读取错误", upd.compareVersion(url + "/none", url + "/none"));
	}

	@Test
	public void writesTheVersionAndTheWhiteList() throws Exception {
		TestSupport.sql("delete from k_white where id='DOG1'");
		// With an id and a version, updateSystem writes the version to k_system and adds a k_white
		// row holding the id, audit, the version and DelPublic.getDateValue().
		new DelUpdatOnline().updateSystem("DOG1", "2.5");
		assertEquals("2.5", TestSupport.query("select `version` from k_system"));
		assertEquals("DOG1,audit,2.5," + DelPublic.getDateValue(), TestSupport.query("select * from k_white where id='DOG1'"));
	}
}
