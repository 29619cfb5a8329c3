/*
 * Owns a log4j Hierarchy of its own, apart from log4j's default repository, so the loggers it
 * hands out are configured only through this object. create builds the hierarchy with a console
 * appender at INFO and then applies an XML file through configure. getLogger wraps the hierarchy's
 * loggers, and shutdown closes their appenders. configure and shutdown are synchronized, so a
 * reconfiguration and a shutdown never run at the same time.
 */
package com.allavan.system.logging;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * A private log4j hierarchy that hands out {@link Logger}s and is configured from a log4j XML file.
 * Until a file is applied, the root logger writes INFO and above to the console.
 */
public class LogRepository {

	private static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%c] %m%n";

	private final Hierarchy hierarchy;

	private String logConfigFile;

	private LogRepository() {
		hierarchy = new Hierarchy(new RootLogger(Level.INFO));
		hierarchy.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout(DEFAULT_PATTERN)));
	}

	/**
	 * A new repository, configured from the file when it is not null. Never fails: a file that
	 * cannot be applied is reported through log4j's internal log.
	 */
	public static LogRepository create(String configFile) {
		LogRepository repository = new LogRepository();
		if (configFile != null) {
			repository.configure(configFile);
		}
		return repository;
	}

	/**
	 * Replaces the current configuration with the log4j XML file. A null or missing file leaves the
	 * configuration as it is.
	 */
	public synchronized void configure(String file) {
		if (file == null) {
			return;
		}
		// Checks the path before resetting, so a missing file keeps the current loggers and
		// appenders instead of leaving the hierarchy unconfigured.
		if (!new File(file).isFile()) {
			LogLog.warn("Log configuration file " + file + " not found; configuration unchanged.");
			return;
		}
		// Resetting first stops appenders and levels from the previous file, or the default
		// console appender, from staying on beside the new ones.
		hierarchy.resetConfiguration();
		new DOMConfigurator().doConfigure(file, hierarchy);
		// Recorded only once doConfigure has returned, so a missing file leaves the last applied
		// name in place.
		logConfigFile = file;
	}

	/**
	 * The file last applied, or null.
	 */
	public String getLogConfigFile() {
		return logConfigFile;
	}

	public Logger getLogger(Class cls) {
		// Each call builds a new wrapper, but the hierarchy returns the same underlying logger for
		// the same class name, so every wrapper for one class shares that logger's level and
		// appenders.
		return new Logger(hierarchy.getLogger(cls.getName()), this);
	}

	/**
	 * Closes and removes every appender of the repository.
	 */
	public synchronized void shutdown() {
		hierarchy.shutdown();
	}
}
