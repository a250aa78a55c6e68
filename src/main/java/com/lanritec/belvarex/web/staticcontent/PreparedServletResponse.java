package com.lanritec.belvarex.web.staticcontent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.web.StaticContentHelper;
import com.lanritec.belvarex.priv.web.StaticContentStats;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class defines the set of responses to send along to the HttpServletResponse
 * object if it needs something specific to be done in order to prepare for the
 * file(s) that have been found.
 * <p>
 *    The methods defined in the class roughly parallel the methods in the
 *    HttpServletResponse class.
 * </p>
 * <p>
 *    The types of replies available in this class are: return content, redirect to
 *    another URL, and return a particular error code with a particular error message.
 * </p>
 *
 **/
public class PreparedServletResponse
{
   /**
    * Version information about this particular class.
    **/
   private static final String VERSION = ModuleVersion.register("$Id: PreparedServletResponse.java 154216 2015-09-17 16:49:58Z devuser1 $");

   /**
    * Definition of static object used for writing to the log.
    **/
   private static final LogHelper oLog = new LogHelper(PreparedServletResponse.class);

   //=========================================================================
   // Following variables indicate the reply type to be used while sending the
   // response.
   //=========================================================================
   private static int REPLY_TYPE_UNKNOWN       = 0;
   private static int REPLY_WITH_CONTENT       = 1;
   private static int REPLY_WITH_REDIRECT      = 2;
   private static int REPLY_WITH_ERROR         = 3;

   /**
    * Returns true when the response has already been sent.
    */
   private boolean mResponseSent = false;

   /**
    * The HttpServletResponse object being used.
    */
   private HttpServletResponse mResponse = null;

   /**
    * Method of reply being used for this object.
    */
   private int mReplyType = REPLY_TYPE_UNKNOWN;

   /**
    * If sending a redirect, then this field contains the URL to redirect the
    * client to.
    */
   private String mRedirectURL = null;

   /**
    * The HTTP reply code to be used when sending the reply (not used for
    * redirects).
    */
   private int mHTTPReplyCode = HttpServletResponse.SC_OK;

   /**
    * This is the error message to be included if an error occurs.
    */
   private String mReplyMessage = null;

   /**
    * This is the content type to include in the header for this reply.  This
    * field is only valid when sending static content to the client.  If
    * mContentType is null by the time sendResponse() is called, the
    * "application/octet-stream" MIME-type string will be used.
    */
   private String mContentType = null;

   /**
    * HashMap containing the name/value pairs to include into the header.
    * The keys of the map will be the name of the header field.  The type of
    * value in the map entry depends on the type of field it is.  If it is
    * a regular String, then it just treats it like a string; if it is a
    * date, the value in the map should be a Long value that represents the
    * number of milliseconds since January 01 1970 00:00:00 GMT.
    */
   private HashMap mHeaders = null;

   /**
    * Indicates the length of the content block to be sent, if specified.
    * This is only used if the method of reply is REPLY_WITH_CONTENT.
    */
   private int mContentLength = -1;

   /**
    * Array of bytes containing the data to send to the client.
    */
   private byte[] mContentBytes = null;

   /**
    * If the data is coming from a file, then this value indicates the File
    * object that should be used to access that file.
    */
   private File mContentFile = null;

   /**
    * This is the stream to be passed along if it needs to be used to access
    * the contents of a file.
    */
   private InputStream mContentStream = null;

   /**
    * HashMap containing the cookies to send with the reply.
    * The keys of the map will be the name of the cookie.  The value of the
    * map is the value of the cookie.
    */
   private HashMap mCookies = null;

   /**
    * This flag indicates whether the response represents a bundle of static
    * content requests.
    */
   private boolean mIsAggregateRequest = false;

   /**
    * This flag indicates whether the response has been processed by the
    * ETier extraction code.
    */
   private boolean mIsRequiredEtierExtraction = false;

   /**
    * This value is used to store the type of request to be used for logging
    * purposes in the stats collector class.
    */
   private String mRequestType = "other";

   /**
    * Array of StaticRequest objects representing the bundle of requests for
    * this response.
    **/
   private ArrayList<StaticRequest> mRequestsList = null;

   /**
    * This flag indicates whether the bundle should be compressed, and if so,
    * by what compression algorithm (0 = none, 1 = GZIP, 2 = ZIP).
    */
   private int mBundleCompressType = 0;

   /**
    * The most recent "Last Modified" timestamp found from all of the files
    * accessed during this processing of this request.
    */
   private long mLatestLastModified = -1;

   /**
    * This value usually represents the User ID of the user who made this
    * request.  It can also be an indicator of other types of requestors if the
    * site makes sense to represent it that way.
    */
   private String mRequestorID = "?";

   /**
    * This value contains a string representation of what was requested
    * by the client.
    */
   private String mPathInfo = "?";

