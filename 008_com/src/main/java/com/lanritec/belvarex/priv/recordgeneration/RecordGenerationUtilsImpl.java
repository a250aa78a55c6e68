package com.lanritec.belvarex.priv.recordgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang.WordUtils;

public class RecordGenerationUtilsImpl implements RecordGenerationUtils
{

  private static final String VERSION = ModuleVersion.register("$Id: RecordGenerationUtilsImpl.java 194407 2016-05-25 09:22:07Z DevUserD $");

  RecordGenerationUtilsImpl()
  {

  }

  /**
   * Eager singleton; the package private constructor still allows other instances within the
   * package.
   */
  private static final RecordGenerationUtilsImpl gInstance = new RecordGenerationUtilsImpl();

  public static final RecordGenerationUtilsImpl getInstance()
  {
    return gInstance;
  }

  /**
   * Validate the recordID that is passed in, given the hidden characters in the 
   * rule name. 
   * 
   * The recordID passed in will be validated against what the system derives the
   * recordID to be, given the rule name and its class. If the calculated string 
   * and the string passed in match, then the recodID is valid.
   * 
   * @param aTools   the tools class.
   * @param recordID recordID to be tested.
   * @param objClass object type(class) to uset to test validity in the recordID.
   * @return boolean result of validation of the recordID
   */
  @Override
  public boolean validateRecordID(PublicAPI aTools, String recordID, String objClass)
  {
    // The recordID is fed back in as the description, so validation checks that formatting leaves
    // it unchanged.
    String calculatedRecordID = this.getRecordID(aTools, recordID, objClass);

    // If the recordID given and the calculated recordID match then this is a valid rule name.
    return recordID.equalsIgnoreCase(calculatedRecordID);
  }

  /**
   * Determine if the string passed in contains any unicode character.
   * 
   * @param aTools          the tools class.
   * @param ruleDescription the rule description to test.
   * @param objClass        object type(class) to use to test validity in the recordID.
   * @return boolean result of the test
   */
  @Override
  public boolean doesRuleDescriptionContainUnicode(PublicAPI aTools, String ruleDescription, String objClass)
  {
    // Get what the rule name would be with unicode allowed
    String calculatedRecordIDWithUnicode = this.formatRecordID(ruleDescription, objClass, true);
    // Get what the rule name would be without unicode allowed
    String calculatedRecordIDWithoutUnicode = this.formatRecordID(ruleDescription, objClass, false);

    // Determine if there is unicode present in the record. This is done by comparing the record ID that can allow
    // unicode and the
    // record ID that doesn't allow unicode. If those two calculated record IDs are not the same, then the assumption
    // here is that some
    // unicode exists in the rule name.
    boolean recordIDHasUnicode = false;
    // Comparison ignores case, so a difference only in letter case does not count as Unicode.
    if (!calculatedRecordIDWithUnicode.equalsIgnoreCase(calculatedRecordIDWithoutUnicode))
    {
      recordIDHasUnicode = true;
    }

    return recordIDHasUnicode;
  }

  /**
   * Reads the dynamic system setting that enables unicode rule names.
   * 
   * @param aTools the tools class
   * @return boolean result of the test
   */
  @Override
  public boolean areUnicodeRuleNamesValid(PublicAPI aTools)
  {
    String dssSetting = "";

    // A missing setting makes parseBoolean return false, so Unicode names stay off unless enabled.
    dssSetting = aTools.getSystemSettings().getDynamic("Pega-RulesEngine", "RuleManagement/EnableUnicodeRuleNames");

    return Boolean.parseBoolean(dssSetting);

  }

  /**
   * Create the recordID and returns the recordID that derives from the rule name.
   * 
   * @param aTools
   * @param ruleDescription
   * @param objClass
   * @return String Result of record ID
   */
  @Override
  public String getRecordID(PublicAPI aTools, String ruleDescription, String objClass)
  {
    // Ensure we are only accepting ASCII characters as per the DSS
    boolean allowUnicodeRuleNames = this.areUnicodeRuleNamesValid(aTools);

    String returnValue = "";
    if (allowUnicodeRuleNames)
    {
      returnValue = this.formatRecordID(ruleDescription, objClass, true);
    }
    else
    {
      returnValue = this.formatRecordID(ruleDescription, objClass, false);
    }

    return returnValue;
  }

