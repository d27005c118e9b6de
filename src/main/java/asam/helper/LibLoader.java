/*
 * Finds and loads the native MCD kernel libraries into the JVM. When OSValidator reports kind 1
 * (Windows), determineDLLPath searches VW_MCD_HOME, then user.dir, then each PATH entry for one of
 * four JNI DLL variants. It records the directory in libPath and the variant in kindOfMcdKernel,
 * and loadDLLs uses both to load C++ runtime DLLs and four kernel DLLs by absolute path in a fixed
 * order. On any other kind, loadDLLs tries the library mcdkernelD and then mcdkernel, each from
 * VW_MCD_HOME or the JVM search path. The static fields, including the shared message buffer, are
 * touched by both the search and the load, and loadDLLs is synchronized.
 */
package asam.helper;

import de.daldazo.mcdlogger.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Helper-Class for loading DLLs
 */
public final class LibLoader {
	/** Buffer for building log messages */
	private static StringBuffer buf = new StringBuffer();

	/** UNDEF */
	private static final int UNDEF = 0;
	/** DEBUG_142_32 */
	private static final int DEBUG_142_32 = 1;
	/** RELEASE_142_32 */
	private static final int RELEASE_142_32 = 2;
	/** DEBUG_142_64 */
	private static final int DEBUG_142_64 = 3;
	/** RELEASE_142_64 */
	private static final int RELEASE_142_64 = 4;
	/** String for library path key */
	private static final String LIBRARY_PATH_KEY = "java.library.path";
	/** String for path separator key */
	private static final String PATH_SEPARATOR_KEY = "path.separator";
	/** Name of MCD kernel library */
	private static final String MCD_KERNEL_LIB = "mcdkernel";

	/** The library path */
	private static String libPath; // remember it for loading later dlls

	/**
	 * Private constructor, to keep from instantiation.
	 */
	private LibLoader() {
		// don't instantiate
	}

	/**
	 * Which of the four DLL variants was found. It stays UNDEF until determineMCDKernel matches,
	 * and it selects the load branch in loadDLLs.
	 */
	private static int kindOfMcdKernel = UNDEF;
	/**
	 * Set to true only at the end of the Windows branch, after every mandatory System.load call
	 * has returned. Once it is true, loadDLLs returns at once.
	 */
	private static boolean loadedDlls = false;

	/**
	 * Checks dir for a JNI DLL in a fixed order: 32-bit debug, 64-bit debug, 32-bit release,
	 * 64-bit release. The first file that exists wins, so a directory holding both debug and
	 * release builds yields a debug kind. The name is joined with a backslash, e.g. dir "C:\mcd"
	 * is first tested as "C:\mcd\McdKernelJni_vc142D.dll". kindOfMcdKernel is left unchanged when
	 * no file matches.
	 */
	private static boolean determineMCDKernel(final String dir) {
		boolean found = false;
		if ((new File(dir + "\\McdKernelJni_vc142D.dll")).exists()) { // debug version
			kindOfMcdKernel = DEBUG_142_32;
			found = true;
		} else if ((new File(dir + "\\McdKernelJni_vc142_64D.dll")).exists()) { // debug version
			kindOfMcdKernel = DEBUG_142_64;
			found = true;
		} else if ((new File(dir + "\\McdKernelJni_vc142.dll")).exists()) {
			kindOfMcdKernel = RELEASE_142_32;
			found = true;
		} else if ((new File(dir + "\\McdKernelJni_vc142_64.dll")).exists()) {
			kindOfMcdKernel = RELEASE_142_64;
			found = true;
		}
		return found;
	}

