package com.lanritec.belvarex.util;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 A utility for logging HTTP requests and responses.  One logger is created
 for each requestor, and the HTTP operations performed under that requestor
 are registered with the logger.
 The static methods dispatch to the per-requestor logger.

 A global trace state is used, whose value determines whether or not tracing
 is done on newly-created traces.  Existing traces are not affected by changes
 to the global trace state.

 Optional configuration keys:<BR>
 /HTTP/TraceRequest=(true|false) (default is true)<BR>
 /HTTP/TraceRequestBody=(true|false) (default is true)<BR>
 /HTTP/TraceResponse=(true|false) (default is true)<BR>
 /HTTP/TraceResponseBody=(true|false) (default is true)<BR>
 /HTTP/TraceOperations=(true|false) (default is false)

 <BR>
*/


public class HTTPLogger
{
  /**
   Copyright string.
  */
  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  /**
   Version string.
  */
  public static final String VERSION = ModuleVersion.register("$Id: HTTPLogger.java,v 1.8 2006/04/26 21:10:16 devuser Exp $");

  private static  final  LogHelper  oLog = new LogHelper( HTTPLogger.class );
  private static final HTTPLogger gLogger;  // Contains logger state for the entire VM.

  /**
   Constructor.
  */
  private HTTPLogger()
  {
    // The VM-wide switch is read once, when the static initializer builds gLogger; later changes
    // come only through setGlobalTraceState.
    mGlobalTraceEnabled = Settings.getAsBoolean("/HTTP/TraceOperations", false);
    if (mGlobalTraceEnabled)
    {
      oLog.infoForced("All HTTP operations are being logged; output is being written to: "+gOutputRoot);
    }

    mGlobalTraceReq       = Settings.getAsBoolean("/HTTP/TraceRequest", true);
    // A body is traced only when its request is traced, so turning off /HTTP/TraceRequest also
    // turns off the request body whatever its own key says.
    mGlobalTraceReqBody   = Settings.getAsBoolean("/HTTP/TraceRequestBody", true) & mGlobalTraceReq;
    mGlobalTraceResp      = Settings.getAsBoolean("/HTTP/TraceResponse", true);
    // Same rule for responses: the body flag is ANDed with /HTTP/TraceResponse.
    mGlobalTraceRespBody  = Settings.getAsBoolean("/HTTP/TraceResponseBody", true) & mGlobalTraceResp;
  }





  /**
    Checks to see if a browser requestor is having its HTTP operations traced.
   @param    aRequestor  The instance on which a HTTP operation will be performed
  */
  public static boolean isTracingEnabled(PRRequestorImpl aRequestor)
  {
    // If it's not a browser requestor, no HTTP tracing can be enabled.
    if (!aRequestor.getTypeName().equals("BROWSER"))
    {
      // Non-browser requestors return false without taking the lock or reading the global state.
      return false;
    }

    // The lock on gLogger pairs with setGlobalTraceState so readers see the latest value set by
    // another thread.
    synchronized (gLogger)
    {
      return gLogger.mGlobalTraceEnabled;
    }
  }

  /**
   Allows you to set the global tracing state; this setting will be used when
   the trace is used to determine if a requestor's tracing has been enabled
   or disabled.
  */
  public static void setGlobalTraceState(boolean aEnabled)
  {
    synchronized (gLogger)
    {
      gLogger.mGlobalTraceEnabled = aEnabled;
    }

    // Logged outside the lock; the message reflects the argument, not a re-read of the shared
    // flag.
    oLog.infoForced("HTTP operation logging is now "+(aEnabled ? "ENABLED":"DISABLED"));
  }

