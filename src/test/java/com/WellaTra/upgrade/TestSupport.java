package com.WellaTra.upgrade;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: the audit database, a temp web app, child programs, a local HTTP server and zips. */
public class TestSupport {

	/** Runs statements on the audit database. */
	public static void sql(String... statements) throws Exception {
		// The statements run in the given order on one Statement, so a later one may rely on an
		// earlier one, as "drop table" before "create table".
		Connection conn = Connector.initConnection();
		Statement st = conn.createStatement();
		for (String s : statements)
			st.execute(s);
		Connector.close(conn, st);
	}

	/** The rows of a query, columns joined with "," and rows with ";". */
	public static String query(String sql) throws Exception {
		Connection conn = Connector.initConnection();
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(sql);
		StringJoiner rows = new StringJoiner(";");
		while (rs.next()) {
			StringJoiner row = new StringJoiner(",");
			// JDBC columns count from 1. A SQL NULL is added as the text "null", and no rows give
			// "". Rows (1,a) and (2,b) give "1,a;2,b".
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.add(rs.getString(i));
			rows.add(row.toString());
		}
		Connector.close(conn, rs, st);
		return rows.toString();
	}

	/** Lays out <install>/webRoot/AuditSystem with help/ and the built classes in WEB-INF/classes; gives that web app folder. */
	public static File war(File install) throws IOException {
		File war = new File(install, "webRoot/AuditSystem");
		// Files.copy is called without REPLACE_EXISTING, so the install must not already hold
		// these classes. A second call on the same folder throws FileAlreadyExistsException.
		copy(new File("target/classes"), new File(war, "WEB-INF/classes"));
		new File(war, "help").mkdirs();
		return war;
	}

	public static void copy(File from, File to) throws IOException {
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			// Files.walk gives each directory before its contents, so a target folder always
			// exists before any file is copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
	}

	/** Runs java in dir with classes, then the built jars, on the class path; gives all that it printed. */
	public static String java(File dir, String classes, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-cp", classes + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot stall on a full pipe.
		// Errors are merged into the same text.
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		p.waitFor();
		return out;
	}

	/** A class loader of the web app's classes and the built jars, whose parent does not see target/classes. */
	public static ClassLoader loader(File war) throws Exception {
		List<URL> urls = new ArrayList<>();
		urls.add(new File(war, "WEB-INF/classes").toURI().toURL());
		for (File jar : new File("target/lib").listFiles())
			urls.add(jar.toURI().toURL());
		// The parent is the platform loader and not the application loader. Classes then come only
		// from the web app copy and the jars, not from the test's class path.
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}

	/** Serves the map's paths on 127.0.0.1 (the map may change while it runs); other paths get 404. */
	public static HttpServer serve(Map<String, byte[]> files) throws IOException {
		// Port 0 takes any free port; read it with server.getAddress(). A backlog of 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A length of -1 sends a 404 with no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory. The bytes are complete only after
		// the try block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The entries of an update jar named name: the descriptor help/update/<name>.xml with one main row a table,
	 * help/update/data/<name>.zip with the rows (1,a) and (2,b) of each table (id, name), and pages/new.jsp.
	 */
	public static Map<String, byte[]> updatePackage(String name, String... tables) throws IOException {
		// For tables t1 and t2 this gives two main rows, and each table gets its own entry such as
		// t1.xml in the data zip.
		StringBuilder descriptor = new StringBuilder("<root><conf><MAXROW>1000</MAXROW><AUTOINCREASE>,</AUTOINCREASE></conf>");
		Map<String, byte[]> data = new LinkedHashMap<>();
		for (String t : tables) {
			descriptor.append("<row><main><table>" + t + "</table><pk>id</pk><sql>select * from " + t + "</sql></main></row>");
			String rows = "<" + t + "><id>1</id><name>a</name></" + t + "><" + t + "><id>2</id><name>b</name></" + t + ">";
			data.put(t + ".xml", ("<root>" + rows + "</root>").getBytes(UTF_8));
		}
		Map<String, byte[]> jar = new LinkedHashMap<>();
		jar.put("help/update/" + name + ".xml", (descriptor + "</root>").getBytes(UTF_8));
		jar.put("help/update/data/" + name + ".zip", zip(data));
		jar.put("pages/new.jsp", "<p>new</p>".getBytes(UTF_8));
		return jar;
	}
}
