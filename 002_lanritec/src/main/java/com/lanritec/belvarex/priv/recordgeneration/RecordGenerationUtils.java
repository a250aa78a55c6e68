/*
 * Declares the operations for deriving a record's ID from a description, checking an ID or
 * description against the Unicode rule-name setting, and finding an unused identifier for a record
 * page.
 */
package com.lanritec.belvarex.priv.recordgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface RecordGenerationUtils
{
    String COPYRIGHT = "Copyright (c) 2008  Example Software Ltd.";
    String VERSION         = ModuleVersion.register("$Id: RecordGenerationUtils.java 0 2019-10-10 14:59:48Z - $");

    boolean validateRecordID(PublicAPI aTools, String recordID, String objClass);

    boolean areUnicodeRuleNamesValid(PublicAPI aTools);

    boolean doesRuleDescriptionContainUnicode(PublicAPI aTools, String ruleDescription, String objClass);

    String formatRecordID(String ruleDescription, String objClass, boolean unicodeEnabled);

    /**
     * Throws PRException when no unused identifier can be formed or when uniqueness cannot be
     * checked.
     */
    String makeRecordIdentifierUnique(ClipboardPage pgRecordPage, String sAlternateIdentifiers) throws PRException;

    String getRecordID(PublicAPI aTools, String ruleDescription, String objClass);

}
