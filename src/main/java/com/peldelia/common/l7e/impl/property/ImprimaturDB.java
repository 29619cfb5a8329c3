/*
 * Checks that the database type given as the argument is one the comma-separated property value
 * allows. The argument is upper-cased, reduced to a family name by substring, and then compared
 * case-insensitively with each token. Either side being "unlimited" passes. A null or empty
 * argument also passes, with a message saying the type could not be decided.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

import java.util.StringTokenizer;

public class ImprimaturDB extends ImprimaturProperty {
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturDB() {
		super();
	}
	public ImprimaturDB(String name, String value) {
		super(name, value);
	}
	/**
	 * 验证当前数据库与配置文件中的数据库是否一致
	 */
    public boolean validate(String value){
		//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + " validate OK"); 
			return true;
		}
		if ("unlimited".equals(value)) {
			setMessage(this.fullName() + " validate OK"); 
			return true;
		}
		String dbType = value;
		if( dbType !=null && dbType.length()>0 ) {
			dbType = dbType.toUpperCase();
			// The first match wins, e.g. "jdbc:oracle:thin" becomes "ORACLE". "SQLSERVER" maps to
			// "MICROSOFT" and "DERBY" to "CLOUDSCAPE", so the value must list those names.
			// Unmatched names are compared upper-cased as given.
			if(dbType.indexOf("ORACLE")>=0)
				dbType = "ORACLE";
			else if(dbType.indexOf("DB2")>=0)
				dbType = "DB2";
			else if(dbType.indexOf("SQLSERVER")>=0)
				dbType = "MICROSOFT";
			else if(dbType.indexOf("SYBASE")>=0)
				dbType = "SYBASE";
			else if(dbType.indexOf("INFORMIX")>=0)
				dbType = "INFORMIX";
			else if(dbType.indexOf("CLOUDSCAPE")>=0 || dbType.indexOf("DERBY")>=0)
				dbType = "CLOUDSCAPE";
			else if(dbType.indexOf("HSQL")>=0)
				dbType = "HSQL";
			else if(dbType.indexOf("MYSQL")>=0)
				dbType = "MYSQL";
			StringTokenizer st = new StringTokenizer(getValue(), ",");
			String token = null;
			boolean flag = false;
			while(st.hasMoreTokens()){
				token = st.nextToken();
				if (token.equalsIgnoreCase(dbType)) {
					flag = true;
					break;
				}
			}
			if (flag) {
				setMessage(this.fullName() + ":" + " validate OK "); 
				return true;
			} else {
				setMessage(this.fullName() + ":license authorized "+this.getValue()+";current db:"+ dbType); 
				return false;				
			}					
		}
		else{
			setMessage("can't decide the type of the database"); 
			return true;
		}
    }
}
