/*
 * Sends HTTP requests to a configured server for a performance test and adds up the traffic in a
 * TestResult. Setters supply the base URL, document, method, headers, post data or form values,
 * cookies and output options. prepareForTest then builds the form body and can send one priming
 * request. Each later doOneMessage call sends one request, follows frameset sources with further
 * requests, and reads the reply. Cookies from Set-Cookie headers are kept in a shared map and sent
 * back on every later request, and byte and iteration counts go into the TestResult, which must be
 * set before sending.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Very simple class to connect to web services via an HTTP connection.
 */

public class HttpConnection {

	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: HttpConnection.java,v 1.6 2006/04/26 21:11:03 devuser Exp $"); 

	private URL mURL;
	private URLConnection mConnection;
	private HttpURLConnection mHttpConnection;
	private PrintStream mLogStream;
	/**
	 * Maps cookie name to value. Both setCookie and Set-Cookie response headers fill it, and a
	 * later value replaces an earlier one of the same name.
	 */
	private Map mCookies;
	private String mReceivedData;
	private int mMessageCount;
	
	private String mServerBaseURL;
	/**
	 * 0 hides response headers and bodies. -1 shows them for the first real (HTTP 200) response
	 * only and then becomes 0. Any other value shows every response.
	 */
	private int    mShowOutput	= 0;
	private boolean mShowErrors = true;
	private String mUserName;
	private String mPassWord;
	private String mDocument = "/";
	private String mMethod   = "GET";
	private Map mHeaders     = null;
	private Map mPostValues  = null;
	private String mPostData = null;
	private TestResult mResults;

	
	public HttpConnection() {
		mLogStream = System.out;
		mCookies = new HashMap();
		mResults = null;
	}
	

	/**
	 * Parse the value of a set-cookie header and extract the name=value string.
	 */
	private void addCookieFromHeader(String aValue) {
		int posSemi  = -1;
		int posEqual = aValue.indexOf('=');
		
		if (posEqual < 0) {
			return;
		}
		
		// Only the text up to the first ';' after '=' is kept, so "id=42; Path=/" stores id as 42.
		// A header with no '=', or with no later ';' such as "id=42", is skipped.
		posSemi  = aValue.indexOf(';', posEqual);
		if (posSemi < 0) {
			return;
		}
		
		mCookies.put(aValue.substring(0, posEqual),aValue.substring(posEqual + 1,posSemi));
	}
	