   //=========================================================================
   // Shared statistics collector for the number of requests and files sent.
   //=========================================================================
   private static final StaticContentStats gSentDataStats = StaticContentStats
                                                .getStaticContentStats();

   /**
    * This method is called after the object is created to initialize it.
    */
   public void initialize(HttpServletResponse aResponse)
   {
      // Collections are created only on first use. Reused instances keep the ones emptied by
      // cleanForReuse.
      mResponse = aResponse;
      if (mHeaders == null)
      {
         mHeaders = new HashMap();
      }
      if (mCookies == null)
      {
         mCookies = new HashMap();
      }
      if (mRequestsList == null)
      {
         mRequestsList = new ArrayList<StaticRequest>();
      }
   }

   /**
    * This method is called just before the object gets placed back into the
    * factory so that it can be reused later.  This allows it to clean up
    * anything that might point it back to its owner object.
    */
   public void cleanForReuse()
   {
      // Every field is reset to its initial value so a pooled instance carries nothing over from
      // the previous request. Headers, cookies and the list keep their objects and are only
      // cleared, so initialize does not need to allocate them again.
      mResponseSent = false;
      mResponse = null;

      // Other normal settings
      mReplyType = REPLY_TYPE_UNKNOWN;
      mRedirectURL = null;
      mHTTPReplyCode = HttpServletResponse.SC_OK;
      mReplyMessage = null;
      mContentType = null;
      mHeaders.clear();
      mContentLength = -1;
      mContentBytes = null;
      mContentFile = null;

      // Close content stream if it is set
      if (mContentStream != null)
      {
         try
         {
            mContentStream.close();
         }
         catch (IOException ioEx)
         {
            // ignored
         }
         mContentStream = null;
      }

      // Close up and remove any indirect access to ArrayList of StaticRequest
      // objects from the factory where these objects come from.
      StaticRequest sBundleEntry;
      InputStream isBundle;
      // Closes the streams the requests still own, skipping those already handed over and nulled
      // by setContent(). Errors are ignored so that cleanup always finishes.
      for (int count=0; count < mRequestsList.size();  count++)
      {
         sBundleEntry = mRequestsList.get(count);

         isBundle = sBundleEntry.getInputStream();
         if (isBundle != null)
         {
            try
            {
               isBundle.close();
            }
            catch (IOException ioEx)
            {
               // ignored
            }
         }

         // Don't let the stream hang around during reuse
         sBundleEntry.setInputStream(null);
      }
      mRequestsList.clear();

      mCookies.clear();
      mIsAggregateRequest = false;
      mIsRequiredEtierExtraction = false;
      mRequestType = "other";
      mBundleCompressType = 0;
      mLatestLastModified = -1;

      mRequestorID = "?";
      mPathInfo = "?";

   }

