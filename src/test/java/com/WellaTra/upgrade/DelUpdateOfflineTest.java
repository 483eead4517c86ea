/*
 * Runs DelUpdateOffline's main in a separate JVM from an upgrade folder laid out in a temporary
 * install folder. That folder holds this build's classes and an update subfolder with u.jar and
 * readme.txt. The tests check a full upgrade and two failures that leave the version at 1.0: a
 * truncated package and a package whose data lacks its table. They also check the refusal when no
 * webRoot folder sits beside upgrade.
 */
package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelUpdateOfflineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File upgradeFolder(File install) throws Exception {
		File upgrade = new File(install, "upgrade");
		// The run uses this build's compiled classes copied into the upgrade folder.
		TestSupport.copy(new File("target/classes"), upgrade);
		return upgrade;
	}

	@Test
	public void upgradesAnInstallFolder() throws Exception {
		TestSupport.sql("drop table if exists t_off1", "create table t_off1(id int primary key, name varchar(20))",
				"insert into t_off1 values(1,'old')", "drop table if exists t_off2",
				"create table t_off2(id int primary key, name varchar(20))", "update k_system set `version`='1.0'");
		File install = tmp.newFolder("E审通");
		// The update's pages are expected under webRoot/AuditSystem, as the new.jsp check below
		// shows.
		File war = new File(install, "webRoot/AuditSystem");
		war.mkdirs();
		File update = new File(upgradeFolder(install), "update");
		update.mkdirs();
		Files.write(new File(update, "u.jar").toPath(), TestSupport.zip(TestSupport.updatePackage("u", "t_off1", "t_off2")));
		// readme gives 3.1, the version the success message and k_system expect.
		Files.write(new File(update, "readme.txt").toPath(), "version=3.1;".getBytes(UTF_8));

		// Runs from the install folder with upgrade as the class path.
		String out = TestSupport.java(install, "upgrade", "com.WellaTra.upgrade.DelUpdateOffline");

		assertTrue(out, out.contains("已经成功从1.0升级到3.1,本次升级全部完成！"));
		// t_off1 keeps its own row 1 and receives the package's two rows at keys 2 and 3.
		assertEquals("1,old;2,a;3,b", TestSupport.query("select * from t_off1 order by id"));
		assertEquals("1,a;2,b", TestSupport.query("select * from t_off2 order by id"));
		assertEquals("3.1", TestSupport.query("select `version` from k_system"));
		assertTrue(new File(war, "pages/new.jsp").exists());
		// help/update under the war is gone afterwards.
		assertFalse(new File(war, "help/update").exists());
	}

	/** A broken package, then a package whose data lacks its table: each run stops and leaves the version. */
	@Test
	public void stopsAtABrokenPackageOrDatabase() throws Exception {
		TestSupport.sql("update k_system set `version`='1.0'");
		byte[] jar = TestSupport.zip(TestSupport.updatePackage("u", "t_off3"));
		Map<String, byte[]> noData = TestSupport.updatePackage("u", "t_off3");
		noData.put("help/update/data/u.zip", TestSupport.zip(new HashMap<>()));
		// The first package is the jar cut to half its bytes, which fails validation. The second
		// is whole, but its data zip is empty, so the import finds no t_off3 data.
		byte[][] packages = { Arrays.copyOf(jar, jar.length / 2), TestSupport.zip(noData) };
		String[] said = { "升级包验证失败，本次升级失败", "数据库文件升级失败，本次升级失败" };
		for (int i = 0; i < 2; i++) {
			// A fresh install folder per case keeps the first run's leftovers out of the second.
			File install = tmp.newFolder("E审通" + i);
			new File(install, "webRoot/AuditSystem").mkdirs();
			File update = new File(upgradeFolder(install), "update");
			update.mkdirs();
			Files.write(new File(update, "u.jar").toPath(), packages[i]);
			Files.write(new File(update, "readme.txt").toPath(), "version=3.1;".getBytes(UTF_8));
			String out = TestSupport.java(install, "upgrade", "com.WellaTra.upgrade.DelUpdateOffline");
			// A failed run must print its failure and never the success text.
			assertTrue(out, out.contains(said[i]) && !out.contains("已经成功"));
			assertEquals("1.0", TestSupport.query("select `version` from k_system"));
		}
	}

	@Test
	public void refusesAFolderWithNoWebRootBeside() throws Exception {
		// Only the upgrade folder exists under the temporary root, so the run stops at once with
		// the placement message.
		upgradeFolder(tmp.getRoot());
		String out = TestSupport.java(tmp.getRoot(), "upgrade", "com.WellaTra.upgrade.DelUpdateOffline");
		assertTrue(out, out.startsWith("请将本目录置于“E审通”的安装目录"));
	}
}