  /**
   * Remove the characters from the string that do not belong in a recordID.
   * 
   * @param ruleDescription
   * @param objClass
   * @param unicodeEnabled
   * @return String formatted recordID, at most 64 characters long
   */
  @Override
  public String formatRecordID(String ruleDescription, String objClass, boolean unicodeEnabled)
  {
    String recordID = ruleDescription;

    // IF THE RULE NAME IS NULL OR BLANK THEN NEED TO EXIT
    if ((recordID == null) || recordID.equals(""))
    {
      // Null or empty input yields an empty ID before any class checks, so objClass may be
      // anything here.
      return "";
    }

    // IF THE OBJ CLASS IS NULL THEN MAKE IT AN EMPTY STRING
    if (objClass == null)
    {
      objClass = "";
    }

    // DETERMINE WHETHER TO CAPITALIZE THE WORDS IN THE STRING
    if (!"rule-ruleset-branch".equalsIgnoreCase(objClass))
    {
      // Capitalizing before stripping makes word starts upper case while spaces still separate
      // them, e.g. "my rule name" becomes "MyRuleName" after stripping.
      recordID = WordUtils.capitalize(recordID);
    }

    boolean allowDashes = false;

    // Dashes are kept only for records of Rule-Obj-Class, Rule-Ruleset-Name, Rule-Ruleset-Version
    // or Rule-Ruleset-Branch.
    switch (objClass.toLowerCase())
    {
      case "rule-obj-class":
      case "rule-ruleset-name":
      case "rule-ruleset-version":
      case "rule-ruleset-branch":
        allowDashes = true;
        break;
      default:
        allowDashes = false;
    }

    // Determine if unicode allowed
    if (unicodeEnabled)
    {
      recordID = this.formatRecordIDUnicode(recordID, allowDashes);
    }
    else
    {
      recordID = this.formatRecordIDASCII(recordID, allowDashes);
    }
    // Truncation comes after stripping, so the limit counts only kept characters.
    int lengthAllowed = 64;
    if (recordID.length() > lengthAllowed)
    {
      recordID = recordID.substring(0, 64);
    }

    // DETERMINE WHETHER TO CAPITALIZE THE WORDS IN THE STRING
    if (!"rule-ruleset-branch".equalsIgnoreCase(objClass))
    {
      // Capitalized again because truncation or stripping can leave a new first character; branch
      // records keep their case both times.
      recordID = WordUtils.capitalize(recordID);
    }

    return recordID;

  }

