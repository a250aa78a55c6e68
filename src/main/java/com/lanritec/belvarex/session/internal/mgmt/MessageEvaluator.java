/*
 * Expands message descriptors into display text by looking up Rule-Message records through the
 * thread's database and filling their {n} placeholders from tab-separated parameter strings. It
 * also expands localized field values from the conclusion cache, where {n} takes a positional
 * parameter and {.prop stream} formats a clipboard property through a generated stream rule. The
 * public getRuleMessage and getMessage overloads parse the descriptor forms "(Class)Name",
 * "Name\tparms" and "\t[Class.Field]Value\tparms", then hand off to the private lookup or to
 * getRuleObjMessage. When nothing is found, handleMissingRuleMessage returns the raw name and
 * parameters and may record the miss. The mPerformingDBOp counter is shared by every path, so
 * lookups and logging started while a database call is already under way are skipped.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessageEvaluator
  implements IMessageEvaluator
{
  private static final String VERSION = ModuleVersion.register("$Id: MessageEvaluator.java 119271 2015-01-06 20:33:14Z devuser $");

  private static final LogHelper oLog = new LogHelper(MessageEvaluator.class);

  private static final int MSG_NAME_MAX_LENGTH = 255;

  private static final String sMsgParmTypeName = "Name";
  private static final String sMsgParmTypeNumber = "Number";
  private static final String sMsgParmTypeText = "Text";
  private static final String sMsgParmTypeMessage = "Message";
  private static final String sMsgParmTypeRaw = "Raw";

  /**
   * Thread that supplies the database, requestor, public API, dictionary and execution context
   * used by every lookup and formatting step.
   */
  private final PRThread mThread;

  // Non-zero while a database operation is running; suppresses nested rule message lookups and logging
  private int mPerformingDBOp = 0;

  /**
   * Tab-separated fields of the most recent parameter string that extractPositionalParameters
   * split, kept between calls so that getPositionalParameter can read them while getRuleObjMessage
   * expands {n} references.
   */
  private String[] mPositionalParameters = null;

  /**
   * Maps a 1-based text index to a stored field: "2" reads entry 1, "0" or an index past the end
   * gives "", and non-numeric text gives an inline error marker in place of a value.
   */
  private String getPositionalParameter(String aEntry)
  {
    int idx = -1;
    try
    {
      idx = Integer.parseInt(aEntry);
    }
    catch (NumberFormatException nfe)
    {
      return "*P" + aEntry + " bad parameter!*";
    }
    idx--;
    return (this.mPositionalParameters != null) && (idx >= 0) && (this.mPositionalParameters.length > idx) ? this.mPositionalParameters[idx] : "";
  }

  /**
   * Splits aValue on tabs into mPositionalParameters by recording each field's start and end
   * offsets. For example, "a\tb\t" gives starts {0,2,4} and ends {1,3,4}, so the fields are "a",
   * "b" and "". The offset arrays come from IntArrayFactory and are released before returning.
   */
  private String extractPositionalParameters(String aValue)
  {
    int[] starts = IntArrayFactory.acquire(10);
    int[] ends = IntArrayFactory.acquire(10);
    int start = 0;int pos = 0;int idx = 0;

    starts[idx] = 0;
    while ((pos = aValue.indexOf("\t", start)) > -1) {
      ends[idx] = pos;
      start = pos + 1;
      // The arrays grow by doubling before starts[++idx] is written, so the next start offset
      // always fits. The ends write for that field happens on a later pass, when idx is already
      // below the length.
      if (idx >= starts.length-1) {
        int[] startTempArray = IntArrayFactory.acquire(2 * starts.length);
        System.arraycopy(starts, 0, startTempArray, 0, starts.length);
        IntArrayFactory.release(starts);
        starts = startTempArray;
        int[] endTempArray = IntArrayFactory.acquire(2 * ends.length);
        System.arraycopy(ends, 0, endTempArray, 0, ends.length);
        IntArrayFactory.release(ends);
        ends = endTempArray;
      }
      starts[(++idx)] = start;
    }

    // The last field runs to the end of the string, so input with no tab yields a single field
    // that holds the whole value.
    ends[idx] = aValue.length();
    this.mPositionalParameters = new String[idx + 1];

    // Fills the array from the last field back to the first. A zero-length span becomes "", which
    // also covers the field after a trailing tab.
    while (idx > -1) {
      int s = starts[idx];
      int e = ends[idx];
      int len = e - s;
      String result = len < 1 ? "" : aValue.substring(s, e);
      this.mPositionalParameters[idx] = result;
      idx--;
    }
    IntArrayFactory.release(starts);
    IntArrayFactory.release(ends);
    return (this.mPositionalParameters == null) || (this.mPositionalParameters.length < 1) ? "" : this.mPositionalParameters[0];
  }

  public MessageEvaluator(PRThread aThread)
  {
    this.mThread = aThread;
  }

  /**
   * A non-null aMessage is returned as given, and no name plus no parameters gives "". Otherwise
   * the stored message is looked up, and if that returns null the caller's severity decides how
   * the miss is handled.
   */
  public String getMessage(int aSeverity, String aMessage, String aMessageName, String aMessageParms)
  {
    if (aMessage != null) {
      return aMessage;
    }
    if (((aMessageName == null) || (aMessageName.length() == 0)) && ((aMessageParms == null) || (aMessageParms.length() == 0)))
    {
      aMessage = "";
    } else {
      // Parms without a name are looked up under an empty name, which falls back to the parms.
      if (aMessageName == null) {
        aMessageName = "";
      }
      String messageClass = null;
      String messageName = aMessageName;
      // A "(Class)" prefix names the class to look the message under. For "(MyClass)Hello" the
      // class becomes "MyClass" and the name becomes "Hello".
      if (aMessageName.startsWith("(")) {
        int suffixIndex = aMessageName.indexOf(")");
        messageClass = aMessageName.substring(1, suffixIndex);
        messageName = aMessageName.substring(suffixIndex + 1);
      }
      aMessage = getRuleMessage(messageName, aMessageParms, messageClass);
      if (aMessage == null) {
        aMessage = handleMissingRuleMessage(null, messageName, aMessageParms, aSeverity, this.mThread.getDatabase());
      }
    }
    return aMessage;
  }

  /**
   * Expands each descriptor in the list and joins the results with "\n". An empty or null list
   * gives "".
   */
  public String getRuleMessage(List aMessageDescriptors)
  {
    if ((aMessageDescriptors == null) || (aMessageDescriptors.isEmpty()))
    {
      return "";
    }

    StringBuilder expandedRuleMessages = StringBuilderFactory.acquire(1024);
    Iterator iter = aMessageDescriptors.iterator();
    boolean isShowMeValidationEnabled = ((IPRRequestor)this.mThread.getRequestor()).isShowMeValidationEnabled();
    while (iter.hasNext())
    {
      String msgDescr = (String)iter.next();
      String messageKey = "";
      if (isShowMeValidationEnabled)
      {
        // When show-me validation is on, a trailing "|key" is removed before expansion, but only
        // if the key passes isValidPzInsKey. Any other text after '|' stays part of the
        // descriptor.
        int messageKeyPos = msgDescr.lastIndexOf("|");
        if (messageKeyPos > -1)
        {
          messageKey = msgDescr.substring(messageKeyPos + 1);

          if (isValidPzInsKey(messageKey))
          {
            msgDescr = msgDescr.substring(0, messageKeyPos);
          }
        }
      }
      String message = getRuleMessage(msgDescr, (RuleDependencyInformation)null);

      if (expandedRuleMessages.length() > 0)
      {
        expandedRuleMessages.append("\n");
      }
      expandedRuleMessages.append(message);
      // The stripped key is appended again after the expanded text, so each output line keeps the
      // key it came with.
      if ((isShowMeValidationEnabled) && (isValidPzInsKey(messageKey)))
      {
        expandedRuleMessages.append("|").append(messageKey);
      }
    }
    String msg = StringBuilderFactory.exchangeForString(expandedRuleMessages);
    return msg;
  }

  public String getRuleMessage(String aMsgDescr, RuleDependencyInformation aRuleInfo)
  {
    return getRuleMessage(aMsgDescr, aRuleInfo, null);
  }

  public String getRuleMessage(String aMsgDescr, RuleDependencyInformation aRuleInfo, String messageClass)
  {
    return getRuleMessage(aMsgDescr, aRuleInfo, messageClass, false);
  }
  /**
   * Parses one descriptor and delegates: the field-reference form goes to getRuleObjMessage, and
   * anything else goes to the private Rule-Message lookup. A null or empty result falls back to
   * handleMissingRuleMessage with severity 30, except that an empty result is kept when
   * aReturnEmptyForLocalisedString is true.
   */
  public String getRuleMessage(String aMsgDescr, RuleDependencyInformation aRuleInfo, String messageClass, boolean aReturnEmptyForLocalisedString)
  {
    if (aMsgDescr.startsWith("("))
    {
      int messageClassDelimiterSuffixIndex = aMsgDescr.indexOf(")");
      // An explicit messageClass argument takes precedence over a "(Class)" prefix, but the prefix
      // is still removed from the descriptor.
      if (messageClass == null) {
        messageClass = aMsgDescr.substring(1, messageClassDelimiterSuffixIndex);
      }
      aMsgDescr = aMsgDescr.substring(messageClassDelimiterSuffixIndex + 1);
    }

    int pos = 0;
    int beginParms = aMsgDescr.indexOf(9);
    int endFieldName = 0;
    String className = null;
    String fieldName = null;
    String msgName = null;
    String msgParms = null;
    String expandedMsg = null;

    // A leading tab followed by '[' introduces a field value reference: \t[Class.Field]Value\tparms
    if ((beginParms == 0) && (aMsgDescr.length() > 1) && (aMsgDescr.charAt(1) == '['))
    {
      // For "\t[Foo.Status]Open\tx", the text between "\t[" and ']' is "Foo.Status", the message
      // name is "Open" and the parameters are "x".
      endFieldName = aMsgDescr.indexOf(93);
      fieldName = aMsgDescr.substring(beginParms + 2, endFieldName);

      // A dot after the first character splits class from field. A leading dot (".Status") or no
      // dot at all uses "@baseclass" as the class, dropping the dot when present.
      if ((pos = fieldName.indexOf(46)) > 0)
      {
        className = fieldName.substring(0, pos);
        fieldName = fieldName.substring(pos + 1);
      }
      else
      {
        if (pos == 0)
        {
          fieldName = fieldName.substring(1);
        }
        className = "@baseclass";
      }
      // Parameters are searched for only after the closing bracket. Without a tab the field value
      // runs to the end and the parameters stay null.
      beginParms = aMsgDescr.indexOf(9, endFieldName);
      if (beginParms > -1)
      {
        msgParms = aMsgDescr.substring(beginParms + 1);
      }
      else
      {
        beginParms = aMsgDescr.length();
        msgParms = null;
      }
      msgName = aMsgDescr.substring(endFieldName + 1, beginParms);
      expandedMsg = getRuleObjMessage(className, fieldName, msgName, msgParms, aRuleInfo);
    }
    else
    {
      if (beginParms > -1)
      {
        msgName = aMsgDescr.substring(0, beginParms);
        msgParms = aMsgDescr.substring(beginParms + 1);
      }
      else
      {
        msgName = aMsgDescr;
        msgParms = null;
      }
      expandedMsg = getRuleMessage(msgName, msgParms, messageClass);
    }
    if ((expandedMsg == null) || ((expandedMsg.length() == 0) && (!aReturnEmptyForLocalisedString)))
    {
      expandedMsg = handleMissingRuleMessage(fieldName, msgName, msgParms, 30, this.mThread.getDatabase());
    }
    return expandedMsg;
  }

  /**
   * Returns null when the name is empty, or when no record was opened because the name is 255
   * characters or longer, a database operation is already running, or the open failed. A null name
   * or a missing database throws InvalidParameterException.
   */
  private String getRuleMessage(String aMessageName, String aMessageParms, String messageClass)
  {
    Database db = this.mThread.getDatabase();

    if (aMessageName == null) {
      throw new InvalidParameterException("aMessageName", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
    }

    if (db == null) {
      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleMessage(String, String, Database)", "cannot be null");
    }

    // A tab inside the name moves the text after it into the parameters and overrides any
    // parameters that were passed in.
    int beginParms = aMessageName.indexOf(9);
    if (beginParms > -1)
    {
      aMessageParms = aMessageName.substring(beginParms + 1);
      aMessageName = aMessageName.substring(0, beginParms);
    }

    if (aMessageName.length() == 0) {
      return null;
    }
    if (aMessageParms == null) {
      aMessageParms = "";
    }
    ClipboardPage msgPage = null;
    // Skipped while mPerformingDBOp is non-zero, which stops a lookup that starts during another
    // database call from recursing into the database.
    if ((aMessageName.length() < 255) && (this.mPerformingDBOp == 0)) {
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keyPage = smFactory.acquire();
      keyPage.putString("pxObjClass", "Rule-Message");
      keyPage.putString("pyClassName", StringUtils.isBlank(messageClass) ? "@baseclass" : messageClass);
      keyPage.putString("pyMessageName", aMessageName);
      // The counter is raised around the open and lowered in the finally block, so it is restored
      // even when the open fails. The pooled key map is also returned there.
      this.mPerformingDBOp += 1;
      try {
        msgPage = db.open(keyPage, false);
      }
      catch (DatabaseException e) {
        oLog.error("Database error trying to retrieve message \"" + aMessageName + " with the following parameters: " + aMessageParms, e);

        msgPage = null;
      } finally {
        smFactory.release(keyPage);
        this.mPerformingDBOp -= 1;
      }
    }

    String formattedMessage;

    if (msgPage == null)
    {
      formattedMessage = null;
    }
    else
    {
      ClipboardProperty parmList = msgPage.getIfPresent("pyMessageParms");
      List parmValues = new ArrayList();

      int numParms = parmList == null ? 0 : parmList.size();
      int tabIsAt = -1;
      int beginParm = 0;

      // Reads the record's pyMessageParms entries in 1-based order, consuming aMessageParms from
      // left to right. beginParm marks the start of the input that has not been consumed yet.
      for (int parmIdx = 1; parmIdx <= numParms; parmIdx++)
      {
        String parmValue = "";

        ClipboardPage parmPage = parmList.getPageValue(parmIdx);
        String msgParmType = parmPage.getString("pyType");

        if (beginParm < aMessageParms.length())
        {
          // While input remains, a parameter with a blank type is left out of parmValues
          // altogether, so later {n} indexes refer to the shortened list.
          if (msgParmType.equals(""))
            continue;

          // A Raw parameter takes all remaining input, tabs included, so no later parameter gets
          // input text and each one falls back to its pyDefault.
          if (msgParmType.equals("Raw"))
          {
            parmValue = aMessageParms.substring(beginParm);
            beginParm = aMessageParms.length();
          }
          else if (msgParmType.equals("Message"))
          {
            // A Message parameter treats the next field as a sub-message name and the rest as its
            // parameters. The sub-message is expanded recursively, or turned into its raw
            // descriptor if it is not found.
            tabIsAt = aMessageParms.indexOf(9, beginParm);
            String subMessageName;
            String subParms;
            if (tabIsAt == -1)
            {
              subMessageName = aMessageParms.substring(beginParm);
              subParms = null;
            }
            else
            {
              subMessageName = aMessageParms.substring(beginParm, tabIsAt);
              if (tabIsAt == aMessageParms.length() - 1)
              {
                subParms = null;
              }
              else
              {
                subParms = aMessageParms.substring(tabIsAt + 1);
              }
            }
            parmValue = getRuleMessage(subMessageName, subParms, messageClass);
            if (parmValue == null)
            {
              parmValue = handleMissingRuleMessage(null, subMessageName, subParms, 30, db);
            }

            // Moves past the sub-message name and as many fields as the sub-message declares, so
            // the parent's next parameter starts after the ones the sub-message used.
            beginParm += getNextParameterIndex(subMessageName, aMessageParms.substring(beginParm), messageClass);
          }
          else
          {
            // Any other type takes one tab-delimited field. Name and Number values are used as
            // given, while other types go through locale formatting.
            tabIsAt = aMessageParms.indexOf(9, beginParm);
            if (tabIsAt >= 0) {
              parmValue = aMessageParms.substring(beginParm, tabIsAt);
              beginParm = tabIsAt + 1;
            } else {
              parmValue = aMessageParms.substring(beginParm);
              beginParm = aMessageParms.length();
            }

            if ((!msgParmType.equals("Name")) && (!msgParmType.equals("Number")))
            {
              parmValue = setLocaleMessageParams(msgParmType, parmValue, db);
            }
          }
        }

        // A parameter that is still empty, whether from empty input or exhausted input, uses the
        // record's pyDefault after the same locale formatting.
        if (parmValue.length() == 0)
        {
          parmValue = setLocaleMessageParams(msgParmType, parmPage.getString("pyDefault"), db);
        }

        parmValues.add(parmValue);
      }

      // Replace {n} placeholders in the message text with the 1-based parameter values
      int startFrom = -1;
      int textStart = 0;
      String msgString = msgPage.getString("pyMessageText");
      StringBuilder msgBuffer = StringBuilderFactory.acquire(512);
      // Scans pyMessageText for '{' followed by digits and '}', appending the literal text between
      // placeholders. For text "Hello {1}, {3}" with values ["Ann"], the result is "Hello Ann, "
      // because {3} is out of range and removed.
      while ((startFrom = msgString.indexOf(123, textStart)) > -1)
      {
        msgBuffer.append(msgString.substring(textStart, startFrom));
        char indexChar = msgString.charAt(++startFrom);
        textStart = startFrom;
        if (!Character.isDigit(indexChar)) {
          continue;
        }
        int index = Character.getNumericValue(indexChar);
        while (Character.isDigit(indexChar = msgString.charAt(++startFrom)))
        {
          index = index * 10 + Character.getNumericValue(indexChar);
        }
        // When the digits are not closed by '}', textStart stays just after the '{', so the digits
        // remain in the output as plain text.
        if (indexChar == '}')
        {
          if ((index > 0) && (index <= parmValues.size()))
          {
            msgBuffer.append((String)parmValues.get(index - 1));
          }
          textStart = startFrom + 1;
        }
      }

      // Appends the text after the last placeholder, or the whole message text when it has none.
      msgBuffer.append(msgString.substring(textStart));

      formattedMessage = StringBuilderFactory.exchangeForString(msgBuffer);
    }
    return formattedMessage;
  }

  /**
   * Gives the offset into aMessageParms just past a sub-message's name and its declared
   * parameters. With two declared parameters and input "Sub\ta\tb\tc", the three tabs put the
   * result at 8, where "c" begins.
   */
  private int getNextParameterIndex(String aMessageName, String aMessageParms, String messageClass)
  {
    ClipboardPage msgPage = null;

    if ((aMessageName.length() < 255) && (this.mPerformingDBOp == 0)) {
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap keyPage = smFactory.acquire();
      keyPage.putString("pxObjClass", "Rule-Message");
      keyPage.putString("pyClassName", StringUtils.isBlank(messageClass) ? "@baseclass" : messageClass);
      keyPage.putString("pyMessageName", aMessageName);
      this.mPerformingDBOp += 1;
      try {
        msgPage = this.mThread.getDatabase().open(keyPage, false);
      }
      catch (DatabaseException e) {
        oLog.error("Database error trying to retrieve message", e);

        msgPage = null;
      }
      finally
      {
        smFactory.release(keyPage);
        this.mPerformingDBOp -= 1;
      }
    }

    int tabAtindex = 0;
    // When the sub-message cannot be opened, or the lookup is skipped, all remaining input is
    // treated as used.
    if (msgPage == null) {
      tabAtindex = aMessageParms.length();
    } else {
      ClipboardProperty parmList = msgPage.getIfPresent("pyMessageParms");

      int numParms = parmList == null ? 0 : parmList.size();
      int begin = 0;

      // Skip the sub-message name plus each of its parameters
      for (int i = 0; i < numParms + 1; i++) {
        tabAtindex = aMessageParms.indexOf("\t", begin);
        if (tabAtindex < 0) {
          tabAtindex = aMessageParms.length();
          break;
        }
        tabAtindex++;
        begin = tabAtindex;
      }
    }

    return tabAtindex;
  }

  /**
   * Expands a localized field value from the conclusion cache. It returns null when the value is
   * empty, is 255 characters or longer, a database operation is running, or the cache has no
   * entry. Null class, field or value, a missing database or a missing public API throws
   * InvalidParameterException.
   */
  public String getRuleObjMessage(String aClassName, String aFieldName, String aFieldValue, String aMessageParms, RuleDependencyInformation aRuleInfo)
  {
    Database db = this.mThread.getDatabase();
    PublicAPI tools = this.mThread.getPublicAPI();

    if (aClassName == null) {
      throw new InvalidParameterException("aClassName", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    }

    if (aFieldName == null) {
      throw new InvalidParameterException("aPropName", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    }

    if (aFieldValue == null) {
      throw new InvalidParameterException("aFieldValue", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    }

    if (db == null) {
      throw new InvalidParameterException("aDb", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "cannot be null");
    }

    if (tools == null) {
      throw new InvalidParameterException("getPublicAPI()", "com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl", "getRuleObjMessage(String, String, String, String)", "returned null");
    }

    int beginParms = aFieldValue.indexOf(9);
    if (beginParms > -1)
    {
      aMessageParms = aFieldValue.substring(beginParms + 1);
      aFieldValue = aFieldValue.substring(0, beginParms);
    }

    if (aFieldValue.length() == 0) {
      return null;
    }
    // Non-empty parameters are split into mPositionalParameters here, before expansion, so {n}
    // references read this call's fields.
    if ((aMessageParms != null) && (aMessageParms.length() > 0)) {
      extractPositionalParameters(aMessageParms);
    }

    String output = null;

    String formattedMessage = null;

    if ((aFieldValue.length() < 255) && (this.mPerformingDBOp == 0)) {
      output = PREngineProvider.getExec().getConclusionCache().getLocalizedValue(aClassName, aFieldName, aFieldValue, aRuleInfo);
    }

    if (output != null) {
      int pos = -1;
      int len = output.length();
      StringBuilder msg = StringBuilderFactory.acquire(len * 2);
      int start = 0;
      int end = 0;
      int ofs = 2;

      // Expand {n} positional parameters and {.prop [stream]} property references
      do
      {
        boolean isParameter = false;
        String posNum = "";
        pos = StringUtils.indexOfEsc(output, '{', end);

        // A '{' followed by anything other than '.' is a positional parameter. "{.prop}" refers to
        // a clipboard property, so at least two characters must follow the brace in place of one.
        if ((pos > -1) && (output.charAt(pos + 1) != '.'))
        {
          isParameter = true;
          ofs = 1;
        }
        end = -1;
        if ((pos > -1) && (pos + ofs < len)) {
          end = StringUtils.indexOfEsc(output, '}', ++pos);
        }
        if (end > -1) {
          // pos was moved past the '{', so pos - 1 excludes the brace. start moves beyond the '}'
          // for the next literal run.
          msg.append(output.substring(start, pos - 1));
          posNum = output.substring(pos, end);
          start = end + 1;
          String directive = null;
          String formatter = null;
          // A space inside the braces separates the reference from a stream name. For "{.Amount
          // money}" the directive is ".Amount" and "money" is used as the formatting stream.
          int hasFormatter = output.indexOf(" ", pos);
          if ((hasFormatter > -1) && (hasFormatter < end)) {
            formatter = output.substring(hasFormatter + 1, end);
            end = hasFormatter;
          }
          String value = "";
          directive = output.substring(pos, end);
          if (directive.length() > 0) {
            ClipboardProperty prop = null;
            // A positional value is placed on a temporary page as .pyLabel, so it is formatted the
            // same way a property would be.
            if (isParameter) {
              if (aMessageParms != null) {
                ClipboardPage parentPage = tools.createPage("@baseclass", "");
                parentPage.putString(".pyLabel", getPositionalParameter(directive));
                prop = parentPage.getProperty(".pyLabel");
              } else {
                // Without parameters a positional reference is written back as "{n}" unchanged.
                msg.append("{").append(posNum).append("}");
              }
            } else {
              prop = tools.getProperty(directive);
            }
            if (prop != null) {
              if (formatter == null)
              {
                value = getFormattedString(prop);
              }
              else
              {
                value = getFormattedString(prop, formatter);
              }
              msg.append(value);
            }
          }
        } else {
          // Once no closing brace is found, the rest of the text after the last reference is
          // appended and the loop ends.
          msg.append(output.substring(start));
        }
      }
      while (end > -1);

      formattedMessage = StringBuilderFactory.exchangeForString(msg);
    }

    return formattedMessage;
  }

  /**
   * Looks up "Name\tparms" under the default class. It returns the key unchanged when no message
   * is found.
   */
  public String getLocalizedText(String aKey, Database aDb)
  {
    int beginParms = aKey.indexOf(9);
    String msgName;
    String msgParms;
    if (beginParms > -1)
    {
      msgName = aKey.substring(0, beginParms);
      msgParms = aKey.substring(beginParms + 1);
    } else {
      msgName = aKey;
      msgParms = null;
    }
    String expandedMsg = getRuleMessage(msgName, msgParms, null);
    if (expandedMsg == null)
    {
      expandedMsg = aKey;
    }
    return expandedMsg;
  }

  /**
   * Builds the fallback text: the bare name, or "name\tparms" when there are parameters. When the
   * log flag is set and no database operation is running, the miss is also saved as a
   * Log-UndefinedMessage page.
   */
  private String handleMissingRuleMessage(String aFieldName, String aMessageName, String aMessageParms, int aSeverity, Database aDB)
  {
    String msg = aMessageName;
    int beginParms = aMessageName.indexOf(9);

    if (beginParms > -1)
    {
      aMessageParms = aMessageName.substring(beginParms + 1);
      aMessageName = aMessageName.substring(0, beginParms);
    }
    if ((aMessageParms != null) && (aMessageParms.length() != 0))
    {
      StringBuilder message = StringBuilderFactory.acquire(aMessageName.length() + aMessageParms.length()+2);
      message.append(aMessageName);
      message.append("\t").append(aMessageParms);
      msg = StringBuilderFactory.exchangeForString(message);
    }

    // With no name, the parameter text is used as the name to record. If that is also null, a
    // positive severity records it as "<blank message>", and otherwise the text is returned
    // without logging.
    if ((aMessageName == null) || (aMessageName.length() == 0)) {
      aMessageName = aMessageParms;
    }
    if (aMessageName == null) {
      if (aSeverity > 0) {
        aMessageName = "<blank message>";
      } else {
        return msg;
      }
    }

    if ((ProcessingStatusImpl.gLogMissingMessages) && (this.mPerformingDBOp == 0))
    {
      ClipboardPage logPage = ClipboardPageFactory.acquire();
      logPage.putString("pxObjClass", "Log-UndefinedMessage");
      logPage.putString("pxMessageName", aMessageName);
      logPage.putString("pxMessageDescr", msg);
      logPage.putString("pxCreateDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
      if (oLog.isDebugEnabled())
        oLog.debug("recording undefined message with name: " + aMessageName);
      // Raising the counter stops message lookups and logging triggered during the save from
      // nesting. A failed save is only logged, so the caller still gets the fallback text.
      this.mPerformingDBOp += 1;
      try {
        aDB.save(logPage, false, false);
      }
      catch (DatabaseException e) {
        oLog.error("Could not save Log-UndefinedMessage with name: \"" + aMessageName + "\" and description: \"" + msg + "\".  error: " + e.getMessage());
      }
      finally {
        this.mPerformingDBOp -= 1;
      }
    }

    return msg;
  }

  /**
   * Reformats a value for display according to its parameter type. Blank input, unknown types, and
   * values that fail to parse or format all come back unchanged because of the empty-value check
   * at the end.
   */
  private String setLocaleMessageParams(String aParamName, String aParamValue, Database aDb)
  {
    String value = "";
    if (aParamValue.trim().length() == 0) {
      return aParamValue;
    }

    // A Date value is first parsed as an internal date, then as an internal date-time. Date and
    // Time are formatted in GMT, while DateTime passes a null zone.
    if (aParamName.equals("Date"))
    {
      Date parseDate = PRDateFormat.parseInternalDate(aParamValue);

      if (parseDate == null)
      {
        parseDate = PRDateFormat.parseInternalDateTime(aParamValue);
      }
      if (parseDate != null)
      {
        value = PRDateFormat.format(null, "GMT", "\tdate_default", parseDate);
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("The date entered: " + aParamValue + " is in a format which is not supported");
      }
    }
    else if (aParamName.equals("Time"))
    {
      Date parseTime = PRDateFormat.parseInternalTime(aParamValue);
      if (parseTime != null)
      {
        value = PRDateFormat.format(null, "GMT", "\ttime_default", parseTime);
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("The time entered: " + aParamValue + " is in a format which is not supported");
      }
    }
    else if (aParamName.equals("DateTime"))
    {
      Date parseDateTime = PRDateFormat.parseInternalDateTime(aParamValue);
      if (parseDateTime != null)
      {
        value = PRDateFormat.format(null, null, "\tdatetime_default", parseDateTime);
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("The date time entered: " + aParamValue + " is in a format which is not supported");
      }
    }
    else if (aParamName.equals("Integer"))
    {
      try
      {
        value = PRNumberFormat.format(null, "\tinteger_default", false, null, PRNumberFormat.parseLocalizedAsInteger(null, aParamValue));
      }
      catch (NumberFormatException e)
      {
        value = "";
        oLog.error("NumberFormatException: " + aParamValue + " is not a valid Integer");
      }
    }
    else if (aParamName.equals("Decimal"))
    {
      try
      {
        value = PRNumberFormat.format(null, "\tdecimal_default", false, null, PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
      }
      catch (NumberFormatException e)
      {
        value = "";
        oLog.error("NumberFormatException: " + aParamValue + " is not a valid Decimal");
      }
    }
    else if (aParamName.equals("Decimal_with_Currency"))
    {
      try
      {
        value = PRNumberFormat.format(null, "\tcurrency_default", false, null, PRNumberFormat.parseLocalizedAsBigDecimal(null, aParamValue));
      }
      catch (NumberFormatException e)
      {
        value = "";
        oLog.error("NumberFormatException: " + aParamValue + " is not a valid parameter");
      }
    }
    else if (aParamName.equals("Localized_Name"))
    {
      value = getLocalizedText(aParamValue, aDb);
    }
    if (value.length() == 0) {
      return aParamValue;
    }
    return value;
  }

  private String getFormattedString(ClipboardProperty aProp, String aStreamName)
  {
    String formattedString = getFormattedProperty(aProp, aStreamName);
    return formattedString;
  }

  /**
   * Uses the stream name the dictionary gives for the property, which may be empty, and in that
   * case the plain string value is returned.
   */
  private String getFormattedString(ClipboardProperty aProp)
  {
    String streamName = ((EngineDictionary.I)this.mThread.getDictionary()).getStreamName(aProp);
    String formattedString = getFormattedProperty(aProp, streamName);
    return formattedString;
  }

  /**
   * Renders a property through the generated Rule-HTML-Property stream with the given name. An
   * empty or null stream name returns the property's plain string value without running anything.
   */
  public String getFormattedProperty(ClipboardProperty aProperty, String aStreamSpec)
  {
    PublicAPI tools = this.mThread.getPublicAPI();

    if ((aStreamSpec == null) || (aStreamSpec.length() == 0)) {
      return aProperty.getStringValue();
    }
    // The thread context is saved first and restored in the finally block, because building the
    // stream context and pushing a frame change the thread's current context.
    IExecutable previousContext = ((IPRThread)this.mThread).retrieveContext();
    PRStackFrame stackFrame = null;
    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
    StringMap keys = null;
    try
    {
      if (aProperty == null) {
        return null;
      }
      keys = smFactory.acquire();
      keys.putString("pxObjClass", "Rule-HTML-Property");
      keys.putString("pyStreamName", aStreamSpec);
      keys.putString("pzInput", "NoInput");
      // A GET_STREAM stack frame is pushed on the primary page for the duration of the render and
      // popped in the finally block.
      stackFrame = ((PegaAPI)tools).pushStackFrame(null, tools.getPrimaryPage(), true, false, PRStackFrame.Type.GET_STREAM, aStreamSpec, aStreamSpec);

      StreamBuilderTools context = new StreamBuilderTools(((IPRThread)this.mThread).retrieveContext());
      GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Stream");
      StreamBuilder thisBuilder;
      // A RuleContainer lends a builder instance that is returned after use. Other generated code
      // is run directly and then reset through the generator.
      if ((genCode instanceof RuleContainer))
      {
        thisBuilder = (StreamBuilder)((RuleContainer)genCode).borrowInstance(context);
      }
      else {
        thisBuilder = (StreamBuilder)genCode;
      }
      // The property becomes the active property, and input mode is turned off, so the stream
      // renders display output for that property.
      context.putActive(aProperty);
      context.setModeInput(false);
      thisBuilder.execute();

      String result = context.getCurrentStream();
      if ((genCode instanceof RuleContainer)) {
        ((RuleContainer)genCode).returnInstance(thisBuilder);
      }
      else {
        PREngineProvider.getGen().resetFUAReusableInUse((IPRThread)this.mThread, genCode);
      }return result;
    }
    catch (FirstUseAssemblerException fuaEx)
    {
      // A first-use assembly failure is rethrown as a PRRuntimeException whose message is
      // "failedtoformat" and the property, separated by a tab.
      StringBuilder msg = StringBuilderFactory.acquire();
      msg.append("failedtoformat\t").append(aProperty);
      throw new PRRuntimeException(StringBuilderFactory.exchangeForString(msg), fuaEx);
    }
    finally
    {
      // The key map is released only if it was acquired, since the null-property return exits
      // before acquisition.
      if (keys != null) {
        smFactory.release(keys);
      }
      ((IPRThread)this.mThread).updateContext(previousContext);
      if (stackFrame != null) {
          ((PegaAPI)tools).popStackFrame(stackFrame, false);
      }
    }
  }

  /**
   * True while any database operation or explicit disable is active.
   */
  public boolean isRuleMessageDisabled()
  {
    return this.mPerformingDBOp > 0;
  }

  /**
   * Each true call adds one level and each false call removes one, so nested disable and enable
   * pairs balance. The counter never drops below zero.
   */
  public void setDisableRuleMessage(boolean aValue)
  {
    if (aValue)
      this.mPerformingDBOp += 1;
    else if (this.mPerformingDBOp > 0)
      this.mPerformingDBOp -= 1;
  }

  /**
   * A key is valid only when it has text before a '#' and the text after the '#' parses as a
   * date-time stamp.
   */
  private boolean isValidPzInsKey(String aPzInsKey)
  {
    int pos = aPzInsKey.indexOf("#");
    if (pos <= 0)
      return false;
    String strDate = aPzInsKey.substring(pos + 1);
    Date theTime = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(strDate);

    if (theTime == null)
      return false;
    return true;
  }

  /**
   * Interface form that expands a descriptor with no explicit class.
   */
  @Override
  public String getRuleMessage(String aMsgDescr, RuleDependencyInformation aRuleInfo, boolean aReturnEmptyForLocalisedString)
  {
    return getRuleMessage(aMsgDescr, aRuleInfo, null, aReturnEmptyForLocalisedString);
  }
}
