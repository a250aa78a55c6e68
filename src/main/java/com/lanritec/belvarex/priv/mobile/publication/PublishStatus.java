package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Catalog of HTTP codes for publication. <br>
 * <br>
 */
public enum PublishStatus
{
	/**
	 * Codes below 200 mean the work is still running. 200 means success. Codes from 400 to 412
	 * mirror HTTP errors, and 900 and above are local failures such as timeouts.
	 */
	INITIALIZING(1),

	IN_PROGRESS(2),

	COMPLETE(200),

	FAILED_BAD_REQUEST(400),

	FAILED_AUTHENTICATION_REQUIRED(401),

	FAILED_FORBIDDEN(403),

	FAILED_NOT_FOUND(404),

	FAILED_NOT_ACCEPTABLE(406),

	FAILED_CONFLICT(409),

	FAILED_PRECONDITION_FAILED(412),

	FAILED_CONNECTION_TIMEOUT(900),

	FAILED_CONNECTION_SSL(901),

	FAILED_NO_VARIANTS(902),

	FAILED_INTERNAL(999),

	;
	/**
	 * The code decides which state a value belongs to, so a new constant must pick its code to
	 * land in the intended range.
	 */
	private int code;

	public final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	public final static String VERSION = ModuleVersion.register("$Id: PublishStatus.java 0 2019-10-10 14:59:47Z - $");

	private PublishStatus(int code)
	{
		this.code = code;
	}

	/**
	 * Check if code corresponds to 'in progress' status
	 *
	 * @return true if code corresponds to 'in progress' status
	 */
	@SuppressWarnings("unused")
	public boolean inProgress()
	{
		// For example, INITIALIZING (1) and IN_PROGRESS (2) return true; a code of 0 or below is
		// never in progress.
		return code > 0 && code < 200;
	}

	/**
	 * Check if code corresponds to success status
	 *
	 * @return true if code corresponds to success status
	 */
	@SuppressWarnings("unused")
	public boolean finishedSuccess()
	{
		// Only COMPLETE has the code 200.
		return code == 200;
	}

	/**
	 * Check if code corresponds to failed status
	 *
	 * @return true if code corresponds to failed status
	 */
	@SuppressWarnings("unused")
	public boolean finishedFailure()
	{
		// Every code above 200, from 400 through 999, counts as a failure, including the local
		// codes 900 to 902 and 999.
		return code > 200;
	}

	/**
	 * Parse status by text
	 * @param text text with status name
	 * @return enum with status for specified text
	 */
	public static PublishStatus parse(String text)
	{
		// Matches the constant name without regard to case, not the numeric code; for example,
		// "complete" gives COMPLETE. Null or unknown text returns null.
		if (null != text)
		{
			for (PublishStatus s : PublishStatus.values())
			{
				if (text.equalsIgnoreCase(s.name()))
				{
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Parse status by http code
	 * @param httpCode http code of publishing
	 * @return correspondending enum value
	 */
	public static PublishStatus parse(int httpCode)
	{
		// Codes are unique, so at most one constant matches. An unlisted code, such as 500,
		// returns null.
		for ( PublishStatus s : PublishStatus.values() )
		{
			if (httpCode == s.code)
			{
				return s;
			}
		}
		return null;
	}
}
