package com.lanritec.belvarex.priv.recordgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This file is where all the functions revolving around the RecordGeneration rule type will come to exist.
 * Examples: validating a Name or creating a name.
 * 
 *
 */
public interface RecordGenerationUtils
{
  //----------------------------------------------------------------------------
  // interface version

  String VERSION = ModuleVersion.register("$Id: RecordManagement.java 174094 2016-02-03 18:53:23Z DevUserC $");

  /**
   * Validation compares the given ID against one derived from it, so an ID already in derived form
   * passes.
   */
  public boolean validateRecordID(PublicAPI tools, String recordID, String objclass);
  
  /**
   * Reads a dynamic system setting; any value other than "true" (case ignored) means ASCII only.
   */
  public boolean areUnicodeRuleNamesValid(PublicAPI aTools);
  
  /**
   * True when the Unicode and ASCII forms of the description differ, ignoring case.
   */
  public boolean doesRuleDescriptionContainUnicode(PublicAPI aTools, String ruleDescription, String objclass);

  public String getRecordID(PublicAPI tools, String ruleDescription, String objclass);
  
  /**
   * Pure string transform with no tools argument, so it does not read the setting; the caller
   * picks the mode.
   */
  public String formatRecordID(String ruleDescription, String objclass, boolean unicodeEnabled);

  /**
   * Tries the current identifier of the record and then, if sAlternateIdentifiers is
   * not null, each alternate identifier in turn, i.e. if the first one is not free,
   * use the next one.  If none of them is free, appends an increasing number to the
   * original identifier until finding a free one; if none fits in the maximum length
   * of the key property, an exception is thrown.
   * @param pgRecordPage The page to write to
   * @param sAlternateIdentifiers Null or a comma separated list of strings.  If
   *        null is passed in, then the alternate identifier will not be used.
   * @return The identifier that was actually used
   * @throws PRException if the class cannot have instances or no unique identifier is found
   */
  public String makeRecordIdentifierUnique(ClipboardPage pgRecordPage, String sAlternateIdentifiers) throws PRException;

}
