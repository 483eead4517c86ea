/*
 * Tests DelOppConf on two paths: writing and reading properties through a file of its own, and
 * updating the shared ptconfig.xml under the class root. The second test rewrites that file, swaps
 * System.out and sets Config.p. Its finally block puts back the saved bytes and System.out and
 * reloads Config.p, so later tests see the original settings.
 */
package com.WellaTra.upgrade.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.WellaTra.upgrade.Config;
import com.WellaTra.upgrade.Debug;
import com.WellaTra.upgrade.DelPublic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelOppConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAndReadsTheSameProperties() throws Exception {
		Properties p = new Properties();
		// The '&' in the URL and the Chinese name check that XML escaping and encoding survive the
		// round trip.
		p.setProperty("URL", "jdbc:mariadb://localhost:3306/audit?a=1&b=2");
		p.setProperty("NAME", "审计");
		String path = new File(tmp.getRoot(), "c.xml").getPath();
		DelOppConf.writeToXML(p, path);
		assertEquals(p, DelOppConf.readFromXML(path));
	}

	@Test
	public void updatesTheDefaultFileAndTheRuntimeSettings() throws Exception {
		Path conf = new File(DelPublic.getClassRoot(), "ptconfig.xml").toPath();
		// The file is saved because updFromXML rewrites it in place.
		byte[] saved = Files.readAllBytes(conf);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			Properties p = new Properties();
			p.setProperty("MAXROW", "7");
			p.setProperty("NEWKEY", "x");
			assertTrue(DelOppConf.updFromXML(p));
			Properties read = DelOppConf.readFromXML();
			assertEquals("7", read.getProperty("MAXROW"));
			assertEquals("x", read.getProperty("NEWKEY"));
			// USER is not in p but still reads back as "audit", so updFromXML merges into the
			// existing file rather than replacing it.
			assertEquals("audit", read.getProperty("USER"));
			assertEquals("x", Config.p.getProperty("NEWKEY"));
			Debug.DEBUG = true;
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			DelOppConf.printConf();
			// Malformed XML: the update must return false and leave the file's bytes untouched.
			Files.writeString(conf, "<conf><database>");
			assertFalse(DelOppConf.updFromXML(p));
			assertEquals("<conf><database>", Files.readString(conf));
		} finally {
			System.setOut(out);
			Files.write(conf, saved);
			Config.p = DelOppConf.readFromXML();
		}
		// Checked only after System.out is restored.
		assertTrue(printed.toString("UTF-8").contains("NEWKEY : x\n"));
	}
}