  /**
   * Removes all characters that are not allowed in the recordID, such as whitespace and special characters.
   * A sharp s is replaced by "ss".
   * 
   * @param recordID
   * @param allowDashes
   * @return String formated recordID
   */
  private String formatRecordIDUnicode(String recordID, boolean allowDashes)
  {
    StringBuilder bufStrippedRecordID = StringBuilderFactory.acquire(recordID.length());
    // Replaced before the loop, so one sharp s adds a character and can push the ID past the 64
    // limit truncated later.
    if (recordID.contains("ß"))
    {
      recordID = recordID.replace("ß", "ss");
    }

    boolean needFirstCharacterOfID = true;
    for (int i = 0; i < recordID.length(); i++)
    {
      // Leading characters are dropped until one can start an identifier, so digits or dashes at
      // the front are lost.
      if (needFirstCharacterOfID)
      {
        if (Character.isUnicodeIdentifierStart(recordID.charAt(i)))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
          needFirstCharacterOfID = false;
        }
        else
        {
          // A CONNECTOR PUNCTUATION CHARACTER (SUCH AS AN UNDERSCORE) IS ALSO ACCEPTABLE AS THE FIRST CHARACTER.
          if (Character.getType(recordID.charAt(i)) == Character.CONNECTOR_PUNCTUATION)
          {
            bufStrippedRecordID.append(recordID.charAt(i));
            needFirstCharacterOfID = false;
          }
        }
      }
      else
      {
        // IF IT IS UNICODE IDENTIFIER OR THE CHARACTER IS A DASH AND CAN HAVE DASHES, THEN KEEP
        if (Character.isUnicodeIdentifierPart(recordID.charAt(i)) || (allowDashes && String.valueOf(recordID.charAt(i)).equals("-")))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
        }
      }
    }

    recordID = StringBuilderFactory.exchangeForString(bufStrippedRecordID);

    return recordID;
  }

  /**
   * Removes all unicode characters that are not allowed in the recordID. This will remove any character that is not in
   * the ASCII table. It will also remove whitespace and special characters.
   * 
   * @param recordID
   * @param allowDashes
   * @return String formated recordID
   */
  private String formatRecordIDASCII(String recordID, boolean allowDashes)
  {
    final String US_ASCII_ENCODING = "US-ASCII";
    StringBuilder bufStrippedRecordID = StringBuilderFactory.acquire(recordID.length());
    // A new encoder per call; CharsetEncoder instances are not safe to share between threads.
    CharsetEncoder asciiEncoder = Charset.forName(US_ASCII_ENCODING).newEncoder();

    boolean needFirstCharacterOfID = true;
    for (int i = 0; i < recordID.length(); i++)
    {
      if (needFirstCharacterOfID)
      {
        // Connector punctuation is accepted as first character without the ASCII check, so a
        // non-ASCII connector can pass.
        if ((Character.isUnicodeIdentifierStart(recordID.charAt(i)) && asciiEncoder.canEncode(recordID.charAt(i))) || (Character.getType(recordID.charAt(i)) == Character.CONNECTOR_PUNCTUATION))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
          needFirstCharacterOfID = false;
        }
      }
      else
      {
        // IF IT IS UNICODE IDENTIFIER OR THE CHARACTER IS A DASH AND CAN HAVE DASHES, THEN KEEP
        if ((Character.isUnicodeIdentifierPart(recordID.charAt(i)) && asciiEncoder.canEncode(recordID.charAt(i))) || (allowDashes && String.valueOf(recordID.charAt(i)).equals("-")))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
        }
      }
    }

    recordID = StringBuilderFactory.exchangeForString(bufStrippedRecordID);

    return recordID;
  }

  @Override
  public String makeRecordIdentifierUnique(ClipboardPage pgRecordPage, String sAlternateIdentifiers) throws PRException
  {
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    if (pgRecordPage == null)
    {
      // With no page given, the current step page is used and its key property is overwritten
      // below.
      pgRecordPage = tools.getStepPage();
    }

    String sObjClass = pgRecordPage.getClassName();
    Object aOTemp[] = { sObjClass };

    String sFocusKey = (String) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_rulemanagement", "pzGetFocusKeyForClass--(String)", aOTemp);
    // An empty focus key means the class has no key property, so no identifier can be set.
    if ("".equals(sFocusKey))
    {
      throw new PRException(sObjClass + " cannot have instances");
    }

    String sOriginalID = pgRecordPage.getString(sFocusKey);

    // GIVEN THE PROPERTY AND CLASS GET THE MAXIMUM LENGTH A PROPERTY
    aOTemp = new Object[] { sObjClass, sFocusKey };
    // Maximum length of the key property bounds the numbered fallbacks below.
    int nMaxLength = (Integer) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dbschemautils", "pxGetMaxLengthOfProperty--(String,String)", aOTemp);

    int nAppendNum = 0;

    // Fill a queue of ids to check
    Queue<String> qIDs = new LinkedList<String>();
    // An empty original ID is not tried, but numbered fallbacks still build on it, giving "1",
    // "2", and so on.
    if (!("".equals(sOriginalID)))
    {
      qIDs.add(sOriginalID);
    }
    if ((sAlternateIdentifiers != null) && !(sAlternateIdentifiers.equals("")))
    {
      // Splits on commas with optional trailing spaces, so "a, b" gives "a" and "b"; empty entries
      // are skipped.
      String aIDs[] = sAlternateIdentifiers.split(",\\s*");

      for (int i = 0; i < aIDs.length; i++)
      {
        if (!("".equals(aIDs[i])))
        {
          qIDs.add(aIDs[i]);
        }
      }
    }

    while (!(qIDs.isEmpty()))
    {

      String sID = qIDs.remove();
      // The page itself carries the candidate, so a returned ID is already written into the key
      // property.
      pgRecordPage.putString(sFocusKey, sID);

      // check if the identifier is unique in that class
      try
      {
        // A null open result means no record has this key, so the candidate is free.
        if (tools.getDatabase().open(pgRecordPage, false) == null)
        {
          return sID;
        }
      }
      catch (DatabaseException e)
      {
        // A database error is logged and ends the search, since uniqueness cannot be checked.
        e.printStackTrace();
        pgRecordPage.clearValue(sFocusKey);
        throw new PRException("Unable to check the uniqueness of the record identifier " + sID);
      }

      // Numbering starts only after all listed IDs fail, e.g. "Name" then "Name1", "Name2", until
      // one is free or the length exceeds the maximum.
      if (qIDs.isEmpty())
      {
        // Fall back to the original identifier with an increasing number appended, as long as it fits the
        // maximum length of the key property
        String sNewName = sOriginalID + (++nAppendNum);
        if (sNewName.length() <= nMaxLength)
        {
          qIDs.add(sNewName);
        }
      }

    } // while (!(qIDs.isEmpty()))

    // The key is cleared on failure so the last tried candidate is not left on the page.
    pgRecordPage.clearValue(sFocusKey);
    throw new PRException("Unable to generate a unique name for the record");
  }

}
