/*
 * Passes XML, delimited and structured parse requests from one thread to the matching parser base
 * or parse activity. The thread and PublicAPI given to the constructor are used by every method:
 * the thread goes to each parser and also reaches the database, and the PublicAPI supplies the
 * step status when a parse fails. The parseXML and parseDelimited methods catch every exception,
 * log it and add a message to the step status instead of throwing, so callers must check that
 * status. The element-name variants of parseXML first open a Rule-Parse-XML rule to choose between
 * SAX and DOM. parseStructured puts a fresh ParseState on the page while its activity runs.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.parserule.DelimitedParserBase;
import com.lanritec.belvarex.parserule.ParseTerminate;
import com.lanritec.belvarex.parserule.SAXParserBase;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.services.ServiceHelper;

import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Element;

/** This class provides the parse methods of ParseUtils.
 */
public class PRParseUtils implements ParseUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: PRParseUtils.java,v 1.12 2006/05/09 19:09:12 bjones Exp $");
  private static final LogHelper oLog =
    new LogHelper(com.lanritec.belvarex.util.PRParseUtils.class);

  /* Implementation ***********************************************************/
  private PRThreadImpl mThread = null;
  /**
   * Read only when a parse fails, to fetch the current step status.
   */
  private PublicAPI mStackPtr = null;

  /** Creates parse utilities for the given thread and stack pointer */
  public PRParseUtils(PRThread aThread, PublicAPI aStackPtr)
  {
    // The cast means any PRThread that is not a PRThreadImpl fails here with a ClassCastException,
    // when the object is built rather than on first use.
    mThread = (PRThreadImpl)aThread;
    this.mStackPtr = aStackPtr;
  }

  /** parseXML()
   *  This method uses the DOM Parser (default Parser in product).
   */
  public void parseXML(String aXMLData, String aNamespace, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Always uses DOM; this overload never looks up a rule, so the rule's parser type has no
      // effect.
      XMLParserBase.parse(mThread, aXMLData, aNamespace, aPrimaryPage);
    } 
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      // The failure goes on the current step's status, which is the only sign of it besides the
      // log, because the exception is not rethrown.
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }
  }

  /** parseXML()
   *  This method uses the DOM or SAX Parser, depending on the parser type
   *  specified in the ruleobject.
   */
  public void parseXML(String aXMLData, String aNamespace, ClipboardPage aPrimaryPage, String aElementName)
  {
    try
    {
      // The key page holds the primary page's class name, the namespace and the element name, so
      // different elements of the same class can use different rules.
      ClipboardPage pgXML = ClipboardPageFactory.acquire();
      pgXML.putString("pxObjClass", "Rule-Parse-XML");
      pgXML.putString("pyClassName", aPrimaryPage.getClassName());
      pgXML.putString("pyNamespace", aNamespace);
      pgXML.putString("pyElementName", aElementName);
      Database db = mThread.getDatabase();
      // The returned page holds the loaded rule and replaces the key page. If opening it fails,
      // the catch below reports it as a parse failure.
      pgXML = db.open(pgXML, false);
      if (oLog.isDebugEnabled())
      {
          oLog.debug("parser type: " + pgXML.getProperty("pyParserType").getStringValue());
          oLog.debug("pzinskey: " + pgXML.getString("pzInsKey"));
      }
      // This may be null when the rule has no parser type, and the next check handles that case.
      String parserType = pgXML.getStringIfPresent("pyParserType");
      // Anything other than SAX, including no value, is treated as the DOM Parser
      if(parserType==null || !parserType.equalsIgnoreCase("SAX"))
    	  parserType="DOM";
      // After the check above, only "SAX" in any letter case reaches here. For example, "sax" uses
      // SAX, while "" or "xml" uses DOM.
      if (parserType.equalsIgnoreCase("SAX"))
      {
        SAXParserBase.parse(mThread, aXMLData, aNamespace, aPrimaryPage);
      }
      else
      {
        XMLParserBase.parse(mThread, aXMLData, aNamespace, aPrimaryPage);
      }
    } 
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }
  }

  /** parseXML()
   *  This method uses the DOM or SAX Parser, depending on the parser type
   *  specified in the ruleobject.
   */
  public void parseXML(String aXMLData, String aNamespace, String aElementName, ClipboardPage aPrimaryPage)
  {
    try
    {
      // A null element name is not equal to "" here, so it still goes on to the rule lookup below.
      if ("".equals(aElementName))
      {
        StringReader aReader = new StringReader(aXMLData);
        // The nested call catches and reports its own failures, so after a failed parse this
        // method still simply returns.
        parseXML(aReader, aNamespace, aPrimaryPage);
        return;
      }
      ClipboardPage pgXML = ClipboardPageFactory.acquire();
      pgXML.putString("pxObjClass", "Rule-Parse-XML");
      pgXML.putString("pyClassName", aPrimaryPage.getClassName());
      pgXML.putString("pyNamespace", aNamespace);
      pgXML.putString("pyElementName", aElementName);
      Database db = mThread.getDatabase();
      pgXML = db.open(pgXML, false);
      if (oLog.isDebugEnabled())
      {
          oLog.debug("parser type: " + pgXML.getProperty("pyParserType").getStringValue());
          oLog.debug("pzinskey: " + pgXML.getString("pzInsKey"));
      }
      String parserType = pgXML.getStringIfPresent("pyParserType");
      // Anything other than SAX, including no value, is treated as the DOM Parser
      if(parserType==null || !parserType.equalsIgnoreCase("SAX"))
    	  parserType="DOM";
      if (parserType.equalsIgnoreCase("SAX"))
      {
        if (aElementName == "")
          SAXParserBase.parse(mThread, aXMLData, aNamespace, aPrimaryPage);
        else
        {
          SAXParserBase.parse(mThread, aXMLData, aNamespace, aElementName, aPrimaryPage);
        }
      }
      else
      {
        // The DOM path passes the element name even though the rule chose DOM.
        XMLParserBase.parse(mThread, aXMLData, aNamespace, aElementName, aPrimaryPage);
      }
    } 
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }
  }

  /** parseXML()
   *  This method uses the DOM Parser (default Parser in product) on a Reader.
   */
  public void parseXML(Reader aReader, String aNamespace, ClipboardPage aPrimaryPage)
  {
    try
    {
      XMLParserBase.parse(mThread, aReader, aNamespace, aPrimaryPage);
    } 
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }
  }

  /** parseXML()
   *  This method uses the DOM Parser only 
   */
  public void parseXML(Element aNode, String aNamespace, ClipboardPage aPrimaryPage)
  {
    try
    {
      XMLParserBase.parse(mThread, aNode, aNamespace, aPrimaryPage);
    } 
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }
  }

  /**
   * Returns the parser's result, or false when it throws.
   */
  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    boolean bResult = false;
    try
    {
      // Note the argument order: the parser base takes the reader after the record type and the
      // parameter page before the primary page.
      bResult = DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage);
    } 
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }
    return bResult;
  }

  /**
   * Same as the basic overload, but a terminator tells the parser to stop after length is reached.
   */
  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, int length)
  {
    boolean bResult = false;
    try
    {
      // terminate parsing by length
      ParseTerminate pt = new ParseTerminate(1, IntegerPool.get(length));
      // Apart from the extra terminator, this call is the same as in the basic overload.
      bResult = DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage, pt);
    } 
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }
    return bResult;
  }

  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, String aDelimiter)
  {
    boolean bResult = false;
    try
    {
      // terminate parsing at a delimiter
      ParseTerminate pt = new ParseTerminate(2, aDelimiter);
      // Same call as the length overload, with the delimiter terminator instead.
      bResult = DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage, pt);
    } 
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }
    return bResult;
  }

  /* Applies a structured-parse activity against a clipboard page
   * and ParseState object. The activity should parse the data
   * in the ParseState and load the result into the clipboard page.
   */
public void parseStructured(Reader aData, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    // Unlike the other methods, this one throws on bad input and does not turn errors into step
    // status.
    if (aPrimaryPage == null)
    {
      throw new PRRuntimeException("No primary page provided to parseStructured, cannot continue.");
    }
    // The caller's ParseState is saved so that a nested parse on the same page can get its state
    // back afterwards.
    ParseState origParseState = (ParseState)aPrimaryPage.getObject("pyParseState");
    ParseState parseState = new ParseStateImpl(aData);
    // The activity reads its input through this page property, not through a parameter.
    aPrimaryPage.putObject("pyParseState", parseState);
    try
    {
      // Exceptions from the activity are not caught; they reach the caller once the finally block
      // has run.
      ServiceHelper.runParseStructuredActivity(mThread, aPrimaryPage, aParameterPage, aRecordType);
    } 
    finally
    {
      // When the page had no ParseState before, the new one stays on the page after this method
      // returns.
      if (origParseState != null)
      {
        aPrimaryPage.putObject("pyParseState", origParseState);
      }
    }
  }
}