   /**
    * This method is called in order to send the response back to the client.
    * If any errors occur during this process, an IOException can be thrown.
    *
    * @throws IOException if one or more errors occurs while trying to send
    *                     the response to the client.
    */
   public void sendResponse() throws IOException
   {
      if (mResponseSent)
      {
         throw new IOException("Response already sent.");
      }

      // Mark this up front so that if an exception is thrown at any point,
      // then it is clear that a response has at least been attempted.
      mResponseSent = true;

      OutputStream osReply = null;

      if (mContentType == null)
      {
         mContentType = "application/octet-stream";
      }

      // Update stats
      noteRequest(mContentType, mRequestType);

      // Perform the appropriate action for the content being returned.
      if (mReplyType == REPLY_WITH_REDIRECT)
      {
         if (oLog.isDebugEnabled())
            oLog.debug("Sending redirect to: " + mRedirectURL);
         mResponse.sendRedirect(mRedirectURL);
      }
      else if (mReplyType == REPLY_WITH_ERROR)
      {
         if (oLog.isDebugEnabled())
            oLog.debug("Returning error code: " + mHTTPReplyCode +
                    "; error = " + mReplyMessage);

         if (mHTTPReplyCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR &&
                WebTierConstants.oLogHTTP500.isInfoEnabled())
         {
            WebTierConstants.oLogHTTP500.info("Internal server error; sending " +
               "http 500 response. Error Message: " +
                  ((mReplyMessage == null) ? "Unknown" : mReplyMessage),
                  new Throwable());
         }

         // The message was passed through the cross-scripting filter in sendError before being
         // stored.
         mResponse.sendError(mHTTPReplyCode, mReplyMessage);
      }
      else if (mReplyType == REPLY_WITH_CONTENT)
      {
         //==================================================================
         // Reply with the content requested.
         //==================================================================

         // Set response code
         mResponse.setStatus(mHTTPReplyCode);
         if (oLog.isDebugEnabled())
            oLog.debug("Returning code: " + mHTTPReplyCode);

         //==================================================================
         // Process all of the headers that were provided.
         //==================================================================
         String sKey, sValue;
         Object oValue;
         Iterator iterKeys = mHeaders.keySet().iterator();
         while (iterKeys.hasNext())
         {
            sKey = (String)iterKeys.next();
            oValue = mHeaders.get(sKey);
            if (oValue instanceof String)
            {
               mResponse.setHeader(sKey, (String)oValue);
            }
            else if (oValue instanceof Long)
            {
               mResponse.setDateHeader(sKey, ((Long)oValue).longValue());
            }
            if (oLog.isDebugEnabled())
               oLog.debug("Setting Header \"" + sKey + "\" to value \"" +
                                 oValue + "\"");
         }

         // special case: set the Expires header from the max-age value of
         // the Cache-Control header.
         String maxAgeHeader = (String)mHeaders.get("Cache-Control");
         if (maxAgeHeader != null)
         {
            int index = -1;
            if ((index = maxAgeHeader.indexOf("max-age=")) != -1)
            {
               int start = maxAgeHeader.indexOf("max-age");
               int end = maxAgeHeader.indexOf(',', start);
               int nEndIndex = (end != -1) ? end : maxAgeHeader.length();
               // The value runs from just after "max-age=" to the next comma, or to the end of the
               // header. For example, "max-age=3600, public" gives 3600, so Expires is now plus
               // 3,600,000 ms. A non-numeric value throws NumberFormatException out of
               // sendResponse after the status and headers are already set.
               long maxAge = Long.valueOf(maxAgeHeader.substring(index + "max-age=".length(), nEndIndex));

               // A max-age of zero marks the content as expired one day ago.
               if (maxAge == 0)
               {
                  // 86400000 ms is one day, so a zero max-age yields an Expires date in the past
                  // and the content counts as already stale.
                  long expireTime = System.currentTimeMillis() - 86400000L;
                  mResponse.setDateHeader("Expires", expireTime);
               }
               else
               {
                  long expireTime = System.currentTimeMillis() + maxAge * 1000;
                  mResponse.setDateHeader("Expires", expireTime);
               }
            }
         }

         //==================================================================
         // Set the content-type and length headers.
         //==================================================================
         mResponse.setContentType(mContentType);
         if (mContentLength != -1)
         {
            mResponse.setContentLength(mContentLength);
         }
         if (oLog.isDebugEnabled())
         {
            oLog.debug("Content-Type = " + mContentType);
            if (mContentLength != -1)
            {
               oLog.debug("Content-Length = " + mContentLength);
            }
         }

         //==================================================================
         // Process all of the cookies that were provided.
         //==================================================================
         Cookie ckTemp;
         Iterator iterCookies = mCookies.keySet().iterator();
         while (iterCookies.hasNext())
         {
            sKey = (String)iterCookies.next();
            sValue = (String)mCookies.get(sKey);
            ckTemp = new Cookie(sKey, sValue);
            mResponse.addCookie(ckTemp);
            if (oLog.isDebugEnabled())
               oLog.debug("Setting Cookie \"" + sKey + "\" to value \"" +
                                 sValue + "\"");
         }

         //==================================================================
         // Attempt to send the content that was provided by whatever method
         // was used in calling setContent(), and note it in the stats.
         //==================================================================
         if (mHTTPReplyCode == HttpServletResponse.SC_OK)
         {
            if (mContentFile != null)
            {
               //---------------------------------------------------------------
               // Reply with the contents of the file found.
               //---------------------------------------------------------------
               int nContentLength = mContentLength;
               // With no explicit length, the file size is used for both the header and the stats.
               // The cast to int wraps for files of 2 GB or more.
               if (mContentLength == -1)
               {
                  mResponse.setContentLength((int)mContentFile.length());
                  nContentLength = (int)mContentFile.length();
               }

               // Tell counter what was sent
               noteFileSent(mContentType, nContentLength, mRequestType);

               FileInputStream fisFile = null;
               byte[] bContent = ByteArrayFactory.acquire(2048);
               int nCheck = -1;
               try
               {
                  fisFile = new FileInputStream(mContentFile);
                  osReply = mResponse.getOutputStream();
                  // Copies in 2048-byte chunks. A write failure is logged and not rethrown, so the
                  // commit step below still runs.
                  while ((nCheck = fisFile.read(bContent)) != -1)
                  {
                     osReply.write(bContent, 0, nCheck);
                  }
               }
               catch (IOException ioEx)
               {
                  // The IOException was likely generated from a browser that
                  // didn't finish the request.  Log it and continue on.
                  if (oLog.isWarnEnabled())
                     oLog.warn("I/O Exception sending response for request \"" +
                               mPathInfo +
                               "\" by requesor ID \"" + mRequestorID +
                               "\" : " + ioEx.getMessage(), ioEx);
               }
               finally
               {
                  ByteArrayFactory.release(bContent);

                  try
                  {
                     if (fisFile != null)
                     {
                        fisFile.close();
                     }
                  }
                  catch (IOException ioEx)
                  {
                     oLog.error("I/O Exception closing file handle : for request \""
                                + mPathInfo +
                                "\" by requesor ID \"" + mRequestorID +
                                "\" : " + ioEx.getMessage(), ioEx);
                  }
               }
            }
            else if (mContentStream != null)
            {
               //---------------------------------------------------------------
               // Reply with the contents of the stream provided.
               //---------------------------------------------------------------
               byte[] bContent = ByteArrayFactory.acquire(2048);
               int nCheck = -1;
               int nContentLength = 0;
               // Stats are recorded only if at least one byte was read. The total is counted as
               // the bytes are written, because a stream's length is not known in advance.
               boolean bHasContent = false;
               try
               {
                  osReply = mResponse.getOutputStream();
                  while ((nCheck = mContentStream.read(bContent)) != -1)
                  {
                     osReply.write(bContent, 0, nCheck);
                     nContentLength += nCheck;

                     // Only note the file as sent once real content was written
                     bHasContent = true;
                  }
               }
               catch (IOException ioEx)
               {
                  // The IOException was likely generated from a browser that
                  // didn't finish the request.  Log it and continue on.
                  if (oLog.isWarnEnabled())
                     oLog.warn("I/O Exception sending response for request \"" +
                               mPathInfo +
                               "\" by requesor ID \"" + mRequestorID +
                               "\" : " + ioEx.getMessage(), ioEx);
               }
               finally
               {
                  ByteArrayFactory.release(bContent);

                  try
                  {
                     // The stream is closed here but the field keeps its value. cleanForReuse will
                     // close it again and ignore any error.
                     if (mContentStream != null)
                     {
                        mContentStream.close();
                     }
                  }
                  catch (IOException ioEx)
                  {
                     oLog.error("I/O Exception closing content stream for request \""
                                + mPathInfo +
                                "\" by requesor ID \"" + mRequestorID +
                                "\" : " + ioEx.getMessage(), ioEx);
                  }
               }

               if (bHasContent)
               {
                  // Tell counter what was sent
                  noteFileSent(mContentType, nContentLength, mRequestType);
               }
            }
            else
            {
               //---------------------------------------------------------------
               // Reply with the contents of the byte array provided.
               //---------------------------------------------------------------

               // Make sure the content-length header has been set before
               // any calls to getOutputStream.
               int nContentLength = mContentLength;
               if (mContentLength == -1)
               {
                  mResponse.setContentLength(mContentBytes.length);
                  nContentLength = mContentBytes.length;
               }

               noteFileSent(mContentType, nContentLength, mRequestType);

               // Now actually try to send the content.

               try
               {
                  osReply = mResponse.getOutputStream();
                  osReply.write(mContentBytes);
               }
               catch (IOException ioEx)
               {
                  // The IOException was likely generated from a browser that
                  // didn't finish the request.  Log it and stop here.
                  if (oLog.isWarnEnabled())
                     oLog.warn("I/O Exception sending response for request \"" +
                               mPathInfo +
                               "\" by requesor ID \"" + mRequestorID +
                               "\" : " + ioEx.getMessage(), ioEx);
                  // On a write failure this branch returns early and skips the commit step below,
                  // unlike the file and stream branches.
                  return;
               }
            }

         }

         // Close the output stream to commit the response when the client
         // requires an explicit commit.
         if (StaticContentClient.getInstance().isCommitRequired() && !mResponse.isCommitted())
         {
            if (osReply == null)
               osReply = mResponse.getOutputStream();
            osReply.close();
         }

         if (oLog.isDebugEnabled())
            oLog.debug("File response has been sent");
      }
      // Unknown reply type!
      else
      {
         throw new IOException("Unknown response type.");
      }
   }

