/*
 * Builds a multipart/form-data body from text and file parts and answers queries over those parts.
 * Both kinds of part go into one list, in the order they are added, through addParam and addFile
 * or the addTextPart and addFilePart factories. Nothing is rendered until getBody, getContentType
 * or getContentEncoding is called, and each of these rebuilds the entity from the current list.
 * The boundary is fixed once per instance, so a Content-Type header and a body taken from separate
 * calls name the same boundary. The query methods filter that same list by part type and field
 * name without changing it.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.integration.engine.external.FilePart;
import com.lanritec.belvarex.integration.engine.external.Part;
import com.lanritec.belvarex.integration.engine.external.PegaMultipartEntity;
import com.lanritec.belvarex.integration.engine.external.TextPart;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A multipart/form-data request body that an HTTP connector sends (HTTPClientUtils): text and file
 * fields in the order they are added. The body is written with the httpmime library, strictly
 * (ASCII headers), or with UTF-8 headers when the field and file names may hold extended
 * characters (RFC 6532).
 */
public class MultipartEntityImpl implements PegaMultipartEntity
{
	/**
	 * Serves as the builder's MIME subtype and as the answer of getSubType, so both report the
	 * same value.
	 */
	private static final String SUB_TYPE = "form-data";

	private final boolean mExtendedChars;
	/**
	 * Chosen at random once per instance and never changed. Stripping the UUID's four dashes
	 * leaves 32 hex digits, so the boundary is 36 characters: four dashes followed by the hex
	 * digits.
	 */
	private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * Holds text and file parts in one list so that build writes them in insertion order.
	 */
	private final List<Part> mParts = new ArrayList<Part>();

	public MultipartEntityImpl(boolean aExtendedChars)
	{
		mExtendedChars = aExtendedChars;
	}

	private HttpEntity build()
	{
		// STRICT mode keeps the part headers in ASCII, and RFC6532 lets names carry UTF-8. The
		// charset comes from getCharset, so the mode and the charset both follow mExtendedChars.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
			.setBoundary(mBoundary)
			.setMimeSubtype(SUB_TYPE)
			.setMode(mExtendedChars ? HttpMultipartMode.RFC6532 : HttpMultipartMode.STRICT)
			.setCharset(Charset.forName(getCharset()));
		// Parts that are neither a TextPart nor a FilePart fall through both branches and are left
		// out of the body.
		for (Part part : mParts)
		{
			if (part instanceof TextPart)
			{
				TextPart text = (TextPart) part;
				// Parses the part's own content type, then replaces its charset with the part's
				// charset. A text/plain part whose charset is ISO-8859-1 is therefore encoded as
				// ISO-8859-1 whatever the header charset is.
				ContentType type = ContentType.parse(text.getContentType()).withCharset(text.getCharset());
				// A null value is sent as an empty body instead of being handed to StringBody as
				// null.
				builder.addPart(text.getName(), new StringBody(text.getValue() == null ? "" : text.getValue(), type));
			}
			else if (part instanceof FilePart)
			{
				FilePart file = (FilePart) part;
				// Null content is sent as a zero-length file; the file name is given to the part
				// along with its bytes.
				builder.addPart(file.getName(), new ByteArrayBody(file.getValue() == null ? new byte[0] : file.getValue(),
					ContentType.parse(file.getContentType()), file.getFileName()));
			}
		}
		return builder.build();
	}

