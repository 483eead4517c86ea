/*
 * Checks DelPublic's static and instance helpers. They cover main's printout, text to percent
 * escapes and back, bytes to hex and back, object serialisation to a file, date parsing, money
 * rounding, folder copy, text replacement, folder delete and argument refusal.
 */
package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelPublicTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheAsciiForm() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so later output goes
		// to the console even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DelPublic.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("你好->%e4%bd%a0%e5%a5%bd", printed.toString("UTF-8").trim());
	}

	@Test
	public void convertsThereAndBack() throws Exception {
		// Plain ASCII between converted runs passes through, so mixed text round-trips.
		assertEquals("审计a你好", DelPublic.Ascii2String(DelPublic.String2Ascii("审计") + "a" + DelPublic.String2Ascii("你好")));
		assertEquals("a1审", DelPublic.Ascii2String(DelPublic.String2Ascii("a1审")));
		// The values check padding and sign: 15 must print 0F and -1 must print FF, and the
		// reverse must give the same signed bytes.
		byte[] bytes = { 0, 15, -1, 127, -128 };
		assertEquals("000FFF7F80", DelPublic.bytes2HEX(bytes));
		assertArrayEquals(bytes, DelPublic.HEX2bytes("000FFF7F80"));
		File f = tmp.newFile();
		DelPublic.writeObject2File(Arrays.asList("a", "b"), f.getPath());
		assertEquals(Arrays.asList("a", "b"), DelPublic.readObject2File(f.getPath()));
	}

	@Test
	public void parsesDatesAndRoundsMoney() {
		assertEquals("2006-06-08 12:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DelPublic.str2DateTime("2006-06-08 12:30:00")));
		// A date with no time part is expected to give null.
		assertNull(new DelPublic().parseDate("2006-06-08"));
		// The double 2.675 lies slightly below 2.675, so rounding its exact binary value half-up
		// would give 2.67; 2.68 is expected.
		assertEquals("2.68", new DelPublic().getFormatDouble2(2.675));
	}

	@Test
	public void copiesReplacesAndDeletesFolders() throws Exception {
		File from = tmp.newFolder("from");
		new File(from, "sub").mkdir();
		Files.write(new File(from, "sub/a.txt").toPath(), "old text".getBytes(UTF_8));
		File to = tmp.newFolder("to");
		// The copy includes the subfolder and its file.
		DelPublic.copyDir2(from.getPath(), to.getPath());
		new DelPublic().replace(to.getPath(), "old", "new");
		// The trailing newline shows replace writes each line back with a line end. The next
		// assertion shows the source folder is untouched.
		assertEquals("new text\n", Files.readString(new File(to, "sub/a.txt").toPath()));
		assertEquals("old text", Files.readString(new File(from, "sub/a.txt").toPath()));
		DelPublic.delDir(to.getPath());
		// delDir removes the folder itself, not just its contents.
		assertFalse(to.exists());
	}

	@Test
	public void checkRefusesEmptyNullAndZero() throws Exception {
		DelPublic.check("a");
		// Blank, the word null with spaces, zero and null are all refused, and each message quotes
		// the argument as given, so null prints as null.
		for (String s : new String[] { "", " null ", "0", null }) {
			try {
				DelPublic.check(s);
				fail(s);
			} catch (AppException e) {
				assertEquals("传来的参数为:" + s, e.getMessage());
			}
		}
	}
}
