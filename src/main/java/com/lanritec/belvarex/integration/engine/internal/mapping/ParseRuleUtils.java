/*
 * Runs XML parse rules over XML text, readers or DOM elements to fill a target clipboard page, and
 * generates Java source for compiled parse classes. The public entry points split "namespace
 * element" rule keys at the first space and look up the Rule-Parse-XML record by class, namespace
 * and element. They then take one of three paths. A rule with a Java stream goes to a compiled
 * parser class. A rule without one goes either to a SAX data-model handler whose output is applied
 * as a model, or to the rule's activity run with the parsed root node, and a when rule chooses
 * between these two. The source generator turns ordered parse steps into nested if and for blocks
 * over levelN node and page fields, and keeps a list of open node names so a later step can
 * continue inside blocks an earlier step opened.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.SAXParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.integration.xml.XMLDataModel71Handler;
import com.lanritec.belvarex.priv.integration.xml.XMLDataModelHandler;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every member is static; the only shared state is the constants and the logger, so the methods
 * can be called from any thread that supplies its own PRThread and stack.
 */
public class ParseRuleUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: ParseRuleUtils.java 200110 2016-06-23 19:08:45Z jdoe $");
  /**
   * Same value as the literal 500 in createXMLParseClass, which caps how many parse steps are
   * emitted into one generated method before an auxiliary method is started.
   */
  public static final int MAX_PARSE_STEPS = 500;
  /**
   * Names of rule-page properties; decideIfValidating reads the same names as string literals
   * rather than through these constants.
   */
  public static final String TAG_PERFORMVALIDATION = "pyPerformValidation";
  public static final String TAG_VALIDATEWHEN = "pyValidateWhen";
  /**
   * Values of pyPerformValidation: decideIfValidating treats 1 as always validate and 3 as
   * evaluate the when rule. Any other value, including 2, means no validation.
   */
  public static final int VALIDATE_ALWAYS = 1;
  public static final int VALIDATE_NEVER = 2;
  public static final int VALIDATE_WHEN = 3;
  private static final LogHelper oLog = new LogHelper(ParseRuleUtils.class);

  /**
   * Wraps the text in a StringReader and hands it to the reader overload, which does the key
   * splitting.
   */
  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, String aXMLData, String aRuleKeys, ClipboardPage aTargetPage) throws PRException
  {
    invokeXMLParseRule(aThread, aStackPtr, new StringReader(aXMLData), aRuleKeys, aTargetPage);
  }

  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, Reader aReader, String aRuleKeys, ClipboardPage aTargetPage) throws PRException
  {
    String namespace = aRuleKeys;
    String elemName = "";

    // Character code 32 is a space, so "ORD Item" gives namespace "ORD" and element "Item". With
    // no space, or a space at index 0, pos is not positive, so the whole key string stays the
    // namespace and the element name is empty; the callee then takes the element name from the
    // document root.
    int pos = aRuleKeys.indexOf(32);

    if (pos > 0) {
      namespace = aRuleKeys.substring(0, pos);
      elemName = aRuleKeys.substring(pos + 1);
    }

    invokeXMLParseRule(aThread, aStackPtr, aReader, namespace, elemName, aTargetPage);
  }

  /**
   * Splits the keys the same way as the reader overload; an empty element name is later replaced
   * by aNode's local name in the element overload.
   */
  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, Element aNode, String aRuleKeys, ClipboardPage aTargetPage) throws PRException
  {
    String namespace = aRuleKeys;
    String elemName = "";

    int pos = aRuleKeys.indexOf(32);

    if (pos > 0) {
      namespace = aRuleKeys.substring(0, pos);
      elemName = aRuleKeys.substring(pos + 1);
    }

    invokeXMLParseRule(aThread, aStackPtr, aNode, namespace, elemName, aTargetPage);
  }

  /**
   * Runs a rule over XML text: it either parses the whole document when no element name is given,
   * or dispatches on the rule page between new assembly, the old activity assembler and a compiled
   * parser class.
   */
  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, String xmlData, String aNamespace, String aElemName, ClipboardPage aTargetPage)
    throws PRException
  {
    // The one StringReader serves whichever branch runs, and each branch reads it exactly once;
    // the new-assembly branch takes xmlData itself instead.
    Reader rule = new StringReader(xmlData);

    // With no element name the document is parsed first so the element overload can find the rule
    // by the root element's local name.
    if ((aElemName == null) || (aElemName.length() == 0))
    {
      Document doc = XMLParserBase.parseDocument(rule);
      invokeXMLParseRule(aThread, aStackPtr, doc.getDocumentElement(), aNamespace, aElemName, aTargetPage);
    }
    else {
      // The target page's class is tried first; lookupXMLParseRule retries with the page's
      // pyClassName property when no record is found.
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      // A rule whose trimmed pyJavaStream is blank has no generated parser class, so it is run
      // either by new assembly or by the old activity assembler.
      if (isLegacyParseRule(rulePage))
      {
        // The when rule pyEnableOldAssemblerForParseXmlRules decides; a false result, or a missing
        // when rule, selects new assembly.
        if (!useOldParseRuleAssembly(aThread, aNamespace, aElemName, aTargetPage))
        {
          // Passes the namespace and element name read back from the rule page that was found, so
          // new assembly looks the rule up again with the keys stored on that page.
          invokeXMLParseRuleUsingNewAssembly(aThread, aStackPtr, xmlData, rulePage.getString("pyNamespace"), rulePage.getString("pyElementName"), aTargetPage);
        }
        else
        {
          DocumentBuilder domParser = null;
          // A validating DocumentBuilder is built from the rule page only when decideIfValidating
          // says so; otherwise the shared default builder instance is used.
          if (decideIfValidating(aThread, rulePage, aTargetPage))
          {
            domParser = XMLParserBase.<DocumentBuilder>createValidatingParser(aThread, rulePage, aTargetPage);
          }
          else
          {
            domParser = XMLParserBase.getDocumentBuilderInstance();
          }

          InputSource inputSource = new InputSource(rule);

          Document doc = XMLParserBase.parseDocument(domParser, inputSource);

          ParameterPage paramPage = aStackPtr.getParameterPage();

          // When the stack frame has no parameter page, a fresh one from the session is used, so
          // the activity still receives the root node.
          if (paramPage == null)
            paramPage = PREngineProvider.getSession().ctorParameterPage();
          // The activity reads the parsed document's root element from pyXMLRootNode.
          paramPage.putObject("pyXMLRootNode", doc.getDocumentElement());
          // The page is stored under its own key for the activity and removed in the finally
          // block, so the self-reference does not stay on the stack frame's page after the call,
          // even when the activity throws.
          paramPage.putObject("activityParamPage", paramPage);

          if (oLog.isDebugEnabled()) {
            oLog.debug("Executing parse rule with OLD assembler.");
          }
          try
          {
            invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
          } finally {
            paramPage.remove("activityParamPage");
          }
        }
      }
      else {
        // A rule with a Java stream goes to a compiled parser; "SAX" in any letter case picks
        // SAXParserBase, and every other value picks the DOM-based XMLParserBase.
        String parserType = rulePage.getString("pyParserType");
        if (parserType.equalsIgnoreCase("SAX"))
          SAXParserBase.parse(aThread, rule, rulePage, aTargetPage);
        else
          XMLParserBase.parse(aThread, rule, rulePage, aTargetPage);
      }
    }
  }

  /**
   * Reader form of the dispatcher above; its old-assembler branch stores only pyXMLRootNode on the
   * parameter page and does not set activityParamPage.
   */
  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, Reader aReader, String aNamespace, String aElemName, ClipboardPage aTargetPage) throws PRException
  {
    if ((aElemName == null) || (aElemName.length() == 0))
    {
      Document doc = XMLParserBase.parseDocument(aReader);
      invokeXMLParseRule(aThread, aStackPtr, doc.getDocumentElement(), aNamespace, aElemName, aTargetPage);
    }
    else {
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      if (isLegacyParseRule(rulePage))
      {
        if (!useOldParseRuleAssembly(aThread, aNamespace, aElemName, aTargetPage))
        {
          invokeXMLParseRuleUsingNewAssembly(aThread, aStackPtr, aReader, rulePage.getString("pyNamespace"), rulePage.getString("pyElementName"), aTargetPage);
        }
        else
        {
          DocumentBuilder domParser = null;
          if (decideIfValidating(aThread, rulePage, aTargetPage))
          {
            domParser = XMLParserBase.<DocumentBuilder>createValidatingParser(aThread, rulePage, aTargetPage);
          }
          else
          {
            domParser = XMLParserBase.getDocumentBuilderInstance();
          }

          // The reader is consumed here by the DOM parse, so it cannot be passed on afterwards.
          InputSource inputSource = new InputSource(aReader);

          Document doc = XMLParserBase.parseDocument(domParser, inputSource);

          ParameterPage paramPage = aStackPtr.getParameterPage();

          if (paramPage == null)
            paramPage = PREngineProvider.getSession().ctorParameterPage();
          paramPage.putObject("pyXMLRootNode", doc.getDocumentElement());

          if (oLog.isDebugEnabled()) {
            oLog.debug("Executing parse rule with OLD assembler.");
          }
          invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
        }
      }
      else {
        String parserType = rulePage.getString("pyParserType");
        if (parserType.equalsIgnoreCase("SAX"))
          SAXParserBase.parse(aThread, aReader, rulePage, aTargetPage);
        else
          XMLParserBase.parse(aThread, aReader, rulePage, aTargetPage);
      }
    }
  }

  /**
   * Element form: no document is parsed here. Unlike the text and reader forms it does not consult
   * the old-assembler when rule, so a blank Java stream always runs the rule's activity with this
   * node.
   */
  public static void invokeXMLParseRule(PRThread aThread, PublicAPI aStackPtr, Element aNode, String aNamespace, String aElemName, ClipboardPage aTargetPage) throws PRException
  {
    String elemName = aElemName;

    if ((elemName == null) || (elemName.length() == 0)) {
      // For example, a root element <Item> gives element name "Item" for the rule lookup.
      elemName = aNode.getLocalName();
    }

    ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, elemName);

    // The trim makes a whitespace-only stream count as blank, matching isLegacyParseRule.
    if (rulePage.getString("pyJavaStream").trim().length() == 0)
    {
      ParameterPage paramPage = aStackPtr.getParameterPage();
      if (paramPage == null) {
        paramPage = PREngineProvider.getSession().ctorParameterPage();
      }
      paramPage.putObject("pyXMLRootNode", aNode);
      invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
    } else {
      XMLParserBase.parse(aThread, aNode, rulePage, aTargetPage);
    }
  }

  /**
   * New assembly from a reader: SAX-parses the input with a data-model handler, then applies the
   * rule as a model to the target page with the handler's processed data as "source".
   */
  public static void invokeXMLParseRuleUsingNewAssembly(PRThread aThread, PublicAPI aStackPtr, Reader strReader, String aNamespace, String aElemName, ClipboardPage aTargetPage)
    throws PRException
  {
    try
    {
      SAXParser parser = null;
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      String className = rulePage.getString("pyClassName");

      // Handler action used when the rule does not validate; a validating rule replaces it with
      // pyValidateError read as an integer.
      int actionType = 1;

      if (decideIfValidating(aThread, rulePage, aTargetPage)) {
        // Creating the validating parser needs both the rule page and the target page, passed
        // through unchanged.
        parser = SAXParserBase.createValidatingParser(aThread, rulePage, aTargetPage);
        ClipboardProperty action = rulePage.getProperty("pyValidateError");
        actionType = action.toInteger();
      } else {
        parser = SAXParserBase.createNonValidatingParser();
      }

      DefaultHandler handler = null;
      String version = aTargetPage.getString("pyVersionNS");

      // A pyVersionNS of exactly "7.1" picks XMLDataModel71Handler and any other value picks
      // XMLDataModelHandler; the same test after parsing casts the handler back to read its
      // result, so both tests must stay in step.
      if (!version.equals("7.1"))
        handler = new XMLDataModelHandler(aTargetPage, actionType);
      else {
        handler = new XMLDataModel71Handler(aTargetPage, actionType);
      }

      XMLReader reader = parser.getXMLReader(); DefaultHandler defaultHandler = handler;
      // With both SAX namespace features on, the handler receives namespace URIs and local names
      // together with the prefixed qualified names and xmlns attributes.
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader
        .setFeature("http://xml.org/sax/features/namespace-prefixes", true);

      // The BufferedReader only buffers the caller's reader; the reader is consumed by this parse.
      parser.parse(new InputSource(new BufferedReader(strReader)), defaultHandler);
      Map saxOutputMap = null;

      if (!version.equals("7.1"))
        saxOutputMap = ((XMLDataModelHandler)handler).getProcessedData();
      else {
        saxOutputMap = ((XMLDataModel71Handler)handler).getProcessedData();
      }
      // The key map comes from the thread-local factory and is returned to it after applyModel; it
      // names the Rule-Parse-XML record by object class, element, namespace and the rule's
      // pyClassName.
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-Parse-XML");
      keys.putString("pyElementName", aElemName);
      keys.putString("pyNamespace", aNamespace);
      keys.putString("pyClassName", className);

      ParameterPage param = aStackPtr.getParameterPage();
      // A new ParameterPage is used when the frame has none, so "source" always has a page to live
      // on.
      if (param == null) {
        param = new ParameterPage();
      }
      param.putObject("source", saxOutputMap);

      // applyModel receives the target page, the rule keys and the parameter page carrying the
      // handler output.
      aStackPtr.applyModel(aTargetPage, keys, param);
      smFactory.release(keys);
    }
    catch (SAXException e) {
      // SAX failures become InvalidStreamError. It is thrown from this catch block, so the generic
      // catch below does not wrap it again.
      throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream", "newStream(String, StorageStream)", "sax parse error: " + e.getMessage(), e);
    }
    catch (Exception e)
    {
      // Every other failure, including the validating-parser setup and applyModel, is logged and
      // rethrown as PRException with the cause attached.
      String errorMessage = "Failed to parse XML. Error: " + e.getMessage();
      oLog.error(errorMessage);
      throw new PRException(errorMessage, e);
    }
  }

  /**
   * New assembly from text: like the reader form, but it also exposes the raw XML and a
   * self-reference to the activity through the parameter page.
   */
  public static void invokeXMLParseRuleUsingNewAssembly(PRThread aThread, PublicAPI aStackPtr, String xmlData, String aNamespace, String aElemName, ClipboardPage aTargetPage)
    throws PRException
  {
    // The parameter page is fetched before the try so the finally block can remove
    // activityParamPage even when parsing fails.
    ParameterPage param = aStackPtr.getParameterPage();
    if (param == null) {
      param = PREngineProvider.getSession().ctorParameterPage();
    }
    try
    {
      SAXParser parser = null;
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      String className = rulePage.getString("pyClassName");

      int actionType = 1;

      if (decideIfValidating(aThread, rulePage, aTargetPage)) {
        parser = SAXParserBase.createValidatingParser(aThread, rulePage, aTargetPage);
        ClipboardProperty action = rulePage.getProperty("pyValidateError");
        actionType = action.toInteger();
      } else {
        parser = SAXParserBase.createNonValidatingParser();
      }

      DefaultHandler handler = null;
      String version = aTargetPage.getString("pyVersionNS");

      if (!version.equals("7.1"))
        handler = new XMLDataModelHandler(aTargetPage, actionType);
      else {
        handler = new XMLDataModel71Handler(aTargetPage, actionType);
      }

      XMLReader reader = parser.getXMLReader(); DefaultHandler defaultHandler = handler;
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader
        .setFeature("http://xml.org/sax/features/namespace-prefixes", true);

      parser.parse(new InputSource(new BufferedReader(new StringReader(xmlData))), defaultHandler);
      Map saxOutputMap = null;

      if (!version.equals("7.1"))
        saxOutputMap = ((XMLDataModelHandler)handler).getProcessedData();
      else {
        saxOutputMap = ((XMLDataModel71Handler)handler).getProcessedData();
      }
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-Parse-XML");
      keys.putString("pyElementName", aElemName);
      keys.putString("pyNamespace", aNamespace);
      keys.putString("pyClassName", className);

      // activityParamPage refers to the page itself; xmlStream and xmlString both hold the raw
      // text. Only activityParamPage is removed in the finally block, so the other three entries
      // stay on the page afterwards.
      param.putObject("activityParamPage", param);
      param.putObject("source", saxOutputMap);
      param.putObject("xmlStream", xmlData);
      param.putObject("xmlString", xmlData);

      aStackPtr.applyModel(aTargetPage, keys, param);
      smFactory.release(keys);
    }
    catch (SAXException e) {
      throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream", "newStream(String, StorageStream)", "sax parse error: " + e.getMessage(), e);
    }

    catch (Exception e)
    {
      String errorMessage = "Failed to parse XML. Error: " + e.getMessage();
      oLog.error(errorMessage);
      throw new PRException(errorMessage, e);
    } finally {
      param.remove("activityParamPage");
    }
  }

  /**
   * New assembly from a reader with a caller-supplied parameter page and an optional,
   * already-found rule page; the whole input is read into a string first so it can also be
   * published as xmlStream and xmlString.
   */
  public static void invokeXMLParseRuleUsingNewAssemblyWithParam(PRThread aThread, PublicAPI aStackPtr, Reader strReader, String aNamespace, String aElemName, ClipboardPage rulePage, ClipboardPage aTargetPage, ParameterPage param)
    throws PRException
  {
    try
    {
      BufferedReader bufferedReader = new BufferedReader(strReader);
      String line = null;
      String xmlData = "";
      // readLine drops each original line terminator and "\n" is added back, so "<a>\r\n</a>"
      // becomes "<a>\n</a>\n"; an empty reader gives an empty string.
      while ((line = bufferedReader.readLine()) != null) {
        xmlData = xmlData + line + "\n";
      }
      SAXParser parser = null;

      // A rule page passed in by the caller is reused, which saves a second database open; only a
      // null or empty page triggers a lookup.
      if ((rulePage == null) || (rulePage.isEmpty())) {
        rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      }
      String className = rulePage.getString("pyClassName");

      int actionType = 1;

      if (decideIfValidating(aThread, rulePage, aTargetPage)) {
        parser = SAXParserBase.createValidatingParser(aThread, rulePage, aTargetPage);
        ClipboardProperty action = rulePage.getProperty("pyValidateError");
        actionType = action.toInteger();
      } else {
        parser = SAXParserBase.createNonValidatingParser();
      }

      DefaultHandler handler = null;
      String version = aTargetPage.getString("pyVersionNS");

      if (!version.equals("7.1"))
        handler = new XMLDataModelHandler(aTargetPage, actionType);
      else {
        handler = new XMLDataModel71Handler(aTargetPage, actionType);
      }

      XMLReader reader = parser.getXMLReader(); DefaultHandler defaultHandler = handler;
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader
        .setFeature("http://xml.org/sax/features/namespace-prefixes", true);

      // The reader has already been consumed above, so parse the collected text
      parser.parse(new InputSource(new StringReader(xmlData)), defaultHandler);

      Map saxOutputMap = null;

      if (!version.equals("7.1"))
        saxOutputMap = ((XMLDataModelHandler)handler).getProcessedData();
      else {
        saxOutputMap = ((XMLDataModel71Handler)handler).getProcessedData();
      }
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-Parse-XML");
      keys.putString("pyElementName", aElemName);
      keys.putString("pyNamespace", aNamespace);
      keys.putString("pyClassName", className);

      // These entries go onto the caller's param, which is used without a null check, and stay
      // there after the call.
      param.putObject("source", saxOutputMap);
      param.putObject("xmlStream", xmlData);
      param.putObject("xmlString", xmlData);

      aStackPtr.applyModel(aTargetPage, keys, param);
      smFactory.release(keys);
    }
    catch (SAXException e) {
      throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream", "newStream(String, StorageStream)", "sax parse error: " + e.getMessage(), e);
    }

    catch (Exception e)
    {
      String errorMessage = "Failed to parse XML. Error: " + e.getMessage();
      oLog.error(errorMessage);
      throw new PRException(errorMessage, e);
    }
  }

  /**
   * Text form of the caller-parameter variant; it also honours a responseCharset entry on param
   * when building the parser input.
   */
  public static void invokeXMLParseRuleUsingNewAssemblyWithParam(PRThread aThread, PublicAPI aStackPtr, String xmlData, String aNamespace, String aElemName, ClipboardPage rulePage, ClipboardPage aTargetPage, ParameterPage param)
    throws PRException
  {
    try
    {
      SAXParser parser = null;

      if ((rulePage == null) || (rulePage.isEmpty())) {
        rulePage = lookupXMLParseRule(aThread, aTargetPage, aNamespace, aElemName);
      }
      String className = rulePage.getString("pyClassName");

      int actionType = 1;

      if (decideIfValidating(aThread, rulePage, aTargetPage)) {
        parser = SAXParserBase.createValidatingParser(aThread, rulePage, aTargetPage);
        ClipboardProperty action = rulePage.getProperty("pyValidateError");
        actionType = action.toInteger();
      } else {
        parser = SAXParserBase.createNonValidatingParser();
      }

      DefaultHandler handler = null;
      String version = aTargetPage.getString("pyVersionNS");

      if (!version.equals("7.1"))
        handler = new XMLDataModelHandler(aTargetPage, actionType);
      else {
        handler = new XMLDataModel71Handler(aTargetPage, actionType);
      }

      XMLReader reader = parser.getXMLReader(); DefaultHandler defaultHandler = handler;
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader
        .setFeature("http://xml.org/sax/features/namespace-prefixes", true);

      InputSource xmlInputSource = null;
      // When responseCharset is set, the text is encoded to bytes in that charset and the parser
      // reads a byte stream, working out the encoding itself. An unknown charset name makes
      // getBytes throw UnsupportedEncodingException, which the generic catch wraps as PRException.
      // When the entry is absent or empty, the characters are parsed directly.
      String charset = param.getString("responseCharset");
      if ((charset != null) && (charset.length() > 0)) {
        xmlInputSource = new InputSource(new ByteArrayInputStream(xmlData.getBytes(charset)));
      }
      else {
        xmlInputSource = new InputSource(new BufferedReader(new StringReader(xmlData)));
      }
      parser.parse(xmlInputSource, defaultHandler);
      Map saxOutputMap = null;

      if (!version.equals("7.1"))
        saxOutputMap = ((XMLDataModelHandler)handler).getProcessedData();
      else {
        saxOutputMap = ((XMLDataModel71Handler)handler).getProcessedData();
      }
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-Parse-XML");
      keys.putString("pyElementName", aElemName);
      keys.putString("pyNamespace", aNamespace);
      keys.putString("pyClassName", className);

      param.putObject("source", saxOutputMap);
      param.putObject("xmlStream", xmlData);
      param.putObject("xmlString", xmlData);

      aStackPtr.applyModel(aTargetPage, keys, param);
      smFactory.release(keys);
    }
    catch (SAXException e) {
      throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream", "newStream(String, StorageStream)", "sax parse error: " + e.getMessage(), e);
    }

    catch (Exception e)
    {
      String errorMessage = "Failed to parse XML. Error: " + e.getMessage();
      oLog.error(errorMessage);
      throw new PRException(errorMessage, e);
    }
  }

  /**
   * Finds the rule for a target page, trying the page's class name first and then the class in its
   * pyClassName property.
   */
  public static ClipboardPage lookupXMLParseRule(PRThread aThread, ClipboardPage aTargetPage, String aNamespace, String aElemName)
    throws PRException
  {
    String className = aTargetPage.getClassName();

    ClipboardPage rulePage = null;

    try {
      rulePage = lookupXMLParseRule(aThread, className, aNamespace, aElemName);
    } catch (PRException e) {
      // Only a failure whose message begins with the text built in the class-name overload
      // triggers the retry; changing that message there turns this fallback off. Any other
      // PRException is rethrown unchanged.
      if (e.getMessage().startsWith("Failed to open Rule-Parse-XML record: "))
      {
        oLog.warn(e.getMessage());
        // If the retry also finds nothing, its PRException propagates to the caller.
        className = aTargetPage.getString("pyClassName");
        rulePage = lookupXMLParseRule(aThread, className, aNamespace, aElemName);
      } else {
        throw e;
      }
    }

    return rulePage;
  }

  /**
   * Builds a key page with object class, class name, namespace and element, and opens the matching
   * record from the thread's database.
   */
  public static ClipboardPage lookupXMLParseRule(PRThread aThread, String aClassName, String aNamespace, String aElemName)
    throws PRException
  {
    ClipboardPage rulePage = ClipboardPageFactory.acquire();
    rulePage.putString("pxObjClass", "Rule-Parse-XML");
    rulePage.putString("pyClassName", aClassName);
    rulePage.putString("pyNamespace", aNamespace);
    rulePage.putString("pyElementName", aElemName);

    // A null result means no record matched the four keys; the message below is the one the
    // page-based overload matches by prefix.
    rulePage = aThread.getDatabase().open(rulePage, false);

    if (rulePage == null) {
      String msg = "Failed to open Rule-Parse-XML record: " + aClassName + '.' + aNamespace + '.' + aElemName;
      oLog.error(msg);
      throw new PRException(msg);
    }
    return rulePage;
  }

  /**
   * Returns whether the rule asks for a validating parser; a null rule page means no validation.
   */
  public static boolean decideIfValidating(PRThread aThread, ClipboardPage aRulePage, ClipboardPage aCurrentPage)
  {
    boolean bIsValidating = false;
    if (aRulePage == null)
    {
      return false;
    }

    // For example, 1 validates, 3 defers to the when rule named in pyValidateWhen, and 2 or any
    // other value leaves bIsValidating false.
    int checkValidation = aRulePage.getInteger("pyPerformValidation");

    if (checkValidation == 1)
    {
      bIsValidating = true;
    }
    else if (checkValidation == 3)
    {
      String whenKey = aRulePage.getString("pyValidateWhen");
      // The when rule is evaluated against the current page with no parameter page, so its logic
      // can only use page data.
      bIsValidating = PREngineProvider.getExec()
        .evaluateWhenWithNoExistingContext((IPRThread)aThread, null, aCurrentPage, whenKey);
    }

    return bIsValidating;
  }

  /**
   * Builds a lower-case class name of the form ra_parse_xml_class_namespace_element_millis, with
   * each key passed through normalize.
   */
  public static String getXMLParseClassName(ClipboardPage aRulePage)
  {
    String ruleClassName = aRulePage.getString("pyClassName");
    String ruleNamespace = aRulePage.getString("pyNamespace");
    String ruleElemName = aRulePage.getString("pyElementName");

    // The millisecond timestamp makes names from calls in different milliseconds differ even for
    // the same rule keys.
    long timestamp = System.currentTimeMillis();

    StringBuilder buf = new StringBuilder();
    buf.append("ra_parse_xml_");
    buf.append(normalize(ruleClassName));
    buf.append("_");
    buf.append(normalize(ruleNamespace));
    buf.append("_");
    buf.append(normalize(ruleElemName));
    buf.append("_");
    buf.append(timestamp);

    // Example: class "Data-Order", namespace "ORD", element "Item" at time t gives
    // "ra_parse_xml_data_order_ord_item_t".
    return buf.toString().toLowerCase();
  }

  /**
   * Generates the Java source of a parse class for a rule page. Steps are written into stepBuf
   * while their field declarations gather in declMap, and the two are joined at the end so that
   * the fields come before the methods that use them.
   */
  public static String createXMLParseClass(ClipboardPage aRulePage)
  {
    StringBuilder buf = new StringBuilder();
    String ruleClassName = aRulePage.getString("pyClassName");
    String ruleNamespace = aRulePage.getString("pyNamespace");
    String ruleElemName = aRulePage.getString("pyElementName");
    String javaClassName = aRulePage.getString("pyJavaClassName");
    boolean isSAX = aRulePage.getString("pyParserType").equalsIgnoreCase("SAX");
    StringBuilder stepBuf = new StringBuilder();
    // Logger key for the generated class, for example "Rule_Parse_XML.Data_Order.ORD.Item".
    String logKey = "Rule_Parse_XML." + normalize(ruleClassName) + '.' + normalize(ruleNamespace) + '.' + normalize(ruleElemName);
    // A TreeMap keyed by variable name means each levelN field is declared once however many steps
    // use that level, and declarations come out in key order.
    Map declMap = new TreeMap();

    appendParseClassHeader(buf, javaClassName, logKey, isSAX);
    appendPrimaryParseMethod(stepBuf, javaClassName, isSAX);

    // The step list is indexed from 1, so the loop runs from 1 to size inclusive.
    ClipboardProperty parseSteps = aRulePage.getProperty("pyParseSteps");
    int parseStepCount = parseSteps.size();
    int parseDepth = 0;
    int methodIndex = 1;
    int maxStepIndex = 1;

    List nodeList = new LinkedList();

    for (int i = 1; i <= parseStepCount; i++) {
      ClipboardPage parseStepPage = parseSteps.getPageValue(i);
      String action = parseStepPage.getString("pyAction");

      // A blank action in the first row means the rule has no steps; the class then holds only the
      // header, the primary method and the footer.
      if ((i == 1) && (action.length() == 0)) {
        break;
      }

      // Returns the depth left open by this step, which becomes the starting depth of the next
      // one; a validation error marks the step property and returns -1.
      parseDepth = appendParseStep(stepBuf, declMap, parseStepPage, i, parseDepth, nodeList, ruleNamespace, isSAX);

      // maxStepIndex starts at 1 and rises after each step, so after the 500th step in a method it
      // reaches 501 and triggers a split; each generated method therefore holds at most 500 steps.
      maxStepIndex++;

      // Split generated code into chained methods so no single method grows too large to compile
      if (maxStepIndex > 500)
      {
        oLog.warn("XML Parse rule " + ruleClassName + '.' + ruleNamespace + '.' + ruleElemName + " has more than " + 500 + " steps, adding" + " auxiliary parse method parseElement" + methodIndex + " to generated java class " + javaClassName + " to prevent compilation failures");

        // Closes every open block down to depth 0 and empties nodeList, because the auxiliary
        // method starts with no open nodes; a following step that begins with '>' then fails the
        // depth check.
        appendClosingBrackets(stepBuf, 0, parseDepth, nodeList);

        appendAuxiliaryParseMethod(stepBuf, methodIndex);

        // Resetting the depth means the next step's path is matched from the root again inside the
        // new method.
        parseDepth = 0;
        methodIndex++;
        maxStepIndex = 1;
      }
    }

    // declMap is complete only after all steps have been generated, which is why stepBuf is built
    // separately and appended after the declarations.
    appendVariableDeclarations(buf, declMap);

    buf.append(stepBuf.toString());

    // Closes the blocks left open by the last step before the footer ends the last method.
    appendClosingBrackets(buf, 0, parseDepth, nodeList);

    appendParseClassFooter(buf, javaClassName);

    return buf.toString();
  }

  /**
   * Writes the imports, the class opening, a logger keyed by aLogKey and the fields shared by
   * every step, choosing XMLNode or Element types by parser kind.
   */
  private static void appendParseClassHeader(StringBuilder aBuf, String aJavaClassName, String aLogKey, boolean isSAX)
  {
    aBuf.append(PRCodeConstants.sCopyright.toString());
    aBuf.append("import java.io.*;\n");
    aBuf.append("import java.util.*;\n");
    aBuf.append("import org.w3c.dom.*;\n");
    aBuf.append("import org.xml.sax.*;\n");
    aBuf.append("import com.lanritec.belvarex.priv.*;\n");
    aBuf.append("import com.lanritec.belvarex.pub.*;\n");
    aBuf.append("import com.lanritec.belvarex.pub.clipboard.*;\n");
    aBuf.append("import com.lanritec.belvarex.pub.context.*;\n");
    aBuf.append("import com.lanritec.belvarex.pub.util.*;\n");
    aBuf.append("import com.lanritec.belvarex.integration.engine.internal.mapping.xml.*;\n\n");

    if (isSAX)
      aBuf.append("public class " + aJavaClassName + " extends SAXParserBase\n");
    else
      aBuf.append("public class " + aJavaClassName + " extends XMLParserBase\n");
    aBuf.append("{\n");
    aBuf.append("\tprivate static final LogHelper oLog = new LogHelper(\"" + aLogKey + "\");\n\n");

    // pageClass and groupKey are one-shot values: one step sets them and the step that uses them
    // clears them. targetProperty holds the property most recently looked up by a step.
    aBuf.append("\tprivate String pageClass = null;\n");
    aBuf.append("\tprivate String groupKey = null;\n");

    aBuf.append("\tprivate ClipboardProperty targetProperty = null;\n");

    // Level 0 node and page fields are assigned at the start of parseElement, so auxiliary
    // methods, which take no parameters, can still reach the root.
    if (isSAX)
      aBuf.append("\tprivate XMLNode level0Node = null;\n");
    else {
      aBuf.append("\tprivate Element level0Node = null;\n");
    }
    aBuf.append("\tprivate ClipboardPage level0Page = null;\n");
  }

  /**
   * Emits the collected field declarations in the map's key order, followed by a blank line.
   */
  private static void appendVariableDeclarations(StringBuilder aBuf, Map aDeclMap)
  {
    Iterator declIter = aDeclMap.values().iterator();
    while (declIter.hasNext()) {
      aBuf.append((String)declIter.next());
    }
    aBuf.append("\n");
  }

  /**
   * Opens the public parseElement method and leaves its body open so the steps can be appended
   * inside it; the footer or an auxiliary split closes it.
   */
  private static void appendPrimaryParseMethod(StringBuilder aBuf, String aJavaClassName, boolean isSAX)
  {
    aBuf.append("\t// Primary parse method\n\n");

    if (isSAX)
      aBuf.append("\tpublic void parseElement(XMLNode level0Node, ClipboardPage level0Page)\n");
    else {
      aBuf.append("\tpublic void parseElement(Element level0Node, ClipboardPage level0Page)\n");
    }
    aBuf.append("\t\tthrows PRException\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\tif (oLog.isDebugEnabled())\n");
    aBuf.append("\t\t\toLog.debug(\"Entering parse method of class " + aJavaClassName + "\");\n\n");
    // Copying the parameters into same-named fields lets later generated methods refer to
    // level0Node and level0Page without parameters.
    aBuf.append("\t\tthis.level0Node = level0Node;\n");
    aBuf.append("\t\tthis.level0Page = level0Page;\n\n");

    aBuf.append("\t\t//increment parse counter\n");
    // The local is declared here and again in every auxiliary method, because the footer's
    // stopParseRuleTimer call is emitted into whichever method is last.
    aBuf.append("\t\tPegaAPI pega = (PegaAPI)mThread.retrieveContext();\n");
    aBuf.append("\t\tpega.incrementParseRuleCount();\n");
    aBuf.append("\t\tpega.startParseRuleTimer();\n");
  }

  /**
   * Ends the current method with a call to parseElementN and opens that method with no parameters,
   * relying on the levelN fields for state; methods are chained in order 1, 2, 3 and so on.
   */
  private static void appendAuxiliaryParseMethod(StringBuilder aBuf, int aMethodIndex)
  {
    aBuf.append("\t// Maximum number of steps has been exceeded, use auxiliary method\n\n");
    aBuf.append("\t\tif (oLog.isDebugEnabled())\n");
    aBuf.append("\t\t\toLog.debug(\"Calling auxiliary parse method\");\n\n");
    aBuf.append("\t\tparseElement" + aMethodIndex + "();\n");
    aBuf.append("\t}\n\n");
    aBuf.append("\t// Auxiliary parse method\n\n");
    aBuf.append("\tpublic void parseElement" + aMethodIndex + "()\n");
    aBuf.append("\t\tthrows PRException\n");
    aBuf.append("\t{\n\n");
    aBuf.append("\t\tPegaAPI pega = (PegaAPI)mThread.retrieveContext();\n\n");
  }

  /**
   * Closes the last parse method after stopping its timer, then emits a constructor taking a
   * PRThread; getXMLorSAXParserInstance looks up exactly this constructor by reflection.
   */
  private static void appendParseClassFooter(StringBuilder aBuf, String aJavaClassName)
  {
    aBuf.append("\t\tif (oLog.isDebugEnabled())\n");
    aBuf.append("\t\t\toLog.debug(\"Leaving parse method of class " + aJavaClassName + "\");\n");
    aBuf.append("\t\tpega.stopParseRuleTimer();\n");
    aBuf.append("\t}\n\n");
    aBuf.append("\t// Constructor\n\n");
    aBuf.append("\tpublic " + aJavaClassName + "(PRThread aThread)\n");
    aBuf.append("\t{\n");
    aBuf.append("\t\tsuper(aThread);\n");
    aBuf.append("\t}\n");
    aBuf.append("}\n");
  }

  /**
   * Emits the code for one step: it closes the blocks the step does not share with the previous
   * one, opens an if or for block per new path segment, then appends the action at the innermost
   * depth.
   */
  private static int appendParseStep(StringBuilder aBuf, Map aDeclMap, ClipboardPage aParseStepPage, int aStepIdx, int aDepth, List aNodeList, String aNamespace, boolean isSAX)
  {
    ClipboardProperty srcPathProperty = aParseStepPage.getProperty("pySourcePath");
    ClipboardProperty actionProperty = aParseStepPage.getProperty("pyAction");
    ClipboardProperty targetProperty = aParseStepPage.getProperty("pyTarget");
    String srcPath = srcPathProperty.getStringValue();
    String action = actionProperty.getStringValue();
    String target = targetProperty.getStringValue();

    // A blank action is reported on the action property and the step is abandoned with -1.
    if (action.length() == 0) {
      actionProperty.addMessage("pzActionCannotBeBlank");
      return -1;
    }
    // These six actions write into a property, so they need a target; the other actions can run
    // without one.
    if ((target.length() == 0) && ((action.equalsIgnoreCase("embed page")) || (action.equalsIgnoreCase("append page to list")) || (action.equalsIgnoreCase("add page to group")) || (action.equalsIgnoreCase("set value")) || (action.equalsIgnoreCase("append value to list")) || (action.equalsIgnoreCase("add value to group"))))
    {
      targetProperty.addMessage("pzActionCannotBeBlank");
      return -1;
    }

    int srcPathIdx = 0;
    int currentDepth = 0;

    // Leading '>' characters continue from an enclosing node of the previous step
    while ((srcPathIdx < srcPath.length()) && (srcPath.charAt(srcPathIdx) == '>')) {
      // For example, ">>Price" starts at depth 2, reusing the two innermost open nodes of the
      // previous step.
      srcPathIdx++;
      currentDepth++;
    }

    // A step cannot continue deeper than the depth the previous step left open; with depth 2,
    // ">>>X" is rejected.
    if (currentDepth > aDepth) {
      srcPathProperty.addMessage("pzSourcePathDepthIsGreater");
      return -1;
    }

    // Matches further leading segments against the names of open nodes. For example, with "Order"
    // and "Item" open, "Order/Customer" matches "Order", skips the '/', fails on "Item", and
    // leaves "Customer" to open at depth 1.
    while ((currentDepth < aNodeList.size()) && (srcPathIdx != srcPath.length()))
    {
      if (srcPath.charAt(srcPathIdx) == '/') {
        srcPathIdx++;
      }

      String nodeName = (String)aNodeList.get(currentDepth);

      if (!srcPath.startsWith(nodeName, srcPathIdx)) {
        break;
      }

      int newIdx = srcPathIdx + nodeName.length();

      // The segment must end at the path end or at a '/', so an open node "Item" does not match a
      // path segment "Items".
      if ((newIdx < srcPath.length()) && (srcPath.charAt(newIdx) != '/')) {
        break;
      }

      srcPathIdx = newIdx;
      currentDepth++;
    }

    srcPath = srcPath.substring(srcPathIdx);
    // Closes the open blocks deeper than the matched depth, popping their names from aNodeList,
    // before the new blocks for this step are opened.
    appendClosingBrackets(aBuf, currentDepth, aDepth, aNodeList);

    aBuf.append("\t// Step " + aStepIdx + "\n\n");

    StringTokenizer tok = new StringTokenizer(srcPath, "/");

    while (tok.hasMoreTokens()) {
      String nodeName = tok.nextToken();
      aNodeList.add(nodeName);

      // Every segment except the last always resolves to one element; only the last segment of a
      // "find all nodes" step becomes a loop.
      if ((tok.hasMoreTokens()) || (!action.equalsIgnoreCase("find all nodes"))) {
        // A last segment of the form "@name" reads that attribute instead of a child element.
        if ((!tok.hasMoreTokens()) && (nodeName.startsWith("@")))
          appendAttributeSourceNode(aBuf, aDeclMap, currentDepth++, nodeName.substring(1), isSAX);
        else
          appendSingleElementSourceNode(aBuf, aDeclMap, currentDepth++, nodeName, isSAX);
      }
      else if (nodeName.equals("@*"))
        appendAllAttributesSourceNode(aBuf, aDeclMap, currentDepth++, nodeName.substring(1), isSAX);
      else {
        appendMultipleElementSourceNode(aBuf, aDeclMap, currentDepth++, nodeName, isSAX);
      }
    }

    // The action works on the innermost node and page that the path opened, or on the reused depth
    // if the path added none.
    appendParseAction(aBuf, currentDepth, action, target, aNamespace, isSAX);

    return currentDepth;
  }

  /**
   * Pops the node name at index i-1 for each level from aDepth2 down to aDepth1+1 and writes a
   * closing brace at tab(i+1), matching the brace opened at tab(depth+2) for that level. For
   * example, (1, 3) closes levels 3 and 2 and leaves one name in the list; when aDepth2 is not
   * above aDepth1, nothing is written.
   */
  private static void appendClosingBrackets(StringBuilder aBuf, int aDepth1, int aDepth2, List aNodeList)
  {
    for (int i = aDepth2; i > aDepth1; i--) {
      String nodeName = (String)aNodeList.remove(i - 1);

      aBuf.append(tab(i + 2) + "if (oLog.isDebugEnabled())\n");
      aBuf.append(tab(i + 3) + "oLog.debug(\"");
      aBuf.append(mark(i) + "Leaving node: ");
      aBuf.append(nodeName + "\");\n");
      aBuf.append(tab(i + 1) + "}\n\n");
    }
  }

  /**
   * Opens an if block entered only when the attribute exists; the block's page starts as the
   * parent's page, so actions without an embed write to the enclosing page.
   */
  private static void appendAttributeSourceNode(StringBuilder aBuf, Map aDeclMap, int aDepth, String aAttrName, boolean isSAX)
  {
    String parentPage = "level" + aDepth + "Page";
    String currentPage = "level" + (aDepth + 1) + "Page";
    String parentNode = "level" + aDepth + "Node";
    String currentNode = "level" + (aDepth + 1) + "Node";

    // Re-putting a key with identical text keeps one declaration per level across steps.
    aDeclMap.put(currentPage, "\tprivate ClipboardPage " + currentPage + " = null;\n");
    if (isSAX)
      aDeclMap.put(currentNode, "\tprivate XMLNode " + currentNode + " = null;\n");
    else {
      aDeclMap.put(currentNode, "\tprivate Node " + currentNode + " = null;\n");
    }
    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
    aBuf.append(mark(aDepth) + "Looking for attribute named: ");
    aBuf.append(aAttrName + "\");\n\n");
    aBuf.append(tab(aDepth + 2) + currentNode);

    if (isSAX)
      aBuf.append(" = ((XMLNode)" + parentNode + ").getAttributeNode(\"" + aAttrName + "\");\n");
    else {
      aBuf.append(" = ((Element)" + parentNode + ").getAttributeNode(\"" + aAttrName + "\");\n");
    }
    aBuf.append(tab(aDepth + 2) + "if (" + currentNode + " != null)\n");
    aBuf.append(tab(aDepth + 2) + "{\n");
    aBuf.append(tab(aDepth + 3) + currentPage + " = " + parentPage + ";\n\n");
  }

  /**
   * Opens a for loop over getAllAttributes of the parent node, declaring the list, count, node and
   * page fields of the new level.
   */
  private static void appendAllAttributesSourceNode(StringBuilder aBuf, Map aDeclMap, int aDepth, String aAttrName, boolean isSAX)
  {
    String parentPage = "level" + aDepth + "Page";
    String currentPage = "level" + (aDepth + 1) + "Page";
    String parentNode = "level" + aDepth + "Node";

    String listName = "level" + (aDepth + 1) + "List";
    String listCountName = "level" + (aDepth + 1) + "Count";
    String listIndexName = "level" + (aDepth + 1) + "Index";
    String currentNode = "level" + (aDepth + 1) + "Node";

    aDeclMap.put(currentPage, "\tprivate ClipboardPage " + currentPage + " = null;\n");

    aDeclMap.put(listName, "\tprivate List " + listName + " = null;\n");
    aDeclMap.put(listCountName, "\tprivate int " + listCountName + " = 0;\n");

    if (isSAX)
      aDeclMap.put(currentNode, "\tprivate XMLNode " + currentNode + " = null;\n");
    else {
      aDeclMap.put(currentNode, "\tprivate Node " + currentNode + " = null;\n");
    }
    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
    aBuf.append(mark(aDepth) + "Looking for all attributes\");\n\n");
    aBuf.append(tab(aDepth + 2) + listName);
    aBuf.append(" = getAllAttributes(" + parentNode + ");\n");
    aBuf.append(tab(aDepth + 2) + listCountName);
    aBuf.append(" = " + listName + ".size();\n");
    // The index is a loop-local variable, so it needs no field declaration; the count is read once
    // before the loop.
    aBuf.append(tab(aDepth + 2) + "for (int " + listIndexName);
    aBuf.append(" = 0; " + listIndexName + " < " + listCountName);
    aBuf.append("; " + listIndexName + "++)\n");
    aBuf.append(tab(aDepth + 2) + "{\n");

    if (isSAX)
      aBuf.append(tab(aDepth + 3) + currentNode + " = (XMLNode)" + listName);
    else {
      aBuf.append(tab(aDepth + 3) + currentNode + " = (Node)" + listName);
    }
    aBuf.append(".get(" + listIndexName + ");\n");
    aBuf.append(tab(aDepth + 3) + currentPage + " = " + parentPage + ";\n\n");
  }

  /**
   * Opens an if block around one child: "*" takes the first child element and any other name takes
   * the named child element.
   */
  private static void appendSingleElementSourceNode(StringBuilder aBuf, Map aDeclMap, int aDepth, String aElemName, boolean isSAX)
  {
    String parentPage = "level" + aDepth + "Page";
    String currentPage = "level" + (aDepth + 1) + "Page";
    String parentNode = "level" + aDepth + "Node";
    String currentNode = "level" + (aDepth + 1) + "Node";

    aDeclMap.put(currentPage, "\tprivate ClipboardPage " + currentPage + " = null;\n");
    if (isSAX)
      aDeclMap.put(currentNode, "\tprivate XMLNode " + currentNode + " = null;\n");
    else {
      aDeclMap.put(currentNode, "\tprivate Node " + currentNode + " = null;\n");
    }
    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");

    if (aElemName.equals("*")) {
      aBuf.append(mark(aDepth) + "Looking for one child element\");\n\n");
      aBuf.append(tab(aDepth + 2) + currentNode);
      aBuf.append(" = getFirstElement(" + parentNode + ");\n");
    }
    else {
      aBuf.append(mark(aDepth) + "Looking for one element named: ");
      aBuf.append(aElemName + "\");\n\n");
      aBuf.append(tab(aDepth + 2) + currentNode);
      aBuf.append(" = getChildElement(" + parentNode + ", \"");
      aBuf.append(aElemName + "\");\n");
    }

    aBuf.append(tab(aDepth + 2) + "if (" + currentNode + " != null)\n");
    aBuf.append(tab(aDepth + 2) + "{\n");
    aBuf.append(tab(aDepth + 3) + currentPage + " = " + parentPage + ";\n\n");
  }

  /**
   * Opens a for loop over children: "*" loops over all child elements and any other name over the
   * named child elements.
   */
  private static void appendMultipleElementSourceNode(StringBuilder aBuf, Map aDeclMap, int aDepth, String aElemName, boolean isSAX)
  {
    String parentPage = "level" + aDepth + "Page";
    String currentPage = "level" + (aDepth + 1) + "Page";
    String parentNode = "level" + aDepth + "Node";

    String listName = "level" + (aDepth + 1) + "List";
    String listCountName = "level" + (aDepth + 1) + "Count";
    String listIndexName = "level" + (aDepth + 1) + "Index";
    String currentNode = "level" + (aDepth + 1) + "Node";

    aDeclMap.put(currentPage, "\tprivate ClipboardPage " + currentPage + " = null;\n");

    aDeclMap.put(listName, "\tprivate List " + listName + " = null;\n");
    aDeclMap.put(listCountName, "\tprivate int " + listCountName + " = 0;\n");

    if (isSAX)
      aDeclMap.put(currentNode, "\tprivate XMLNode " + currentNode + " = null;\n");
    else {
      aDeclMap.put(currentNode, "\tprivate Node " + currentNode + " = null;\n");
    }
    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");

    if (aElemName.equals("*")) {
      aBuf.append(mark(aDepth) + "Looking for all child elements\");\n\n");
      aBuf.append(tab(aDepth + 2) + listName);
      aBuf.append(" = getAllElements(" + parentNode + ");\n");
    }
    else {
      aBuf.append(mark(aDepth) + "Looking for all elements named: ");
      aBuf.append(aElemName + "\");\n\n");
      aBuf.append(tab(aDepth + 2) + listName);
      aBuf.append(" = getChildElements(" + parentNode + ", \"");
      aBuf.append(aElemName + "\");\n");
    }

    aBuf.append(tab(aDepth + 2) + listCountName);
    aBuf.append(" = " + listName + ".size();\n");
    aBuf.append(tab(aDepth + 2) + "for (int " + listIndexName);
    aBuf.append(" = 0; " + listIndexName + " < " + listCountName);
    aBuf.append("; " + listIndexName + "++)\n");
    aBuf.append(tab(aDepth + 2) + "{\n");

    if (isSAX)
      aBuf.append(tab(aDepth + 3) + currentNode + " = (XMLNode)" + listName);
    else {
      aBuf.append(tab(aDepth + 3) + currentNode + " = (Node)" + listName);
    }
    aBuf.append(".get(" + listIndexName + ");\n");
    // Each iteration starts from the parent's page, so a page embedded during one iteration does
    // not carry over into the next.
    aBuf.append(tab(aDepth + 3) + currentPage + " = " + parentPage + ";\n\n");
  }

  /**
   * Appends the statements for one action at aDepth, using the levelN node and page of that depth;
   * action names are compared ignoring letter case.
   */
  private static void appendParseAction(StringBuilder aBuf, int aDepth, String aAction, String aTarget, String aNamespace, boolean isSAX)
  {
    String currentPage = "level" + aDepth + "Page";
    String currentNode = "level" + aDepth + "Node";

    // Find actions only navigate; the blocks they opened stay open for later steps that reuse them
    // through '>' or a matching path.
    if ((aAction.equalsIgnoreCase("find node")) || (aAction.equalsIgnoreCase("find all nodes")))
    {
      return;
    }if (aAction.equalsIgnoreCase("set group key"))
    {
      aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
      aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
      aBuf.append(mark(aDepth) + "Setting group key\");\n\n");
      // The key is used by the next "add page to group" or "add value to group" step, which sets
      // it back to null.
      aBuf.append(tab(aDepth + 2) + "groupKey = ");
      aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + ";\n\n"); } else {
      if (aAction.equalsIgnoreCase("set page class"))
      {
        aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
        aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
        aBuf.append(mark(aDepth) + "Setting page class\");\n\n");
        aBuf.append(tab(aDepth + 2) + "pageClass = ");
        aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + ";\n\n"); } else {
        if (aAction.equalsIgnoreCase("create page"))
        {
          aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
          aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
          aBuf.append(mark(aDepth) + "Creating new top-level clipboard page\");\n\n");
          // Creates a new top-level page from the pending pageClass and the target expression;
          // pageClass is not cleared here, unlike in appendTargetPage.
          aBuf.append(tab(aDepth + 2) + currentPage + " = mThread.createPage(pageClass, ");
          aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + ");\n\n"); } else {
          if (aAction.equalsIgnoreCase("embed page"))
          {
            appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

            aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
            aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
            aBuf.append(mark(aDepth) + "Embedding new page into page property\");\n\n");

            appendTargetPage(aBuf, aDepth, currentPage); } else {
            if (aAction.equalsIgnoreCase("append page to list"))
            {
              appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

              aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
              aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
              aBuf.append(mark(aDepth) + "Appending new page to page-list property\");\n\n");
              // LIST_APPEND makes targetProperty refer to a new element at the end of the page
              // list, whose page then becomes the current page.
              aBuf.append(tab(aDepth + 2) + "targetProperty = targetProperty.getPropertyValue(ClipboardProperty.LIST_APPEND);\n");

              appendTargetPage(aBuf, aDepth, currentPage); } else {
              if (aAction.equalsIgnoreCase("add page to group"))
              {
                appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

                aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                aBuf.append(mark(aDepth) + "Adding new page to page-group property\");\n\n");
                // Selects the group entry named by the pending groupKey, then clears the key so it
                // applies to one add only.
                aBuf.append(tab(aDepth + 2) + "targetProperty = targetProperty.getPropertyValue(groupKey);\n");
                aBuf.append(tab(aDepth + 2) + "groupKey = null;\n");

                appendTargetPage(aBuf, aDepth, currentPage); } else {
                if (aAction.equalsIgnoreCase("set value"))
                {
                  appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

                  aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                  aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                  aBuf.append(mark(aDepth) + "Setting scalar property value\");\n\n");
                  aBuf.append(tab(aDepth + 2) + "setPropertyValue(targetProperty, getNodeValue(");
                  aBuf.append(currentNode + "));\n\n"); } else {
                  if (aAction.equalsIgnoreCase("append value to list"))
                  {
                    appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

                    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                    aBuf.append(mark(aDepth) + "Appending value to string-list property\");\n\n");
                    aBuf.append(tab(aDepth + 2) + "targetProperty = targetProperty.getPropertyValue(ClipboardProperty.LIST_APPEND);\n");
                    aBuf.append(tab(aDepth + 2) + "setPropertyValue(targetProperty, getNodeValue(");
                    aBuf.append(currentNode + "));\n\n"); } else {
                    if (aAction.equalsIgnoreCase("add value to group"))
                    {
                      appendParseTarget(aBuf, aDepth, currentPage, currentNode, aTarget, isSAX);

                      aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                      aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                      aBuf.append(mark(aDepth) + "Adding value to string-group property\");\n\n");
                      aBuf.append(tab(aDepth + 2) + "targetProperty = targetProperty.getPropertyValue(groupKey);\n");
                      aBuf.append(tab(aDepth + 2) + "groupKey = null;\n");
                      aBuf.append(tab(aDepth + 2) + "setPropertyValue(targetProperty, getNodeValue(");
                      aBuf.append(currentNode + "));\n\n"); } else {
                      if (aAction.equalsIgnoreCase("call parse-delimited"))
                      {
                        aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                        aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                        aBuf.append(mark(aDepth) + "Calling Rule-Parse-Delimited.\");\n\n");
                        aBuf.append(tab(aDepth + 2) + "String nodeValue = getNodeValue(" + currentNode + ");\n");
                        aBuf.append(tab(aDepth + 2) + "invokeParseDelimited(");

                        // A target with no '.' gets the rule's namespace as a prefix: target
                        // "Addr" with namespace "ORD" emits "ORD." + "Addr".
                        if (aTarget.indexOf('.') == -1) {
                          aBuf.append("\"" + aNamespace + ".\" + ");
                        }
                        aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + "," + currentPage + ", nodeValue);\n"); } else {
                        if (aAction.equalsIgnoreCase("call parse-structured"))
                        {
                          aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                          aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                          aBuf.append(mark(aDepth) + "Calling Rule-Parse-Structured.\");\n\n");
                          aBuf.append(tab(aDepth + 2) + "String nodeValue = getNodeValue(" + currentNode + ");\n");
                          aBuf.append(tab(aDepth + 2) + "invokeParseStructured(");
                          aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + "," + currentPage + ", nodeValue);\n"); } else {
                          if (aAction.equalsIgnoreCase("call parse-xml"))
                          {
                            aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                            aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                            aBuf.append(mark(aDepth) + "Calling Rule-Parse-XML on the current page.\");\n\n");
                            aBuf.append(tab(aDepth + 2) + "invokeParseXML(" + currentPage + ", ");

                            // A blank target calls the parse rule with the current rule's
                            // namespace as a literal.
                            if (aTarget.length() > 0)
                              aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX));
                            else {
                              aBuf.append("\"" + aNamespace + "\"");
                            }
                            if (isSAX)
                              aBuf.append(", (XMLNode)");
                            else {
                              aBuf.append(", (Element)");
                            }
                            aBuf.append(currentNode + ");\n"); } else {
                            // Any other action text is passed as a string to invokeUtilityMethod
                            // together with the current node, the current page and the converted
                            // target.
                            aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
                            aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
                            aBuf.append(mark(aDepth) + "Calling utility function: ");
                            aBuf.append(aAction + "\");\n\n");
                            aBuf.append(tab(aDepth + 2) + "invokeUtilityMethod(\"");
                            aBuf.append(aAction + "\", " + currentNode + ", ");
                            aBuf.append(currentPage + ", ");
                            aBuf.append(convertParseTarget(currentPage, currentNode, aTarget, isSAX) + ");\n");
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Makes the page held by targetProperty the current level's page; a pending pageClass is written
   * into it as pxObjClass and then cleared, so it applies to one page only.
   */
  private static void appendTargetPage(StringBuilder aBuf, int aDepth, String aCurrentPage)
  {
    aBuf.append(tab(aDepth + 2) + aCurrentPage + " = targetProperty.getPageValue();\n\n");
    aBuf.append(tab(aDepth + 2) + "if (pageClass != null)\n");
    aBuf.append(tab(aDepth + 2) + "{\n");
    aBuf.append(tab(aDepth + 3) + aCurrentPage + ".putString(\"pxObjClass\", pageClass);\n");
    aBuf.append(tab(aDepth + 3) + "pageClass = null;\n");
    aBuf.append(tab(aDepth + 2) + "}\n\n");
  }

  /**
   * Emits code that points targetProperty at the property on the current page named by the
   * converted target.
   */
  private static void appendParseTarget(StringBuilder aBuf, int aDepth, String aCurrentPage, String aCurrentNode, String aTarget, boolean isSAX)
  {
    aBuf.append(tab(aDepth + 2) + "if (oLog.isDebugEnabled())\n");
    aBuf.append(tab(aDepth + 3) + "oLog.debug(\"");
    aBuf.append(mark(aDepth) + "Getting reference to property: ");
    aBuf.append(aTarget + "\");\n\n");
    aBuf.append(tab(aDepth + 2) + "targetProperty = ");
    aBuf.append(aCurrentPage + ".getProperty(");
    aBuf.append(convertParseTarget(aCurrentPage, aCurrentNode, aTarget, isSAX) + ");\n\n");
  }

  // Turns a parse step target into a Java expression: a quoted literal, a target method call,
  // or an expression with $NODE-NAME / $NODE-VALUE replaced by node accessors
  private static String convertParseTarget(String aCurrentPage, String aCurrentNode, String aTarget, boolean isSAX)
  {
    String val = aTarget;

    if ((val.startsWith("@")) || (val.indexOf("$NODE-NAME") >= 0) || (val.indexOf("$NODE-VALUE") >= 0)) {
      // A target of the form "@method" becomes a call such as invokeTargetMethod("method",
      // level2Node).
      if (val.startsWith("@")) {
        val = "invokeTargetMethod(\"" + val.substring(1) + "\", " + aCurrentNode + ")";
      }
      else {
        // 10 and 11 are the lengths of "$NODE-NAME" and "$NODE-VALUE". For example, "\"Addr_\" +
        // $NODE-VALUE" at level 2 becomes "\"Addr_\" + getNodeValue(level2Node)"; on the DOM path
        // $NODE-NAME becomes level2Node.getNodeName().
        while (val.indexOf("$NODE-NAME") >= 0) {
          int idx = val.indexOf("$NODE-NAME");

          if (isSAX)
            val = val.substring(0, idx) + "getNodeName(" + aCurrentNode + ")" + val.substring(idx + 10);
          else {
            val = val.substring(0, idx) + aCurrentNode + ".getNodeName()" + val.substring(idx + 10);
          }
        }

        while (val.indexOf("$NODE-VALUE") >= 0) {
          int idx = val.indexOf("$NODE-VALUE");

          val = val.substring(0, idx) + "getNodeValue(" + aCurrentNode + ")" + val.substring(idx + 11);
        }

      }

    }
    else if ((!val.startsWith("\"")) && (!val.endsWith("\"")))
    {
      // A plain name is quoted, so Customer becomes "Customer"; a value that starts or ends with a
      // quote is left as written.
      val = "\"" + val + "\"";
    }

    return val;
  }

  /**
   * Returns aDepth tab characters; generated code is indented by tab(depth+2) inside a parse
   * method.
   */
  private static String tab(int aDepth)
  {
    StringBuilder buf = new StringBuilder();

    for (int i = 0; i < aDepth; i++) {
      buf.append('\t');
    }

    return buf.toString();
  }

  /**
   * Prefix for generated debug messages, one "> " per level: depth 2 gives "> > ".
   */
  private static String mark(int aDepth)
  {
    StringBuilder buf = new StringBuilder();

    for (int i = 0; i < aDepth; i++) {
      buf.append("> ");
    }

    return buf.toString();
  }

  /**
   * Replaces each character that is not a letter or digit with '_': "Data-Order" becomes
   * "Data_Order"; length is kept.
   */
  private static String normalize(String aVal)
  {
    StringBuilder buf = new StringBuilder();
    int len = aVal.length();

    for (int i = 0; i < len; i++) {
      char c = aVal.charAt(i);

      if (Character.isLetterOrDigit(c))
        buf.append(c);
      else {
        buf.append('_');
      }
    }

    return buf.toString();
  }

  /**
   * Runs the rule through the stack's doAction with the given parameter page, bracketed by tracer
   * begin and end events.
   */
  private static void invokeParseRuleUsingActivityAPI(PRThread aThread, PublicAPI aStackPtr, ClipboardPage aRulePage, ClipboardPage aTargetPage, ParameterPage aParamPage)
  {
    IPRRequestor prRequestor = null;
    TracerSession tracerSession = null;
    try
    {
      prRequestor = (IPRRequestor)aThread.getRequestor();
      tracerSession = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(prRequestor);

      PREngineProvider.getMon().getParseEvent().logParseXMLBegin(tracerSession, aRulePage, aTargetPage);

      aStackPtr.doAction(aRulePage, aTargetPage, aParamPage);

      PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aTargetPage, null);
    } catch (RuntimeException rte) {
      PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aTargetPage, rte);
      throw rte;
    }
  }

  /**
   * Element form with a caller parameter page: the rule keys must contain a space after index 0,
   * or a PRException is thrown.
   */
  public static void invokeXMLParseRuleWithParam(PRThread aThread, PublicAPI aStackPtr, Element aNode, String aRuleKeys, ClipboardPage aTargetPage, ParameterPage aParam)
    throws PRException
  {
    String namespace = aRuleKeys;
    String elemName = "";

    // The stack frame's parameter page, or a new one when the frame has none, carries
    // activityParamPage and pyXMLRootNode for the run.
    ParameterPage paramPage = aStackPtr.getParameterPage();
    if (paramPage == null) {
      paramPage = new ParameterPage();
    }

    int pos = aRuleKeys.indexOf(32);

    if (pos > 0) {
      namespace = aRuleKeys.substring(0, pos);
      elemName = aRuleKeys.substring(pos + 1);

      // Keys such as "ORD " leave an empty element name, which falls back to the node's local
      // name.
      if ((elemName == null) || (elemName.length() == 0)) {
        elemName = aNode.getLocalName();
      }

      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, namespace, elemName);
      if (isLegacyParseRule(rulePage))
      {
        if (!useOldParseRuleAssembly(aThread, namespace, elemName, aTargetPage))
        {
          // New assembly needs text, so the node is serialized through the document's DOM Load and
          // Save implementation.
          Document document = aNode.getOwnerDocument();

          DOMImplementationLS domImplLS = (DOMImplementationLS)document.getImplementation();

          LSSerializer serializer = domImplLS.createLSSerializer();
          // Here activityParamPage refers to the caller's aParam rather than to the page itself,
          // and it is removed in the finally block.
          paramPage.putObject("activityParamPage", aParam);
          try {
            invokeXMLParseRuleUsingNewAssemblyWithParam(aThread, aStackPtr, serializer.writeToString(aNode), rulePage.getString("pyNamespace"), rulePage.getString("pyElementName"), rulePage, aTargetPage, paramPage);
          }
          finally
          {
            paramPage.remove("activityParamPage");
          }
        }
        else {
          DocumentBuilder domParser = null;
          String str = null;
          // When validation applies, the node is serialized and parsed with the validating
          // builder; the activity below still receives the original node.
          if (decideIfValidating(aThread, rulePage, aTargetPage))
          {
            domParser = XMLParserBase.<DocumentBuilder>createValidatingParser(aThread, rulePage, aTargetPage);

            Document document = aNode.getOwnerDocument();

            DOMImplementationLS domImplLS = (DOMImplementationLS)document.getImplementation();
            LSSerializer serializer = domImplLS.createLSSerializer();
            str = serializer.writeToString(aNode);
            InputSource inputSource = new InputSource(new StringReader(str));
            XMLParserBase.parseDocument(domParser, inputSource);
          }

          paramPage.putObject("pyXMLRootNode", aNode);
          paramPage.putObject("activityParamPage", aParam);

          if (oLog.isDebugEnabled()) {
            oLog.debug("Executing parse rule with OLD assembler.");
          }
          try
          {
            invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
          } finally {
            paramPage.remove("activityParamPage");
          }
        }
      }
      else {
        // A rule with a Java stream always takes the DOM parser path here, whatever pyParserType
        // says.
        XMLParserBase.parse(aThread, aNode, rulePage, aTargetPage);
      }
    } else {
      throw new PRException("RuleKeys(Namespace ElemName) required for invoking the parse rules are not provided");
    }
  }

  /**
   * Reader form with a caller parameter page; the reader is consumed by exactly one of the
   * branches.
   */
  public static void invokeXMLParseRuleWithParam(PRThread aThread, PublicAPI aStackPtr, Reader aReader, String aRuleKeys, ClipboardPage aTargetPage, ParameterPage aParam)
    throws PRException
  {
    String namespace = aRuleKeys;
    String elemName = "";
    ParameterPage paramPage = aStackPtr.getParameterPage();
    if (paramPage == null) {
      paramPage = new ParameterPage();
    }
    int pos = aRuleKeys.indexOf(32);

    if (pos > 0) {
      namespace = aRuleKeys.substring(0, pos);
      elemName = aRuleKeys.substring(pos + 1);
    }

    // With no element name, the document is parsed and handed to the element overload, which does
    // not receive aParam.
    if (elemName.length() == 0) {
      Document doc = XMLParserBase.parseDocument(aReader);
      invokeXMLParseRule(aThread, aStackPtr, doc.getDocumentElement(), namespace, elemName, aTargetPage);
    }
    else {
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, namespace, elemName);
      if (isLegacyParseRule(rulePage))
      {
        if (!useOldParseRuleAssembly(aThread, namespace, elemName, aTargetPage))
        {
          // The caller's parameter page is exposed as activityParamPage only for the duration of
          // the new-assembly call.
          paramPage.putObject("activityParamPage", aParam);
          try {
            invokeXMLParseRuleUsingNewAssemblyWithParam(aThread, aStackPtr, aReader, rulePage.getString("pyNamespace"), rulePage.getString("pyElementName"), rulePage, aTargetPage, paramPage);
          }
          finally
          {
            paramPage.remove("activityParamPage");
          }
        }
        else
        {
          DocumentBuilder domParser = null;
          Document doc = null;
          if (decideIfValidating(aThread, rulePage, aTargetPage))
          {
            domParser = XMLParserBase.<DocumentBuilder>createValidatingParser(aThread, rulePage, aTargetPage);

            InputSource inputSource = new InputSource(aReader);

            doc = XMLParserBase.parseDocument(domParser, inputSource);
          } else {
            // Without validation the default parse is used, so the old assembler always gets a
            // Document whichever builder ran.
            doc = XMLParserBase.parseDocument(aReader);
          }

          paramPage.putObject("pyXMLRootNode", doc.getDocumentElement());
          paramPage.putObject("activityParamPage", aParam);

          if (oLog.isDebugEnabled()) {
            oLog.debug("Executing parse rule with OLD assembler.");
          }
          try
          {
            invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
          } finally {
            paramPage.remove("activityParamPage");
          }
        }
      }
      else {
        String parserType = rulePage.getString("pyParserType");
        if (parserType.equalsIgnoreCase("SAX"))
          SAXParserBase.parse(aThread, aReader, rulePage, aTargetPage);
        else
          XMLParserBase.parse(aThread, aReader, rulePage, aTargetPage);
      }
    }
  }

  /**
   * Text form with a caller parameter page. The StringReader is used only by the full-document,
   * old-assembler and compiled-parser branches; new assembly receives xmlData itself, so
   * responseCharset handling applies there.
   */
  public static void invokeXMLParseRuleWithParam(PRThread aThread, PublicAPI aStackPtr, String xmlData, String aRuleKeys, ClipboardPage aTargetPage, ParameterPage aParam)
    throws PRException
  {
    StringReader aReader = new StringReader(xmlData);
    ParameterPage paramPage = aStackPtr.getParameterPage();
    if (paramPage == null) {
      paramPage = new ParameterPage();
    }

    String namespace = aRuleKeys;
    String elemName = "";

    int pos = aRuleKeys.indexOf(32);

    if (pos > 0) {
      namespace = aRuleKeys.substring(0, pos);
      elemName = aRuleKeys.substring(pos + 1);
    }

    if ((elemName == null) || (elemName.length() == 0))
    {
      Document doc = XMLParserBase.parseDocument(aReader);
      invokeXMLParseRule(aThread, aStackPtr, doc.getDocumentElement(), namespace, elemName, aTargetPage);
    }
    else {
      ClipboardPage rulePage = lookupXMLParseRule(aThread, aTargetPage, namespace, elemName);
      if (isLegacyParseRule(rulePage))
      {
        if (!useOldParseRuleAssembly(aThread, namespace, elemName, aTargetPage))
        {
          paramPage.putObject("activityParamPage", aParam);
          try {
            invokeXMLParseRuleUsingNewAssemblyWithParam(aThread, aStackPtr, xmlData, rulePage.getString("pyNamespace"), rulePage.getString("pyElementName"), rulePage, aTargetPage, paramPage);
          }
          finally
          {
            paramPage.remove("activityParamPage");
          }
        }
        else
        {
          DocumentBuilder domParser = null;
          Document doc = null;
          if (decideIfValidating(aThread, rulePage, aTargetPage))
          {
            domParser = XMLParserBase.<DocumentBuilder>createValidatingParser(aThread, rulePage, aTargetPage);

            InputSource inputSource = new InputSource(aReader);

            doc = XMLParserBase.parseDocument(domParser, inputSource);
          } else {
            doc = XMLParserBase.parseDocument(aReader);
          }

          paramPage.putObject("pyXMLRootNode", doc.getDocumentElement());
          paramPage.putObject("activityParamPage", aParam);

          if (oLog.isDebugEnabled()) {
            oLog.debug("Executing parse rule with OLD assembler.");
          }
          try
          {
            invokeParseRuleUsingActivityAPI(aThread, aStackPtr, rulePage, aTargetPage, paramPage);
          } finally {
            paramPage.remove("activityParamPage");
          }
        }
      }
      else {
        String parserType = rulePage.getString("pyParserType");
        if (parserType.equalsIgnoreCase("SAX"))
          SAXParserBase.parse(aThread, aReader, rulePage, aTargetPage);
        else
          XMLParserBase.parse(aThread, aReader, rulePage, aTargetPage);
      }
    }
  }

  /**
   * Returns an instance of the compiled parser class named by pyJavaClassName, compiling it from
   * pyJavaStream when it is not yet loaded.
   */
  public static Object getXMLorSAXParserInstance(PRThread aThread, ClipboardPage rulePage)
    throws PRException
  {
    String javaClassName = rulePage.getString("pyJavaClassName");
    String javaStream = rulePage.getString("pyJavaStream");
    Class javaClass = null;

    // The read lock covers only the soft lookup, which may return null when the class is not
    // loaded.
    FileLockManager.readLock(javaClassName);
    try {
      javaClass = FunctionExecutionUtils.getDynamicClassSoft(javaClassName);
    } finally {
      FileLockManager.readUnlock(javaClassName);
    }

    if (javaClass == null)
    {
      // The write lock keyed by class name covers compile and load, so a reader of the same name
      // waits until the class is in place.
      FileLockManager.writeLock(javaClassName);
      try
      {
        StringBuffer logBuf = new StringBuffer();

        // Compiler output collected in logBuf goes into the error message when compilation fails.
        if (!PRServiceUtils.compileXMLParseRule(javaClassName, javaStream, logBuf)) {
          String msg = "Couldn't compile XML parser class " + javaClassName + ": " + logBuf;
          oLog.error(msg);
          throw new PRException(msg);
        }

        javaClass = FunctionExecutionUtils.getDynamicClass(javaClassName, true);

        if (javaClass == null) {
          String msg = "Couldn't load XML parser class " + javaClassName;
          oLog.error(msg);
          throw new PRException(msg);
        }
      }
      finally {
        FileLockManager.writeUnlock(javaClassName);
      }
    }

    try
    {
      // Uses the single-argument PRThread constructor that appendParseClassFooter generates; any
      // reflection failure is logged and wrapped as PRException.
      Constructor ctor = javaClass.getConstructor(new Class[] { PRThread.class });
      return ctor.newInstance(new Object[] { aThread });
    } catch (Exception e) {
      String msg = "Caught exception creating instance of XML parser class: " + javaClassName;
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }
  }

  /**
   * True when the trimmed pyJavaStream is empty, meaning the rule has no generated parser source.
   */
  private static boolean isLegacyParseRule(ClipboardPage rulePage)
  {
    String parseruleJavaStream = rulePage.getString("pyJavaStream").trim();

    return parseruleJavaStream.length() == 0;
  }

  /**
   * Evaluates the when rule pyEnableOldAssemblerForParseXmlRules against the target page, passing
   * elementName and namespace as parameters; a missing when rule is logged and counts as false.
   */
  private static boolean useOldParseRuleAssembly(PRThread aThread, String aNamespace, String aElemName, ClipboardPage aTargetPage)
  {
    boolean returnStatus = false;

    ParameterPage whenParamPage = new ParameterPage();
    try {
      whenParamPage.put("elementName", aElemName);
      whenParamPage.put("namespace", aNamespace);

      returnStatus = PREngineProvider.getExec()
        .evaluateWhenWithNoExistingContext((IPRThread)aThread, whenParamPage, aTargetPage, "pyEnableOldAssemblerForParseXmlRules");
    }
    catch (RuleNotFoundException rlf)
    {
      returnStatus = false;
      oLog.error("When rule pyEnableOldAssemblyForParseXmlRules", rlf);
    }

    return returnStatus;
  }
}
