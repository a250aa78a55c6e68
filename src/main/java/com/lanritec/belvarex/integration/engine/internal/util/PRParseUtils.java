/*
 * Wraps the engine's parse helpers behind the ParseUtils interface, tying each call to the thread
 * and PublicAPI stack pointer passed to the constructor. The XML overloads forward to
 * ParseRuleUtils, and the delimited ones forward to DelimitedParserBase. Any exception these
 * helpers raise is caught and logged, then recorded as an entry on the current step status instead
 * of being rethrown. In that case the delimited methods return false. Structured parsing works
 * differently: it puts a fresh ParseState on the primary page and runs a rule activity through
 * RuleExecutionUtils. Its exceptions reach the caller after any earlier state is put back.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.DelimitedParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseStateImpl;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseTerminate;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Reader;

import org.w3c.dom.Element;

public class PRParseUtils implements ParseUtils
{
  /**
   * Registers this class's version id with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRParseUtils.java 151394 2015-08-31 18:40:50Z DevUser $");

  private static final LogHelper oLog = new LogHelper(PRParseUtils.class);

  /**
   * Both fields are set once in the constructor and read by every method; mStackPtr also supplies
   * the step status and parameter page used below.
   */
  private IPRThread mThread = null;
  private PublicAPI mStackPtr = null;

  public PRParseUtils(PRThread aThread, PublicAPI aStackPtr)
  {
    // The cast throws ClassCastException at construction if the given thread does not also
    // implement IPRThread.
    mThread = (IPRThread) aThread;
    mStackPtr = aStackPtr;
  }

  /**
   * Parses XML text into aTargetPage. On failure the step status gets a message with code 30 and
   * the method returns normally, so callers must inspect the status to learn that parsing failed.
   */
  public void parseXML(String aXMLData, String aNamespace, String aElemName, ClipboardPage aTargetPage)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aXMLData, aNamespace, aElemName, aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  public void parseXML(Reader aReader, String aNamespace, String aElemName, ClipboardPage aTargetPage)
  {

    try
    {
      // This overload passes aElemName on, so the element name takes effect when reading from a
      // Reader.
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aReader, aNamespace, aElemName, aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  public void parseXML(Element aNode, String aNamespace, String aElemName, ClipboardPage aTargetPage)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aNode, aNamespace, aElemName, aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  /**
   * Behaves exactly like the first string overload; only the order of the page and element-name
   * parameters differs.
   */
  public void parseXML(String aXMLData, String aNamespace, ClipboardPage aTargetPage, String aElemName)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aXMLData, aNamespace, aElemName, aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  /**
   * Passes an empty string where the other overloads pass aElemName; the same applies to the
   * Reader and Element variants below.
   */
  public void parseXML(String aXMLData, String aNamespace, ClipboardPage aTargetPage)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aXMLData, aNamespace, "", aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }
  
  public void parseXML(Reader aReader, String aNamespace, ClipboardPage aTargetPage)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aReader, aNamespace, "", aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  /**
   * Calls the parse rule through invokeXMLParseRuleUsingNewAssembly; failure handling matches the
   * other XML overloads.
   */
  public void parseXMLUsingNewAssembly(String aXMLData, String aNamespace, String aElemName, ClipboardPage aTargetPage)
  {

    try
    {
      // Expose the current parameter page to the parse rule; removed again in finally
      mStackPtr.getParameterPage().putObject("activityParamPage", mStackPtr.getParameterPage());
      ParseRuleUtils.invokeXMLParseRuleUsingNewAssembly(mThread, mStackPtr, aXMLData, aNamespace, aElemName, aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

    finally
    {
      // Runs whether parsing succeeded or threw, so the activityParamPage entry does not outlive
      // this call.
      mStackPtr.getParameterPage().remove("activityParamPage");
    }

  }

  public void parseXML(Element aNode, String aNamespace, ClipboardPage aTargetPage)
  {

    try
    {
      ParseRuleUtils.invokeXMLParseRule(mThread, mStackPtr, aNode, aNamespace, "", aTargetPage);
    }
    catch (Exception e)
    {
      oLog.error("XML parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-XML instance.", null);
    }

  }

  /**
   * Returns the parser's own result, or false when it throws. In the exception case the step
   * status also receives a message, which is how a caller can tell the two kinds of false apart.
   */
  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    try
    {
      return DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage);
    }
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }

    return false;
  }

  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, int length)
  {
    try
    {
      // Builds a ParseTerminate from the length, boxed through IntegerPool, and hands it to the
      // parser as an extra argument.
      ParseTerminate pt = new ParseTerminate(1, IntegerPool.get(length));
      return DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage, pt);
    }
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }
    return false;
  }

  public boolean parseDelimited(Reader aData, String aNamespace, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, String aDelimiter)
  {
    try
    {
      // Same as the length overload, except the ParseTerminate is built from the delimiter string.
      ParseTerminate pt = new ParseTerminate(2, aDelimiter);
      return DelimitedParserBase.parse(mThread, aNamespace, aRecordType, aData, aParameterPage, aPrimaryPage, pt);
    }
    catch (Exception e)
    {
      oLog.error("Delimited parsing failed", e);
      ProcessingStatus pStatus = mStackPtr.getStepStatus();
      pStatus.add(30, "Unable to apply Rule-Parse-Delimited instance.", null);
    }
    return false;
  }

  /**
   * Unlike the methods above, this one does not catch exceptions from the activity, so they reach
   * the caller.
   */
  public void parseStructured(Reader aData, String aRecordType, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    // Checked first because the page is read and written before the activity runs.
    if (aPrimaryPage == null)
      throw new PRRuntimeException("No primary page provided to parseStructured, cannot continue.");

    // Keeps whatever ParseState the page already holds under pyParseState so it can be put back
    // once this parse ends.
    ParseState origParseState = (ParseState) aPrimaryPage.getObject("pyParseState");

    // The new state reads from aData; the activity run below finds it on the primary page under
    // pyParseState.
    ParseState parseState = new ParseStateImpl(aData);
    aPrimaryPage.putObject("pyParseState", parseState);

    try
    {
      RuleExecutionUtils.runParseStructuredActivity(mThread, aPrimaryPage, aParameterPage, aRecordType);
    }
    finally
    {
      // Runs even when the activity throws. If no state was saved, the state created above stays
      // on the page.
      if (origParseState != null)
        aPrimaryPage.putObject("pyParseState", origParseState);
    }
  }
}