   /**
    * This method is used to set the requestor ID associated with this object.
    * Normally, this will be set to the user ID of the requestor, but that
    * does not necessarily have to be the case.
    *
    * @param aRequestorID   User ID of the user requesting information, or some
    *                       other unique identifier for the requestor.
    */
   public void setRequestorID(String aRequestorID)
   {
      mRequestorID = aRequestorID;
   }

   /**
    * This method can be used to access the requestor ID being used by this
    * object.
    *
    * @return The requestor ID set for this object.
    */
   public String getRequestorID()
   {
      return mRequestorID;
   }

   /**
    * This method is used to set the path information associated with this
    * object.  This can be some type of HTTP path or just a textual description
    * of what is being requested.
    *
    * @param aPathInfo   Information identifying what is being requested.
    */
   public void setPathInfo(String aPathInfo)
   {
      mPathInfo = aPathInfo;
   }

   /**
    * This method can be used to access the path info being used by this
    * object.
    *
    * @return The path information set for this object.
    */
   public String getPathInfo()
   {
      return mPathInfo;
   }

   /**
    * This method is used to determine whether the response has already been
    * sent.
    *
    * @return <code>true</code> if a response has been sent previously,
    *      <code>false</code> otherwise.
    */
   public boolean hasResponseBeenSent()
   {
      return mResponseSent;
   }

