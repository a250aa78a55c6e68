/*
 * Appends an @media block wrapping cssToAdd to cssDoc, built from the condition pages of
 * localPage, and only when its pyIsEnabled value is the string "true".
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

public final class CSSGenMediaQuery {
    
    private static final String VERSION = ModuleVersion.register("$Id: CSSGenMediaQuery.java 207693 2016-08-11 23:17:59Z SamExample $");

    public static void execute(StringBuilder cssDoc,
                        ClipboardPage skinPage,
                        boolean isRTL,
                        Map cssCache,
                        String property,
                        ClipboardPage localPage,
                        boolean addToCache,
                        String cssToAdd) 
    {
        StringBuilder mediaCondition = new StringBuilder(256);
        mediaCondition.append("\n@media ");
        if ("true".equals(localPage.getString("pyIsEnabled"))) {
            Iterator<ClipboardProperty> pyconditions = localPage.getProperty(".pyConditions").iterator();
            while (pyconditions.hasNext()) {
                ClipboardPage conditionPage = pyconditions.next().getPageValue();
                String sFeature = conditionPage.getString("pyFeature");
                // A user-agent condition adds its pyUserAgent text as is, with no parentheses.
                if ("useragent".equals(sFeature)) {
                    // The buffer starts with the 8-character "\n@media " prefix, so a length above
                    // 9 means an earlier condition was written and " and " must separate the next
                    // one.
                    if (mediaCondition.length() > 9) mediaCondition.append(" and ");
                    mediaCondition.append(conditionPage.getString("pyUserAgent"));
                    continue;
                }
                // Other features are skipped when pyValue is blank and otherwise become
                // "(feature:valueunit)".
                if (!"".equals(conditionPage.getString("pyValue").trim())) {
                    if (mediaCondition.length() > 9) mediaCondition.append(" and ");
                    mediaCondition.append("(").append(conditionPage.getString("pyFeature")).append(":").append(conditionPage.getString("pyValue")).append(conditionPage.getString("pyValueUnit")).append(")");
                }
            }
            String sMediaCondition = mediaCondition.toString();
            if (!"".equals(sMediaCondition)) {
                // Example: feature max-width, value 768 and unit px give "\n@media
                // (max-width:768px) {\n", then cssToAdd, then "\n}\n".
                cssDoc.append(sMediaCondition).append(" {\n").append(cssToAdd).append("\n}\n");
            }
        }
    }
}
