/*
 * Picks a database creation script implementation from a free-text database type, using the Oracle
 * script for null or unrecognized input.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import com.peldelia.ext.system.dbtools.dbinit.Script;

/**
 * @about 建库脚本创建工厂类
 */
public class ScriptFactory {

	public ScriptFactory() {
	}

	/**
	 * @about 根据数据库类型返回建库脚本
	 */
	public static Script getScript(String scriptType) {
		if (scriptType == null) {
			return new OraScript();
		}
		// Matching is by lowercase substring in fixed order, and the first hit wins. For example,
		// "Microsoft SQL Server" becomes "microsoft sql server" and yields SQLServerScript, while
		// a string holding both "oracle" and "mysql" yields OraScript.
		scriptType = scriptType.toLowerCase();

		if (scriptType != null && scriptType.indexOf("oracle") >= 0) {
			return new OraScript();
		} else if (scriptType != null && (scriptType.indexOf("sql server") >= 0 || scriptType.indexOf("sqlserver") >= 0)) {
			return new SQLServerScript();
		} else if (scriptType != null && scriptType.indexOf("db2") >= 0) {
			return new DB2Script();
		} else if (scriptType != null && scriptType.indexOf("informix") >= 0) {
			return new InformixScript();
		} else if (scriptType != null && scriptType.indexOf("sybase") >= 0) {
			return new SybaseScript();
		} else if (scriptType != null && scriptType.indexOf("mysql") >= 0) {
			return new MysqlScript();
		} else {
			return new OraScript();
		}
	}

}