	/**
	 * Returns false if any step saw an I/O failure, a non-200 status or a SOAP fault. URL,
	 * protocol and I/O exceptions are printed to the log stream rather than thrown.
	 */
	public boolean doOneMessage() {
	    boolean testOkay = true;
		try {
			String uri = mServerBaseURL + "/" + mDocument;
			// Each pass clears uri, so the loop runs again only when a frameset source is found
			// below. Each hop is a full request and counts as a separate iteration.
			while (uri != null) {
				// Estimates the request size as the URI length plus header names and values, post
				// data and the cookie string. The Authorization header is not added to it.
				int dataLen = uri.length();
				
				String tryURI = uri;
				uri = null;
				
				mURL = new URL(tryURI);
				mConnection = mURL.openConnection();
				mHttpConnection = (HttpURLConnection) mConnection;
			
				mHttpConnection.setUseCaches(false);
								
				// mHeaders must be set before sending; an empty map adds no headers.
				if (! mHeaders.isEmpty()) {
					Set valSet = mHeaders.entrySet();
					for (Iterator ihd = valSet.iterator(); ihd.hasNext(); ) {
						Map.Entry oneDatum = (Map.Entry) ihd.next();
						String key = (String) oneDatum.getKey();
						String val = (String) oneDatum.getValue();
						dataLen += key.length();
						dataLen += val.length();
						mHttpConnection.setRequestProperty(key, val);
					}
				}
				
				if (mPostData != null) {
					mHttpConnection.setRequestProperty("Content-Length", String.valueOf(mPostData.length()));
					dataLen += mPostData.length();
				}
				
				String theCookies = getCookies();
				if (theCookies != null) {
					mHttpConnection.setRequestProperty("Cookie", theCookies);
					dataLen += theCookies.length();
				}
				
				// Basic auth sends Base64 of "user:password" encoded with the platform default
				// charset. A null or empty user name sends no Authorization header.
				if (mUserName != null && !mUserName.equals("")) {
					mHttpConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((mUserName + ":" + mPassWord).getBytes()));
				}
	
					// The method must be set before getOutputStream, because that call commits the
					// request.
					mHttpConnection.setRequestMethod(mMethod);
					if (mPostData != null) {
						mHttpConnection.setDoOutput(true);
						mHttpConnection.setDoInput (true);
						OutputStream out = mHttpConnection.getOutputStream();
						out.write(mPostData.getBytes());
						out.close();
					}
					else {
						mHttpConnection.setDoInput (true);
					}
	
					// Request traffic is counted before the response is read, so it is recorded
					// even when the reply fails.
					mResults.mBytesToServer += dataLen;
					mResults.mIterations++;
					mMessageCount++;
					
					// Get the response
					dataLen = 0;
					
					int respCode = -1;
					String respMsg;
					try {
						respCode = mHttpConnection.getResponseCode();		
						respMsg = mHttpConnection.getResponseMessage();		
						// With the 3 added, a response message "OK" counts as 5.
						dataLen += respMsg.length() + 3;
					}
					catch (IOException ex) {
						respCode = -1;
						respMsg = ex.toString();
						testOkay = false;
					}
					boolean showReceivedData = mShowOutput != 0;
					boolean isRealData       = true;
					
					InputStreamReader isr = null;
					
					// Non-200 replies fail the test. With mShowErrors, the error body is read and
					// always printed, but it is marked not real: it is not scanned for frames or
					// SOAP faults and does not end the -1 output mode. Without mShowErrors the
					// body is not read.
					if (respCode != HttpURLConnection.HTTP_OK) {
					    testOkay = false;
						if (mShowErrors) {
							mLogStream.println("\tIteration " + mMessageCount + " Error Response: " + respCode + " " + respMsg);		
							InputStream es = mHttpConnection.getErrorStream();
							if (es != null) {
								isr  = new InputStreamReader(es);
								showReceivedData = true;
								isRealData       = false;
							}
						}
					}
					else {		
						isr  = new InputStreamReader(mHttpConnection.getInputStream());
					}
			
					
					try {
						// Receive the HTTP headers; show them or not as requested
						showReceivedData |= mShowOutput != 0;
						
						int respHeaderCount = 0;
					     
						if (showReceivedData) {
					       	mLogStream.println("============ Response Headers for iteration " + mMessageCount);
						}
					     
						String key;
						String value;	
						// HttpURLConnection keeps the status line at header index 0 with a null
						// key, so the scan starts at 1 and stops at the first null key.
						while ((key = mHttpConnection.getHeaderFieldKey(respHeaderCount+1)) != null) {
							respHeaderCount++;
							value = mHttpConnection.getHeaderField(respHeaderCount);
							if (key.equalsIgnoreCase("set-cookie")) {
								addCookieFromHeader(value);
							}
							if (showReceivedData) {
								mLogStream.println(key + " = " + value);
							}
						}
						
						if (showReceivedData) {
							mLogStream.println("============ End Response Headers for iteration " + mMessageCount);
						}
					}
					catch (Exception ex) {
						mLogStream.println("Error processing headers");
						ex.printStackTrace(mLogStream);
						testOkay = false;
					}
					
					if (isr != null) {
						BufferedReader in = new BufferedReader(isr);
						String inputLine;
						StringBuffer receivedData = new StringBuffer();
			
						// readLine drops line endings, so each line gets '\n' back, and the
						// counted body length includes these.
						while ((inputLine = in.readLine()) != null)  {
							receivedData.append(inputLine);
							receivedData.append('\n');
						}
						in.close();	
			
						String redirectURI = null;
						
						mReceivedData = receivedData.toString();
						mResults.mLastData = mReceivedData;
						dataLen += mReceivedData.length();
			
						if (isRealData) {
						  // are we given a frameset?
						  int idx = mReceivedData.indexOf("<frameset ");
						  if (idx == -1)
							  idx = mReceivedData.indexOf("<FRAMESET ");
				    	if (idx != -1) {
				    	  // Only the first src="..." after the frameset tag is used. For example,
				    	  // <frameset><frame src="main.html"> yields main.html.
				    	  int srcPos = mReceivedData.indexOf("src=\"", idx);
				    	  int endPos = -1;
				    	  if (srcPos != -1) {
				    	    srcPos += 5;
				  		  	endPos = mReceivedData.indexOf("\"", srcPos);
				  		  	if (endPos != -1)
				  		  		redirectURI = mReceivedData.substring(srcPos, endPos);
				    	  }
						}
			    	  
				    	  // follow the frame source, otherwise detect SOAP faults
				    	  if (redirectURI != null) {
							// Resolving against mURL lets relative sources work. The new URI runs
							// the loop again with the same headers, cookies, method and post data.
							uri = new URL(mURL, redirectURI).toString();
						}
					      else { 
						      // did we get a SOAP fault?
						      idx = mReceivedData.indexOf("<SOAP-ENV:Fault>");
						      // The SOAP fault check runs only when no frame is followed, and a
						      // fault forces the body to be printed.
						      if (idx >= 0) {
						    	  mLogStream.println("\tIteration " + mMessageCount + " SOAP error respsonse detected");
						    	  showReceivedData = true;
						    	  testOkay = false;
						      }
					      }
			            }
						if (mShowOutput != 0 || showReceivedData) {
							mLogStream.println("============ Message Data for iteration " + mMessageCount);
							mLogStream.println(mReceivedData);
							mLogStream.println("============ End Message Data for iteration " + mMessageCount);
							// -1 shows the output of the first real response only
							if (mShowOutput == -1 && isRealData) {
								mShowOutput++;
							}
						}
					}
	
					// Response bytes are added for each request, including each followed frame.
					mResults.mBytesFromServer += dataLen;
			}
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace(mLogStream);
			testOkay = false;
		}
		catch (java.net.ProtocolException ex) {
			ex.printStackTrace(mLogStream);
			testOkay = false;
		}
		catch (IOException ex) {
			ex.printStackTrace(mLogStream);
			testOkay = false;
		}
		
