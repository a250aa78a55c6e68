/*
 * Holds one named CORS policy and checks a request's origin, method and requested headers against
 * it. The add methods fill the allowed sets and lists. addAllowedOrigins also turns each wildcard
 * origin into a regular expression kept alongside, so origins must be added through it before
 * doesHaveMatchedOrigin is called. Each check method either returns a fixed result or throws
 * PRRuntimeException naming the rejected value and the policy, so callers act on the exception
 * rather than on the boolean. The get methods render each collection as a comma-separated string,
 * which is empty when nothing was added.
 */
package com.lanritec.belvarex.exec.internal.cors;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class CORSPolicy {

	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Sets drop repeated origins and methods, while the header lists below keep duplicates and
	 * insertion order.
	 */
	private Set<String> setOfAllowedOrigins;
	private Set<String> setOfAllowedMethods;
	private List<String> listOfAllowedHeaders;
	private List<String> listOfExposedHeaders;
	private int maxAge;
	private boolean allowCredentials;
	private String policyName;

	/**
	 * Anchored regular expressions built in addAllowedOrigins, one for each added origin
	 * containing '*'; adding the same origin twice appends its pattern twice.
	 */
	private List<String> listOfOriginsWithWildChar = new LinkedList<String>();

	private static final String HTTPPREFIX = "http://";
	private static final String HTTPSPREFIX = "https://";

	private static final LogHelper oLog = new LogHelper(CORSPolicy.class);

	public CORSPolicy() {
		super();
		this.setOfAllowedOrigins = new HashSet<String>();
		this.setOfAllowedMethods = new HashSet<String>();
		this.listOfAllowedHeaders = new LinkedList<String>();
		this.listOfExposedHeaders = new LinkedList<String>();
	}

	/**
	 * Joins the stored origins with commas and cuts the trailing comma; HashSet order is
	 * unspecified, so the order can vary between runs. Bare origins appear with their added '*'
	 * prefix.
	 */
	public String getAllowedOrigins() {
		String allowedOrigins = "";
		if (this.setOfAllowedOrigins.isEmpty())
			return allowedOrigins;

		for (String origin : this.setOfAllowedOrigins) {
			allowedOrigins += (origin + ",");
		}
		return allowedOrigins.substring(0, allowedOrigins.length() - 1);
	}

	public void addAllowedOrigins(String... lstOfAllowedOrigins) {
		for (String origin : lstOfAllowedOrigins) {
			// An origin that already starts with '*' or an http/https scheme is kept as given; any
			// other value, e.g. "example.com", becomes "*example.com" so it matches any scheme or
			// subdomain prefix ending in "://" or ".".
			boolean bare = false;
			if (origin.startsWith("*")
					|| origin.toLowerCase().startsWith(HTTPPREFIX) || origin.toLowerCase().startsWith(HTTPSPREFIX))
				;
			else {
				origin = "*" + origin;
				bare = true;
			}
			this.setOfAllowedOrigins.add(origin);
			// Only '*' acts as a wildcard; all other characters are matched literally
			if (origin.contains("*"))
				this.listOfOriginsWithWildChar.add("^" + (bare ? ".*(://|\\.)" : "")
						+ Pattern.quote(bare ? origin.substring(1) : origin).replace("*", "\\E.*\\Q"));
		}
	}

	public String getAllowedMethods() {
		String allowedMethods = "";
		if (this.setOfAllowedMethods.isEmpty())
			return allowedMethods;

		for (String Method : this.setOfAllowedMethods) {
			allowedMethods += (Method + ",");
		}
		return allowedMethods.substring(0, allowedMethods.length() - 1);
	}

	/**
	 * Methods are stored as given, so matching in doesHaveMatchedMethod is exact and
	 * case-sensitive.
	 */
	public void addAllowedMethods(String... lstOfAllowedMethods) {
		for (String Method : lstOfAllowedMethods) {
			this.setOfAllowedMethods.add(Method);
		}
	}

	public String getAllowedHeaders() {
		String allowedHeaders = "";
		if (this.listOfAllowedHeaders.isEmpty())
			return allowedHeaders;

		for (String Header : this.listOfAllowedHeaders) {
			allowedHeaders += (Header + ",");
		}
		return allowedHeaders.substring(0, allowedHeaders.length() - 1);
	}

	/**
	 * Headers are trimmed before storing; their case is kept here and ignored only when
	 * doesHaveAdditionalHeader compares them.
	 */
	public void addAllowedHeaders(String... lstOfAllowedHeaders) {
		for (String Header : lstOfAllowedHeaders) {
			this.listOfAllowedHeaders.add(Header.trim());
		}
	}

	public String getExposedHeaders() {
		String exposedHeaders = "";
		if (this.listOfExposedHeaders.isEmpty())
			return exposedHeaders;

		for (String Header : this.listOfExposedHeaders) {
			exposedHeaders += (Header + ",");
		}
		return exposedHeaders.substring(0, exposedHeaders.length() - 1);
	}

	public void addExposedHeaders(String... lstOfExposeddHeaders) {
		for (String Header : lstOfExposeddHeaders) {
			this.listOfExposedHeaders.add(Header.trim());
		}
	}

	/**
	 * Zero until setMaxAge is called.
	 */
	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public boolean isAllowCredentials() {
		return this.allowCredentials;
	}

	public void setAllowCredentials(boolean allowCredentials) {
		this.allowCredentials = allowCredentials;
	}

	public String getPolicyName() {
		return this.policyName;
	}

	/**
	 * Used only in rejection messages; if left unset it shows as null.
	 */
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	/**
	 * Tries an exact, case-sensitive lookup first, then each wildcard pattern with String.matches,
	 * which must cover the whole origin. It returns true whenever it returns, because a miss
	 * throws PRRuntimeException.
	 */
	public boolean doesHaveMatchedOrigin(String reqOrigin) {
		boolean hasOrigin = false;

		if (!this.setOfAllowedOrigins.contains(reqOrigin)) {
			for (String origin : this.listOfOriginsWithWildChar) {
				if (reqOrigin.matches(origin)) {
					hasOrigin = true;
					break;
				}
			}
		} else
			hasOrigin = true;

		if (!hasOrigin)
			throw new PRRuntimeException(
					"Cross Origin Request Blocked: " + reqOrigin + " is not found in allowed origins defined in policy : "+ this.policyName); 

		oLog.debug("setOfAllowedOrigins: " + this.setOfAllowedOrigins + " reqOrigin: " +
				reqOrigin  + " hasOrigin: " + hasOrigin);
		return hasOrigin;
	}

	/**
	 * Exact, case-sensitive set lookup; as with origins, it returns true or throws.
	 */
	public boolean doesHaveMatchedMethod(String reqMethod) {
		boolean hasMethod = false;

		if (this.setOfAllowedMethods.contains(reqMethod))
			hasMethod = true;

		if (!hasMethod)
			throw new PRRuntimeException(
					"Cross Origin Request Blocked: " + reqMethod + " is not found in allowed methods defined in policy : "+ this.policyName); 

		oLog.debug("setOfAllowedMethods: " + this.setOfAllowedMethods + " reqMethod: " +
				reqMethod  + " hasMethod: " + hasMethod);
		return hasMethod;
	}

	/**
	 * Compares lower-cased request headers with lower-cased allowed ones, so "X-Token" matches an
	 * allowed "x-token". A null or empty list returns false. The first header that is not allowed
	 * throws, naming that header, so false is the only value returned.
	 */
	public boolean doesHaveAdditionalHeader(List<String> reqestHeaders) {
		boolean hasadditionalHeader = false;
		String header = null;
		if (null != reqestHeaders) {
			Set<String> headerSet = new HashSet<String>();
			for (String defHeader: this.listOfAllowedHeaders) {
				headerSet.add(defHeader.toLowerCase());
			}
			for (String reqheader : reqestHeaders) {
				header = reqheader;
				if (!headerSet.contains(header.toLowerCase())) {
					hasadditionalHeader = true;
					break;
				}
			}
		}
		if (hasadditionalHeader)
			throw new PRRuntimeException(
					"Cross Origin Request Blocked: " + header + " is not found in allowed headers defined in policy : "+ this.policyName); 

		oLog.debug("listOfAllowedHeaders: " + this.listOfAllowedHeaders + " reqestHeaders: " +
				reqestHeaders  + " hasadditionalHeader: " + hasadditionalHeader);
		return hasadditionalHeader;
	}
}
