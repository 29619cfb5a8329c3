package com.allavan.system.dbtools.dbinit.mbean;

import java.sql.SQLException;

/**
 * Management interface of the database initializer (eos:type=management,name=DBInitBean).
 */
public interface DatabaseInitializerMBean {

	/**
	 * Runs an SQL script file on the database the JDBC values name and returns the log of the
	 * statements that failed (empty when all succeeded).
	 * @param driverClass JDBC driver class, or null/empty to let DriverManager find it
	 * @param execIfErrored go on past a failed statement
	 */
	String initDatabase(String driverClass, String url, String user, String password, String sqlFile,
			String encoding, boolean execIfErrored) throws ClassNotFoundException, SQLException;
}
