/*
 * Opens a JDBC connection from the given values and asks ScriptFactory for the Script that matches
 * the reported database product name. It runs the SQL file through that script and returns the
 * script's log.
 */
package com.allavan.system.dbtools.dbinit.mbean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.peldelia.ext.system.dbtools.dbinit.Script;
import com.peldelia.system.dbtools.impl.dbinit.ScriptFactory;

/**
 * Database initializer MBean: runs a script of the database's own kind, chosen by ScriptFactory
 * from the product name the JDBC connection reports.
 */
public class DatabaseInitializer implements DatabaseInitializerMBean {

	public DatabaseInitializer() {
	}

	public String initDatabase(String driverClass, String url, String user, String password, String sqlFile,
			String encoding, boolean execIfErrored) throws ClassNotFoundException, SQLException {
		if (driverClass != null && driverClass.length() > 0) {
			// Loading the class lets a driver that registers itself on load be found by
			// DriverManager. A null or empty class name skips loading.
			Class.forName(driverClass);
		}
		// try-with-resources closes the connection whether the script returns normally or throws.
		try (Connection con = DriverManager.getConnection(url, user, password)) {
			Script script = ScriptFactory.getScript(con.getMetaData().getDatabaseProductName());
			script.run(sqlFile, execIfErrored, con, encoding);
			return script.fetchLogMsg();
		}
	}
}
