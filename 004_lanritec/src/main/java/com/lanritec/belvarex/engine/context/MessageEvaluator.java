/*
 * Turns message descriptors into display text. A descriptor is either a message name followed by
 * tab-separated parameters, or a tab-led "[Class.property]key" reference like the one
 * packageNewStyleMessageParams builds. Plain names are read as Rule-Message instances through the
 * thread's database, and their {n} placeholders are filled from typed, locale-formatted
 * parameters; property references are resolved through DictionaryCache, and their {n} and {.prop}
 * placeholders are rendered by HTML property stream rules in getFormattedProperty. Lookups that
 * find nothing fall back to handleMissingRuleMessage, which synthesizes text and can record it as
 * a Log-UndefinedMessage. The mPerformingDBOp counter and the positional-parameter array are
 * unsynchronized instance fields shared by all of these paths.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessageEvaluator
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Corp.";
  /**
   * Registered with ModuleVersion when the class loads; the value it returns is kept as the
   * constant.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MessageEvaluator.java,v 1.23 2007/03/01 20:32:54 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(MessageEvaluator.class);
  private static final int MSG_NAME_MAX_LENGTH = 255;

  /**
   * Parameter type names compared with each pyType; Name and Number are the types whose raw values
   * skip locale formatting.
   */
  private static final String sMsgParmTypeName = "Name";
  private static final String sMsgParmTypeNumber = "Number";
  private static final String sMsgParmTypeText = "Text";
  private static final String sMsgParmTypeMessage = "Message";

  /**
   * Supplies the database, public API, dictionary and rule context that every lookup here uses;
   * getFormattedProperty casts it to PRThreadImpl.
   */
  private final PRThread mThread;
  /**
   * Nesting counter: while above zero, message lookups skip the database and missing messages are
   * not logged, so a database call made here cannot re-enter message lookup.
   */
  private int mPerformingDBOp = 0;

  /**
   * Maps a 1-based index string into mPositionalParameters, so "2" returns element 1. An index of
   * "0", an index past the end, or an array never filled gives "", and a non-numeric entry gives a
   * visible "*P...bad parameter!*" marker instead of throwing.
   */
  private String getPositionalParameter(String aEntry)
  {
    int idx = -1;
    try
    {
      idx = Integer.parseInt(aEntry);
    } catch(NumberFormatException nfe) {
      return "*P"+aEntry+" bad parameter!*";
    }
    idx--;
    return (mPositionalParameters != null && idx >= 0 && mPositionalParameters.length > idx) ? mPositionalParameters[idx] : "";
  }
  /**
   * Filled by extractPositionalParameters and read by getPositionalParameter; it holds the values
   * of the most recent extraction.
   */
  private String[] mPositionalParameters = null;

  /**
   * Splits aValue on tabs into mPositionalParameters and returns the first piece, recording each
   * piece's start and end in pooled int arrays that go back to IntArrayFactory before exit.
   * Example: "a\t\tc" gives starts 0,2,3 and ends 1,2,4, so the array becomes "a", "", "c"; a
   * string without tabs yields a single element.
   */
  private String extractPositionalParameters(String aValue)
  {
    int start=0, pos=0, idx=0;
    int[] starts = IntArrayFactory.acquire(10);
    int[] ends = IntArrayFactory.acquire(10);
    starts[idx] = 0;
    while((pos = aValue.indexOf("\t", start)) > -1){
      ends[idx] = pos;
      starts[++idx] = start = pos + 1;
    }
    ends[idx] = aValue.length();
    mPositionalParameters = new String[idx+1];
    int s, e, len;
    String result;
    // Walks the pieces from last to first; a zero-length piece becomes "" without a substring
    // call.
    while(idx>-1)
    {
      s = starts[idx];
      e = ends[idx];
      len = e - s;
      result = (len < 1) ? "":aValue.substring(s,e);
      mPositionalParameters[idx] = result;
      idx--;
    }
    IntArrayFactory.release(starts);
    IntArrayFactory.release(ends);
    return (mPositionalParameters != null && mPositionalParameters.length >= 1) ? mPositionalParameters[0] : "";
  }


  public MessageEvaluator(PRThread aThread)
  {
    mThread = aThread;
  }

  /**
   * This routine handles missing/bad user-supplied messages.
   * Messages are "synthesized" using their name/params with a leading "**".
   * @param aSeverity
   * @param aMessage
   * @param aMessageName
   * @param aMessageParms
   * @return the original message corresponding to the input
   */
  String getMessage(int aSeverity, String aMessage, String aMessageName,
                    String aMessageParms)
  {
    // A message already supplied is returned untouched; only a null message is built from its name
    // and parameters.
    if (aMessage == null) {
      // A null name becomes "", which makes the lookup return null, so the text is synthesized:
      // name null with parameters "x" gives "** \tx". With both name and parameters empty the
      // result is "".
      if (aMessageName != null && aMessageName.length() != 0 || aMessageParms != null && aMessageParms.length() != 0){
        if (aMessageName == null)
          aMessageName = "";
        aMessage = getRuleMessage(aMessageName, aMessageParms);
        if(aMessage == null)
          aMessage = handleMissingRuleMessage(null, aMessageName, aMessageParms, aSeverity, mThread.getDatabase());
      } else{
        aMessage = "";
    }
    }
    return (aMessage);
  }

  /**
   * Expands and returns the contents of aMessageDescriptors containing multiple
   * message strings.
   * @param aMessageDescriptors
   * @return String containing the expanded contents of aMessageDescriptors
   */
  public String getRuleMessage(List aMessageDescriptors)
  {
    // Each entry is a descriptor string, expanded with no dependency information. A newline is
    // added only once the buffer holds text, so leading entries that expand to "" add no blank
    // lines; a null or empty list gives "".
    if (aMessageDescriptors != null) {
      if (!aMessageDescriptors.isEmpty()){
        StringBuffer expandedRuleMessages = StringBufferFactory.acquire(1024);
        Iterator iter = aMessageDescriptors.iterator();
        while (iter.hasNext()){
          String message = getRuleMessage((String) iter.next(), (RuleDependencyInformation) null);
          if (expandedRuleMessages.length() > 0)
            expandedRuleMessages.append("\n");
          expandedRuleMessages.append(message);
        }
        String msg = StringBufferFactory.exchangeForString(expandedRuleMessages);
        return msg;
      }
    }
    return "";
  }

  /**
   * Unpacks aMsgDescr which can be a Rule message deref, if so, fetches an expanded
   * message accordingly.
   * @param aMsgDescr
   * @param aRuleInfo
   * @return String containing the expanded contents of aMsgDescr
   */
  public String getRuleMessage(String aMsgDescr, RuleDependencyInformation aRuleInfo)
  {
    int beginParms = aMsgDescr.indexOf('\t');
    String className = null;
    String fieldName = null;
    String expandedMsg = null;
    String msgParms;
    String msgName;
    // A descriptor that begins with a tab followed by '[' is the bracket form built by
    // packageNewStyleMessageParams; anything else is "name" or "name\tparams".
    if (beginParms == 0 && aMsgDescr.length() > 1 && aMsgDescr.charAt(1) == '['){
      // 0x5D is ']', which closes the class.property reference.
      int endFieldName = aMsgDescr.indexOf(0x5D);
      fieldName = aMsgDescr.substring(beginParms + 2, endFieldName);
      int pos;
      // Example: "\t[Cls.prop]Key\ta\t\t3" gives class "Cls", field "prop", name "Key" and params
      // "a\t\t3". A reference with no dot, or with only a leading dot (which is stripped), is
      // taken against @baseclass.
      if ((pos = fieldName.indexOf('.')) > 0){
        className = fieldName.substring(0, pos);
        fieldName = fieldName.substring(pos + 1);
      }else
      {
        if (pos == 0)
          fieldName = fieldName.substring(1);
        className = "@baseclass";
      }
      // Parameters begin at the first tab after ']'; without one, the name runs to the end of the
      // descriptor and the params stay null.
      beginParms = aMsgDescr.indexOf('\t', endFieldName);
      msgParms = null;
      if (beginParms > -1){
        msgParms = aMsgDescr.substring(beginParms + 1);
      } else
      {
        beginParms = aMsgDescr.length();
      }
      msgName = aMsgDescr.substring(endFieldName + 1, beginParms);
      expandedMsg = getRuleObjMessage(className, fieldName, msgName, msgParms, aRuleInfo);
    } else
    {
      if (beginParms > -1) {
        msgName = aMsgDescr.substring(0, beginParms);
        msgParms = aMsgDescr.substring(beginParms + 1);
      } else
      {
        msgName = aMsgDescr;
        msgParms = null;
      }
      expandedMsg = getRuleMessage(msgName, msgParms);
    }
    // An unresolved lookup is synthesized with severity 30. In the bracket form fieldName is set,
    // so the text gets no "** " prefix.
    if (expandedMsg == null)
      expandedMsg = handleMissingRuleMessage(fieldName, msgName, msgParms, 30, mThread.getDatabase());
    return expandedMsg;
  }

  /**
   * Retrieve the expanded rule message corresponding to aMessageName.
   * Fetch Rule-Message instance, if any, corresponding to aMessageName.
   * @param aMessageName
   * @param aMessageParms
   * @return String containing the expanded Rule message
   */
  private String getRuleMessage(String aMessageName, String aMessageParms){
    // Returns null when the name is empty or no Rule-Message could be read, leaving the caller to
    // synthesize text.
    Database db = mThread.getDatabase();
    if (aMessageName == null)
      throw new InvalidParameterException("aMessageName", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
    if (db == null)
      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
    // A tab inside the name overrides aMessageParms with the text after it.
    int beginParms = aMessageName.indexOf('\t');
    if (beginParms > -1){
      aMessageParms = aMessageName.substring(beginParms + 1);
      aMessageName = aMessageName.substring(0, beginParms);
    }
    if (aMessageName.length() == 0)
    {
      return null;
    } else
    {
      if(aMessageParms == null)
        aMessageParms = "";
      ClipboardPage msgPage = null;
      // The database is read only for names under 255 characters and only when no lookup or log
      // save of this evaluator is already running. The counter is raised around open so that a
      // message produced during the open skips the database instead of recursing, and the finally
      // restores it even when open throws. A DatabaseException is logged and treated as not found.
      if(aMessageName.length() < 255 && mPerformingDBOp == 0){
        StringMap keyPage = new HashStringMap();
        keyPage.putString("pxObjClass", "Rule-Message");
        keyPage.putString("pyMessageName", aMessageName);
        mPerformingDBOp++;
        try{
          msgPage = db.open(keyPage, false);
        } catch(DatabaseException e){
          oLog.error("Database error trying to retrieve message \""+aMessageName+" with the following parameters: "+aMessageParms, e);
          msgPage = null;
        } finally{
          mPerformingDBOp--;
        }
      }
      String formattedMessage;
      if (msgPage == null)
        formattedMessage = null;
      else{
        // Each pyMessageParms entry consumes part of the tab-separated input in order and yields
        // one value, so value n fills {n}. Example: types Name and Number with input "abc\t42"
        // give "abc" and "42", so "User {1} has {2}" becomes "User abc has 42".
        ClipboardProperty parmList = msgPage.getIfPresent("pyMessageParms");
        List parmValues = new ArrayList();
        int numParms = ((parmList == null)? 0 : parmList.size());
        int tabIsAt = -1;
        int beginParm = 0;
        for(int parmIdx = 1; parmIdx <= numParms; parmIdx++){
          String parmValue = "";
          ClipboardPage parmPage = parmList.getPageValue(parmIdx);
          String msgParmType = parmPage.getString("pyType");
          // While input remains, an entry with an empty pyType is skipped without adding a value,
          // which shifts later values down one place. "Text" takes all remaining input. "Message"
          // expands the next token as a nested message name, with the rest as its parameters, and
          // consumes everything. Any other type takes one token.
          if(beginParm < aMessageParms.length()){
            if ("".equals(msgParmType))
              continue;
            if ("Text".equals(msgParmType)){
              parmValue = aMessageParms.substring(beginParm);
              beginParm = aMessageParms.length();
            }else if ("Message".equals(msgParmType)){
              tabIsAt = aMessageParms.indexOf('\t', beginParm);
              String subMessageName, subParms;
              if (tabIsAt == -1){
                subMessageName = aMessageParms.substring(beginParm);
                subParms = null;
              } else{
                subMessageName = aMessageParms.substring(beginParm, tabIsAt);
                if (tabIsAt == aMessageParms.length() - 1)
                  subParms = null;
                else
                  subParms = aMessageParms.substring(tabIsAt + 1);
              }
              // The nested lookup runs after the counter is back to its earlier value, so it may
              // read the database too; a missing nested message is synthesized rather than left
              // null.
              parmValue = getRuleMessage(subMessageName, subParms);
              if (parmValue == null)
                parmValue = handleMissingRuleMessage(null, subMessageName, subParms, 30, db);
                beginParm = aMessageParms.length();
            }else {
              tabIsAt = aMessageParms.indexOf('\t', beginParm);
              if (tabIsAt >= 0){
                parmValue = aMessageParms.substring(beginParm, tabIsAt);
                beginParm = tabIsAt + 1;
              }else{
                parmValue = aMessageParms.substring(beginParm);
                beginParm = aMessageParms.length();
              }
              // Name and Number tokens are used as given. Other types go through
              // setLocaleMessageParams, which returns the token unchanged for a type it doesn't
              // handle or a value it can't parse.
              if(!msgParmType.equals(sMsgParmTypeName) && !msgParmType.equals(sMsgParmTypeNumber))
                parmValue = setLocaleMessageParams(msgParmType, parmValue, db);
            }
          }
          // An empty token, or an entry reached after the input ran out, takes the entry's
          // pyDefault, formatted for its type.
          if (parmValue.length() == 0)
          {
            parmValue = setLocaleMessageParams(msgParmType, parmPage.getString("pyDefault"), db);
          }
          parmValues.add(parmValue);
        }
        int startFrom = -1;
        String msgString = msgPage.getString("pyMessageText");
        StringBuffer msgBuffer = StringBufferFactory.acquire(512);
        int textStart = 0;
        // replace each {n} with the n-th (1-based) parameter value
        while((startFrom = msgString.indexOf('{', textStart)) > -1){
          msgBuffer.append(msgString.substring(textStart, startFrom));
          char indexChar = msgString.charAt(++startFrom);
          textStart = startFrom;
          // A '{' not followed by a digit is dropped, and scanning resumes at the next character.
          if (!Character.isDigit(indexChar))
            continue;
          int index = Character.getNumericValue(indexChar);
          // Digits accumulate into a decimal index, so "{12}" selects the twelfth value.
          while(Character.isDigit((indexChar = msgString.charAt(++startFrom))))
            index = index * 10 + Character.getNumericValue(indexChar);
          // Only a closing '}' completes the placeholder. An index of 0 or one beyond the list
          // removes the placeholder with nothing in its place; without '}', the digits stay in the
          // text because textStart still points at them.
          if (indexChar == '}'){
            if(index >= 1 && index <= parmValues.size())
              msgBuffer.append((String)parmValues.get(index - 1));
            textStart = startFrom + 1;
          }
        }
        msgBuffer.append(msgString.substring(textStart));
        formattedMessage = StringBufferFactory.exchangeForString(msgBuffer);
      }
      return formattedMessage;
    }
  }

  /**
   * Fetch the localized message for aFieldValue of the property aClassName.aFieldName
   * and expand the parameter and property references it contains.
   * @param aClassName
   * @param aFieldName
   * @param aFieldValue
   * @param aMessageParms
   * @param aRuleInfo
   * @return String  expanded message
   */
  public String getRuleObjMessage(String aClassName, String aFieldName, String aFieldValue, String aMessageParms, RuleDependencyInformation aRuleInfo)
  {
    // Returns null when the key is empty or no localized value is found, so the descriptor-level
    // getRuleMessage can synthesize text instead.
    Database db = mThread.getDatabase();
    PublicAPI tools = mThread.getPublicAPI();
    if (aClassName == null)
      throw new InvalidParameterException("aClassName","com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    if (aFieldName == null)
      throw new InvalidParameterException("aPropName", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    if (aFieldValue == null)
      throw new InvalidParameterException("aFieldValue", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    if (db == null)
      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    if (tools == null)
      throw new InvalidParameterException("getPublicAPI()", "com.lanritec.belvarex.engine.context.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "returned null");
    // As with plain messages, a tab in the key splits off parameters that override aMessageParms.
    int beginParms = aFieldValue.indexOf('\t');
    if (beginParms > -1){
      aMessageParms = aFieldValue.substring(beginParms + 1);
      aFieldValue = aFieldValue.substring(0, beginParms);
    }
    if (aFieldValue.length() == 0)
    {
      return null;
    } else
    {
      // The parameters are split into mPositionalParameters here so that the {n} placeholders
      // below can read them.
      if (aMessageParms != null && aMessageParms.length() > 0)
        extractPositionalParameters(aMessageParms);
      String output = null;
      String formattedMessage = null;
      // Same guard as the Rule-Message lookup: short keys only, and no lookup or log save already
      // in progress.
      if(aFieldValue.length() < 255 && mPerformingDBOp == 0){
        output = DictionaryCache.getLocalizedValue(aClassName, aFieldName, aFieldValue, aRuleInfo);
      }
      if (output != null)
      {
        int len = output.length();
        StringBuffer msg = StringBufferFactory.acquire(len * 2);
        int start = 0;
        int pos = -1, end = 0;
        int ofs = 2;
        boolean isParameter;
        // {n} refers to a positional parameter, {.prop} to a property; an optional
        // stream name may follow after a space
        do {
          // Each pass finds the next '{' after the previous directive; a brace followed by '.'
          // starts a property reference, anything else a positional one. Text from start up to the
          // brace is copied and the directive is replaced. When no closing '}' remains, the rest
          // of the text is copied and the loop ends. Example: "Hi {1}!" with params "Bob" gives
          // pos 3 and end 5, copies "Hi ", formats "Bob", then appends "!".
          isParameter = false;
          pos = StringUtils.indexOfEsc(output, '{', end);
          if(pos > -1 && output.charAt(pos + 1) != '.'){
            isParameter = true;
            ofs = 1;
            }
          end = -1;
          // pos is moved past '{' here, so the copy below stops at pos - 1 to leave the brace out.
          if(pos > -1 && pos + ofs < len)
            end = StringUtils.indexOfEsc(output, '}', ++pos);
          if(end > -1){
            msg.append(output.substring(start, pos - 1));
            start = end + 1;
            String directive = null;
            String formatter = null;
            // A space inside the braces splits off a stream name to format with: "{.prop Fmt}"
            // gives directive ".prop" and formatter "Fmt".
            int hasFormatter = output.indexOf(" ", pos);
            if(hasFormatter > -1 && hasFormatter < end){
              formatter = output.substring(hasFormatter+1,end);
              end = hasFormatter;
            }
            String value = "";
            directive = output.substring(pos, end);
            if(directive.length() > 0){
              ClipboardProperty prop = null;
              // A positional value is placed in .pyLabel of a new @baseclass page so it is
              // formatted through the same property path as a real property.
              if(isParameter){
                ClipboardPage parentPage = tools.createPage("@baseclass", "");
                parentPage.putString(".pyLabel", getPositionalParameter(directive));
                prop = parentPage.getProperty(".pyLabel");
              } else{
                prop = tools.getProperty(directive);
              }
              // Without a formatter, the stream name comes from the dictionary entry for the
              // property.
              if(formatter == null) {
                value = getFormattedString(prop);
              } else{
                value = getFormattedString(prop, formatter);
              }
            }
            msg.append(value);
          } else{
            msg.append(output.substring(start));
          }
        } while(end > -1);
        formattedMessage = StringBufferFactory.exchangeForString(msg);
      }
      return formattedMessage;
    }
  }

  /**
   * Fetch the expanded message corresponding to aKey, or aKey itself
   * if no message is found.
   * @param aKey
   * @param aDb
   * @return the expanded message corresponding to aKey
   */
  public String getLocalizedText(String aKey, Database aDb)
  {
    // Falls back to the whole key, parameters included, when no Rule-Message matches; the lookup
    // uses the thread's database rather than aDb.
    int beginParms = aKey.indexOf('\t');
    String msgName;
    String msgParms;
    if (beginParms > -1){
      msgName = aKey.substring(0, beginParms);
      msgParms = aKey.substring(beginParms + 1);
    } else{
      msgName = aKey;
      msgParms = null;
    }
    String expandedMsg = getRuleMessage(msgName, msgParms);
    if (expandedMsg == null)
      expandedMsg = aKey;
    return expandedMsg;
  }


/**
 * This routine handles missing/bad user-supplied rule messages.
 * Messages are "synthesized" using their name/params and recorded
 * in Log-UndefinedMessage when logging of missing messages is enabled.
 * @param aFieldName
 * @param aMessageName
 * @param aMessageParms
 * @param aSeverity
 * @param aDB
 * @return the original message corresponding to the input
 */
private String handleMissingRuleMessage(String aFieldName, String aMessageName, String aMessageParms, int aSeverity, Database aDB)
{
  // Plain messages get a "** " prefix; bracket-form messages, which pass a field name, do not.
  // Example: name "Missing", params "x" and no field give "** Missing\tx".
  StringBuffer message = StringBufferFactory.acquire(10241);
  if (aFieldName == null)
    message.append("** ");
  message.append(aMessageName);
  int beginParms = aMessageName.indexOf('\t');
  if (beginParms > -1){
    aMessageParms = aMessageName.substring(beginParms + 1);
    aMessageName = aMessageName.substring(0, beginParms);
  }
  if (aMessageParms != null && aMessageParms.length() != 0)
    message.append("\t").append(aMessageParms);
  // With no name, the parameters serve as the logged name. If both are absent, a severity of 0 or
  // below returns the text unlogged, and a higher severity logs it under "<blank message>".
  if (aMessageName == null || aMessageName.length() == 0)
    aMessageName = aMessageParms;
  String msg = StringBufferFactory.exchangeForString(message);
  if (aMessageName == null) {
    if (aSeverity <= 0)
      return msg;
    aMessageName = "<blank message>";
  }
  // Logging needs the global switch in ProcessingStatusImpl and no database work of this evaluator
  // already running. The counter is raised during the save so that messages produced by the save
  // are not logged again. The synthesized text is returned whether or not the save succeeds.
  if (ProcessingStatusImpl.gLogMissingMessages && mPerformingDBOp == 0)
  {
    ClipboardPage logPage = ClipboardPageFactory.acquire();
    logPage.putString("pxObjClass", "Log-UndefinedMessage");
    logPage.putString("pxMessageName", aMessageName);
    logPage.putString("pxMessageDescr", msg);
    logPage.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
    if (oLog.isDebugEnabled())
      oLog.debug((new StringBuilder()).append("recording undefined message with name: ").append(aMessageName).toString());
    try
    {
      mPerformingDBOp++;
      aDB.save(logPage, false, false);
      return msg;
    } catch(DatabaseException e)
    {
      oLog.error("Could not save Log-UndefinedMessage with name: \"" + aMessageName + "\" and description: \"" + msg + "\".  error: " + e.getMessage());
      return msg;
    } finally {
      mPerformingDBOp--;
    }
  } else
  {
    return msg;
  }
}

/**
 * Redetermine parameters according to locale and
 * associate the new values with aParamName.
 * @param aParamName
 * @param aParamValue
 * @param aDb
 * @return the redetermined parameter
 */
private String setLocaleMessageParams(String aParamName, String aParamValue, Database aDb)
{
  // Reformats a raw parameter for display according to its type name. Date and Time are parsed
  // from internal form and formatted in GMT, DateTime is formatted without a fixed zone, the
  // numeric types are parsed and reformatted, and Localized_Name is looked up as a message key.
  String value = "";
  if (aParamName.equals("Date")){
    Date parseDate = PRDateFormat.parseInternalDate(aParamValue);
    if (parseDate != null)
      value = PRDateFormat.format(null, "GMT", "\tdate_default", parseDate);
    else
      oLog.error((new StringBuilder()).append("The date entered: ").append(aParamValue).append(" is in a format which is not supported").toString());
  } else
  if (aParamName.equals("Time")){
    Date parseTime = PRDateFormat.parseInternalTime(aParamValue);
    if (parseTime != null)
      value = PRDateFormat.format(null, "GMT", "\ttime_default", parseTime);
    else
      oLog.error((new StringBuilder()).append("The time entered: ").append(aParamValue).append(" is in a format which is not supported").toString());
  } else
  if (aParamName.equals("DateTime")){
    Date parseDateTime = PRDateFormat.parseInternalDateTime(aParamValue);
    if (parseDateTime != null)
      value = PRDateFormat.format(null, null, "\tdatetime_default", parseDateTime);
    else
      oLog.error((new StringBuilder()).append("The date time entered: ").append(aParamValue).append(" is in a format which is not supported").toString());
  } else
  if (aParamName.equals("Integer")){
    try
    {
      value = PRNumberFormat.format(null, "\tinteger_default", false, null, PRNumberFormat.parseLocalizedAsInteger(null, aParamValue));
    } catch(NumberFormatException e)
    {
      value = "";
      oLog.error((new StringBuilder()).append("NumberFormatException: ").append(aParamValue).append(" is not a valid Integer").toString());
    }
  } else
  if (aParamName.equals("Decimal")){
    try
    {
      value = PRNumberFormat.format(null, "\tdecimal_default", false, null, PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
    } catch(NumberFormatException e)
    {
      value = "";
      oLog.error((new StringBuilder()).append("NumberFormatException: ").append(aParamValue).append(" is not a valid Decimal").toString());
    }
  } else
  if (aParamName.equals("Decimal_with_Currency")){
    try
    {
      value = PRNumberFormat.format(null, "\tcurrency_default", false, null, PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
    } catch(NumberFormatException e)
    {
      value = "";
      oLog.error((new StringBuilder()).append("NumberFormatException: ").append(aParamValue).append(" is not a valid parameter").toString());
    }
  } else
  if (aParamName.equals("Localized_Name"))
    value = getLocalizedText(aParamValue, aDb);
  // A failed parse or an unhandled type leaves value empty, so the original text is returned.
  if (value.length() == 0)
    return aParamValue;
  else
    return value;
}

  /**
   * Get the formatted string for a given html stream.
   * @param aProp
   * @param aStreamName
   * @return The formatted string as a String
   */
  private String getFormattedString( ClipboardProperty aProp, String aStreamName)
  {
    // Used when a {...} directive names its own stream after a space.
    String formattedString = getFormattedProperty(aProp, aStreamName);
    return formattedString;
  }

  /**
   * Get formatted string.  This method gets a formatted string of the provided property
   * using the stream name that the dictionary associates with it.
   * @param aProp
   * @return formatted String
   */
  private String getFormattedString(ClipboardProperty aProp)
  {
    // The dictionary chooses the stream; getDictionary is cast to DictionaryImpl to reach
    // getStreamName.
    String streamName =  ((DictionaryImpl) mThread.getDictionary()).getStreamName(aProp);
    String formattedString = getFormattedProperty(aProp, streamName);
    return formattedString;
  }

  public String getFormattedProperty(ClipboardProperty aProperty, String aStreamSpec)
  {
    // With no stream name, the property's plain string value is returned and no rule runs.
    PublicAPI tools = mThread.getPublicAPI();
    if (aStreamSpec == null || aStreamSpec.length() == 0)
      return aProperty.getStringValue();
    // The current rule context is saved first so that the finally block can restore it, whatever
    // the stream execution leaves behind.
    Executable previousContext = ((PRThreadImpl) mThread).retrieveContext();
    PRStackFrame stackFrame = null;
    try
    {
      // A null property returns null inside the try, so the context is still restored.
      if (aProperty == null)
        return null;
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Property");
      keys.putString("pyStreamName", aStreamSpec);
      keys.putString("pzInput", "NoInput");
      // The frame label reads "getStream spec:spec"; the pooled buffer is released once the label
      // string is taken.
      StringBuffer label = StringBufferFactory.acquire(68);
      label.append("getStream ").append(aStreamSpec);
      label.append(':').append(aStreamSpec);
      stackFrame = ((PegaAPI)tools).pushStackFrame(label.substring(0, label.length()), null, tools.getPrimaryPage(), true, false);
      StringBufferFactory.release(label);
      label = null;
      StreamBuilderTools context = new StreamBuilderTools(((PRThreadImpl) mThread).retrieveContext());
      // The stream rule is fetched by class Rule-HTML-Property, stream name and pzInput "NoInput",
      // then run in output mode with the property as the active one; the rendered text is read
      // back from the context.
      StreamBuilder thisBuilder = (StreamBuilder) FUAManager.get(context, keys, "Stream");
      context.putActive(aProperty);
      context.setModeInput(false);
      thisBuilder.execute();
      String result = context.getCurrentStream();
      mThread.saveRuleImpl(keys, thisBuilder);
      return result;
    }
    catch(FirstUseAssemblerException fuaEx)
    {
      // An assembly failure is rethrown with a "failedtoformat\tproperty" descriptor, the same
      // name-tab-parameters form this class expands.
      StringBuffer msg = StringBufferFactory.acquire();
      msg.append("failedtoformat\t").append(aProperty);
      throw new PRRuntimeException(StringBufferFactory.exchangeForString(msg), fuaEx);
    } finally
    {
      ((PRThreadImpl) mThread).updateContext(previousContext);
      // The frame is popped only if it was pushed, and only after the context is restored.
      if(stackFrame != null)
        ((PegaAPI)tools).popStackFrame(stackFrame, false);
    }
  }

  /**
   * Builds the "\t[Class.Prop]Name\tp1\tp2..." descriptor that getRuleMessage(String,
   * RuleDependencyInformation) takes apart; null parameters become empty slots. Example: ("Cls",
   * "prop", "Key", {"a", null, 3}) gives "\t[Cls.prop]Key\ta\t\t3".
   */
  public static String packageNewStyleMessageParams(String aClass, String aProperty, String aMsgName, Object[] aMsgParams)
  {

  StringBuffer message = StringBufferFactory.acquire(60 * 1024 + 1);
  message.append("\t[").append(aClass).append(".").append(aProperty).append("]").append(aMsgName);
  for (int paramIdx = 0; paramIdx < aMsgParams.length; paramIdx++)
  {
    Object element = aMsgParams[paramIdx];
    message.append('\t').append(element == null ? "" : element);
  }

  return StringBufferFactory.exchangeForString(message);
  }

  /**
   * True while a lookup, a log save or a caller-requested disable is in effect.
   */
  public boolean isRuleMessageDisabled()
  {
    return mPerformingDBOp > 0;
  }
   
  /**
   * Calls nest: each true raises the counter and each false lowers it, never below zero, so
   * message lookup resumes only after every true has a matching false.
   */
  public void setDisableRuleMessage(boolean aValue)
  {
    if(aValue)
      mPerformingDBOp++;
    else if(mPerformingDBOp > 0)
      mPerformingDBOp--;
  }
}
