/*
 * Runs LibLoader.loadDLLs with VW_MCD_HOME set first to target/stubs and then to an empty
 * temporary folder. Either way, java.library.path must end as it started. Both original property
 * values are captured by field initializers, that is, before each test. restoreVwMcdHome resets
 * VW_MCD_HOME after each test. The failure case checks the mcdkernel.log that LogHelper writes
 * under user.dir.
 */
package asam.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LibLoader on a non-Windows system, logging through the shared LogHelper log.
 */
public class LibLoaderTest {
	/** Key of the library path property */
	private static final String LIBRARY_PATH_KEY = "java.library.path";

	/** Holds the empty VW_MCD_HOME folder */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** java.library.path before the test */
	private final String libraryPath = System.getProperty(LIBRARY_PATH_KEY);
	/** VW_MCD_HOME before the test */
	private final String vwMcdHome = System.getProperty("VW_MCD_HOME");

	/**
	 * Puts VW_MCD_HOME back as it was.
	 */
	@After
	public void restoreVwMcdHome() {
		// A null original means the property was unset, so it is cleared; System.setProperty would
		// throw on a null value.
		if (null == vwMcdHome) {
			System.clearProperty("VW_MCD_HOME");
		} else {
			System.setProperty("VW_MCD_HOME", vwMcdHome);
		}
	}

	/**
	 * The stand-in kernel library in VW_MCD_HOME is loaded, and java.library.path is put back.
	 */
	@Test
	public void loadsKernelFromVwMcdHome() throws Exception {
		// The relative path resolves against user.dir, so the tests must run from the folder where
		// the build made target/stubs.
		System.setProperty("VW_MCD_HOME", new File("target/stubs").getAbsolutePath());
		LibLoader.loadDLLs();
		assertEquals(libraryPath, System.getProperty(LIBRARY_PATH_KEY));
	}

	/**
	 * With no kernel library anywhere, the error lands in the shared log and is rethrown, and
	 * java.library.path is put back.
	 */
	@Test
	public void logsAndRethrowsWhenNoKernelIsFound() throws Exception {
		final File log = new File(System.getProperty("user.dir"), "mcdkernel.log");
		// The shared log may already hold lines, so only lines added after this count are
		// searched; a missing file counts as zero.
		final int linesBefore = log.exists() ? readLines(log).size() : 0;
		System.setProperty("VW_MCD_HOME", folder.getRoot().getPath());
		try {
			LibLoader.loadDLLs();
			fail("UnsatisfiedLinkError expected");
		} catch (UnsatisfiedLinkError e) {
			// expected
		}
		assertEquals(libraryPath, System.getProperty(LIBRARY_PATH_KEY));
		final List<String> lines = readLines(log);
		boolean logged = false;
		for (String line : lines.subList(linesBefore, lines.size())) {
			// A match needs the error letter, the caller file placed by LogHelper's layout and the
			// exact message at the end.
			logged |= line.startsWith("E ") && line.contains(" LibLoader.java:")
					&& line.endsWith("Could not load MCD library: mcdkernel");
		}
		// Passing the whole log as the message shows what was written when no line matches.
		assertTrue(lines.toString(), logged);
	}

	/**
	 * @return the lines of the file
	 */
	private static List<String> readLines(final File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}
}
