package com.lanritec.belvarex.session.internal.utils;

import com.google.common.base.CharMatcher;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ContentDispositionHeaderBuilder
{
	private static final String VERSION = ModuleVersion.register("$Id: ContentDispositionHeaderBuilder.java TaylorMorgan Frost $");
	private static final LogHelper oLog = new LogHelper(ContentDispositionHeaderBuilder.class);
	
	/**
	 * Builds a content disposition header value by first striping off the path separators from the file name (if any),
	 * followed by encoding the file name.  
	 * 
	 * If the file name contains all ASCII characters, the file name is passed as is in the content disposition header. 
	 * 
	 * If the file name has some non-ASCII characters, the encoded file name is passed in the content disposition
	 * header in both of the following forms:
	 * 
	 * 1. filename="<encoded file name>"
	 * 2. filename*=UTF-8''<encoded file name> 
	 * 
	 * @param aFileName
	 * @return header created using file name
	 * @throws SendFileProcessingException 
	 */
	public String build(String aFileName) throws SendFileProcessingException
	{
		// A blank name yields null instead of a header, so callers must handle a null result as
		// well as the exception.
		if(StringUtils.isBlank(aFileName))
		{
			oLog.error("Invalid file. File name cannot be null or empty");
			return null;
		}
		
		// Path stripping runs before encoding so that separators never reach the encoded value;
		// "a/b\\c.txt" becomes "c.txt".
		String fileNameWithstrippedPathSegments = getActualFileNameByStrippingPathSegments(aFileName);
		
		String encodedFileName = getEncodedFileName(fileNameWithstrippedPathSegments);
		// The stripped, unencoded name is passed too, because the ASCII branch writes it as is.
		return populateHeaderValue(fileNameWithstrippedPathSegments, encodedFileName);
	}

	/**
	 * The file name supplied is striped off the path separators (if any)
	 * 
	 * @param aFileName
	 * @return file name without any path separators, if any
	 */
	private String getActualFileNameByStrippingPathSegments(String aFileName)
	{
		char oppositeSeparator = '\\';
		// When there is no '/', lastIndexOf gives -1, so idx is 0 and the whole string is kept.
		int idx = aFileName.lastIndexOf('/') + 1;
		String actualFileName = aFileName.substring(idx);
		// '\\' is stripped after '/', so mixed paths such as "x\\y/z\\f.txt" still end at "f.txt".
		idx = actualFileName.lastIndexOf(oppositeSeparator) + 1;
		actualFileName = actualFileName.substring(idx);
		return actualFileName;
	}

	/**
	 * Encoding the file name
	 * 
	 * @param aFileName
	 * @return encoded file name
	 * @throws SendFileProcessingException
	 */
	private String getEncodedFileName(String aFileName) throws SendFileProcessingException
	{
		String encodedFileName = null;
		try
		{
			// Any failure here, checked or unchecked, is logged and rethrown as
			// SendFileProcessingException carrying the raw name.
			encodedFileName = StringUtils.encodeURL(aFileName);
		}
		catch (Exception e)
		{
			oLog.error("Unable to Encode the File Name: " + e.getMessage());
			oLog.error(e);
			throw new SendFileProcessingException("Unable to Encode the File Name: " + aFileName);
		}
		
		if(!StringUtils.isBlank(encodedFileName))
		{
			if(encodedFileName.contains("+"))
			{
				//spaces encoded as '+' are re-encoded as %20
				encodedFileName = encodedFileName.replace("+", "%20");
			}
		}
		
		return encodedFileName;
	}

	/**
	 * Checks if the file name has any non-ASCII characters and return the header
	 * value based on that
	 * 
	 * @param aFileName
	 * @param aEncodedFileName
	 * @return header value
	 */
	private String populateHeaderValue(String aFileName, String aEncodedFileName)
	{
		// Decides between the raw name and the encoded pair; a single non-ASCII character switches
		// the whole value to the encoded form.
		boolean isOnlyAsciiFileName = CharMatcher.ASCII.matchesAllOf(aFileName);
		String contentDispositionHeader;
		
		if(isOnlyAsciiFileName)
		{
			// The name is inserted unescaped, so a double quote inside an ASCII name ends up
			// inside the quoted value.
			contentDispositionHeader = "attachment;filename=\"" + aFileName + "\"";
		}
		else
		{
			contentDispositionHeader = StringUtils.concat(0, "attachment;filename=\"", aEncodedFileName, "\";", "filename*=UTF-8''", aEncodedFileName);
		}
		
		return contentDispositionHeader;
	}
}