   /**
    * This method sets up the PreparedServletResponse to send a redirect to
    * the client to the URL specified in aSendClientTo.
    *
    * @param aSendClientTo  The URL to send the client to.
    */
   public void sendRedirect(String aSendClientTo)
   {
      mReplyType = REPLY_WITH_REDIRECT;
      mRedirectURL = aSendClientTo;
   }

   /**
    * This method is used to set an HTTP error code and error message to the
    * response being sent.
    *
    * @param aHTTPCode      HTTP error code
    * @param aMessage       Error message associated with the error.
    */
   public void sendError(int aHTTPCode, String aMessage)
   {
      mReplyType = REPLY_WITH_ERROR;
      mHTTPReplyCode = aHTTPCode;
      // The message is filtered on the way in so that sendResponse always passes on the filtered
      // text.
      mReplyMessage = StringUtils.crossScriptingFilter(aMessage);
   }

   /**
    * Sets the HTTP status code to reply with, along with the content.
    *
    * @param aHTTPCode      HTTP status code
    */
   public void setStatus(int aHTTPCode)
   {
      // A status other than 200 set after setContent still produces a content reply, but without a
      // body.
      mReplyType = REPLY_WITH_CONTENT;
      mHTTPReplyCode = aHTTPCode;
   }

   /**
    * Sets the content type in the header
    *
    * @param aContentType   The String representing the content-type.  Normally,
    *                       this will represent the MIME type of the file being
    *                       returned.
    */
   public void setContentType(String aContentType)
   {
      mContentType = aContentType;
   }

   public boolean isContentTypeSet ()
   {
      return ( mContentType != null );
   }

   /**
    * Sets a date header to the date provided.  If the date had already been
    * set, the new value replaces the current value.
    *
    * @param aKey        Label to give to the date header value.  If the label
    *                    already exists, then the new value replaces the current
    *                    value.
    * @param aDate       Number of milliseconds from the date value January 01
    *                    1970 00:00:00.0 GMT.
    */
   public void setDateHeader(String aKey, long aDate)
   {
      // A date header is stored as a Long, so sendResponse writes it with setDateHeader. Values of
      // any other type are skipped there.
      mHeaders.put(aKey, Long.valueOf(aDate));
   }

   /**
    * Sets a generic header to the value provided
    *
    * @param aKey        Label to give to the header value.  If the label
    *                    already exists, then the new value replaces the current
    *                    value.
    * @param aValue      Value to associate with this label.
    */
   public void setHeader(String aKey, String aValue)
   {
      mHeaders.put(aKey, aValue);
   }

   /**
    * Sets the content length.  This value will be ignored if used in a
    * situation where a redirect is being sent.
    *
    * @param aContentLength  Length of the content in bytes.
    */
   public void setContentLength(int aContentLength)
   {
      mContentLength = aContentLength;
   }

   /**
    * Sets the compression type to be used on bundled content when it is
    * returned to the client (0 = none, 1 = GZIP, 2 = ZIP).
    *
    * @param aCompressType  The compress type to be used.
    */
   public void setCompressType(int aCompressType)
   {
      mBundleCompressType = aCompressType;
   }

   /**
    * Appends the contents of aStaticRequest to the end of the list of bundles
    * represented in this object.
    **/
   public void addToRequestsList(StaticRequest aStaticRequest)
   {
      mRequestsList.add(aStaticRequest);
   }

   /**
    * Returns the list of bundled requests represented by this resource.
    **/
   public ArrayList getRequestsList()
   {
      return mRequestsList;
   }

   /**
    * Clears out the input streams of the StaticRequest objects
    **/
   public void clearStaticRequests()
   {
      StaticRequest staticReq;
      for (int i = 0; i < mRequestsList.size(); i++)
      {
         staticReq = mRequestsList.get(i);
         // Streams are only unlinked here, not closed.
         staticReq.setInputStream(null);
      }
   }

   /**
    * This method can be called to indicate whether all of the resources
    * involved in this request were found and are ready to be returned to the
    * client.
    *
    * @return <code>true</code> if all resources used by this object were
    *      found and are ready to be streamed, <code>false</code> otherwise.
    **/
   public boolean foundAllResources()
   {
      boolean bFound = true;
      StaticRequest staticReq;
      int count = 0;
      // Stops at the first request whose status is not 3. An empty list returns true.
      while (bFound && count < mRequestsList.size())
      {
         staticReq = mRequestsList.get(count);
         // status 3 means the resource was found
         bFound = (3 == staticReq.getStatus());
         count++;
      }
      return bFound;
   }

   /**
    * Returns the latest lastmodified timestamp encountered with the request
    *
    * @return Latest lastmodified timestamp (in milliseconds) that has been
    *         encountered, -1 if none encountered.
    **/
   public long getLatestLastModified()
   {
      return mLatestLastModified;
   }

