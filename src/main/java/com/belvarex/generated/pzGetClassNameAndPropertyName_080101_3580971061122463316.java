/*
 * Resolves a report column reference into a three-element array: the class that holds the
 * property, the property name to use in that class, and "true" or "false" for whether the
 * reference stays on the report's own class. A name with a leading prefix before its first dot is
 * matched against the index entries and then the join entries of the report's .pyUI.pySource page,
 * and the first entry whose prefix matches decides the class. Index entries without a class are
 * resolved by opening the matching Declare Index rule. Anything that does not match falls through
 * to returning the property unchanged with "true".
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

public class pzGetClassNameAndPropertyName_080101_3580971061122463316 extends pega_reporting_reportdata implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  /**
   * Arguments are the report page and the property reference; the String array result is returned
   * as an Object.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String[] pzReturnValue = pzGetClassNameAndPropertyName08_01_01((ClipboardPage)aArgs[0],(String)aArgs[1]);
    return (Object)pzReturnValue;
  }

  public static final String[] pzGetClassNameAndPropertyName08_01_01(ClipboardPage pgReport, String strProperty)
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    // Unlike the lookups below, a missing PublicAPI is not tolerated and raises a runtime error.
    if (tools == null)
    {
      throw new PRRuntimeError("Can't get a PublicAPI reference.");
    }

    String strClassName = pgReport.getString(".pyClassName");

    String[] arrReturn = new String[3];

    String strCurrentPrefix = "";

    int iDot = strProperty.indexOf(".");

    boolean bColumnMapping = false;

    // A reference starting with "." that has a later dot past index 1, such as ".Page.Prop", is a
    // column mapping and bypasses prefix matching; ".Prop" has its only dot at 0 and is not.
    if ((strProperty.startsWith(".")) && (strProperty.lastIndexOf('.') > 1))
    {
      bColumnMapping = true;
    }

    // Prefix handling needs a dot after at least one character, so "Idx.Name" gives prefix "Idx"
    // while "Name" (index -1) and ".Name" (index 0) skip straight to the fallback.
    if ((!bColumnMapping) && (iDot > 0))
    {
      strCurrentPrefix = strProperty.substring(0, iDot);

      // Cleared once a prefix is present, so a prefix matching no index or join entry yields an
      // empty class name with the unchanged property and "true".
      strClassName = "";

      ClipboardPage cpSource = pgReport.getProperty(".pyUI.pySource").getPageValue();

      ClipboardProperty cpIndexInfo = cpSource.getProperty("pyIndexInfo");

      if ((cpIndexInfo != null) && (cpIndexInfo.size() > 0))
      {
        Iterator itIndexInfo = cpIndexInfo.iterator();
        while (itIndexInfo.hasNext())
        {
          ClipboardProperty cpIndex = (ClipboardProperty)itIndexInfo.next();

          String strPrefix = cpIndex.getProperty(".pyPrefix").getStringValue();

          // Index entries are checked before join entries, so an index entry whose prefix matches
          // wins over any join entry with the same prefix.
          if (strCurrentPrefix.equals(strPrefix))
          {
            String strIndexClassName = cpIndex.getProperty(".pyIndexClassName").getStringValue();

            // When the index entry has no class, it is read from the Declare Index rule's
            // pyClassToWrite. The key uses the report's class name.
            if (strIndexClassName.equals(""))
            {
              String strIndexName = cpIndex.getProperty(".pyIndexName").getStringValue();

              ClipboardPage pgDeclareIndex = tools.createPage("Rule-Declare-Index", "");

              // The Declare Index rule is keyed by the report's own class and the index entry's
              // pyIndexName as purpose.
              HashStringMap smKeys = new HashStringMap();
              smKeys.putString("pxObjClass", "Rule-Declare-Index");
              smKeys.putString("pyClassName", pgReport.getString(".pyClassName"));
              smKeys.putString("pyPurpose", strIndexName);

              try
              {
                // The opened page replaces the placeholder created above; if it is null the class
                // name becomes empty, and if opening throws, the error is logged and the class
                // name stays empty.
                pgDeclareIndex = tools.getDatabase().open(smKeys, false);

                strIndexClassName = pgDeclareIndex != null ? pgDeclareIndex.getProperty("pyClassToWrite").getStringValue() : "";

                if (pgDeclareIndex != null)
                {
                  // Removes the opened rule page from the clipboard once its pyClassToWrite has
                  // been read.
                  pgDeclareIndex.removeFromClipboard();
                }

              } catch (Exception e) {
                oLog.error(e.getMessage());
              }
            }

            arrReturn[0] = strIndexClassName;
            // The remainder after the first dot, so "Idx.Name" gives "Name" with "false".
            arrReturn[1] = strProperty.substring(iDot + 1);
            arrReturn[2] = "false";

            return arrReturn;
          }
        }
      }

      ClipboardProperty cpJoins = cpSource.getProperty("pyJoinInfo");

      if ((cpJoins != null) && (cpJoins.size() > 0))
      {
        Iterator itJoins = cpJoins.iterator();
        while (itJoins.hasNext())
        {
          ClipboardProperty cpJoin = (ClipboardProperty)itJoins.next();

          String strPrefix = cpJoin.getProperty(".pyPrefix").getStringValue();

          if (strCurrentPrefix.equals(strPrefix))
          {
            String strJoinClass = cpJoin.getProperty(".pyJoinClassName").getStringValue();

            ClassDefinition cdJoinClass = tools.getDatabase().getClassDef(strJoinClass);

            // For a non-concrete join class that descends from "Work-", the requestor's current
            // work pool replaces it, unless the pool is empty, in which case the join class stays.
            if ((cdJoinClass != null) && (!cdJoinClass.isConcrete()))
            {
              ClassDefinition cdWorkClass = tools.getDatabase().getClassDef("Work-");

              if ((cdWorkClass != null) && (cdWorkClass.isAncestorOf(strJoinClass)))
              {
                ClipboardPage pgRequestor = tools.findPage("pxRequestor");

                String strCurrentPool = pgRequestor.getString(".pxCurrentWorkPool");

                if (!strCurrentPool.equals(""))
                {
                  strJoinClass = strCurrentPool;
                }

              }

            }

            arrReturn[0] = strJoinClass;
            arrReturn[1] = strProperty.substring(iDot + 1);
            arrReturn[2] = "false";

            return arrReturn;
          }

        }

      }

    }

    // Fallback for column mappings, references without a usable prefix and prefixes matching no
    // entry: the class name as left above, the full reference and "true".
    arrReturn[0] = strClassName;
    arrReturn[1] = strProperty;
    arrReturn[2] = "true";

    return arrReturn;
  }

  /**
   * Fixed rule description; entries 4 and 2 are returned by the accessor below.
   */
  private static final String[] pzMetadataString = { "pzGetClassNameAndPropertyName", "RULE-UTILITY-FUNCTION REPORTDATA PZGETCLASSNAMEANDPROPERTYNAME #20180713T134328.905 GMT", "08-01-01", "20180713T134328.905 GMT", "Pega-Reporting", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
