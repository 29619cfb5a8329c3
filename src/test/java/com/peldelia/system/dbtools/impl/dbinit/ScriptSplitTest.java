/*
 * Passes script text straight to split on each SplitScript subclass and compares the returned
 * statement lists, so no database is needed. The cases cover the shared semicolon rule, GO
 * batches, the slash line, terminator and delimiter lines, routines that run to end procedure, and
 * the quoting and comment forms of MysqlScript.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The splitting rules of the scripts, on script text. */
public class ScriptSplitTest {

	@Test
	public void semicolonEndsStatementOutsideQuotesAndComments() {
		String text = "-- head\ncreate table t (a varchar(9)); /* x; */\ninsert into t values ('a;b');\n"
				+ "insert into t values ('it''s')";
		for (SplitScript s : asList(new OraScript(), new DB2Script(), new InformixScript(), new MysqlScript())) {
			// getDBTypeName is the assertion message, so a failure names the script type; comments
			// are dropped, and the last statement is returned even without a closing semicolon.
			assertEquals(s.getDBTypeName(), asList("create table t (a varchar(9))", "insert into t values ('a;b')",
					"insert into t values ('it''s')"), s.split(text));
		}
	}

	@Test
	public void goLinesEndBatches() {
		String text = "create table t (a int); insert into t values (1)\nGO\n"
				+ "create procedure p as\nbegin\n select 1; -- x\nend\ngo 2\n";
		for (SplitScript s : asList(new SQLServerScript(), new SybaseScript())) {
			// Semicolons do not split here; only a GO line, in any case and with an optional count
			// after it, ends a batch, and the line comment is cut out, leaving "select 1; " with
			// its trailing space.
			assertEquals(asList("create table t (a int); insert into t values (1)",
					"create procedure p as\nbegin\n select 1; \nend"), s.split(text));
		}
	}

	@Test
	public void oracleSlashLineEndsPlsqlBlocks() {
		String text = "create table t (a number)\n/\nCREATE OR REPLACE\n procedure p is\nbegin\n null;\nend;\n/\n"
				+ "select 4/2 from dual;\n/\nbegin /*+ h */ p; end;\n";
		// Only a line holding a lone slash ends a statement, so 4/2 stays whole, a PL/SQL block
		// keeps its final end; and a hint comment survives inside its block.
		assertEquals(asList("create table t (a number)", "CREATE OR REPLACE\n procedure p is\nbegin\n null;\nend;",
				"select 4/2 from dual", "begin /*+ h */ p; end;"), new OraScript().split(text));
	}

	@Test
	public void terminatorLinesChangeTheTerminator() {
		String db2 = "--#SET TERMINATOR @\ncreate procedure p begin values 1; end@\n--#SET TERMINATOR ;\nvalues 2;";
		// After --#SET TERMINATOR @ the inner semicolon no longer splits, and --#SET TERMINATOR ;
		// brings the semicolon back for values 2.
		assertEquals(asList("create procedure p begin values 1; end", "values 2"), new DB2Script().split(db2));
		String mysql = "DELIMITER $$\ncreate procedure p() begin select 1; end$$\ndelimiter ;\nselect 2;";
		assertEquals(asList("create procedure p() begin select 1; end", "select 2"), new MysqlScript().split(mysql));
	}

	@Test
	public void informixRoutinesRunToTheirEnd() {
		String text = "{ a; comment }\ncreate procedure p() define i int; let i = 1;\nend procedure;\n"
				+ "create table t (a int);";
		// A semicolon inside a procedure does not end it; the statement runs up to end procedure,
		// and the brace comment is dropped.
		assertEquals(asList("create procedure p() define i int; let i = 1;\nend procedure", "create table t (a int)"),
				new InformixScript().split(text));
	}

	@Test
	public void mysqlQuotingAndComments() {
		String text = "# c;\ninsert into `t;` values ('a\\';b', \"c;\");--x;\n-- c;\n/*!40101 SET NAMES utf8 */;";
		assertEquals(asList("insert into `t;` values ('a\\';b', \"c;\")", "--x", "/*!40101 SET NAMES utf8 */"),
				new MysqlScript().split(text));
	}
}
