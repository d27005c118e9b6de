/*
 * Sets the shared logger to DEBUG with console echo before loading the kernel library, so anything
 * the load logs through that same logger is kept and shown, then logs success and shuts the logger
 * down.
 */
import asam.helper.LibLoader;
import de.daldazo.mcdlogger.LogHelper;
import de.daldazo.mcdlogger.MCDKernelLogger;

/**
 * Loads the MCD kernel library through LibLoader and logs to the shared log, echoed on the console.
 * Run after the build: java -DVW_MCD_HOME=target/stubs -cp target/classes example/KernelExample.java
 */
public class KernelExample {

	/**
	 * @param args not used
	 * @throws Exception if the MCD kernel library cannot be loaded
	 */
	public static void main(String[] args) throws Exception {
		final MCDKernelLogger logger = LogHelper.getInstance().getLogger();
		logger.setLevel(MCDKernelLogger.DEBUG);
		logger.setConsoleOutput(true);
		LibLoader.loadDLLs();
		logger.info("MCD kernel library loaded.");
		logger.shutdown();
	}
}