   /**
    * Sets the latest lastmodified timestamp found from all of the resources
    * associated with this request.
    *
    * @param aLatestLastModified The lastModified value for this
    *                            PreparedServletResponse object.
    **/
   public void setLatestLastModified(long aLatestLastModified)
   {
      mLatestLastModified = aLatestLastModified;
   }

   /**
    * This method is used to signal that the response to be sent will consist of
    * the contents of a file, and that the content will be provided as a File
    * object.
    *
    * @param  aFileHandle      The File object that identifies the file whose
    *                          contents should be sent to the client.
    */
   public void setContent(File aFileHandle)
   {
      // Each setContent overload also resets the status to 200. When more than one content source
      // is set, sendResponse prefers the file, then the stream, then the bytes.
      mReplyType = REPLY_WITH_CONTENT;
      mHTTPReplyCode = HttpServletResponse.SC_OK;
      mContentFile = aFileHandle;
   }

  /**
   * This method is used to signal that the response to be sent will consist of
   * the contents of a file, and that the content will be provided as a
   * Stream.
   *
   * @param  aFileStream      The stream whose contents should be sent to the
   *                          client.
   */
   public void setContent(InputStream aFileStream)
   {
     mReplyType = REPLY_WITH_CONTENT;
     mHTTPReplyCode = HttpServletResponse.SC_OK;
     mContentStream = aFileStream;
  }


