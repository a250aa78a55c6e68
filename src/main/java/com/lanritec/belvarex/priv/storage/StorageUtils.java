package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers for file access and path handling. Stream and file lookups go through reflection
 * to a storage manager class resolved by name at class load, so this class has no compile-time
 * dependency on it.
 */
public class StorageUtils {
	private static final String VERSION = ModuleVersion
			.register("$Id: StorageUtils.java 130392 2015-04-03 06:05:11Z ExampleUserOne $");

	final static private LogHelper oLog = new LogHelper(StorageUtils.class);

	private static final String URL_PREFIX = "file://"; //$NON-NLS-1$

	/**
	 * These stay null if the class or a method cannot be found; the failure is only logged, and
	 * each accessor below then fails with a NullPointerException on its first call.
	 */
	private static Method gGetFileMethod = null;
	private static Method gGetInputStreamMethod = null;
	private static Method gGetOutputStreamMethod = null;

	static {
		// Use reflection to load up FileStorageManager
		try {
			// Initialize:
			// com.lanritec.belvarex.storage.FileStorageManager.getFile(String,
			// boolean);
			if (null == gGetFileMethod) {
				Class<?> storageClass = null;
				storageClass = Class
						.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetFileMethod = storageClass.getDeclaredMethod("getFile",
						new Class[] { String.class, boolean.class });
			}

			// Initialize:
			// com.lanritec.belvarex.storage.FileStorageManager.getInputStream(String,
			// boolean);
			if (null == gGetInputStreamMethod) {
				Class<?> storageClass = null;
				storageClass = Class
						.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetInputStreamMethod = storageClass.getDeclaredMethod(
						"getInputStream", new Class[] { String.class,
								boolean.class });
			}

			// Initialize:
			// com.lanritec.belvarex.storage.FileStorageManager.getOutputStream(String,
			// boolean, boolean);
			if (null == gGetOutputStreamMethod) {
				Class<?> storageClass = null;
				storageClass = Class
						.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetOutputStreamMethod = storageClass.getDeclaredMethod(
						"getOutputStream", new Class[] { String.class,
								boolean.class, boolean.class });
			}

		} catch (ClassNotFoundException cnfEx) {
			oLog.error("ClassNotFoundException", cnfEx);
		} catch (NoSuchMethodException nsmEx) {
			oLog.error("NoSuchMethodException", nsmEx);
		}
	}

