/*
 * Registers a DatabaseInitializer on the platform MBean server and runs its initDatabase operation
 * by name, as a JMX client would, against the database that MysqlScriptTest connects to. The
 * script drops, creates and fills table di_a. The test then reads the table back over a direct
 * connection to prove the script really ran.
 */
package com.allavan.system.dbtools.dbinit.mbean;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.peldelia.system.dbtools.impl.dbinit.MysqlScriptTest;

/** The DBInitBean operation through JMX, on the test MariaDB. */
public class DatabaseInitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initDatabaseRunsTheScriptOverJmx() throws Exception {
		File sql = tmp.newFile("init.sql");
		// The script is written in ISO-8859-1, the same charset name passed to the operation
		// below.
		Files.write(sql.toPath(), ("drop table if exists di_a;\ncreate table di_a (n int);\n"
				+ "insert into di_a values (1), (2);\n").getBytes(StandardCharsets.ISO_8859_1));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("eos:type=management,name=DBInitBean");
		mbs.registerMBean(new DatabaseInitializer(), name);
		try {
			// The arguments are, in order, driver class, URL, user, password, script path, charset
			// and a boolean flag. The signature array must list each argument's type so the MBean
			// server can find the operation.
			Object log = mbs.invoke(name, "initDatabase",
					new Object[] { "com.mysql.cj.jdbc.Driver", MysqlScriptTest.URL,
							MysqlScriptTest.USER, MysqlScriptTest.PASSWORD, sql.getPath(),
							"ISO-8859-1", false },
					new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
							"java.lang.String", "java.lang.String", "boolean" });
			// The operation returns its log as a string, and the test expects it to be empty.
			assertEquals("", log);
		} finally {
			// Unregistering in finally frees the name on the JVM-wide platform server, so a rerun
			// can register it again even after a failed assertion.
			mbs.unregisterMBean(name);
		}
		try (Connection con = MysqlScriptTest.connect(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select sum(n) from di_a")) {
			rs.next();
			// The values 1 and 2 inserted by the script sum to 3.
			assertEquals(3, rs.getInt(1));
		}
	}
}
