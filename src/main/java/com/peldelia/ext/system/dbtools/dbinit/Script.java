/*
 * Base class for SQL script runners. A subclass supplies a numeric database type code and the two
 * run methods, and this class supplies single-statement execution, a text log and whitespace
 * compaction. execStmt runs one statement and reports the outcome through logMsg. logMsg appends
 * to a per-instance buffer, and fetchLogMsg returns everything appended so far. The buffer is
 * never cleared, so messages from several runs on the same object accumulate.
 */
package com.peldelia.ext.system.dbtools.dbinit;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * 脚本触发器，处理sql脚本文件
 * 
 *
 */
public abstract class Script {
	public static final int UNKNOWN_TYPE = 0;
    public static final int ORACLE_TYPE = 1;
    public static final int SQLSERVER_TYPE = 2;
    public static final int DB2_TYPE = 3;
    public static final int INFORMIX_TYPE = 4;
    public static final int SYBASE_TYPE = 5;
    public static final int MYSQL_TYPE = 6;
    public static final String UNKNOWN_TYPE_STR = "unknown";
    public static final String ORACLE_TYPE_STR = "oracle";
    public static final String SQLSERVER_TYPE_STR = "sqlserver2000";
    public static final String DB2_TYPE_STR = "db2";
    public static final String INFORMIX_TYPE_STR = "informix";
    public static final String SYBASE_TYPE_STR = "sybase";
    public static final String MYSQL_TYPE_STR = "mysql";
    /**
     * Shared by both logMsg overloads and read by fetchLogMsg; 500 is only the initial capacity,
     * and the buffer grows as needed.
     */
    private StringBuffer sb = new StringBuffer(500);

    /**
     * 获取数据库的类型
     */
    public abstract int getScriptType();

    /**
     * 获取数据库的类型名称
     */
    public String getDBTypeName() {
        // Codes 1 to 6 map to the same text as the *_TYPE_STR constants, and any other code,
        // including 0, gives "unknown". The cases use literals rather than the constants, so a
        // change to a constant has to be repeated here by hand.
        switch (getScriptType()) {
        case 1:
            return "oracle";

        case 2:
            return "sqlserver2000";

        case 3:
            return "db2";

        case 4:
            return "informix";

        case 5:
            return "sybase";

        case 6:
            return "mysql";
            
        }
        return "unknown";
    }

    /**
     * 执行脚本
     * @param sqlFile sql文件
     * @param execIfErrored 出错时，是否执行
     * @param con 数据库
     * @param encoding 文件编码格式
     * @return
     */
    public abstract boolean run(File sqlFile, boolean execIfErrored,Connection con,String encoding);
    public abstract boolean run(String scriptFile, boolean execIfErrored,Connection con,String encoding);

    /**
     * 执行语句
     * @param sql
     * @param conn
     * @return
     */
    protected boolean execStmt(String sql,Connection conn){
    	// Returns true only when execute completes without a SQLException. The statement is closed
    	// in finally whatever the outcome, and an error while closing is ignored. Other runtime
    	// exceptions, such as a NullPointerException from a null connection, propagate to the
    	// caller.
    	boolean flag = false;
    	Statement stmt = null;
    	try{
    		stmt = conn.createStatement();
    		stmt.execute(sql);
    		flag = true;
    		logMsg(sql,flag,"");
    	}catch(SQLException sqle){
    		flag = false;
    		logMsg(sql,flag,sqle.getMessage());
    	} finally{
    		if(stmt!=null){
    			try{
    				stmt.close();
    			}catch(SQLException sqle){
    			}
    		}
    	}
    	return flag;
    }
    /**
     * 记录日志，只记录失败的非drop语句
     * @param strStmt 语句
     * @param flag 执行结果
     * @param errorMsg
     */
    public void logMsg(String strStmt, boolean flag,String errorMsg) {
        // The condition reduces to !flag, so successful statements are never recorded.
        if (!flag && !flag) {
	            // Failed statements that begin with "drop", ignoring case and leading whitespace,
	            // are skipped. For example, " DROP TABLE t" failing because t does not exist
	            // leaves no entry in the log.
	            if (strStmt != null && strStmt.trim().toLowerCase().startsWith("drop")) {
		                return;
		            }
	            sb.append("Fail to run sql,due to ").append(errorMsg).append("  SQL is:").append(
		                strStmt).append("<br><br>\n");
	            return;
	        } else {
	            return;
	        }
    }
    /**
     * 记录日志信息
     * @param msg
     */
    public void logMsg(String msg) {
        // Unlike the three-argument overload, this one appends the message unconditionally.
        sb.append(msg).append("<br><br>\n");
    }
    /**
     * 获取日志信息
     * @return
     */
    public String fetchLogMsg() {
        return sb.toString();
    }

    /**
     * 去除开头的空白，并将连续空白压缩为一个空格
     * @param oldString
     * @return
     */
    public String trimString(String oldString) {
        // Leading whitespace is dropped, and every later run of whitespace becomes a single space,
        // including a trailing run. For example, "  a \t\n b  " becomes "a b ". A null argument
        // throws NullPointerException.
        char chars[] = oldString.toCharArray();
        int i = 0;
        do {
            if (i >= chars.length
                    || !Character.isWhitespace(chars[i])) {
                break;
            }
            i++;
        } while (true);
        // This local buffer shadows the log field, so trimString never writes to the log.
        StringBuffer sb = new StringBuffer();
        do {
            if (i >= chars.length) {
                break;
            }
            if (Character.isWhitespace(chars[i])) {
                sb.append(' ');
                // This skips the rest of the whitespace run; continue then re-checks the bounds
                // without advancing again.
                do {
                    if (i >= chars.length
                            || !Character.isWhitespace(chars[i])) {
                        break;
                    }
                    i++;
                } while (true);
                continue;
            }
            sb.append(chars[i]);
            i++;
        } while (true);
        return sb.toString();
    }
}
