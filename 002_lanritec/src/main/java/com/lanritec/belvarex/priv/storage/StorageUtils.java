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
 * File access helpers. The storage calls are made reflectively to a runtime FileStorageManager
 * class.
 */
public class StorageUtils {
	public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc."; //$NON-NLS-1$	 
	public static final String VERSION = ModuleVersion.register("$Id: StorageUtils.java 0 2019-10-10 14:59:51Z - $"); //$NON-NLS-1$
	
	/**
	 * our logging object.
	 */
	private static final LogHelper oLog = new LogHelper(StorageUtils.class); 

	/**
	 * The URL prefix denotes a Pega VFS URL.
	 */
	private static final String URL_PREFIX = "file://"; //$NON-NLS-1$

	/**
	 * The methods of the runtime's file storage manager, looked up reflectively.
	 */
	private static Method gGetFileMethod = null;
	private static Method gGetInputStreamMethod = null;
	private static Method gGetOutputStreamMethod = null;
	
	/**
	 * If the class or a method lookup fails, only an error is logged and the remaining fields stay
	 * null. Later calls then fail with a NullPointerException.
	 */
	static
	{
		try
		{
			if (gGetFileMethod == null)
			{
				Class factory = Class.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetFileMethod = factory.getDeclaredMethod("getFile", new Class[] {String.class, Boolean.TYPE});
			}
			if (gGetInputStreamMethod == null)
			{
				Class factory = Class.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetInputStreamMethod = factory.getDeclaredMethod("getInputStream", new Class[] {String.class, Boolean.TYPE});
			}
			if (gGetOutputStreamMethod == null)
			{
				Class factory = Class.forName("com.lanritec.belvarex.storage.FileStorageManager");
				gGetOutputStreamMethod = factory.getDeclaredMethod("getOutputStream", new Class[] {String.class, Boolean.TYPE, Boolean.TYPE});
			}
		}
		catch (ClassNotFoundException cnfEx)
		{
			oLog.error("ClassNotFoundException", cnfEx);
		}
		catch (NoSuchMethodException nsmEx)
		{
			oLog.error("NoSuchMethodException", nsmEx);
		}
	}

	/**
	 * Returns an {@link IFile} for the given filename. This will generally throw unless we have an engine to call, as it'll be a static
	 * call to FileStorageManager.getFile().
	 * @param aFileName the fully qualified filename.
	 * @return the file generated.
	 */
	public static IFile getFile(String aFileName)
	{
		// The argument array is pooled and must be released in finally, whether the call succeeds
		// or throws.
		Object[] objMethodArgs = ObjectArrayFactory.acquire(2);
		objMethodArgs[0] = aFileName;
		objMethodArgs[1] = Boolean.FALSE;
		try
		{
			// The second argument is always FALSE here, and invoke passes null as the target
			// because the methods are static.
			return (IFile) gGetFileMethod.invoke(null, objMethodArgs);
		}
		catch (IllegalAccessException iaEx)
		{
			// getCause on an IllegalAccessException is usually null, so this normally takes the
			// else branch.
			Throwable thrCause = iaEx.getCause();
			if (thrCause != null)
			{
				oLog.error("Unable to serve file", thrCause); //$NON-NLS-1$
				throw new PRRuntimeException(thrCause.getMessage(), thrCause); //$NON-NLS-1$
			}
			else
			{
				oLog.error("Failed to get an instance of IFile.", iaEx); //$NON-NLS-1$
				throw new PRRuntimeException("Failed to get an instance of IFile.", iaEx); //$NON-NLS-1$
			}
		}
		catch (InvocationTargetException itEx)
		{
			// Unwraps the exception thrown by the target method so that callers see the real
			// failure message.
			Throwable thrCause = itEx.getCause();
			if (thrCause != null)
			{
				oLog.error("Unable to serve file", thrCause); //$NON-NLS-1$
				throw new PRRuntimeException(thrCause.getMessage(), thrCause); //$NON-NLS-1$
			}
			else
			{
				oLog.error("Failed to get an instance of IFile.", itEx); //$NON-NLS-1$
				throw new PRRuntimeException("Failed to get an instance of IFile.", itEx); //$NON-NLS-1$
			}
		} finally
		{
			ObjectArrayFactory.release(objMethodArgs);
		}
	}

