/*
 * Writes HTTP request and response traces as CSV rows, one file per requestor under the diagnostic
 * HTTPTraces folder. A single global instance is built when the class is initialized; it reads the
 * trace switches from the engine settings and holds the on/off state that isTracingEnabled and
 * setGlobalTraceState read and change under its lock. Each per-requestor instance opens its own
 * file, writes the header row and copies the request and response flags once. noteRequest and
 * noteResponse then append rows until stopLogging flushes and closes the writer.
 */
package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.IHTTPLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Manager for HTTP Traces that is responsible for control of the trace handling process.
 *
 */
public class HTTPLogger implements IHTTPLogger {
    private static final String VERSION = ModuleVersion.register("$Id: HTTPLogger.java 121924 2015-01-27 06:43:39Z JordanLee $");

    static final LogHelper oLog = new LogHelper(HTTPLogger.class);

    /**
     * Shared instance whose monitor is the lock for every read or write of the global flags below;
     * it never opens a file.
     */
    private static final HTTPLogger gLogger;

    /**
     * Seven CSV columns; noteRequest and noteResponse write their fields in this order, using
     * placeholders such as (n/a) where a column does not apply.
     */
    private static final String REPORT_HEADER = "Type,Timestamp,UserID,QueryString,StatusCode,Content-Length,Details\n";

    /**
     * Cap on the encoded characters of one Details field, counted after escaping rather than on
     * the input.
     */
    private static final int MAX_OUTPUT_LENGTH = 4096;

    private static final String gOutputRoot = "file://diagnostic:/HTTPTraces/";

    /**
     * Global switches, set on the gLogger instance; only mGlobalTraceEnabled changes after
     * construction, through setGlobalTraceState.
     */
    private boolean mGlobalTraceEnabled;
    private boolean mGlobalTraceReq;
    private boolean mGlobalTraceReqBody;
    private boolean mGlobalTraceResp;
    private boolean mGlobalTraceRespBody;

    /**
     * Null on the global instance; per-requestor instances use it for the file name, the user name
     * and error messages.
     */
    IPRRequestor mRequestor = null;

    /**
     * Per-instance copy of the global request and response flags, fixed once at construction.
     */
    final boolean mTraceRequest;
    final boolean mTraceRequestBody;
    final boolean mTraceResponse;
    final boolean mTraceResponseBody;

    /**
     * Null on the global instance, and set back to null by stopLogging.
     */
    Writer mLogWriter;

    static {
        gLogger = new HTTPLogger();
    }

    /**
     * Creates the global instance from the engine settings.
     */
    private HTTPLogger() {
        // Tracing stays off unless this setting is present and true, while the four request and
        // response switches below default to true.
        this.mGlobalTraceEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("/HTTP/TraceOperations", false);

        if (this.mGlobalTraceEnabled) {
            oLog.infoForced("All HTTP operations are being logged; output is being written to: " + gOutputRoot);
        }

        this.mGlobalTraceReq = PREngineProvider.getExec().getSettings().getAsBoolean("/HTTP/TraceRequest", true);
        // Non-short-circuit & on booleans makes the body flag true only when both settings are
        // true; for example, TraceRequest false with TraceRequestBody true gives false.
        this.mGlobalTraceReqBody = PREngineProvider.getExec().getSettings().getAsBoolean("/HTTP/TraceRequestBody", true)
                & this.mGlobalTraceReq;

        this.mGlobalTraceResp = PREngineProvider.getExec().getSettings().getAsBoolean("/HTTP/TraceResponse", true);
        this.mGlobalTraceRespBody = PREngineProvider.getExec().getSettings().getAsBoolean("/HTTP/TraceResponseBody", true)
                & this.mGlobalTraceResp;

        // The global instance must assign its final fields as well, so it copies the same
        // settings.
        this.mTraceRequest = this.mGlobalTraceReq;
        this.mTraceRequestBody = this.mGlobalTraceReqBody;
        this.mTraceResponse = this.mGlobalTraceResp;
        this.mTraceResponseBody = this.mGlobalTraceRespBody;
    }

