/*
 * Holds one text field of a multipart request as a fixed name, value and content type, and works
 * out its charset from that content type on every getCharset call. A blank content type is
 * replaced by text/plain when the part is built, so getContentType never returns a blank and
 * getCharset always has a type to inspect.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.integration.engine.external.TextPart;
import com.lanritec.belvarex.integration.engine.internal.services.http.ContentTypeHelper;

/**
 * A text field of a multipart request. Its charset is the one its content type names or implies
 * for a text type (ContentTypeHelper), UTF-8 otherwise.
 */
public class TextPartImpl implements TextPart
{
	private final String mName;
	private final String mValue;
	private final String mContentType;

	public TextPartImpl(String aName, String aValue, String aContentType)
	{
		mName = aName;
		mValue = aValue;
		mContentType = IntegrationUtils.isBlank(aContentType) ? "text/plain" : aContentType;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public String getCharset()
	{
		String charset = ContentTypeHelper.getTextEncodingForContentType(mContentType, true);
		// A null result means the helper found no charset for the type, so DEFAULT_ENCODING is
		// returned in its place.
		return charset == null ? ContentTypeHelper.DEFAULT_ENCODING : charset;
	}

	/** The "name" attribute of the part's form-data disposition; a text field has no other. */
	public String getContentDisposition(String aAttributeName)
	{
		// The match ignores case, so "NAME" also returns the field name; any other attribute,
		// filename included, gives null.
		return "name".equalsIgnoreCase(aAttributeName) ? mName : null;
	}
}
