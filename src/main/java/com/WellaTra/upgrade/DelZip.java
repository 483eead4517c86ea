/*
 * zip packs only the top-level plain files of a folder, so subfolders are not included. Every
 * unZip form ends in the private one, which checks each entry against the target folder before
 * writing. Copying goes through one 8 KB buffer loop shared by both directions.
 */
package com.WellaTra.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 数据包的压缩与解压
 */
public class DelZip {

	/**
	 * 把目录dir下的文件压缩成dir/name
	 */
	public void zip(String dir, String name) throws IOException {
		File[] files = new File(dir).listFiles();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
		for (int i = 0; i < files.length; i++) {
			// The archive file already exists from the line above, so skipping name keeps it from
			// being packed into itself; zip(d, "data.zip") packs every other file in d.
			if (files[i].isDirectory() || files[i].getName().equals(name))
				continue;
			out.putNextEntry(new ZipEntry(files[i].getName()));
			FileInputStream in = new FileInputStream(files[i]);
			copy(in, out);
			in.close();
			out.closeEntry();
		}
		out.close();
	}

	/**
	 * 把dir/name解压到目录dir
	 */
	public void unZip(String dir, String name) throws IOException {
		// Unpacks in place, so entries land beside the zip inside dir.
		unZip(new File(dir, name), dir);
	}

	/**
	 * 把目录srcDir下文件名含ext的文件解压到目录destDir，保留各条目的目录；条目不能在destDir之外
	 */
	public void unZip(String srcDir, String ext, String destDir) throws IOException {
		File[] files = DelPublic.getFiles(srcDir, ext);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile())
				unZip(files[i], destDir);
		}
	}

	private void unZip(File file, String destDir) throws IOException {
		// The trailing separator makes the prefix test exact: with destDir /out, a path under
		// /out2 does not pass as inside it.
		String dest = new File(destDir).getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				// Canonical paths resolve .. and links, so an entry such as ../x throws here and
				// ends the unpack; files already written stay.
				if (!f.getCanonicalPath().startsWith(dest))
					throw new IOException("压缩包" + file.getName() + "中的" + entry.getName() + "不在解压目录中");
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Entries can arrive without their folder entries, so the parent folders are made
				// first.
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// On a ZipInputStream, -1 marks the end of the current entry, not of the archive, so this
		// copies exactly one entry.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
	}
}