	/**
	 * Returns an InputStream for the given filename. This will generally throw unless we have an engine to call, as it'll be a static
	 * call to FileStorageManager.getInputStream().
	 * @param aFileName the fully qualified filename.
	 * @return the stream for reading the file.
	 */
	public static InputStream getInputStream(String aFileName)
	{
		Object[] objMethodArgs = ObjectArrayFactory.acquire(2);
		objMethodArgs[0] = aFileName;
		objMethodArgs[1] = Boolean.FALSE;
		try
		{
			return (InputStream) gGetInputStreamMethod.invoke(null, objMethodArgs);
		}
		catch (IllegalAccessException iaEx)
		{
			Throwable thrCause = iaEx.getCause();
			if (thrCause != null)
			{
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			}
			else
			{
				oLog.error("Failed to get an InputStream", iaEx);
				throw new PRRuntimeException("Failed to get an InputStream", iaEx);
			}
		}
		catch (InvocationTargetException itEx)
		{
			Throwable thrCause = itEx.getCause();
			if (thrCause != null)
			{
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			}
			else
			{
				oLog.error("Failed to get an InputStream", itEx);
				throw new PRRuntimeException("Failed to get an InputStream", itEx);
			}
		} finally
		{
			ObjectArrayFactory.release(objMethodArgs);
		}
	}

	/**
	 * Returns an OutputStream for the given filename. This will generally throw unless we have an engine to call, as it'll be a static
	 * call to FileStorageManager.getOutputStream().
	 * @param aFileName the fully qualified filename.
	 * @return the stream for writing the file.
	 */
	public static OutputStream getOutputStream(String aFileName)
	{
		return getOutputStream(aFileName, false);
	}

	/**
	 * Returns an OutputStream for the given filename. This will generally throw unless we have an engine to call, as it'll be a static
	 * call to FileStorageManager.getOutputStream(String, boolean, boolean).
	 * @param aFileName the fully qualified filename.
	 * @param aAppend append to the file if true, replace if false. 
	 * @return the stream for writing the file.
	 */
	public static OutputStream getOutputStream(String aFileName, boolean aAppend)
	{
		Object[] objMethodArgs = ObjectArrayFactory.acquire(3);
		objMethodArgs[0] = aFileName;
		// The boolean is auto-boxed. The argument order must match the looked-up signature
		// (String, boolean, boolean).
		objMethodArgs[1] = aAppend;
		objMethodArgs[2] = Boolean.FALSE;
		try
		{
			return (OutputStream) gGetOutputStreamMethod.invoke(null, objMethodArgs);
		}
		catch (IllegalAccessException iaEx)
		{
			Throwable thrCause = iaEx.getCause();
			if (thrCause != null)
			{
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			}
			else
			{
				oLog.error("Failed to get an OutputStream", iaEx);
				throw new PRRuntimeException("Failed to get an OutputStream", iaEx);
			}
		}
		catch (InvocationTargetException itEx)
		{
			Throwable thrCause = itEx.getCause();
			if (thrCause != null)
			{
				throw new PRRuntimeException(thrCause.getMessage(), thrCause);
			}
			else
			{
				oLog.error("Failed to get an OutputStream", itEx);
				throw new PRRuntimeException("Failed to get an OutputStream", itEx);
			}
		} finally
		{
			ObjectArrayFactory.release(objMethodArgs);
		}
	}

