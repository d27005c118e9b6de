/*
 * Classifies the running system as Windows or not, by the prefix of os.name, re-read on each call.
 */
package asam.helper;

/**
 * Tells which kind of operating system the JVM runs on.
 */
public final class OSValidator {

	/**
	 * Private constructor, to keep from instantiation.
	 */
	private OSValidator() {
		// don't instantiate
	}

	/**
	 * Reads the os.name property at each call.
	 * @return 1 when os.name names Windows, 0 for any other system
	 */
	public static int getOsKind() {
		final String osName = System.getProperty("os.name");
		// A missing os.name gives 0, and the prefix check is case-sensitive, so "windows" gives 0.
		return ((null != osName) && osName.startsWith("Windows")) ? 1 : 0;
	}
}