	/**
	 * Resets kindOfMcdKernel, then tries three sources in order and stops at the first directory
	 * where determineMCDKernel succeeds. libPath is written only on success, so a failed search
	 * leaves its previous value in place.
	 */
	private  static void  determineDLLPath() {
		String pathEnv = null;
		boolean found = false;
		kindOfMcdKernel = UNDEF;
		// check VW_MCD_HOME ...
		String dir = System.getProperty("VW_MCD_HOME");
		// VW_MCD_HOME is read as a JVM system property (for example from -D on the command line),
		// not through System.getenv.
		if (null != dir) {
			if (LogHelper.getInstance().isDebugEnabled()) {
				// buf is a single static buffer used for every message, so it is emptied first to
				// drop text left over from the previous message.
				buf.delete(0, buf.length());
				buf.append("LibLoader: searching for MCD libraries in VW_MCD_HOME: ");
				buf.append(dir);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}
			found = LibLoader.determineMCDKernel(dir);
		}
		// Only a warning: the search goes on with user.dir.
		if (dir == null) {
			LogHelper.getInstance().getLogger().warn("VW_MCD_HOME not set.");
		}
		// user.dir
		if (!found) {
			// Consulted only when VW_MCD_HOME was unset or did not hold a matching DLL. This
			// replaces dir, so libPath later refers to whichever source matched.
			dir = System.getProperty("user.dir");
			if (null != dir) {
				if (LogHelper.getInstance().isDebugEnabled()) {
					buf.delete(0, buf.length());
					buf.append("LibLoader: searching for MCD libraries in user.dir: ");
					buf.append(dir);
					LogHelper.getInstance().getLogger().debug(buf.toString());
				}
				found = determineMCDKernel(dir);
			}
		}
		if (dir == null) {
			LogHelper.getInstance().getLogger().warn("user.dir not set.");
		}
		// check ENV-Path...
		if (!found) {
			try {
				// Has cmd expand %PATH% and reads only the first line of its output. The child's
				// streams are then closed and the process is destroyed.
				final Process process = Runtime.getRuntime().exec("cmd /c echo %PATH%");
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if (null != reader) {
					pathEnv = reader.readLine();
					reader.close();
				}
				process.getOutputStream().close();
				process.getErrorStream().close();
				process.destroy();
				if (null != pathEnv) {
					// StringTokenizer skips empty entries, so "C:\a;;C:\b" yields just "C:\a" and
					// "C:\b".
					StringTokenizer tokenizer = new StringTokenizer(pathEnv, File.pathSeparator);
					// The loop ends when a variant has been recorded or the entries run out. The
					// break below also ends it on the first hit.
					while (tokenizer.hasMoreTokens() && (UNDEF == kindOfMcdKernel)) {
						dir = tokenizer.nextToken();
						if (LogHelper.getInstance().isDebugEnabled()) {
							buf.delete(0, buf.length());
							buf.append("LibLoader: searching for MCD libraries in ");
							buf.append(dir);
							LogHelper.getInstance().getLogger().debug(buf.toString());
						}
						// The assignment stores the match result in found, so a hit both ends the
						// loop and marks success for the libPath update.
						if (found = determineMCDKernel(dir)) {
							break;
						}
					}
				}
			} catch (IOException e) {
				// An IOException from starting cmd or reading its output is only logged. found
				// stays false, and loadDLLs then reaches its "not found" branch and throws.
				if (LogHelper.getInstance().isErrorEnabled()) {
					final StringBuffer buffer = new StringBuffer();
					buffer.append("caught IOException (MCDSystemImp): ");
					buffer.append(e.getMessage());
					LogHelper.getInstance().getLogger().error(buffer.toString());
				}
			}
		}
		if (dir == null) {
			LogHelper.getInstance().getLogger().error("No environment variable is set.");
		}
		if (found) {
			// dir still holds the directory that matched. E.g. with PATH "C:\x;C:\mcd" and the DLL
			// only in C:\mcd, libPath becomes "C:\mcd".
			libPath = dir;
		}
	}

	/**
	 * Loads a library from dir by its absolute file name when dir holds it, else through
	 * System.loadLibrary, which searches java.library.path as the JVM read it at start-up.
	 */
	private static void loadLibrary(final String dir, final String name) {
		// mapLibraryName adds the platform prefix and suffix, e.g. dir "/opt/mcd" and name
		// "mcdkernel" give "/opt/mcd/libmcdkernel.so" on Linux.
		final File file = (null == dir) ? null : new File(dir, System.mapLibraryName(name));
		// A missing file, a directory or a null dir all fall through to the name-based load.
		if ((null != file) && file.isFile()) {
			System.load(file.getAbsolutePath());
		} else {
			System.loadLibrary(name);
		}
	}

