/*
 * Holds a request body's content type, length and input stream, and decides when body extraction
 * should be deferred. That happens only when the HEADER_NAME header is "true" (trimmed, any case)
 * and the content type is one of two allowed values. The static helpers put a payload's stream
 * into the pxHttpStream property of a thread's page, or remove that property. Passing a null
 * payload to the setter clears the property instead of setting it.
 */
package com.lanritec.belvarex.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpPayload
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(HttpPayload.class);

	public static final String HEADER_NAME = "Pega-Skip-Stream";

	/**
	 * Compared against the trimmed, lower-cased request content type, so only an exact match
	 * counts: "application/json; charset=UTF-8" carries a parameter and is rejected.
	 */
	private static final List<String> VALID_CONTENT_TYPES = Arrays.asList(new String[] { "application/octet-stream",
		"application/json" });

	private String mContentType;

	private int mContentLength;

	private ServletInputStream mInputStream;

	public HttpPayload(String aContentType, int aContentLength, ServletInputStream aInputStream)
	{
		mContentType = aContentType;
		mContentLength = aContentLength;
		mInputStream = aInputStream;
	}

	/**
	 * Both checks must pass, e.g. header " True " with content type "Application/JSON" qualifies,
	 * but the same header with "text/plain" does not.
	 */
	public static boolean shouldDeferExtraction(HttpServletRequest request)
	{
		return isHeaderPresent(request) && isValidContentType(request);
	}

	public static void setPayLoadOnThread(HttpPayload payload, PRThread mThread)
	{
		// A missing thread or thread page makes this return without doing anything, rather than
		// failing.
		if (mThread == null || mThread.getThreadPage() == null)
		{
			return;
		}
		if (payload != null)
		{
			// The stored value is the live input stream itself, so readers of pxHttpStream consume
			// the same request body.
			mThread.getThreadPage().getProperty("pxHttpStream").setValue(payload.getInputStream());
			oLog.debug("Setting pxHttpStream on thread %s", mThread.getName());
		}
		else
		{
			clearPayloadOnThread(mThread);
		}
	}

	public static void clearPayloadOnThread(PRThread mThread)
	{
		if (mThread == null || mThread.getThreadPage() == null)
		{
			return;
		}
		// The property is removed only when the page already holds it; otherwise nothing changes.
		ClipboardProperty property = mThread.getThreadPage().getIfPresent("pxHttpStream");
		if (property != null)
		{
			property.removeFromClipboard();
			oLog.debug("Removed pxHttpStream on thread %s", mThread.getName());
		}
	}

	private static boolean isHeaderPresent(HttpServletRequest aRequest)
	{
		String value = aRequest.getHeader(HEADER_NAME);
		boolean valid = false;
		if (StringUtils.isBlank(value) == false)
		{
			// Any value other than "true" after trimming, such as "yes" or "1", leaves the header
			// treated as absent.
			if (value.trim().equalsIgnoreCase("TRUE") == true)
			{
				valid = true;
				oLog.debug("Header present with expected value");
			}
		}
		return valid;
	}

	private static boolean isValidContentType(HttpServletRequest aRequest)
	{
		String contentType = aRequest.getContentType();
		boolean valid = false;
		if (StringUtils.isBlank(contentType) == false)
		{
			if (VALID_CONTENT_TYPES.contains(contentType.trim().toLowerCase()))
			{
				valid = true;
				oLog.debug("ContentType present with expected value");
			}
		}
		return valid;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public int getContentLength()
	{
		return mContentLength;
	}

	public ServletInputStream getInputStream()
	{
		return mInputStream;
	}

}