    /**
     * Simple accessor:
     *
     * @param aRequestor     IPRRequestor
     * @return True if trace enabled
     */
    public static boolean isTracingEnabled(IPRRequestor aRequestor) {
        // Only browser requestors are traced; the global state decides for them.
        if (!aRequestor.getTypeName().equals("BROWSER")) {
            return false;
        }

        // Read under the gLogger lock so that a change made by setGlobalTraceState on another
        // thread is visible here.
        synchronized (gLogger) {
            return gLogger.mGlobalTraceEnabled;
        }
    }

    /**
     * Sets the global trace state
     *
     * @param aEnabled boolean of desired state
     */
    public static void setGlobalTraceState(boolean aEnabled) {
        synchronized (gLogger) {
            gLogger.mGlobalTraceEnabled = aEnabled;
        }

        oLog.infoForced("HTTP operation logging is now " + (aEnabled ? "ENABLED" : "DISABLED"));
    }

    /**
     *
     * @param aRequestor   IPRRequestor
     * @throws IOException in case of stream errors
     */
    public HTTPLogger(IPRRequestor aRequestor) throws IOException {
        this.mRequestor = aRequestor;

        // The file is HTTPTrace-<requestor id>.csv under gOutputRoot. The header is written but
        // not flushed here, so it reaches the file with the first flushed row or at stopLogging;
        // if opening or writing throws, the constructor fails with IOException.
        this.mLogWriter = new OutputStreamWriter (new PROutputStream (new PRFileInternal (gOutputRoot + "HTTPTrace-" + aRequestor.getId() + ".csv")));
        this.mLogWriter.write(REPORT_HEADER);

        // Copied under the same gLogger lock that setGlobalTraceState uses.
        synchronized (gLogger) {
            this.mTraceRequest = gLogger.mGlobalTraceReq;
            this.mTraceRequestBody = gLogger.mGlobalTraceReqBody;
            this.mTraceResponse = gLogger.mGlobalTraceResp;
            this.mTraceResponseBody = gLogger.mGlobalTraceRespBody;
        }
    }

    /**
     * Flushes and closes the trace file
     */
    @Override
    public synchronized void stopLogging () {
        // Errors are logged rather than thrown, and the finally block clears the writer reference
        // in every case.
        try {
            this.mLogWriter.flush();
            this.mLogWriter.close();

        } catch (IOException ioEx) {
            oLog.error("Failed to close HTTP Trace file for requestor " + this.mRequestor.getId(), ioEx);
        }
        finally
        {
            this.mLogWriter = null;
        }
    }

    /**
     *
     * @param aContent       element to encode
     * @return encoded value
     * @throws IOException in case of stream errors
     */
    private String doExcelEncoding(String aContent) throws IOException {
        // Wraps the text in double quotes, doubles each quote as CSV requires, writes each '<' as
        // "<-" and each tab as four spaces. Example: a"b becomes "a""b" with a count of 4.
        StringBuilder tempStrBuilder = new StringBuilder();

        // Quote the content as a CSV field, escape quotes and '<', expand tabs
        // and truncate large content.
        tempStrBuilder.append("\"");

        int nSizeCount = 0;

        // The cap is checked before each character, so an expansion can go past it: at a count of
        // 4095, a tab adds 4 and the count ends at 4099.
        for (int i=0; i < aContent.length() && nSizeCount < MAX_OUTPUT_LENGTH; ++i) {
            char cValue = aContent.charAt(i);

            if (cValue == '<') {
                tempStrBuilder.append("<-");
                nSizeCount += 2;
            }
            else if (cValue == '\"') {
                tempStrBuilder.append("\"\"");
                nSizeCount += 2;
            }
            else if (cValue == '\t') {
                tempStrBuilder.append("    ");
                nSizeCount += 4;
            }
            else {
                tempStrBuilder.append(cValue);
                nSizeCount++;
            }

        } // end for (int i=0; i < aContent.length()

        // The marker depends only on the count, so it is added whenever the count reaches 4096,
        // even if the input ended exactly at that point.
        if (nSizeCount >= MAX_OUTPUT_LENGTH) {
            tempStrBuilder.append("[HTTPLogger: Remaining Content Truncated.]");
        }

        tempStrBuilder.append("\"");

        return tempStrBuilder.toString();
    }