	public byte[] getBody()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Writes the whole body into memory, so its size is that of all encoded parts plus the
			// boundary lines.
			build().writeTo(out);
		}
		catch (IOException e)
		{
			throw new PRRuntimeException("Unable to write the multipart request body", e);
		}
		return out.toByteArray();
	}

	public String getContentType()
	{
		// Builds a fresh entity only to read its header. The header value carries the instance
		// boundary, so it matches a body taken from getBody.
		return build().getContentType().getValue();
	}

	public String getContentEncoding()
	{
		// Gives null when the built entity carries no Content-Encoding header.
		return build().getContentEncoding() == null ? null : build().getContentEncoding().getValue();
	}

	public String getSubType()
	{
		return SUB_TYPE;
	}

	/** The charset of the part headers: UTF-8 with extended characters, US-ASCII otherwise. */
	public String getCharset()
	{
		return (mExtendedChars ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII).name();
	}

	public Collection<Part> getParts()
	{
		// Returns a copy, so a caller that changes the returned collection leaves the parts that
		// build uses unchanged.
		return new ArrayList<Part>(mParts);
	}

	public Collection<String> getParamNames()
	{
		// The LinkedHashSet keeps first-seen order and drops repeated names: fields a, b, a give
		// [a, b].
		Collection<String> names = new LinkedHashSet<String>();
		for (TextPart param : getParams())
			names.add(param.getName());
		return names;
	}

	public Collection<TextPart> getParams()
	{
		Collection<TextPart> params = new ArrayList<TextPart>();
		for (Part part : mParts)
			if (part instanceof TextPart)
				params.add((TextPart) part);
		return params;
	}

	public TextPart getParam(String aParamName)
	{
		// Returns the first match in insertion order, comparing names case-sensitively, or null
		// when no name matches.
		for (TextPart param : getParams())
			if (param.getName().equals(aParamName))
				return param;
		return null;
	}

	public Collection<TextPart> getParams(String aParamName)
	{
		Collection<TextPart> params = new ArrayList<TextPart>();
		for (TextPart param : getParams())
			if (param.getName().equals(aParamName))
				params.add(param);
		return params;
	}

	public Collection<String> getParameterValues(String aParamName)
	{
		Collection<String> values = new ArrayList<String>();
		// Keeps one entry per matching part, in order, including null values of parts that were
		// added with null.
		for (TextPart param : getParams(aParamName))
			values.add(param.getValue());
		return values;
	}

	/** The field names of the file parts. */
	public Collection<String> getFileNames()
	{
		Collection<String> names = new LinkedHashSet<String>();
		for (FilePart file : getFiles())
			names.add(file.getName());
		return names;
	}

	public Collection<FilePart> getFiles()
	{
		Collection<FilePart> files = new ArrayList<FilePart>();
		for (Part part : mParts)
			if (part instanceof FilePart)
				files.add((FilePart) part);
		return files;
	}

	public FilePart getFile(String aParamName)
	{
		// Uses the same first-match, case-sensitive lookup as getParam, but over file parts only.
		for (FilePart file : getFiles())
			if (file.getName().equals(aParamName))
				return file;
		return null;
	}

	public Collection<FilePart> getFiles(String aParamName)
	{
		Collection<FilePart> files = new ArrayList<FilePart>();
		for (FilePart file : getFiles())
			if (file.getName().equals(aParamName))
				files.add(file);
		return files;
	}

	public void addParam(TextPart aParam)
	{
		mParts.add(aParam);
	}

	public void addFile(FilePart aFile)
	{
		mParts.add(aFile);
	}

	/**
	 * HTTPClientUtils passes the attachment's content type as the third argument; the part's
	 * charset is the one that type gives.
	 */
	public TextPart addTextPart(String aParamName, String aValue, String aCharset)
	{
		TextPart part = new TextPartImpl(aParamName, aValue, aCharset);
		addParam(part);
		return part;
	}

	public FilePart addFilePart(String aParamName, String aFileName, byte[] aValue, String aContentType)
	{
		FilePart part = new FilePartImpl(aParamName, aFileName, aValue, aContentType);
		addFile(part);
		return part;
	}

	/** The content comes Base64-encoded, as the attachment values of the connector's page are. */
	public FilePart addFilePart(String aParamName, String aFileName, String aValue, String aContentType)
	{
		// A null value passes through as null content, which build later sends as an empty file.
		return addFilePart(aParamName, aFileName, aValue == null ? null : Base64Util.decodeToByteArray(aValue), aContentType);
	}
}