	/**
	 * Return an IFile object that refers to the given file
	 * 
	 * @param aFileName
	 *            String - name of file to retrieve reference to
	 * @return an IFile reference to the requested file
	 */
	public static IFile getFile(String aFileName) {
		IFile returnFile = null;

		// The argument array is borrowed from a shared pool and must be returned in the finally
		// block on every path, including when the invoke throws.
		Object[] objMethodArgs = ObjectArrayFactory.acquire(2);
		objMethodArgs[0] = aFileName;
		// The second argument of the reflective getFile(String, boolean) is always passed as false
		// here.
		objMethodArgs[1] = Boolean.FALSE;

		try {
			// The receiver is null because the target method is invoked as static.
			returnFile = (IFile) gGetFileMethod.invoke(null, objMethodArgs);
		} catch (IllegalAccessException iaEx) {
			Throwable thrCause = iaEx.getCause();

			if (thrCause != null) {
				oLog.error("Unable to serve file", //$NON-NLS-1$
						thrCause);
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an instance of IFile.", //$NON-NLS-1$
						iaEx);
				throw new PRRuntimeException(
						"Failed to get an instance of IFile.", //$NON-NLS-1$
						iaEx);
			}
		} catch (InvocationTargetException itEx) {
			// InvocationTargetException wraps whatever the target method threw; that cause is
			// rethrown as a runtime exception with its own message so callers see the real error
			// rather than the reflection wrapper.
			Throwable thrCause = itEx.getCause();

			if (thrCause != null) {
				oLog.error("Unable to serve file", //$NON-NLS-1$
						thrCause);
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an instance of IFile.", //$NON-NLS-1$
						itEx);
				throw new PRRuntimeException(
						"Failed to get an instance of IFile.", //$NON-NLS-1$
						itEx);
			}
		} finally {
			ObjectArrayFactory.release(objMethodArgs);
		}

		return returnFile;
	}

	/**
	 * Return an InputStream that reads from the given file
	 * 
	 * @param aFileName
	 *            String - name of file to read
	 * @return an InputStream for the requested file
	 */
	public static InputStream getInputStream(String aFileName) {
		InputStream returnValue = null;
		Object[] objMethodArgs = ObjectArrayFactory.acquire(2);
		objMethodArgs[0] = aFileName;
		objMethodArgs[1] = Boolean.FALSE;

		try {
			returnValue = (InputStream) gGetInputStreamMethod.invoke(null,
					objMethodArgs);
		} catch (IllegalAccessException iaEx) {
			// Unlike getFile, this branch and its twin below rethrow the cause without logging it
			// first.
			Throwable thrCause = iaEx.getCause();

			if (thrCause != null) {
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an InputStream", //$NON-NLS-1$
						iaEx);
				throw new PRRuntimeException(
						"Failed to get an InputStream", //$NON-NLS-1$
						iaEx);
			}
		} catch (InvocationTargetException itEx) {
			Throwable thrCause = itEx.getCause();

			if (thrCause != null) {
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an InputStream", //$NON-NLS-1$
						itEx);
				throw new PRRuntimeException(
						"Failed to get an InputStream", //$NON-NLS-1$
						itEx);
			}
		} finally {
			ObjectArrayFactory.release(objMethodArgs);
		}

		return returnValue;
	}

	/**
	 * Return an OutputStream that writes to the given file, overwriting it
	 * 
	 * @param aFileName
	 *            String - name of file to write
	 * @return an OutputStream for the requested file
	 */
	public static OutputStream getOutputStream(String aFileName) {
		return StorageUtils.getOutputStream(aFileName, false);
	}

	/**
	 * Return an OutputStream that writes to the given file
	 * 
	 * @param aFileName
	 *            String - name of file to write
	 * @param aAppend
	 *            whether to append to the existing file
	 * @return an OutputStream for the requested file
	 */
	public static OutputStream getOutputStream(String aFileName,
			boolean aAppend) {
		OutputStream returnValue = null;
		Object[] objMethodArgs = ObjectArrayFactory.acquire(3);
		objMethodArgs[0] = aFileName;
		// The boolean autoboxes to Boolean, matching the primitive boolean parameter of the
		// reflective target.
		objMethodArgs[1] = aAppend;
		// The trailing flag of getOutputStream(String, boolean, boolean) is always passed as
		// false.
		objMethodArgs[2] = Boolean.FALSE;

		try {
			returnValue = (OutputStream) gGetOutputStreamMethod.invoke(null,
					objMethodArgs);
		} catch (IllegalAccessException iaEx) {
			Throwable thrCause = iaEx.getCause();

			if (thrCause != null) {
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an OutputStream", //$NON-NLS-1$
						iaEx);
				throw new PRRuntimeException(
						"Failed to get an OutputStream", //$NON-NLS-1$
						iaEx);
			}
		} catch (InvocationTargetException itEx) {
			Throwable thrCause = itEx.getCause();

			if (thrCause != null) {
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			} else {
				oLog.error("Failed to get an OutputStream", //$NON-NLS-1$
						itEx);
				throw new PRRuntimeException(
						"Failed to get an OutputStream", //$NON-NLS-1$
						itEx);
			}
		} finally {
			ObjectArrayFactory.release(objMethodArgs);
		}

		return returnValue;
	}

	/**
	 * Given a file specification starting with "file://", strip off the "file://" and
	 * any volume information after that and return what is left.  If any problems, return null.
	 * <p>
	 * Example conversions (input, output):
	 * <ul>
	 *     <li>"file:///home/myapp/directory/myfile.bin", "/home/myapp/directory/myfile.bin"</li>
	 *     <li>"file://vol1:/home/myapp/directory/myfile.bin", "/home/myapp/directory/myfile.bin"</li>
	 *     <li>"file://home/myapp/directory/myfile.bin", "home/myapp/directory/myfile.bin"</li>
	 *     <li>"vol1:/directory/myfile.bin", null</li>
	 * </ul>
	 * 
	 * @param aFileSpec
	 * @return the string if found, else null
	 */
	public static String stripFileSpec(String aFileSpec) {
		if ((aFileSpec != null) && aFileSpec.startsWith(URL_PREFIX)) {
			// Ok, see if the string specifies a volume after
			// specifying the file protocol.  If so, then
			// remove the volume part
			int typeDelim = aFileSpec.indexOf(':', URL_PREFIX.length());
			if (-1 != typeDelim) {
				return aFileSpec.substring(typeDelim + 1);
			}

			// Otherwise, just return all past the file:// delimiter
			return aFileSpec.substring(URL_PREFIX.length());
		}

		return null;
	}

	/**
	 * Performs basic cursory analysis of the aPath and returns a new path
	 * string. More specifically, it takes a relative path (one without a
	 * leading slash) and makes sure there are no illegal terms in it. This
	 * method does not resolve the path any further and does NOT perform any
	 * semantic or physical file resolution.
	 * 
	 * @param aPath
	 *            the file path to be normalized
	 * @return the normalized form of aPath
	 * @throws IllegalArgumentException
	 *             if aPath contains illegal characters or a colon that is
	 *             not part of a drive letter
	 */
	public static String normalizeRelativePath(String aPath) {
		return normalizeRelativePath(aPath, FileStorage.FileStorageType.LOCAL);
	}

	/**
	 * Order matters: separators are normalised first so the "://" and ":/" checks below see
	 * forward slashes. The URL prefix is removed before the colon checks, so its colon never
	 * triggers them. Returns the path unchanged apart from these edits; a null path throws a
	 * NullPointerException.
	 */
	public static String normalizeRelativePath(String aPath, FileStorage.FileStorageType storeType) {
		if( storeType.isBackslashAllowedInPathElements() == false ) {
			// Change to unix format to ensure some consistency
			aPath = aPath.replace('\\', '/');
		}

		// After forcing to unix separator, get rid of any leading URL prefix
		if (aPath.indexOf("://") != -1) { //$NON-NLS-1$
			aPath = aPath.substring(aPath.indexOf("://") + "://".length()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// check for Windows illegal path characters
		List<String> illegals = Arrays.asList(storeType.getIllegalCharacters());
		// The message always lists the Windows set, even when the store type supplies a different
		// list of illegal characters.
		for (String illegal : illegals) {
			if (aPath.indexOf(illegal) != -1) {
				throw new IllegalArgumentException(
						"Illegal characters detected in the path \"" + aPath + //$NON-NLS-1$
						"(" + illegal + ")" + //$NON-NLS-1$ //$NON-NLS-2$
						"\". You may not use the following characters: " + Arrays.toString(WINDOWS_ILLEGAL_CHARS)); //$NON-NLS-1$
			}
		}

		// check for a Windows drive letter colon
		int nColonIndex = aPath.indexOf(':');
		if (nColonIndex != -1) {
			// Check to see if the path contains a Windows drive letter, and if so ignore it
			if (aPath.indexOf(":/") == 1) {//$NON-NLS-1$
				aPath = aPath.substring(2); // remove xx of drive spec

			} else if ( storeType.isColonAllowedInPathElements() == false ) {
				throw new IllegalArgumentException("Illegal characters detected in the path \"" + aPath + //$NON-NLS-1$
						"\". You may not use the following characters: "); //$NON-NLS-1$
			}
		}

		// Re-checked after drive removal so that a second colon, as in "C:/a:b", is still
		// rejected.
		if( storeType.isColonAllowedInPathElements() == false ) {
			// Even on Windows, a ':' in the path is illegal
			if( aPath.indexOf(':') != -1 ) {
				throw new IllegalArgumentException("Illegal characters detected in the path \"" + aPath + //$NON-NLS-1$
						"\". You may not use the following characters: "); //$NON-NLS-1$
			}
		}

		return aPath;
	}

	/**
	 * Evaluate a relative path, returning the new path without any
	 * relative components. Essentially, this method resolves the
	 * path by stripping out any navigation references, ".." and "."
	 * and still confirms that the relative path is valid (since
	 * it must not try to navigate outside of the root directory).
	 * 
	 * @param aOperatingStart
	 *            the base path from which to resolve aRelativePath
	 * @param aRelativePath
	 *            the relative path to be resolved from aOperatingStart
	 * @return the resolved path 
	 * @throws IllegalArgumentException if aRelativePath cannot be evaluated 
	 * (i.e. would navigate out of root dir)
	 */
	public static String evaluateRelativePath(String aOperatingStart,
			String aRelativePath) {
		// The builder comes from a per-thread container and is handed back by exchangeForString on
		// return. If an exception is thrown it is not handed back.
		StringBuilder buff = StringBuilderThreadLocalContainer.acquire(512);

		// First, resolve the relative path with the operating start
		// then go through and strip off any unnecessary tokens
		buff.append(aOperatingStart);

		// Make sure the buffer ends with the Unix separator
		// for when we start with something like "/stuff/other"
		if (!aOperatingStart.endsWith("/")) { //$NON-NLS-1$
			buff.append("/"); //$NON-NLS-1$
		}
		// Separators are returned as tokens as well, so consecutive slashes yield "/" tokens that
		// are skipped below.
		StringTokenizer stRelativePath = new StringTokenizer(aRelativePath,
				"/", true); //$NON-NLS-1$
		while (stRelativePath.hasMoreTokens()) {
			String sPathValue = stRelativePath.nextToken();

			if (sPathValue.equals("..")) { //$NON-NLS-1$
				/**
				 * We're navigating back one level. See if
				 * we can
				 */
				String strBuff = buff.toString();
				// Only a buffer of exactly "/" or empty counts as the root. A relative start such
				// as "a/" with "../.." first drops to empty and then throws.
				if (strBuff.equals("/") || strBuff.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
					// Nope, our starting off point is just root or an empty
					// string meaning we can't navigate out of a sandbox
					throw new IllegalArgumentException(
							"Paths may not navigate out of the scope of their definition"); //$NON-NLS-1$
				} else {
					// Yes, our current position is not just root or an empty
					// string

					int nDirStart = buff.lastIndexOf("/", buff.length() - 2); //$NON-NLS-1$
					buff.delete(nDirStart + 1, buff.length());
				}
			}
			// Don't add dirs denoted as "." or blank as they don't
			// do anything
			else if (sPathValue.equals(".") || sPathValue.equals("") //$NON-NLS-1$ //$NON-NLS-2$
					|| sPathValue.equals("/")) { //$NON-NLS-1$
				continue;
			}
			// Its another value in the path, so add it on.
			else {
				// Add the path element, followed by a separator
				// if more tokens remain
				buff.append(sPathValue);

				// The next token is normally the separator, so a slash is added only when more
				// input follows. Thus "a/b" yields "start/a/b" with no trailing slash.
				if (stRelativePath.hasMoreTokens()) {
					buff.append("/"); //$NON-NLS-1$
				}
			}
		}

		return (StringBuilderThreadLocalContainer.exchangeForString(buff));
	}
	
	/**
	 * Get the PRFile that points to the compressed file 
	 * 
	 * @param aFilePath
	 * @param aCompressedExtension extension (suffix) to use
	 * @return the PRFile for the compressed path
	 */
	public static PRFile getCompressedPRFile(String aFilePath, String aCompressedExtension) {
		if (aFilePath == null || aFilePath.length() == 0) {
			throw new IllegalArgumentException("File path cannot be null or blank");
		}		
		
		String aCompressedPath = null;
		// A null or empty extension means the file is not compressed, so the path is used as is.
		if (aCompressedExtension == null || aCompressedExtension.length() == 0) {
			aCompressedPath = aFilePath;
		}
		else {
			aCompressedPath = StringUtils.concat(0, aFilePath, aCompressedExtension);
		}

		return new PRFile(aCompressedPath);
	}

	
	
	/**
	 * Get the PRFile that points to the compressed file in the same directory
	 * 
	 * @param aFile
	 * @param aCompressedExtension extension (suffix) to use
	 * @return the PRFile for the compressed file
	 */
	public static PRFile getCompressedPRFile(PRFile aFile, String aCompressedExtension) {
		String fileName = aFile.getName();
		PRFile parentFile = aFile.getParentFile();
		
		PRFile compressedFile = null;
		String compressedFileName = null;
		if (aCompressedExtension == null || aCompressedExtension.length() == 0) {
			// A null or empty extension returns the same PRFile instance rather than a new one.
			compressedFile = aFile;
		}
		else {
			compressedFileName = StringUtils.concat(0, fileName, aCompressedExtension);
			// The parent is assumed non-null; a file with no parent directory fails here.
			compressedFile = parentFile.getChildFile(compressedFileName);			
		}			
		
		return compressedFile;
	}

	
	/**
	 * Knocks off the extension used to uniquely identify compressed files
	 * from the absolute path of the given file
	 * 
	 * @param aFile
	 * @return the path without the compressed extension
	 */
	public static String getUnCompressedPath(PRFile aFile) {
		return getUnCompressedPath(aFile.getAbsolutePath());
	}
	
	
	
	/**
	 * Knocks off the extension used to uniquely identify compressed files
	 *  
	 * @param aFilePath
	 * @return the path without the compressed extension
	 */
	public static String getUnCompressedPath(String aFilePath) {
		if (aFilePath == null || aFilePath.length() == 0)
			throw new IllegalArgumentException("File path cannot be null or blank");

		int nCompressedExtensionIndex = -1;

		// Only one suffix is stripped, "_gzip" being tested before "_zip"; any other ending leaves
		// the path unchanged.
		if (aFilePath.endsWith("_gzip")) // for gZip compression
			nCompressedExtensionIndex = aFilePath.length() - "_gzip".length();
		else if (aFilePath.endsWith("_zip")) // for zip compression
			nCompressedExtensionIndex = aFilePath.length() - "_zip".length();
		
		if (nCompressedExtensionIndex != -1)
			return aFilePath.substring(0, nCompressedExtensionIndex);
		else
			return aFilePath;
	}

	/**
	 * Illegal Windows file system characters
	 */
	public final static String[] WINDOWS_ILLEGAL_CHARS = { "\"", "?", "*", "<",
			">", "|" };

	/**
	 * String to add as the prefix of illegal char result in the exception
	 * message.
	 */
	public static final String BAD_CHAR = "Illegal characters detected in the path \"";

	/**
	 * String to add as the suffix of illegal chars detection result in the
	 * exception message.
	 */
	public static final String BAD_CHAR_2 = "\". You may not use the following characters: ";

}
