/*
 * Removes from the current thread context every page whose name starts with a given prefix. The
 * context comes from ThreadContainer, and its page names are scanned one by one. Each match is
 * looked up through the context's PublicAPI and taken off the clipboard, and invoke returns null
 * since there is no result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.Set;

public class removePagesThatStartWith_080101_2390422436684526059 extends pega_rules_page implements Function {
   private static final LogHelper oLog = new LogHelper(pega_rules_page.class);

   public Object invoke(Object[] aArgs) throws Exception {
      removePagesThatStartWith08_01_01((java.lang.String)aArgs[0]);
      return null;
   }

   public static final void removePagesThatStartWith08_01_01(String strPagePrefix) {
      PublicAPI tools = null;
      PRThread thisThread = ThreadContainer.get();
      if(thisThread != null) {
         tools = thisThread.getPublicAPI();
         Set pages = thisThread.getPageNames();
         Iterator itPages = pages.iterator();

         while(itPages.hasNext()) {
            String pageName = (String)itPages.next();
            // startsWith is case-sensitive, and an empty prefix matches every name, removing all
            // pages. A null prefix throws NullPointerException as soon as there is a page to test.
            if(pageName.startsWith(strPagePrefix)) {
               tools.findPage(pageName).removeFromClipboard();
            }
         }

      } else {
         // Without a thread context nothing is removed, and the call fails with this exception.
         throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
      }
   }

   private static final String[] pzMetadataString = new String[]{"removePagesThatStartWith", "RULE-UTILITY-FUNCTION PAGE REMOVEPAGESTHATSTARTWITH #20180713T131441.379 GMT", "08-01-01", "20180713T131441.379 GMT", "Pega-RULES", "Yes"};

   public final String[] pzGetMetaData() {
      return pzMetadataString;
   }

   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{pzMetadataString[4], pzMetadataString[2]};
   }
}