   /**
    * This method will attempt to set the content using the streams of the
    * requests list.
    *
    * If we have a single request, then we set the content using the stream.
    * If we have multiple requests, then we actually create the bundle here
    * and set the content using the byte array.
    *
    * @throws IOException if one or more errors occurs while building the
    *                     bundle.
    **/
   public void setContent() throws IOException
   {
      // A single request sends its stream through unchanged, without BOM stripping or compression.
      // Only two or more requests are concatenated and optionally compressed in memory.
      if (mRequestsList.size() > 0)
      {
         InputStream[] isBundleInputStreams =
            new InputStream[mRequestsList.size()];

         //-------------------------------------------------------------------
         // Only more than one request is bundled; a single request keeps its
         // stream as the content.
         //-------------------------------------------------------------------
         if (isBundleInputStreams.length == 1)
         {
            setContent(mRequestsList.get(0).getInputStream());
            // The stream now belongs to this response. Clearing it on the request keeps
            // cleanForReuse from closing it a second time through the request list.
            mRequestsList.get(0).setInputStream(null);
         }
         else
         {
            byte[] buffer = ByteArrayFactory.acquire(2048);
            int len;
            try
            {
               ByteArrayOutputStream baosBundleContent =
                  new ByteArrayOutputStream();

               //----------------------------------------------------------------
               // Write one UTF8 BOM at the start of the bundle.
               //------------------------------------------------------------------
               baosBundleContent.write(PRFileUtil.UTF8_BOM);
               // Every bundled element is assumed to begin with a UTF-8 BOM of this length, and
               // that many bytes are dropped from each one. For example, with a 3-byte BOM, an
               // element read as 103 bytes contributes 100 bytes. An element shorter than the BOM
               // makes the write length negative, and the write throws.
               int nBOMOffset = PRFileUtil.UTF8_BOM.length;

               for (int nCount = 0; nCount < mRequestsList.size(); nCount++)
               {
                  StaticRequest sBundleEntry = mRequestsList.get(nCount);
                  isBundleInputStreams[nCount] = sBundleEntry.getInputStream();

                  if (isBundleInputStreams[nCount] != null)
                  {
                     // Make sure the request no longer has access to the
                     // InputStream we're using.
                     sBundleEntry.setInputStream(null);

                     //-------------------------------------------------------------
                     // Read the element and append it to the bundle, skipping
                     // the UTF-8 BOM at its start.
                     //-------------------------------------------------------------
                     ByteArrayOutputStream baosBundleElement =
                        new ByteArrayOutputStream();

                     while ((len=isBundleInputStreams[nCount].read(buffer)) != -1)
                     {
                        baosBundleElement.write(buffer, 0, len);
                     }

                    byte[] bundleBytes = baosBundleElement.toByteArray();

                     // Only the single BOM written at the start survives in the bundle. Each
                     // element is followed by a line separator, so adjacent files cannot run
                     // together on one line.
                     baosBundleContent.
                        write(bundleBytes, nBOMOffset, bundleBytes.length -
                                                              nBOMOffset);
                     baosBundleContent.
                        write(StaticContentHelper.getLineSeparatorBytes());
                  }
               }

               if (mBundleCompressType == 1)
               {
                  //-----------------------------------------------------------
                  // Compress the bundle before returning it to the browser.
                  //-----------------------------------------------------------
                  try
                  {
                     ByteArrayOutputStream baosCompressedBundleContent =
                                            new ByteArrayOutputStream();
                     DeflaterOutputStream dDeflaterBundleContent =
                         new GZIPOutputStream(baosCompressedBundleContent);

                     dDeflaterBundleContent.
                             write(baosBundleContent.toByteArray());
                     dDeflaterBundleContent.finish();
                     // The length is taken only after finish() has flushed the GZIP trailer. Taken
                     // earlier, Content-Length would undercount the bytes sent.
                     setContentLength(baosCompressedBundleContent.size());
                     setContent(baosCompressedBundleContent.toByteArray());
                     baosCompressedBundleContent.close();
                  }
                  catch (IOException ioe)
                  {
                     throw
                        new IOException("Error trying to create OutputStream " +
                                    "to compress data:" + ioe.getMessage());
                  }
                  setHeader("Content-Encoding", "gzip");

                  if (oLog.isDebugEnabled())
                     oLog.debug("Returning GZIP edition");
               }
               else if (mBundleCompressType == 2)
               {
                  // ---------------------------------------------------------
                  // Compress the bundle in a Zip format before returning it
                  // to the browser.
                  // ---------------------------------------------------------
                  ByteArrayOutputStream baosCompressedBundleContent = new ByteArrayOutputStream();
                  ZipOutputStream dDeflaterBundleContent = new ZipOutputStream(
                        baosCompressedBundleContent);
                  dDeflaterBundleContent.putNextEntry(new ZipEntry("bundle"));

                  dDeflaterBundleContent.write(baosBundleContent.toByteArray());
                  dDeflaterBundleContent.finish();
                  setContentLength(baosCompressedBundleContent.size());
                  setContent(baosCompressedBundleContent.toByteArray());
                  baosCompressedBundleContent.close();
                  // The body is a ZIP stream holding a single entry, yet it is labelled with this
                  // encoding. Any change to the format must keep the header and the body in step.
                  setHeader("Content-Encoding", "x-compress");

                  if (oLog.isDebugEnabled())
                     oLog.debug("Returning ZIP edition");
               }
               else
               {
                  // Uncompressed bundles still get an explicit length. sendResponse then never has
                  // to fall back to the array length.
                  setContentLength(baosBundleContent.size());
                  setContent(baosBundleContent.toByteArray());
               }
               baosBundleContent.close();
            }
            catch (IOException ioe)
            {
               String sErrMsg = "I/O Exception processing stream for bundle " +
                     "request \"" +  mPathInfo + "\" by requesor ID \"" +
                  mRequestorID + "\" : " + ioe.getMessage();
               oLog.error(sErrMsg, ioe);
               throw new IOException(sErrMsg);
            }
            finally
            {
               ByteArrayFactory.release(buffer);
               // Every stream taken from the requests is closed here, including when building the
               // bundle fails. Nulling each slot stops a second close on the same array.
               for (int i = 0; i < isBundleInputStreams.length; i++)
               {
                  if (isBundleInputStreams[i] != null)
                  {
                     try
                     {
                        isBundleInputStreams[i].close();
                        isBundleInputStreams[i] = null;
                     }
                     catch (IOException ioe)
                     {
                        // ignored
                     }
                  }
               }
            }
         }
      }
      else
      {
         // An empty list leaves the reply type and content untouched. sendResponse will then go by
         // whatever was set earlier, or throw for an unknown type.
         oLog.error("Trying to set content using empty requests list!");
      }
   }

   /**
    * This method returns true if this object represents a request to aggregate
    * a bundle of content and pass it along to the client.
    *
    * @return True if the request represents a bundle of multiple content
    *         events from the requestor, or false if a single content item was
    *         being requested.
    */
   public boolean isAggregateRequest()
   {
      return mIsAggregateRequest;
   }

   /**
    * This method sets a flag indicating whether the response represents a
    * bundle of static content files.
    *
    * @param aValue True if the request represents a bundle of multiple content
    *               events from the requestor, or false if a single content item
    *               was being requested.
    */
   public void setIsAggregateRequest(boolean aValue)
   {
      mIsAggregateRequest = aValue;
   }

   /**
    * This method sets a flag indicating whether the response has been
    * processed by the ETier extraction code.
    *
    * @param aValue True if the request required ETier extraction.
    */
   public void setIsRequiredEtierExtraction(boolean aValue)
   {
      mIsRequiredEtierExtraction = aValue;
   }

   /**
    * This method is used to specify what string value should be used when
    * the statistics count is being kept for this object.
    *
    * @param aRequestType  The String value to pass along to the stats
    *                      counter when this object's request has been sent.
    */
   public void setRequestType(String aRequestType)
   {
      mRequestType = aRequestType;
   }

   /**
    * This method is used to access the input stream being used for the
    * contents of the file request.
    *
    * @return The InputStream object containing the contents of the file
    *         found.
    */
   protected InputStream getResponseInputStream()
   {
      return mContentStream;
   }