	/**
	 * Given a file spec in the form file://<filename>, this method returns just the
	 * <filename> portion of the spec.
	 *
	 * @param aFileSpec the fully qualified filename.
	 * @return Just the file name portion of the URL, or null if the given string is not
	 * a file spec.
	 */
	public static String stripFileSpec(String aFileSpec)
	{
		if (aFileSpec != null && aFileSpec.startsWith(URL_PREFIX))
		{
			int typeDelim = aFileSpec.indexOf(':', URL_PREFIX.length());
			if(typeDelim != -1)
			{
				//this is a storage specifier
				return aFileSpec.substring(typeDelim + 1);
			}
			else
			{
				//this is a default rule spec
				return aFileSpec.substring(URL_PREFIX.length());
			}
		}
		else
		{
			return null;
		}
	}


	/**
	 * <p>
	 * Normalizes a path specification for local storage.
	 * </p>
	 * @see FileStorage.FileStorageType#LOCAL
	 **/
	public static String normalizeRelativePath(String aPath) {
		return normalizeRelativePath(aPath, FileStorage.FileStorageType.LOCAL);
	}
	
	/**
	 * <p>
	 * Accepts a path specification as a string which is in the form of a URL or
	 * plain path representation. Backslashes are turned into forward slashes unless
	 * the store type allows them, any protocol spec is stripped, and an
	 * IllegalArgumentException is thrown if the path contains characters that are
	 * illegal for the store type.
	 * </p><p>
	 * A leading drive spec (like "c:/") is removed. Other colons are only allowed
	 * if the store type allows them in path elements.
	 * </p>
	 */
	public static String normalizeRelativePath(String aPath, FileStorage.FileStorageType storeType)
	{
		// Backslashes are converted before the protocol check so that a spec like "file:\\x" is
		// also recognized as having a protocol.
		if (!storeType.isBackslashAllowedInPathElements()) {
			// change all "\" to "/"
			aPath = aPath.replace('\\', '/');
		}
		
		if (aPath.indexOf("://") != -1) {
			// strip any protocol spec up to the first "://"
			aPath = aPath.substring(aPath.indexOf("://") + "://".length());
		}

		List<String> illegals = Arrays.asList( storeType.getIllegalCharacters() ); 
		for (String illegal : illegals) {
			// The error always lists the Windows characters, even for a store type that bans a
			// different set.
			if (aPath.indexOf(illegal)!=-1)
				throw new IllegalArgumentException("Illegal characters detected in the path \"" + aPath + "(" + illegal + ")" + "\". You may not use the following characters: " + Arrays.toString(WINDOWS_ILLEGAL_CHARS));
		}
		
		int nColonIndex;
		if ( (nColonIndex = aPath.indexOf(':')) != -1) {
			// Only one leading drive spec is removed: "c:/x" becomes "/x". Any colon left after
			// that is checked again below.
			if (aPath.indexOf(":/")==1) {
				// first two characters are a drive spec, skip the drive spec
				aPath = aPath.substring(2);
			} else {
				if (!storeType.isColonAllowedInPathElements()) {
					throw new IllegalArgumentException("Illegal characters detected in the path \"" +
							aPath + "\". You may not use the following characters: ");
				}
			}
		}
	
		if (!storeType.isColonAllowedInPathElements() && aPath.indexOf(':') != -1) {
			throw new IllegalArgumentException("Illegal characters detected in the path \"" +
					aPath + "\". You may not use the following characters: ");
		}
		
		return aPath;
	}

