/*
 * Exposes the two-argument where-clause builder as a callable function. invoke casts the first two
 * Object array slots to a page and a mode string. The static wrapper passes them unchanged to
 * ContentBuilder.getWhereClause and returns its string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class getWhereClause_080101_3385125476948400863 extends pega_wb_reportcontentbuilder implements Function
{
      private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

      public Object invoke(Object[] aArgs) throws Exception
      {
         // Only slots 0 and 1 are read, and extra slots are ignored. An array shorter than two
         // raises ArrayIndexOutOfBoundsException before any delegation happens.
         String pzReturnValue = getWhereClause08_01_01((ClipboardPage) aArgs[0], (String) aArgs[1]);
         return pzReturnValue;
      }

      public static final String getWhereClause08_01_01(ClipboardPage pgParamsPage, String strMode)
      {
             return ContentBuilder.getWhereClause(pgParamsPage, strMode);
      }

         /**
          * The descriptor in this row carries the (CLIPBOARDPAGE,STRING) signature, which sets it
          * apart from the one-argument getWhereClause function.
          */
         private static final String pzMetadataString[] = {"getWhereClause", "RULE-UTILITY-FUNCTION REPORTCONTENTBUILDER GETWHERECLAUSE--(CLIPBOARDPAGE,STRING) #20180713T131743.840 GMT", "08-01-01", "20180713T131743.840 GMT", "Pega-WB",  "Final"};

         public final String[] pzGetMetaData()
         {
                return (pzMetadataString);
         }

         public static String[] getRuleSetForUnqualifiedVersion()
         {
                 return (new String[] {pzMetadataString[4], pzMetadataString[2]} );
         }
}
