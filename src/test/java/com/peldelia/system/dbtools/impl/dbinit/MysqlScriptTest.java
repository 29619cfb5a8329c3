/*
 * Runs MysqlScript against a live database over JDBC, with URL, user and password taken from a
 * system property, an environment variable or a default. Each test opens a connection, drops ms_a
 * and ms_b, writes its script to a temporary file, and passes a File or a path together with a
 * continue flag, the connection and a charset to run; it then checks the boolean result, the table
 * contents and the text from fetchLogMsg.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MysqlScript on the MariaDB that .ci/mariadb.sh starts (or DBINIT_JDBC_URL/_USER/_PASSWORD). */
public class MysqlScriptTest {

	public static final String URL = conf("URL", "jdbc:mysql://127.0.0.1:3306/dbinit");
	public static final String USER = conf("USER", "dbinit");
	public static final String PASSWORD = conf("PASSWORD", "dbinit");

	private static String conf(String name, String dflt) {
		// The system property dbinit.jdbc.<lower-case name> wins, the environment variable
		// DBINIT_JDBC_<name> is only its default, and dflt applies when both are missing; for URL
		// that means dbinit.jdbc.url, then DBINIT_JDBC_URL.
		String v = System.getProperty("dbinit.jdbc." + name.toLowerCase(), System.getenv("DBINIT_JDBC_" + name));
		return v != null ? v : dflt;
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Connection con;

	@Before
	public void setUp() throws Exception {
		con = connect();
		// ms_a and ms_b are dropped before each test so that create table in the scripts never
		// meets a table left by a previous run.
		try (Statement st = con.createStatement()) {
			st.execute("drop table if exists ms_a, ms_b");
		}
	}

	@After
	public void tearDown() throws Exception {
		con.close();
	}

	private File script(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private int count(String table) throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void runsEveryStatement() throws Exception {
		MysqlScript s = new MysqlScript();
		// The value holds a semicolon inside quotes and a non-ASCII character, so reading it back
		// intact shows that run neither splits inside quotes nor loses the charset.
		assertTrue(s.run(script("create table ms_a (n varchar(20));\ninsert into ms_a values ('é;1');\n"), false, con,
				"UTF-8"));
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select n from ms_a")) {
			rs.next();
			assertEquals("é;1", rs.getString(1));
		}
		// An empty log means that no statement failed.
		assertEquals("", s.fetchLogMsg());
	}

	private static final String FAILING = "drop table ms_none;\ncreate table ms_a (n int);\n"
			+ "insert into ms_none values (1);\ninsert into ms_a values (1);\n";

	@Test
	public void stopsAtFirstFailure() throws Exception {
		MysqlScript s = new MysqlScript();
		// ms_a exists but has no rows, so the create ran and the run stopped at the insert into
		// ms_none; the drop of the missing table is neither the logged statement nor the point
		// where the run stopped.
		assertFalse(s.run(script(FAILING), false, con, "UTF-8"));
		assertEquals(0, count("ms_a"));
		assertTrue(s.fetchLogMsg().contains("SQL is:insert into ms_none values (1)<br><br>"));
		assertFalse(s.fetchLogMsg().contains("drop"));
	}

	@Test
	public void carriesOnPastFailures() throws Exception {
		MysqlScript s = new MysqlScript();
		// With true every statement is tried, so ms_a gets its row, yet run still returns false
		// because one statement failed.
		assertFalse(s.run(script(FAILING).getPath(), true, con, "UTF-8"));
		assertEquals(1, count("ms_a"));
		assertTrue(s.fetchLogMsg().contains("SQL is:insert into ms_none values (1)<br><br>"));
	}

	@Test
	public void unreadableFileIsLogged() {
		MysqlScript s = new MysqlScript();
		// A file that does not exist gives false and a log that starts with the read error, before
		// any statement runs.
		assertFalse(s.run(new File(tmp.getRoot(), "none.sql"), true, con, "UTF-8"));
		assertTrue(s.fetchLogMsg().startsWith("Fail to read script file"));
	}
}