	/**
	 * Accepts an input URL which is in the form of the URL or plain path representation using
	 * Windows or UNIX file seperator characters.  The relative path  specification may contain
	 * trailing seperated file paths the the string "/./" in order  to  reference  the current
	 * working directory or the string "/../" to reference parent workin directory.
	 *
	 * If the values aOperatingStart or aRelativePath  contained double separator characters,
	 * the results are undefined.
	 */
	public static String evaluateRelativePath(String aOperatingStart,
										  String aRelativePath)
	{
		// Uses a thread-local builder, so it must be handed back through exchangeForString at the
		// end.
		StringBuilder buff = StringBuilderThreadLocalContainer.acquire(512);
		buff.append(aOperatingStart);

		if (!aOperatingStart.endsWith("/")) {
			buff.append("/");
		}

		// Returning the delimiters keeps "/" as its own token, and that token is skipped below.
		StringTokenizer stRelativePath = new StringTokenizer(aRelativePath,"/",true);

		while (stRelativePath.hasMoreTokens())
		{
			String sPathValue = stRelativePath.nextToken();

			if (sPathValue.equals(".."))
			{
				String strBuff = buff.toString();

				// Only a root or empty buffer is refused, so ".." cannot go above the starting
				// point.
				if (strBuff.equals("/") || strBuff.equals("")) {
					throw new IllegalArgumentException("Paths may not navigate out of the scope of their definition");
				}

				// remove the last directory from the buffer
				int nDirStart = buff.lastIndexOf("/", buff.length() - 2);
				buff.delete(nDirStart+1, buff.length());
			}
			else if (sPathValue.equals(".") || sPathValue.equals(""))
			{
				// Ignore self references in path spec
				continue;
			}
			else if (sPathValue.equals("/"))
			{
				// Ignore double seperators
				continue;
			}
			else
			{
				buff.append(sPathValue);
				// A separator is added only when more tokens follow, so a relative path ending in
				// "/" keeps its trailing slash through the "/" token.
				if (stRelativePath.hasMoreTokens())
				{
					buff.append("/");
				}
			}
		}
		return StringBuilderThreadLocalContainer.exchangeForString(buff);
	}

	public static PRFile getCompressedPRFile(String aFilePath, String aCompressedExtension){
		if(aFilePath == null || aFilePath.length() == 0){
			throw new IllegalArgumentException("File path cannot be null or blank");
		}
		String aCompressedPath = null;
		
		if(aCompressedExtension == null ||aCompressedExtension.length() == 0){
			aCompressedPath = aFilePath;
		}else{
			// Adds the extension straight onto the path with no separator, so "a.txt" with "_gzip"
			// becomes "a.txt_gzip".
			aCompressedPath = StringUtils.concat(0, aFilePath, aCompressedExtension);
		}
		
		return new PRFile(aCompressedPath);
		
	}
	
	public static PRFile getCompressedPRFile(PRFile aFile, String aCompressedExtension){
		String fileName = aFile.getName();
		PRFile parentFile = aFile.getParentFile();
		PRFile compressedFile = null;
		String compressedFileName = null;
		if(aCompressedExtension == null ||aCompressedExtension.length() == 0){
			compressedFile = aFile;
		}else{
			compressedFileName = StringUtils.concat(0, fileName, aCompressedExtension); 
			// The compressed file is a sibling of aFile. This requires a parent, since
			// getParentFile is used without a null check.
			compressedFile = parentFile.getChildFile(compressedFileName);
		}
		
		return compressedFile;
		
	}

	public static String getUnCompressedPath(PRFile aFile){
		return getUnCompressedPath(aFile.getAbsolutePath());
	}
	
	public static String getUnCompressedPath(String aFilePath){
		if(aFilePath == null || aFilePath.length() == 0){
			throw new IllegalArgumentException("File path cannot be null or blank");
		}
		
		int nCompressedExtensionIndex = -1;
		// Only the "_gzip" and "_zip" suffixes are removed. For example, "x.log_gzip" becomes
		// "x.log", and any other path is returned unchanged.
		if(aFilePath.endsWith("_gzip")){
			nCompressedExtensionIndex = aFilePath.length() - "_gzip".length();
		}else if(aFilePath.endsWith("_zip")){
			nCompressedExtensionIndex = aFilePath.length() - "_zip".length();
		}
		
		if(nCompressedExtensionIndex != -1){
			return aFilePath.substring(0, nCompressedExtensionIndex);
		}else{
			return aFilePath;
		}
	}

	/**
	* Characters that are not allowed in file names on Windows (NTFS).
	* The backslash and the colon are not listed here; they are handled separately.
	*/
	final public static String[] WINDOWS_ILLEGAL_CHARS = {
		"\"",
		"?",
		"*",
		"<",
		">",
		"|"
	};
	
    public static final String BAD_CHAR = "Illegal characters detected in the path \"";
    public static final String BAD_CHAR_2 = "\". You may not use the following characters: ";
    
}
