/*
 * Builds one MCDKernelLogger on first demand and hands that same object to every caller, so every
 * message goes to one file. The constructor fixes the layout, the roll-over size, the backup count
 * and the file before anyone can log. Callers change only the level and console echo afterwards,
 * as the example does.
 */
package de.daldazo.mcdlogger;

import java.io.File;

/**
 * Holds the one MCDKernelLogger that the MCD kernel classes share. It is set up on first use and
 * writes to mcdkernel.log in the user.dir folder, rolling over into mcdkernel.lg1 to .lg3.
 */
public final class LogHelper {
	/** Base name of the log file and of its backups */
	private static final String LOG_BASE_NAME = "mcdkernel";
	/** Extension of the log file */
	private static final String LOG_EXTENSION = "log";
	/** Layout: level letter, time, thread, file, line, method, message */
	private static final String LOG_LAYOUT = "%1$s %2$s [%3$s] %4$s:%5$s %6$s: %7$s";
	/** Size at which the log file rolls over: 1 MiB */
	private static final long MAX_FILE_SIZE = 1024L * 1024L;
	/** Number of backup files kept */
	private static final int MAX_BACKUP_INDEX = 3;

	/** The single instance, created on the first call of getInstance */
	private static LogHelper instance;

	/** The shared logger */
	private final MCDKernelLogger logger;

	/**
	 * Sets up the shared logger; its level stays the logger's default.
	 */
	private LogHelper() {
		// user.dir is read once, at construction, so changing it later does not move the log.
		final String dir = System.getProperty("user.dir");
		logger = new MCDKernelLogger(LOG_BASE_NAME, dir);
		logger.setLayout(LOG_LAYOUT);
		logger.setMaxFileSize(MAX_FILE_SIZE);
		logger.setMaxBackupIndex(MAX_BACKUP_INDEX);
		// The path is given without an extension; setFile adds one dot and "log", giving the
		// mcdkernel.log that LibLoaderTest reads.
		logger.setFile(new File(dir, LOG_BASE_NAME).getPath(), LOG_EXTENSION);
	}

	/**
	 * @return the single instance, created on the first call
	 */
	public static synchronized LogHelper getInstance() {
		// The check runs under the class lock, so two threads racing on the first call cannot
		// build two loggers writing one file.
		if (null == instance) {
			instance = new LogHelper();
		}
		return instance;
	}

	/**
	 * Returns the shared logger itself: MCDKernelLogger finds the caller at a fixed stack depth, so
	 * no wrapper may stand between them.
	 * @return the shared logger
	 */
	public MCDKernelLogger getLogger() {
		return logger;
	}

	/**
	 * @return true when the shared logger writes debug messages
	 */
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * @return true when the shared logger writes warnings
	 */
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	/**
	 * @return true when the shared logger writes errors
	 */
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}
}
