/*
 * upload parses a multipart request with Commons FileUpload and builds a URL-encoded parameter
 * string from every item. It also builds an attachment list for the file items and puts both into
 * the request map. Each uploaded file is copied into a new, uniquely named file in the engine's
 * storage. The parsed items are then deleted in finally, so only the stored copies remain.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.web.request.RequestProcessor;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads a multipart (file upload) request. Its form fields, and for each uploaded file its field
 * name with the file's name, are handed to the engine as the request's post data under
 * "fileUploadString", in the form name=value&name=value that the engine parses as request
 * parameters. Each uploaded file's content is written to a file of its own in the engine's file
 * storage and handed on under "attachmentInfo" (entries "name,type,path" apart by "%00", the path
 * URL-encoded), whose files the service reads as its request attachments and then deletes. A
 * request that is not multipart is left as it is, to be read as plain post data.
 */
public class FileUploadHandler
{
	private static final LogHelper oLog = new LogHelper(FileUploadHandler.class);

	private final RequestProcessor mRequestProcessor;

	public FileUploadHandler(RequestProcessor aRequestProcessor)
	{
		mRequestProcessor = aRequestProcessor;
	}

	public void upload(HttpServletRequest aRequest, Map aRequestMap)
	{
		if (!ServletFileUpload.isMultipartContent(aRequest))
			return;

		// Form values are decoded with the request's charset, or UTF-8 when none is sent, while
		// the parameter string itself is always encoded as UTF-8.
		String encoding = aRequest.getCharacterEncoding() == null ? "UTF-8" : aRequest.getCharacterEncoding();
		StringBuilder sb = new StringBuilder();
		StringBuilder attachments = new StringBuilder();
		List items = null;
		try
		{
			items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(aRequest);
			for (Object o : items)
			{
				FileItem item = (FileItem) o;
				// For a file item the value is the client's file name, which may be null; null
				// becomes an empty value, so field doc with no name gives doc=.
				String value = item.isFormField() ? item.getString(encoding) : item.getName();
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(item.getFieldName(), "UTF-8")).append('=')
				  .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
				if (!item.isFormField())
				{
					// A random UUID gives each upload its own name, such as upload<uuid>.tmp, so
					// files of one request do not collide.
					PRFile file = new PRFileInternal("upload" + UUID.randomUUID() + ".tmp");
					try (OutputStream out = new PROutputStream(file))
					{
						// item.get() holds the whole file content in memory while it is written.
						out.write(item.get());
					}
					// Entries are joined by the literal text %00; the path is URL-encoded, which
					// turns % and comma into %25 and %2C, so it cannot contain the separator.
					if (attachments.length() > 0)
						attachments.append("%00");
					// The field name and content type come from the client; a comma or "%00" in them
					// would split the entry, so these are written URL-encoded.
					attachments.append(item.getFieldName().replace(",", "%2C").replace("%00", "%2500")).append(',')
					  .append(String.valueOf(item.getContentType()).replace(",", "%2C").replace("%00", "%2500")).append(',')
					  .append(URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
				}
			}
		}
		catch (FileUploadException e)
		{
			oLog.error("Unable to read the uploaded request", e);
			throw new PRRuntimeException("Unable to read the uploaded request", e);
		}
		catch (Exception e)
		{
			// Any other failure, such as an I/O error while storing a file, is rethrown as
			// PRRuntimeException without logging here; finally still deletes the parsed items.
			throw new PRRuntimeException(e);
		}
		finally
		{
			// Deletes any temporary files DiskFileItemFactory wrote for large items, on success
			// and on failure.
			if (items != null)
				for (Object o : items)
					((FileItem) o).delete();
		}
		// fileUploadString is always put for a multipart request, and is empty when it had no
		// items; attachmentInfo is put only when at least one file was stored.
		aRequestMap.put("fileUploadString", sb.toString());
		if (attachments.length() > 0)
			aRequestMap.put("attachmentInfo", attachments.toString());
	}
}