  /**
    Constructs a new logger for a given requestor.
    @param  aRequestor  Browser requestor associated with the traced HTTP request)
    @throws IOException if there is a problem with the output file.
  */
  public HTTPLogger(PRRequestorImpl aRequestor) throws IOException
  {
    mRequestor = aRequestor;

    // One CSV file per requestor id under gOutputRoot, e.g. HTTPTrace-<id>.csv; a second logger
    // for the same id targets the same path.
    mLogWriter = new OutputStreamWriter(new PROutputStream(gOutputRoot+"HTTPTrace-"+aRequestor.getId()+".csv"));

    // The header is written before any row, so its seven column names must stay in step with the
    // fields written in noteRequestImpl and noteResponseImpl.
    mLogWriter.write(REPORT_HEADER);

    // The per-requestor flags are a snapshot of the global ones taken here, so later changes to
    // the global state leave this logger's flags unchanged.
    synchronized (gLogger)
    {
      mTraceRequest       = gLogger.mGlobalTraceReq;
      mTraceRequestBody   = gLogger.mGlobalTraceReqBody;
      mTraceResponse      = gLogger.mGlobalTraceResp;
      mTraceResponseBody  = gLogger.mGlobalTraceRespBody;
    }
  }

  /**
    Stops logging and closes all output file.
  */
  public void stopLogging()
  {
    try
    {
      mLogWriter.flush();
      mLogWriter.close();
    }
    catch(IOException ioEx)
    {
      oLog.error("Failed to close HTTP Trace file for requestor " + mRequestor.getId(), ioEx);
    }
    finally
    {
      // Cleared even when close fails; any note call after this would hit a null writer.
      mLogWriter = null;
    }
  }


  /**
    Writes the content as a quoted CSV field, truncating it after about 4096 characters.
  */
  private static void doExcelEncoding(Writer aTarget, String aContent) throws IOException
  {
    aTarget.write("\"");

    int   nSizeCount = 0;

    // The limit counts written characters, not source characters: 2048 quotes already reach 4096
    // and stop the loop.
    for (int i=0; (i < aContent.length()) && (nSizeCount < 4096); i++ )
    {
      char  cValue = aContent.charAt(i);

      // Put a <- in place of a <
      if (cValue == '<')
      {
        aTarget.write("<-");
        nSizeCount += 2;
      }
      else if (cValue == '"')
      {
        aTarget.write("\"\"");
        nSizeCount += 2;
      }
      else if (cValue == '\t')
      {
        aTarget.write("    ");
        nSizeCount += 4;
      }
      else
      {
        aTarget.write(cValue);
        nSizeCount++;
      }
    }

    // The check can be true with nothing left over, e.g. content of exactly 4096 plain characters
    // still gets the truncation marker.
    if (nSizeCount >= 4096)
    {
      aTarget.write("[HTTPLogger: Remaining Content Truncated.]");
    }

    aTarget.write("\"");
  }

  /**
    Log a request for the given requestor.
  */
  public static void noteRequest(PRRequestorImpl aRequestor, String aRequestURL, String aRequestBody)
  {
    // Read once so a logger swapped or cleared on the requestor between the null check and the
    // call cannot yield a null dereference.
    HTTPLogger  hlRef = aRequestor.getHTTPLogger(); // Cache reference to maintain self-consistency

    if (hlRef != null)
    {
      hlRef.noteRequestImpl(aRequestURL, aRequestBody);
    }
  }

  /**
    Log a response (or failure); if the associated logger is null, the call is ignored.
  */
  public static void noteResponse(PRRequestorImpl aRequestor, int aStatusCode, byte[] aResponseBody)
  {
    HTTPLogger    hlRef = aRequestor.getHTTPLogger(); // Cache reference to maintain self-consistency

    if (hlRef != null)
    {
      String  sResponseBody = null;
      if (aResponseBody != null)
      {
        try
        {
          // Bytes are always decoded as UTF-8 regardless of any charset the response declares.
          sResponseBody = new String(aResponseBody, "UTF-8");
        }
        catch (UnsupportedEncodingException ueEx)
        {
          oLog.error("Error preparing response body", ueEx);

          // On a decode failure the row is still written, showing "(no body)" and "(not
          // available)".
          sResponseBody = null;
        }
      }

      hlRef.noteResponseImpl(aStatusCode, sResponseBody);
    }
  }