    /**
     *  Notes that an HTTP request is in progress.
     *
     * @param aRequestURL  URL being requested by this process
     * @param aRequestBody Content to the request
     */
    @Override
    public void noteRequest(String aRequestURL, String aRequestBody) {
        if (this.mTraceRequest) {
            try {
                // A null user name is written as a placeholder so the UserID column is never
                // empty.
                String sUserName = this.mRequestor.getAuthentication().getUserName();

                if (sUserName == null)
                    sUserName = "(not authenticated)";

                // Type, Timestamp, UserID,     QueryString, StatusCode, Content-Length, Details

                StringBuilder tempWriter = new StringBuilder();

                tempWriter.append("Req,");
                // Timestamp in epoch milliseconds.
                tempWriter.append(Long.toString(System.currentTimeMillis()));
                tempWriter.append(",");
                tempWriter.append(sUserName);
                tempWriter.append(",");
                tempWriter.append(aRequestURL);
                tempWriter.append(",");

                // Requests have no status code
                tempWriter.append("(n/a),");

                if (aRequestBody != null) {
                    // Content-Length here is the String's character count, not a byte count.
                    tempWriter.append(Integer.toString(aRequestBody.length()));
                }
                else {
                    tempWriter.append("(no body)");
                }

                tempWriter.append(",");

                // With body tracing on and a null body, the Details column is left empty; with
                // body tracing off, it reads (not available).
                if (this.mTraceRequestBody) {
                    if (aRequestBody != null) {
                        tempWriter.append(doExcelEncoding(aRequestBody));
                    }
                }
                else {
                    tempWriter.append("(not available)");
                }

                tempWriter.append("\n");

                // Written and flushed under the writer's lock so rows from concurrent calls do not
                // interleave and each row is flushed at once.
                synchronized(this.mLogWriter) {
                    this.mLogWriter.write(tempWriter.toString());
                    this.mLogWriter.flush();
                }
            } catch (IOException ioEx) {
                oLog.error("Error writing HTTP request operation to log for " + this.mRequestor.getId(), ioEx);
            }
        } // end if (mTraceRequest)
    }

    /**
    * Notes that an HTTP response has been given.
    *
    * @param aStatusCode  HTTP response status code
    * @param aResponseBody Content returned by this process
    */
    @Override
    public void noteResponse(int aStatusCode, byte[] aResponseBody) {
        if (this.mTraceResponse) {
            String sResponseBody = null;

            if (aResponseBody != null)
            {
                try {
                    // UTF-8 must be supported on every Java platform; the catch exists only
                    // because this String constructor declares the checked exception.
                    sResponseBody = new String(aResponseBody, "UTF-8");
                } catch (UnsupportedEncodingException ueEx) {
                    oLog.error("Error preparing response body", ueEx);

                    sResponseBody = null;
                }
            }

            try {
                String sUserName = this.mRequestor.getAuthentication().getUserName();

                if (sUserName == null)
                    sUserName = "(not authenticated)";

                // Type, Timestamp, UserID,     QueryString, StatusCode, Content-Length, Details

                StringBuilder tempWriter = new StringBuilder();

                tempWriter.append("Resp,");
                tempWriter.append(Long.toString(System.currentTimeMillis()));
                tempWriter.append(",");
                tempWriter.append(sUserName);
                tempWriter.append(",");

                // Responses have no query string
                tempWriter.append("(n/a),");
                tempWriter.append(Integer.toString(aStatusCode));
                tempWriter.append(",");

                if (aResponseBody != null) {
                    // Length of the decoded text in characters, which can be less than the byte
                    // count: the two UTF-8 bytes of é give 1.
                    tempWriter.append(Integer.toString (sResponseBody.length()));
                }
                else {
                    tempWriter.append("(no body)");
                }

                tempWriter.append(",");

                // With response body tracing off, the Details column is left empty; with it on and
                // a null body, it reads (not available).
                if (this.mTraceResponseBody) {
                    if (aResponseBody != null) {
                        tempWriter.append(doExcelEncoding(sResponseBody));
                    }
                    else {
                        tempWriter.append("(not available)");
                    }
                }

                tempWriter.append("\n");

                // Same per-writer lock as noteRequest, so request and response rows do not
                // interleave.
                synchronized(this.mLogWriter) {
                    this.mLogWriter.write(tempWriter.toString());
                    this.mLogWriter.flush();
                }

            } catch (IOException ioEx) {
                oLog.error("Error writing HTTP request operation to log for " + this.mRequestor.getId(), ioEx);
            }
        } // end if (mTraceResponse)
    }
}
