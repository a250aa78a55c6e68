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
  public static final String VERSION = ModuleVersion.register("$Id: RecordGenerationUtilsImpl.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Package-private constructor; use {@link #getInstance()} to obtain the shared instance.
   */
  RecordGenerationUtilsImpl()
  {
  }

  /** Holds the static singleton instance of this RecordGenerationUtils. */
  private static final RecordGenerationUtilsImpl gInstance = new RecordGenerationUtilsImpl();

  /** This utility method allows retrieval of the static singleton instance of this RecordGenerationUtils. */
  public final static RecordGenerationUtilsImpl getInstance()
  {
    // One instance serves every caller. It holds no fields, so sharing it needs no locking.
    return gInstance;
  }

  /**
   * Validates that the Record ID (label) of a Rule matches the Record ID calculated for it.
   * <br><br><b>usage:</b><br><code>
   * p = c.getPublicAPI();<br>
   * RecordGenerationUtilsImpl recUtils = RecordGenerationUtilsImpl.getInstance();<br>
   * <br>
   * boolean isValid = recUtils.validateRecordID(p, recordID, "rule-application"); </code>
   * @param aTools public tools API.
   * @param recordID Rule's Record ID value (typically will be ins_symbol for the record), String.
   * @param objClass Class of the record (eg rule-application, param-data).
   * @return true if RecordID matches (ignoring case) the calculated Record ID, false otherwise.
   */
  @Override
  public boolean validateRecordID(PublicAPI aTools, String recordID, String objClass)
  {
    // The record ID is passed in as the description and reformatted. A valid ID must therefore
    // survive formatting unchanged apart from case.
    String calculatedRecordID = this.getRecordID(aTools, recordID, objClass);
    // Throws NullPointerException if recordID is null.
    return recordID.equalsIgnoreCase(calculatedRecordID);
  }

  /**
   * Checks if Rule's Description contains Unicode characters that would be kept in a Unicode Record ID
   * but stripped from an ASCII Record ID.
   * <br><br><b>usage:</b><br><code>
   * p = c.getPublicAPI();<br>
   * RecordGenerationUtilsImpl recUtils = RecordGenerationUtilsImpl.getInstance();<br>
   * <br>
   * boolean containsUnicode = recUtils.doesRuleDescriptionContainUnicode(p, ruleDescription, "rule-application");
   * </code>
   * @param aTools public tools API.
   * @param ruleDescription Rule's description, String.
   * @param objClass Class of the new record (eg rule-application, param-data).
   * @return true if the description contains unicode characters, false otherwise.
   */
  @Override
  public boolean doesRuleDescriptionContainUnicode(PublicAPI aTools, String ruleDescription, String objClass)
    {
      // Gets the Record Name using Unicode option ON, then gets the Record Name using Unicode option OFF. If the Record Name changes then
      // we know the Rule Name contains Unicode characters.

      String calculatedRecordIDWithUnicode = this.formatRecordID(ruleDescription, objClass, true);
      String calculatedRecordIDWithoutUnicode = this.formatRecordID(ruleDescription, objClass, false);

      boolean recordIDHasUnicode = false;
      // Case is ignored because both results are capitalized the same way. Only characters dropped
      // by the ASCII pass make them differ.
      if (calculatedRecordIDWithUnicode.equalsIgnoreCase(calculatedRecordIDWithoutUnicode) == false)
      {
        recordIDHasUnicode = true;
      }
      return recordIDHasUnicode;
    }

  /**
   * Returns the dynamic system setting (dssSetting) telling whether Unicode Labels are valid or not.
   * <br><br><b>usage:</b><br><code>
   * p = c.getPublicAPI();<br>
   * RecordGenerationUtilsImpl recUtils = RecordGenerationUtilsImpl.getInstance();<br>
   * <br>
   * boolean unicodeAllowed = recUtils.areUnicodeRuleNamesValid(p);
   * </code>
   * @param aTools public tools API.
   * @return true if Unicode Labels are valid, false otherwise.
   */
  @Override
  public boolean areUnicodeRuleNamesValid(PublicAPI aTools)
  {
    String dssSetting = "";
    // Any value other than "true" (ignoring case), including null, means Unicode names are not
    // allowed.
    dssSetting = aTools.getSystemSettings().getDynamic("Pega-RulesEngine", "RuleManagement/EnableUnicodeRuleNames");
    return Boolean.parseBoolean(dssSetting);
  }

  /**
   * Retrieves the Record ID (label) depending on the dynamic system setting (dssSetting), which decides
   * whether the Record ID may contain Unicode characters.
   * <br><br><b>usage:</b><br><code>
   * p = c.getPublicAPI();<br>
   * RecordGenerationUtilsImpl recUtils = RecordGenerationUtilsImpl.getInstance();<br>
   * <br>
   * String recordID = recUtils.getRecordID(p, ruleDescription, "rule-application"); </code>
   * @param aTools public tools API.
   * @param ruleDescription Rule's description, String.
   * @param objClass Class of the record (eg rule-application, param-data).
   * @return Valid RecordID Label depending on the setting
   */
  @Override
  public String getRecordID(PublicAPI aTools, String ruleDescription, String objClass)
  {
    // Here we get the setting as true (use Unicode Labels) or false.
    boolean allowUnicodeRuleNames = this.areUnicodeRuleNamesValid(aTools);
    String returnValue = "";
    if (allowUnicodeRuleNames == true)
    {
      // Create the Record Name with Unicode enabled
      returnValue = this.formatRecordID(ruleDescription, objClass, true);
    }
    else
    {
      // Create the Record Name with Unicode disabled (strip out non-ASCII characters)
      returnValue = this.formatRecordID(ruleDescription, objClass, false);
    }
    return returnValue;
  }

  /**
   * Formats the Record ID so it is a valid label for the given Class.
   * <br><br><b>usage:</b><br><code>
   * RecordGenerationUtilsImpl recUtils = RecordGenerationUtilsImpl.getInstance();<br>
   * formattedRecordName = recUtils.formatRecordID(ruleDescription, "rule-application", true);</code>
   * @param ruleDescription Rule's description, String.
   * @param objClass Class of the new record (eg rule-application, param-data).
   * @param unicodeEnabled true if Unicode characters may be kept.
   * @return Formatted RecordID as a valid label depending on the record's Class, or "" for a null or empty description
   */
  @Override
  public String formatRecordID(String ruleDescription, String objClass, boolean unicodeEnabled)
  {
    // Empty and null descriptions give an empty ID rather than an error. Callers must handle "".
    if ((ruleDescription == null) || (ruleDescription.equals("")))
    {
      return "";
    }
    if (objClass == null)
    {
      // A null class is treated as "" so the switch on toLowerCase cannot throw. It then falls to
      // the default: words are capitalized and dashes dropped.
      objClass = "";
    }
    String recordID = ruleDescription;
    final int RECORD_ID_LENGTH_LIMIT = 64;
    int lengthAllowed;

    // Capitalize the first character of each word before the whitespace is removed.
    // Branch names are left in the case the user entered.
    if (!"rule-ruleset-branch".equalsIgnoreCase(objClass))
    {
      // WordUtils.capitalize uppercases each letter that follows whitespace. For example "my new
      // app" becomes "My New App", which becomes "MyNewApp" once the spaces are stripped.
      recordID = WordUtils.capitalize(recordID);
    }

    // Set boolean to allow dashes to be included in the logic for Unicode or ASCII.
    boolean allowDashes = false;

    // Only these four classes keep dashes. All other classes lose them.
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

    if (unicodeEnabled)
    {
      recordID = formatRecordIDUnicode(recordID, allowDashes);
    } else
    {
      recordID = formatRecordIDASCII(recordID, allowDashes);
    }

    // Trim down to permitted length, if necessary
    lengthAllowed = RECORD_ID_LENGTH_LIMIT;
    if (recordID.length() > lengthAllowed)
    {
      // Truncation keeps the first 64 characters. A 70-character result loses its last 6.
      recordID = recordID.substring(0, RECORD_ID_LENGTH_LIMIT);
    }
    // Re-capitalize after the characters have been stripped. Do not alter branch name.
    if (!"rule-ruleset-branch".equalsIgnoreCase(objClass))
    {
      // Capitalizing again only affects the first character here, because whitespace is already
      // gone. It matters when the first kept character was lowercase, for example when a leading
      // digit or symbol was skipped.
      recordID = WordUtils.capitalize(recordID);
    }
    return recordID;
  }

  /**
   * Strips out characters that are not valid in a Unicode identifier.
   */
  private String formatRecordIDUnicode(String recordID, boolean allowDashes)
  {
    // The buffer is borrowed from a pool. It must be returned through exchangeForString on every
    // path.
    StringBuilder bufStrippedRecordID = StringBuilderFactory.acquire(recordID.length());

    boolean needFirstCharacterOfID = true;
    // Skip leading characters until a valid identifier start (or connector punctuation) is found,
    // then keep identifier characters and, where allowed, dashes
    for (int i = 0; i < recordID.length(); i++)
    {
      if (needFirstCharacterOfID)
      {
        // Leading characters that cannot start an identifier, such as digits, are dropped. A
        // description with none gives "".
        if (
          Character.isUnicodeIdentifierStart(recordID.charAt(i)) || Character.getType(recordID.charAt(i)) == Character.CONNECTOR_PUNCTUATION)
        {
          bufStrippedRecordID.append(recordID.charAt(i));
          needFirstCharacterOfID = false;
        }
      }
      else
      {
        if (
          Character.isUnicodeIdentifierPart(recordID.charAt(i))
            || (allowDashes && String.valueOf(recordID.charAt(i)).equals("-")))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
        }
      }
    }
    recordID = StringBuilderFactory.exchangeForString(bufStrippedRecordID);
    return recordID;
  }

  /**
   * Strips out characters that are not valid in an identifier or cannot be encoded as US-ASCII.
   */
  private String formatRecordIDASCII(String recordID, boolean allowDashes)
  {
    final String US_ASCII_ENCODING = "US-ASCII";
    StringBuilder bufStrippedRecordID = StringBuilderFactory.acquire(recordID.length());
    // A new encoder is made per call because CharsetEncoder instances are not thread-safe.
    CharsetEncoder asciiEncoder = Charset.forName(US_ASCII_ENCODING).newEncoder();

    boolean needFirstCharacterOfID = true;
    // Same as the Unicode variant, but characters that cannot be encoded as US-ASCII are dropped as well
    for (int i = 0; i < recordID.length(); i++)
    {
      if (needFirstCharacterOfID)
      {
        if (

          (Character.isUnicodeIdentifierStart(recordID.charAt(i)) && asciiEncoder.canEncode(recordID.charAt(i)))
            || 
            Character.getType(recordID.charAt(i)) == Character.CONNECTOR_PUNCTUATION)
        {
          bufStrippedRecordID.append(recordID.charAt(i));
          needFirstCharacterOfID = false;
        }
      }
      else
      {
        if ((Character.isUnicodeIdentifierPart(recordID.charAt(i)) && asciiEncoder.canEncode(recordID.charAt(i)))
          || (allowDashes && String.valueOf(recordID.charAt(i)).equals("-")))
        {
          bufStrippedRecordID.append(recordID.charAt(i));
        }
      }
    }
    recordID = StringBuilderFactory.exchangeForString(bufStrippedRecordID);
    return recordID;
  }

  /**
   * Finds a value that can be used to make the identifier on the record unique. The original
   * identifier is tried first, then any alternate identifiers, then the original identifier
   * with an increasing number appended, as long as it fits the maximum length of the property.
   * @param pgRecordPage The record to make unique (the step page is used if null)
   * @param sAlternateIdentifiers identifiers that may be tried before generating a numbered
   *   identifier. They are separated by commas; whitespace after a comma is ignored
   * @return a value to represent the unique ID (will be set on the record)
   * @throws PRException if the record's class cannot have instances or no unique ID could be formed
   */
  @Override
  public String makeRecordIdentifierUnique(ClipboardPage pgRecordPage, String sAlternateIdentifiers) throws PRException
  {
    final PublicAPI tools = ThreadContainer.get().getPublicAPI();

    // A null page falls back to the current step page.
    if (pgRecordPage == null) pgRecordPage = tools.getStepPage();

    String sObjClass = pgRecordPage.getClassName();
    Object[] actualArgs = new Object[] { sObjClass };
    String sFocusKey = (String) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_rulemanagement", "pzGetFocusKeyForClass--(String)", actualArgs);
    // An empty focus key means the class has no key property. No name can be generated for it.
    if ("".equals(sFocusKey)) throw new PRException(sObjClass + " cannot have instances");
    String sOriginalID = pgRecordPage.getString(sFocusKey);

    actualArgs = new Object[] { sObjClass, sFocusKey };
    int nMaxLength = (Integer) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dbschemautils", "pxGetMaxLengthOfProperty--(String,String)", actualArgs);
    int nAppendNum = 0;

    Queue<String> qIDs = new LinkedList<String>();
    // An empty original ID is not tried itself. Numbered variants are then just the numbers, for
    // example "1" and "2".
    if (!"".equals(sOriginalID)) qIDs.add(sOriginalID);
    if (sAlternateIdentifiers != null && !sAlternateIdentifiers.equals(""))
    {
      // Separators are split on a comma plus any trailing whitespace. Empty pieces, such as from
      // ",,", are skipped.
      String[] aIDs = sAlternateIdentifiers.split(",\\s*");
      for (int i = 0; i < aIDs.length; i++)
      {
        if (!"".equals(aIDs[i]))
        {
          qIDs.add(aIDs[i]);
        }
      }
    }

    // Try each identifier in turn, then numbered variants of the original until the maximum length is exceeded
    while (!qIDs.isEmpty())
    {
      String sID = qIDs.remove();

      // The candidate is written to the page before the lookup, because open reads the key from
      // the page. On success it stays set.
      pgRecordPage.putString(sFocusKey, sID);

      try
        {
          // A null result means no existing record has this key, so the ID is free.
          if (tools.getDatabase().open(pgRecordPage, false) == null) return sID;
        }
      catch (DatabaseException e)
        {
          // A database error ends the search, since uniqueness cannot be checked.
          e.printStackTrace();
          pgRecordPage.clearValue(sFocusKey);
          throw new PRException("Unable to check the uniqueness of the record identifier " + sID);
        }

        // A numbered variant is queued only when the queue runs dry. All given identifiers are
        // therefore tried before "Name1", "Name2", and so on.
        if (qIDs.isEmpty())
        {
          String sNewName = sOriginalID + ++nAppendNum;

          // Stops once the suffix makes the name too long. With nMaxLength 5 and original "Abcd",
          // "Abcd1" to "Abcd9" are tried, then "Abcd10" ends the search.
          if (sNewName.length() <= nMaxLength) qIDs.add(sNewName);
        }


    }

    // No unique identifier was found
    pgRecordPage.clearValue(sFocusKey);

    throw new PRException("Unable to generate a unique name for the record");
  }
}