  private void  noteRequestImpl( String aRequestURL, String aRequestBody)
  {
    if (mTraceRequest)
    {
      try
      {
        // A null user name is shown as "(not authenticated)"; getAuthentication() itself is not
        // checked for null here.
        String  sUserName = mRequestor.getAuthentication().getUserName();
        if (sUserName == null)
        {
          sUserName = "(not authenticated)";
        }

        mLogWriter.write("Req,");
        mLogWriter.write(Long.toString(System.currentTimeMillis()));
        mLogWriter.write(",");
        mLogWriter.write(sUserName);
        mLogWriter.write(",");
        // The URL is written raw, not through doExcelEncoding, so a comma or quote in it shifts
        // the CSV columns.
        mLogWriter.write(aRequestURL);
        mLogWriter.write(",");
        // Requests have no status code; "(n/a)" fills the StatusCode column.
        mLogWriter.write("(n/a),");
        if (aRequestBody != null)
        {
          // Length is in UTF-16 chars of the string, not bytes, and is the full length even when
          // the Details field is truncated.
          mLogWriter.write(Integer.toString(aRequestBody.length()));
        }
        else
        {
          mLogWriter.write("(no body)");
        }
        mLogWriter.write(",");

        // When body tracing is off the Details column is left empty but the trailing comma is
        // still present.
        if (mTraceRequestBody)
        {
          if (aRequestBody != null)
          {
            doExcelEncoding(mLogWriter, aRequestBody);
          }
          else
          {
            mLogWriter.write("(not available)");
          }
        }
        mLogWriter.write("\n");

        // Flushed per row so the file is readable while the requestor is still active.
        mLogWriter.flush();
      }
      catch (IOException ioEx)
      {
        oLog.error("Error writing HTTP request operation to log for " + mRequestor.getId(), ioEx);
      }
    }
  }

  private void  noteResponseImpl(int aStatusCode, String aResponseBody)
  {
    if (mTraceResponse)
    {
      try
      {
        String  sUserName = mRequestor.getAuthentication().getUserName();
        if (sUserName == null)
        {
          sUserName = "(not authenticated)";
        }

        mLogWriter.write("Resp,");
        mLogWriter.write(Long.toString(System.currentTimeMillis()));
        mLogWriter.write(",");
        mLogWriter.write(sUserName);
        // Responses have no URL; "(n/a)" fills the QueryString column.
        mLogWriter.write(",(n/a),");
        mLogWriter.write(Integer.toString(aStatusCode));
        mLogWriter.write(",");
        if (aResponseBody != null)
        {
          // For responses this is the decoded string length, which differs from the byte count for
          // multi-byte UTF-8 content.
          mLogWriter.write(Integer.toString(aResponseBody.length()));
        }
        else
        {
          mLogWriter.write("(no body)");
        }
        mLogWriter.write(",");
        if (mTraceResponseBody)
        {
          if (aResponseBody != null)
          {
            doExcelEncoding(mLogWriter, aResponseBody);
          }
          else
          {
            mLogWriter.write("(not available)");
          }
        }
        mLogWriter.write("\n");

        mLogWriter.flush();
      }
      catch (IOException ioEx)
      {
        oLog.error("Error writing HTTP request operation to log for " + mRequestor.getId(), ioEx);
      }
    }
  }

  private PRRequestorImpl mRequestor = null;

  private Writer    mLogWriter;

  private boolean mGlobalTraceEnabled;  // VM-wide setting
  private boolean mGlobalTraceReq;
  private boolean mGlobalTraceReqBody;
  private boolean mGlobalTraceResp;
  private boolean mGlobalTraceRespBody;

  private boolean mTraceRequest;
  private boolean mTraceRequestBody;
  private boolean mTraceResponse;
  private boolean mTraceResponseBody;

  /** The root directory where HTTPLogger output is written to.
  */
  private static final String gOutputRoot;

  private static final String REPORT_HEADER =
      "Type,Timestamp,UserID,QueryString,StatusCode,Content-Length,Details\n";

  static
  {
    // Set before gLogger is created because the constructor logs this path; reversing the two
    // lines would log null.
    gOutputRoot = "file://diagnostic:/HTTPTraces/";

    gLogger = new HTTPLogger();
  }
}