	/** Loads the MCD kernel libraries: a DLL set on Windows, mcdkernelD or mcdkernel elsewhere
	 * @throws Exception if there is no MCD kernel dll
	 */
	public static synchronized void loadDLLs() throws Exception {
		// Later calls skip both the search and the loads once a load has completed.
		if (loadedDlls)
			return; // already loaded ...

		// Kind 1 takes the branch that uses backslash paths and .dll names.
		if (OSValidator.getOsKind() == 1) { // Windows
			LogHelper.getInstance().getLogger().debug(" OS version is Windows.");
			// The search runs only when no directory is known yet. A libPath left from an earlier
			// call is reused together with the kindOfMcdKernel recorded then.
			if ((libPath == null) || libPath.equals("")) {
				determineDLLPath();
			}
			// Only logs. Choosing the branch below depends solely on kindOfMcdKernel.
			if ((null != libPath) && (UNDEF != kindOfMcdKernel)) {
				if (LogHelper.getInstance().isDebugEnabled()) {
					buf.delete(0, buf.length());
					buf.append("LibLoader: loading MCD libraries from ");
					buf.append(libPath);
					LogHelper.getInstance().getLogger().debug(buf.toString());
				}
			}
			// Debug builds load just the four kernel DLLs, with no runtime DLLs. All four branches
			// use the same order: kernel, its JNI, unit conversion, its JNI. Any System.load
			// failure is thrown as UnsatisfiedLinkError out of loadDLLs, and loadedDlls stays
			// false.
			if (kindOfMcdKernel == DEBUG_142_32) { // Debug Version (VC 14.2 / 32 bit)
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("LibLoader: Debug Version (VC14.2 / 32 bit)");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernel_vc142D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelJni_vc142D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversion_vc142D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversionJni_vc142D.dll").toString());
			} else if (kindOfMcdKernel == DEBUG_142_64) { // Debug Version (VC 14.2 / 64 bit)
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("LibLoader: Debug Version (VC14.2 / 64 bit)");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernel_vc142_64D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelJni_vc142_64D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversion_vc142_64D.dll").toString());
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversionJni_vc142_64D.dll").toString());
			} else if (kindOfMcdKernel == RELEASE_142_32) { // Release Version (VC 14.2 / 32 Bit)
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("LibLoader: Release Version  (VC14.2 / 32 bit)");
				}
				// VC14.2
				try {
					// Each C++ runtime DLL is optional in libPath. A failed load is logged as a
					// warning and the next one is tried, leaving the kernel DLLs to resolve it
					// through the system search path.
					System.load(new StringBuffer().append(libPath).append("\\vcruntime140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL vcruntime140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_1.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_1.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_2.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_2.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_atomic_wait.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_atomic_wait.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_codecvt_ids.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_codecvt_ids.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\concrt140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL concrt140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\vccorlib140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL vccorlib140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				// From here on the kernel DLLs are loaded without a catch, so a failure ends
				// loadDLLs with an UnsatisfiedLinkError.
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernel_vc142.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernel_vc142.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelJni_vc142.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelJni_vc142.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelUnitConversion_vc142.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversion_vc142.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelUnitConversionJni_vc142.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversionJni_vc142.dll").toString());
			} else if (kindOfMcdKernel == RELEASE_142_64) { // Release Version (VC 14.2 / 64 Bit)
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("LibLoader: Release Version  (VC14.2 / 64 bit)");
				}
				// VC14.2
				try {
					System.load(new StringBuffer().append(libPath).append("\\vcruntime140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL vcruntime140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					// Only the 64-bit release branch tries vcruntime140_1.dll.
					System.load(new StringBuffer().append(libPath).append("\\vcruntime140_1.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL vcruntime140_1.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_1.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_1.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_2.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_2.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_atomic_wait.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_atomic_wait.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\msvcp140_codecvt_ids.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL msvcp140_codecvt_ids.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\concrt140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL concrt140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				try {
					System.load(new StringBuffer().append(libPath).append("\\vccorlib140.dll").toString());
				} catch (UnsatisfiedLinkError e) {
					if (LogHelper.getInstance().isWarnEnabled()) {
						buf.delete(0, buf.length());
						buf.append(
								"Could not load C++ runtime environment DLL vccorlib140.dll. It has to be found via global search path!");
						LogHelper.getInstance().getLogger().warn(buf.toString());
						LogHelper.getInstance().getLogger().warn(e.getLocalizedMessage());
					}
				}
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernel_vc142_64.dll");
				}
				// Mandatory again: a failure propagates and leaves loadedDlls false.
				System.load(new StringBuffer().append(libPath).append("\\McdKernel_vc142_64.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelJni_vc142_64.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelJni_vc142_64.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelUnitConversion_vc142_64.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversion_vc142_64.dll").toString());
				if (LogHelper.getInstance().isDebugEnabled()) {
					LogHelper.getInstance().getLogger().debug("load McdKernelUnitConversionJni_vc142_64.dll");
				}
				System.load(new StringBuffer().append(libPath).append("\\McdKernelUnitConversionJni_vc142_64.dll").toString());
			} else {
				// Reached when kindOfMcdKernel is still UNDEF, i.e. no search source held a JNI
				// DLL. The logged libPath may then be null.
				LogHelper.getInstance().getLogger()
						.error(new StringBuffer().append("LibLoader: MCD libraries not found, libPath: ").append(libPath).toString());
				// A checked Exception, unlike the UnsatisfiedLinkError raised by a failed
				// System.load above.
				throw new Exception("MCD libraries not found");
			}
			// Marks success only for the Windows branch; the branch below never sets this flag.
			loadedDlls = true;
		} else {
			// On other systems, the library is loaded from VW_MCD_HOME when it is there, else
			// from java.library.path.
			final String vwMcdHome = System.getProperty("VW_MCD_HOME");
			// Kept so the finally block can put java.library.path back after the temporary change.
			final String originalLibraryPath = System.getProperty(LIBRARY_PATH_KEY);
			if (null != vwMcdHome) {
				// VW_MCD_HOME is put in front of the old value, e.g. "/opt/mcd" + ":" + "/usr/lib"
				// gives "/opt/mcd:/usr/lib". While the try below runs, the error log reports this
				// combined value.
				String libraryPath = new StringBuffer().append(vwMcdHome).append(System.getProperty(PATH_SEPARATOR_KEY))
						.append(originalLibraryPath).toString();
				if (LogHelper.getInstance().isDebugEnabled()) {
					buf.delete(0, buf.length());
					buf.append("VW_MCD_HOME + library path: ");
					buf.append(libraryPath);
					LogHelper.getInstance().getLogger().debug(buf.toString());
				}
				System.setProperty(LIBRARY_PATH_KEY, libraryPath);
			}
			try {
				// The debug name is tried first. Either an UnsatisfiedLinkError or a
				// SecurityException moves on to the release name.
				loadLibrary(vwMcdHome, "mcdkernelD");
			} catch (UnsatisfiedLinkError | SecurityException e) {
				try {
					// The same lookup as the first try: the file in VW_MCD_HOME first, else the
					// name-based search.
					loadLibrary(vwMcdHome, MCD_KERNEL_LIB);
				} catch (UnsatisfiedLinkError e1) {
					if (LogHelper.getInstance().isErrorEnabled()) {
						buf.delete(0, buf.length());
						buf.append("Could not load MCD library: ");
						buf.append(MCD_KERNEL_LIB);
						LogHelper.getInstance().getLogger().error(buf.toString());
						LogHelper.getInstance().getLogger().error(e1.getLocalizedMessage());
						LogHelper.getInstance().getLogger().error(System.getProperty(LIBRARY_PATH_KEY));
					}
					// The error is rethrown to the caller after logging. The finally block still
					// restores java.library.path.
					throw e1;
				} catch (SecurityException e1) {
					// Logged without an isErrorEnabled check, unlike the link error above. The
					// exception is then rethrown.
					LogHelper.getInstance().getLogger().error("You are not allowed to load the MCD library.");
					LogHelper.getInstance().getLogger().error(e1.getLocalizedMessage());
					throw e1;
				}
			} finally {
				// reset library path ...
				System.setProperty(LIBRARY_PATH_KEY, originalLibraryPath);
			}
		}
	}

}
