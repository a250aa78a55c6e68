/*
 * Holds one file field whose values are set once by the constructor, which also supplies a
 * fallback content type; the getters and the disposition lookup then hand the field name, file
 * name, bytes and type to whatever writes the multipart body.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.integration.engine.external.FilePart;

/**
 * A file field of a multipart request: field name, file name, content and content type.
 */
public class FilePartImpl implements FilePart
{
	private final String mName;
	private final String mFileName;
	private final byte[] mValue;
	private final String mContentType;

	public FilePartImpl(String aName, String aFileName, byte[] aValue, String aContentType)
	{
		mName = aName;
		mFileName = aFileName;
		mValue = aValue;
		// A null or blank type such as "  " becomes "application/octet-stream", so getContentType
		// never returns null.
		mContentType = IntegrationUtils.isBlank(aContentType) ? "application/octet-stream" : aContentType;
	}

	public String getName()
	{
		return mName;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public byte[] getValue()
	{
		// This is the same array the constructor received, not a copy, so changes made through
		// either reference show in the part.
		return mValue;
	}

	public String getContentType()
	{
		return mContentType;
	}

	/** The "name" or "filename" attribute of the part's form-data disposition. */
	public String getContentDisposition(String aAttributeName)
	{
		// Attribute names match regardless of case, so "FileName" finds the file name; any other
		// attribute yields null.
		if ("name".equalsIgnoreCase(aAttributeName))
			return mName;
		if ("filename".equalsIgnoreCase(aAttributeName))
			return mFileName;
		return null;
	}
}