		return testOkay;
	}
	
	/**
	 * Joins the cookies as "a=1; b=2" for the Cookie header, or returns null when none are stored
	 * so that no header is sent. The pooled buffer is copied with substring before release, so the
	 * result no longer depends on it.
	 */
	private String getCookies() {
		if (! mCookies.isEmpty()) {
			StringBuffer cs = StringBufferFactory.acquire(128);
			Set valSet = mCookies.entrySet();
			for (Iterator ihd = valSet.iterator(); ihd.hasNext(); ) {
				Map.Entry oneDatum = (Map.Entry) ihd.next();
				String key = (String) oneDatum.getKey();
				String val = (String) oneDatum.getValue();
				if (cs.length() != 0) {
					cs.append("; ");
				}
				cs.append(key);
				cs.append('=');
				cs.append(val);
			}
			String value = cs.substring(0, cs.length());
			StringBufferFactory.release(cs);
			return value;
		}
		return null;

	}
	
	/**
	 * Builds the form body from mPostValues unless post data was set directly, then can prime the
	 * server with one request whose output is hidden. Without priming, it returns false when no
	 * TestResult is set; with priming, it returns the priming result.
	 */
	public boolean prepareForTest(boolean aPrime) {
	    boolean testOkay = true;
		if (mResults == null) {
			testOkay = false;
		}
		
		// Entries are URL-encoded as UTF-8 and joined by '&' in map iteration order, ending with a
		// newline, so {a=1, b=x y} gives "a=1&b=x+y\n". An empty map leaves the body null, so
		// requests carry no body.
		if (mPostData == null && ! mPostValues.isEmpty()) {
			StringBuffer pd = new StringBuffer(512);
			String delim = "";
			Set valSet = mPostValues.entrySet();
			for (Iterator ipd = valSet.iterator(); ipd.hasNext(); ) {
				Map.Entry oneDatum = (Map.Entry) ipd.next();
				pd.append(delim);
				delim = "&";
				try {
					pd.append(URLEncoder.encode((String) oneDatum.getKey(), "UTF-8"));
				} catch (UnsupportedEncodingException ignore) {}
				pd.append("=");
				try {
					pd.append(URLEncoder.encode((String) oneDatum.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException ignore) {}
			}
			pd.append("\n");
			mPostData = pd.toString();
		}
		
		if (aPrime) {
			// The priming request is counted in mResults, but the message counter and received
			// data are reset afterwards. Logged iteration numbers therefore start at 1 for the
			// test itself.
			int saveOutput = mShowOutput;
			mShowOutput = 0;
			testOkay = doOneMessage();
			mShowOutput = saveOutput;
		}
				
		mMessageCount = 0;
		mReceivedData = null;
		return testOkay;
	}


	public void setBaseURL(String aServerBaseURL) {
		mServerBaseURL = aServerBaseURL;
	}


	public void setCookie(String aCookieName, String aCookieValue) {
		mCookies.put(aCookieName, aCookieValue);
	}


	public void setDocument(String aDocument) {
		mDocument = aDocument;
	}


	public void setMethod(String aMethod) {
		mMethod = aMethod;
	}



	public void setHeaders(Map aHeaders) {
		mHeaders = aHeaders;
	}



	public void setLogStream(PrintStream aLogStream) {
		// A null stream falls back to System.out, the same default the constructor sets.
		if (aLogStream == null) {
			mLogStream = System.out;
		}
		else {
			mLogStream = aLogStream;
		}
	}



	public void setPostData(String aPostData) {
		mPostData = aPostData;
	}



	public void setPostValues(Map aPostValues) {
		mPostValues = aPostValues;
	}



	public void setShowErrors(boolean aShowErrors) {
		mShowErrors = aShowErrors;
	}



	public void setShowOutput(int aShowOutput) {
		mShowOutput = aShowOutput;
	}

	
	public void setTestResult(TestResult aResults) {
		mResults = aResults;
	}
}
