/*
 * Turns Java exception text into structured stack-trace pages and an SQLState code on the same
 * exception page. It reads the ExceptionText property one line at a time. Each line beginning with
 * a tab and "at " becomes a frame page appended to the current trace's Frames. A "Caused by" line
 * closes the current trace and starts a new one. Any other line sets or extends the current
 * trace's class name and message, and may supply an SQLState value. Finished traces are added to
 * StackTraces at position 1. When parsing ends, SQLStateCode and sqlStateClassCode are written.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ParseException_090101__1695576239146957628 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pegaaes_pegaaes.class);

  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    com.belvarex.generated.ParseException_090101__1695576239146957628.ParseException09_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1]);

    return null;
  }

  public static final void ParseException09_01_01(PublicAPI tools, ClipboardPage exceptionPage)
  {
    java.lang.String et = exceptionPage.getString("ExceptionText");
    java.io.StringReader sr = null;
    java.io.BufferedReader br = null;
    try
    {
      sr = new java.io.StringReader(et);
      br = new java.io.BufferedReader(sr);
      java.lang.String line = null;
      ClipboardProperty stackTracesProp = exceptionPage.getProperty("StackTraces");
      // The first trace starts without a class name or message, so the top-level exception line
      // fills it in through the last branch below.
      ClipboardPage currentStackTrace = tools.createPage("PegaAES-Embed-StackTrace", "");
      // "00000" means that no SQLState has been found yet. Both extraction branches run only while
      // it still holds, so the first SQLState found is kept.
      java.lang.String sqlState = "00000";
      while ((line = br.readLine()) != null)
      {
        if (line.startsWith("\tat "))
        {
          java.lang.String method = "unknown";
          java.lang.String filename = "unknown";
          java.lang.String sourceLineNo = "-1";
          // Splitting on tab, space, parentheses and colon turns "\tat a.B.m(B.java:42)" into
          // "at", "a.B.m", "B.java" and "42". The leading "at" is discarded. Any part that is
          // missing keeps its default of "unknown" or "-1".
          java.util.StringTokenizer st = new java.util.StringTokenizer(line, "\t (:)");
          st.nextToken();
          if (st.hasMoreElements())
          {
            method = st.nextToken();
            if (st.hasMoreElements())
            {
              filename = st.nextToken();
              if (st.hasMoreTokens())
              {
                sourceLineNo = st.nextToken();
              }
            }
          }
          ClipboardPage sfPage = tools.createPage("PegaAES-Embed-StackTraceElem", "");
          sfPage.putString("File", filename.trim());
          sfPage.putString("LineNumber", sourceLineNo.trim());
          sfPage.putString("Method", method.trim());
          currentStackTrace.getProperty("Frames").add(sfPage);
        }
        else if (line.startsWith("\t..."))
        {
          // "... n more" lines carry no frame data and are skipped
        }
        else if (line.startsWith("Caused by"))
        {
          // For "Caused by: x.Err: bad", the first colon follows "by" and the second ends the
          // class name, giving class "x.Err" and message "bad". With no second colon, all text
          // after the first colon becomes the class name and the message is empty.
          int pos = line.indexOf(":");
          int pos2 = line.indexOf(":", pos + 1);
          java.lang.String className = null;
          java.lang.String message = null;
          if (pos2 < 0)
          {
            className = line.substring(pos + 1);
            message = "";
          }
          else
          {
            className = line.substring(pos + 1, pos2);
            message = line.substring(pos2 + 1);
          }
          // The trace built so far is stored before a new trace is started for the cause.
          stackTracesProp.add(1, currentStackTrace);
          currentStackTrace = tools.createPage("PegaAES-Embed-StackTrace", "");
          currentStackTrace.putString("ClassName", className.trim());
          currentStackTrace.putString("Message", message.trim());
        }
        else
        {
          java.lang.String msg = currentStackTrace.getString("Message");
          // An empty message means this is the first descriptive line for the trace, so it is
          // split at its first colon into class name and message.
          if (msg == null || msg.equals(""))
          {
            int pos = line.indexOf(":");
            if (pos > -1)
            {
              java.lang.String className = line.substring(0, pos).trim();

              java.lang.String message = line.substring(pos + 1).trim();
              currentStackTrace.putString("ClassName", className.trim());
              currentStackTrace.putString("Message", message.trim());
            }
            else
            {
              // A line without a colon is stored as both the class name and the message.
              currentStackTrace.putString("ClassName", line);
              currentStackTrace.putString("Message", line);
            }

            if (sqlState.equals("00000"))
            {
              if (line.indexOf(", SQLState") > -1)
              {
                if (line.indexOf(", Error") > -1)
                {
                  // The text runs from the end of ", SQLState" (10 characters) to ", Error". For
                  // example, ", SQLState 2300, Error" gives " 2300", which has four characters
                  // once trimmed and becomes "02300".
                  sqlState = line.substring(line.indexOf(", SQLState") + 10, line.indexOf(", Error"));
                  if (sqlState.trim().length() == 4)
                  {
                    sqlState = "0" + sqlState.trim();
                  }
                }

              }
            }
          }
          else
          {
            // Continuation lines are appended to the message with no separator. The SQLState
            // search below reads the message as it was before this line was added.
            currentStackTrace.putString("Message", msg + line);
            int sqlindex = msg.indexOf("SQLState:");
            if (sqlState.equals("00000") && sqlindex > -1)
            {
              if (msg.indexOf("Message:") > sqlindex + 9)
              {
                // The text between "SQLState:" (9 characters) and "Message:" is taken only when
                // "Message:" appears after the value begins. A four-character result is
                // left-padded with one zero.
                sqlState = msg.substring(msg.indexOf("SQLState:") + 9, msg.indexOf("Message:"));
                if (sqlState.trim().length() == 4)
                {
                  sqlState = "0" + sqlState.trim();
                }
              }
            }
          }
        }
      }

      int nSqlState = -1;
      try
      {
        // A value that does not parse as an integer, such as leftover punctuation, falls back to
        // "00000".
        nSqlState = Integer.parseInt(sqlState.trim());
      }
      catch (NumberFormatException e)
      {
        sqlState = "00000";
      }
      if (nSqlState == -1)
      {
        sqlState = "00000";
      }

      sqlState = sqlState.trim();
      // The class code is the first two characters, so "23505" gives "23". A value of two
      // characters or fewer is stored whole as both codes.
      if (sqlState.length() > 2)
      {
        exceptionPage.putString("SQLStateCode", sqlState.trim());
        exceptionPage.putString("sqlStateClassCode", sqlState.trim().substring(0, 2).trim());
      }
      else
      {
        exceptionPage.putString("SQLStateCode", sqlState.trim());
        exceptionPage.putString("sqlStateClassCode", sqlState.trim());
      }
      // The last trace is stored here, so text with no "Caused by" lines still produces one
      // StackTraces entry.
      stackTracesProp.add(1, currentStackTrace);
    }
    catch (java.io.IOException ioe)
    {
      // A read failure on the in-memory text is rethrown as a runtime exception.
      throw new PRRuntimeException("Unable to parse exception.", ioe);
    }
    finally
    {
      if (br != null)
      {
        try
        {
          // Closing the BufferedReader also closes the StringReader it wraps.
          br.close();
        }
        catch (java.io.IOException ioee)
        {
          throw new PRRuntimeException("Unable to parse exception.", ioee);
        }
      }
    }
  }

  private static final String[] pzMetadataString = { "ParseException", "RULE-UTILITY-FUNCTION PEGAAES PARSEEXCEPTION--(PUBLICAPI,CLIPBOARDPAGE) #20210617T022802.211 GMT", "09-01-01", "20210617T022802.211 GMT", "PegaAES", "Yes" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