   /**
    * This method is used to set the content of the reply to the array of bytes.
    *
    * @param aContent The byte array representing the content of the response.
    */
   public void setContent(byte[] aContent)
   {
      mReplyType = REPLY_WITH_CONTENT;
      mHTTPReplyCode = HttpServletResponse.SC_OK;
      mContentBytes = aContent;
   }

   /**
    * This method is used to access the set HTTP response value to be
    * returned for this response.
    *
    * @return The HTTP reply code being used by the response.
    */
   public int getHTTPReplyCode()
   {
      return mHTTPReplyCode;
   }

   /**
    * This method is used to add cookies to the reply.  Cookies will be returned
    * just like headers when the reply is sent.
    *
    * @param aName        Label to give to the cookie value.  If the label
    *                     already exists, then the new value replaces the
    *                     current value.
    * @param aValue       Value to associate with this label.
    */
   public void addCookie(String aName, String aValue)
   {
      mCookies.put(aName, aValue);
   }

   //===================================================================
   // STATIC handling of methods used for maintaining counts of the
   // number of requests and files that have been returned using this
   // object.
   //===================================================================

   /**
    * This method increments the number of requests processed.
    *
    * @param aMIMEType    MIME information associated with the file being
    *                     requested.
    */
   public static void noteRequest(String aMIMEType)
   {
      // The static variant always records status 200, with both flags false.
      gSentDataStats.noteRequest(aMIMEType, null, HttpServletResponse.SC_OK,
                                 false, false);

   }

   /**
    * This method increments the number of requests processed, and does so
    * passing along the request type associated with the request being made.
    *
    * @param aMIMEType    MIME information associated with the file being
    *                     requested.
    * @param aRequestType Arbitrary value to be used to determine what group
    *                     this request falls into.
    */
   public void noteRequest(String aMIMEType, String aRequestType)
   {
      // The current reply code and flags are passed along, so this should be called once they are
      // final, as sendResponse does.
      gSentDataStats.noteRequest(aMIMEType, aRequestType, mHTTPReplyCode,
                                 mIsRequiredEtierExtraction, mIsAggregateRequest);
   }

   /**
    * This method increments the number of files sent.
    *
    * @param aMIMEType    MIME information associated with the file being sent
    *                     to the client.
    * @param aSize        Number of bytes sent to the client.
    */
   public static void noteFileSent(String aMIMEType, int aSize)
   {
      noteFileSent(aMIMEType, aSize, null);
   }

   /**
    * This method increments the number of files sent, and does so
    * passing along the request type associated with the request being made.
    *
    * @param aMIMEType    MIME information associated with the file being sent
    *                     to the client.
    * @param aSize        Number of bytes sent to the client.
    * @param aRequestType Arbitrary value to be used to determine what group
    *                     this request falls into.
    */
   public static void noteFileSent(String aMIMEType, int aSize,
                                   String aRequestType)
   {
      gSentDataStats.noteFileSent(aMIMEType, aSize, aRequestType);
   }

   /**
    * This method returns the total number of requests that have been submitted
    * to this object.
    *
    * @return Total number of requests submitted to the object.
    */
   public static long getTotalRequests()
   {
      return gSentDataStats.getTotalRequests();
   }

   /**
    * This method returns the total number of files that have been sent to the
    * client.
    *
    * @return Total number of files that have been sent.
    */
   public static long getTotalFilesSent()
   {
      return gSentDataStats.getTotalFilesSent();
   }

   /**
    * This method returns the total amount of data that has been sent to the
    * client.
    *
    * @return Total amount of data (in bytes) that has been sent.
    */
   public static long getTotalFilesSentSize()
   {
      return gSentDataStats.getTotalFilesSentSize();
   }

   /**
    * This method generates a list of all MIME types that have been used at
    * least once to return information.  This list can be used with the
    * getSentForMIMEType() and getSentSizeForMIMEType() to keep track of what
    * files are being sent to the client.
    *
    * @return List of all types of MIME files that have been sent to the
    *         client.
    */
   public static String[] getUsedMIMETypes()
   {
      return gSentDataStats.getUsedMIMETypes();
   }

   /**
    * This method returns the number of files that have been returned for a
    * specific MIME type.
    *
    * @param aMIMEType    MIME type to lookup and get the count for
    * @return Count generated for this MIME type.
    */
   public static long getSentForMIMEType(String aMIMEType)
   {
      return gSentDataStats.getSentForMIMEType(aMIMEType);
   }

   /**
    * This method returns the number of bytes that have been sent to the client
    * for files of a specific MIME type.
    *
    * @param aMIMEType    MIME type to lookup and get the count for.
    * @return Count generated for this MIME type.
    */
   public static long getSentSizeForMIMEType(String aMIMEType)
   {
      return gSentDataStats.getSentSizeForMIMEType(aMIMEType);
   }

}
