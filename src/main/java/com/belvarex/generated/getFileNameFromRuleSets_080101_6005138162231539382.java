/*
 * Maps the current user's ruleset list to a lookup-list file name, using a properties file in the
 * lookup-list directory as a key-to-name table. The key is the user's ruleset names from the
 * security snapshot on the thread page, without the personal ruleset, plus a marker for
 * developers. A key not yet in the file gets a newly generated name that is written back. The
 * result is stored as pyLookupListFileName on the thread page, and also on the requestor page when
 * clipboard compatibility is on.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class getFileNameFromRuleSets_080101_6005138162231539382 extends pega_wb_lookuplist implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_wb_lookuplist.class);

  // Function entry point

  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = getFileNameFromRuleSets08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0]);
    return pzReturnValue;
  }

  // Java implementation of getFileNameFromRuleSets

  public static final String getFileNameFromRuleSets08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools)
   {
	com.lanritec.belvarex.pub.clipboard.ClipboardPage cpThread = tools.getThread().getThreadPage();
        cpThread.getString(".pyLookupListFileName");
        ClipboardPage objSecurityPage = cpThread.getProperty(".pxSecuritySnapshot").getPageValue();
        ClipboardProperty objRuleSets = null;
        StringBuffer strRuleSets = StringBufferFactory.acquire(128);
        // The localized ruleset list is preferred and the plain list is the fallback; if that also
        // yields null, the count becomes zero and the key is empty or just the developer marker.
        objRuleSets = objSecurityPage.getIfPresent(".pxUserRuleSetsLocalized");
        if (objRuleSets == null) objRuleSets = objSecurityPage.getProperty(".pxUserRuleSets");
        int nRSCount = (objRuleSets == null) ? 0 : objRuleSets.size();
        String strPersonalRuleSet = objSecurityPage.getString(".pxPersonalRuleSetName");
        String strRS;
        // The list is read with 1-based indexes, so i runs from 1 to the count inclusive.
        for (int i=1; i <= nRSCount; i++)
        {
            strRS = objRuleSets.getStringValue(i);
            // Both the bare personal name and that name with a trailing colon are skipped. Names
            // are joined with no separator, so entries X and Y give the key XY.
            if (!strRS.equals(strPersonalRuleSet) && !strRS.equals(strPersonalRuleSet+":"))  // do not want to include personal rulesets
                strRuleSets.append(strRS);
        }  // go through rulesets and append their names
        if (pega_rules_expressionevaluators.when("IsAPegaDeveloper"))  strRuleSets.append("!Z!");  // Pega developers get a distinct mapping key

        String strFileName = getLookupListDirPath()+'/'+"LookuplistMapping.properties";
        java.util.Properties objProps = new java.util.Properties();
        com.lanritec.belvarex.pub.util.PRInputStream  objInFile = null;
        // Any failure to open or read the mapping file is swallowed, leaving the properties empty,
        // so every key then looks new.
        try {
    	    objInFile  = new com.lanritec.belvarex.pub.util.PRInputStream(strFileName);
	    objProps.load(objInFile);
            objInFile.close();
        } catch(Exception ex){}

        String strRuleSetsString = StringBufferFactory.exchangeForString(strRuleSets);
        String strValue = objProps.getProperty(strRuleSetsString);

        if (strValue == null) {
    	    // The new name is LLF, the current time in milliseconds, an underscore and the key's
    	    // hash code, which may be negative.
    	    strValue = "LLF"+System.currentTimeMillis()+"_"+Integer.toString(strRuleSetsString.hashCode());
    	    objProps.setProperty(strRuleSetsString, strValue);
    	    com.lanritec.belvarex.pub.util.PROutputStream objOutFile = null;
            try {
     	       // Write failures are swallowed too: the generated name is still returned, but it is
     	       // not in the file, so a later call with the same key generates a different name.
     	       objOutFile  = new com.lanritec.belvarex.pub.util.PROutputStream (strFileName);
	       objProps.store(objOutFile, "LookupList RuleSets List File Mapping");
               objOutFile.close();
            } catch(Exception ex){}
        }

        cpThread.putString("pyLookupListFileName",strValue);
        // also set on the requestor page if clipboard compatibility is on
        boolean fClipboardCompatibility = ((PegaAuthorization) tools.getThread().getAuthorization()).isClipboardCompatibilityEnabled();
        if (fClipboardCompatibility) {
           tools.getRequestor().getRequestorPage().putString("pyLookupListFileName",strValue);
        }
        return strValue;

 }

  private static final String[] pzMetadataString = {"getFileNameFromRuleSets","RULE-UTILITY-FUNCTION LOOKUPLIST GETFILENAMEFROMRULESETS #20180713T131743.618 GMT","08-01-01","20180713T131743.618 GMT","Pega-WB","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
}
