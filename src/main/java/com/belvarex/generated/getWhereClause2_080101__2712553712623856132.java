/*
 * Exposes a five-argument where-clause builder as a callable function. invoke unpacks the Object
 * array by position, casts each slot and hands the values to the static wrapper. The wrapper
 * returns ContentBuilder.getWhereClause2's string unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class getWhereClause2_080101__2712553712623856132 extends pega_wb_reportcontentbuilder implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         // Slot 3 is unboxed from Boolean to boolean on the way in, so a null there throws
         // NullPointerException. A slot of the wrong type throws ClassCastException.
         String pzReturnValue = getWhereClause208_01_01((ClipboardPage) aArgs[0], (String) aArgs[1], (ClipboardPage) aArgs[2], (Boolean) aArgs[3], (ClipboardPage) aArgs[4]);
         return pzReturnValue;
      }

      public static final String getWhereClause208_01_01(ClipboardPage pgParamsPage, String strMode, ClipboardPage pgData, boolean bTranslateFromLocale, ClipboardPage pgViewPage)
      {
             return ContentBuilder.getWhereClause2(pgParamsPage, strMode, pgData, bTranslateFromLocale, pgViewPage);
      }

         /**
          * The metadata row is read by position: index 4 and index 2 feed
          * getRuleSetForUnqualifiedVersion, and pzGetMetaData returns the whole row.
          */
         private static final String pzMetadataString[] = {"getWhereClause2", "RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETWHERECLAUSE2 #20180713T131743.834 GMT", "08-01-01", "20180713T131743.834 GMT", "Pega-WB",  "Final"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 // Builds a new two-element array on each call, ordered index 4 first and then
                 // index 2.
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
