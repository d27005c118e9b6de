/*
 * Tests MCDKernelLogger directly, each case writing into its own JUnit temporary folder and
 * calling shutdown before reading files back. Layouts keep only the fields under test, so expected
 * lines are exact: %1$s is the level letter, %4$s the file, %6$s the method and %7$s the message.
 */
package de.daldazo.mcdlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MCDKernelLogger writing into a temporary folder.
 */
public class MCDKernelLoggerTest {
	/** Holds the log files */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * At level WARN only errors and warnings are written, each with the caller's file and method.
	 */
	@Test
	public void writesLevelsUpToTheSetOne() throws IOException {
		// Time, thread and line number are left out of the layout, since they would make the
		// expected text vary.
		final MCDKernelLogger logger = newLogger("levels", "%1$s %4$s %6$s %7$s");
		logger.setMaxFileSize(1024);
		logger.setLevel(MCDKernelLogger.WARN);
		logger.error("e");
		logger.warn("w");
		logger.info("i");
		logger.trace("t");
		logger.debug("d");
		logger.shutdown();
		// The info, trace and debug messages are all dropped at WARN, so all three rank below it.
		assertEquals(Arrays.asList("E MCDKernelLoggerTest.java writesLevelsUpToTheSetOne e",
				"W MCDKernelLoggerTest.java writesLevelsUpToTheSetOne w"), readLines("levels.log"));
	}

	/**
	 * Roll-over keeps the newest messages in the file and its two backups, and makes no third.
	 */
	@Test
	public void rollOverKeepsNewestMessagesInBackups() throws IOException {
		final MCDKernelLogger logger = newLogger("roll", "%7$s");
		// A one-byte limit makes each later message roll the file. Writing m1 to m5 leaves m5 in
		// roll.log, m4 in roll.lg1 and m3 in roll.lg2. m1 and m2 are lost because only two backups
		// are kept.
		logger.setMaxFileSize(1);
		logger.setMaxBackupIndex(2);
		for (int i = 1; i <= 5; i++) {
			logger.error("m" + i);
		}
		logger.shutdown();
		assertEquals(Collections.singletonList("m5"), readLines("roll.log"));
		assertEquals(Collections.singletonList("m4"), readLines("roll.lg1"));
		assertEquals(Collections.singletonList("m3"), readLines("roll.lg2"));
		assertFalse(new File(folder.getRoot(), "roll.lg3").exists());
	}

	/**
	 * setFile puts one dot between name and extension, whichever of them brings it.
	 */
	@Test
	public void setFileGivesOneDotBeforeExtension() throws IOException {
		// The dot is on the name, on the extension or on neither, and each form must give app.log.
		final String[][] forms = { { "app", "log" }, { "app.", "log" }, { "app", ".log" } };
		for (String[] form : forms) {
			final File dir = folder.newFolder();
			final MCDKernelLogger logger = new MCDKernelLogger("app", dir.getPath());
			logger.setFile(new File(dir, form[0]).getPath(), form[1]);
			logger.shutdown();
			// Exactly one entry also proves that no undotted or double-dotted file was created
			// alongside.
			assertArrayEquals(form[0] + "|" + form[1], new String[] { "app.log" }, dir.list());
		}
	}

	/**
	 * @return a logger at level ERROR writing name.log, with name.lgN backups, in the folder
	 */
	private MCDKernelLogger newLogger(final String name, final String layout) {
		// Size and level are left unset here, so each test sets only what it checks.
		final MCDKernelLogger logger = new MCDKernelLogger(name, folder.getRoot().getPath());
		logger.setLayout(layout);
		logger.setFile(new File(folder.getRoot(), name).getPath(), "log");
		return logger;
	}

	/**
	 * @return the lines of the file in the folder
	 */
	private List<String> readLines(final String fileName) throws IOException {
		return Files.readAllLines(new File(folder.getRoot(), fileName).toPath());
	}
}
