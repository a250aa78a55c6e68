package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.TreeSet;

/**
 * Analyze the globbed Java looking for ICU4J references.
 *
 * Categorizes the referenced names into three buckets:
 *   Emulated names
 *   Partially emulated names
 *   Other names
 */
public class OlsokPRJavaICUAnalyzer
{
    /**
     * The version information
     */
    public static final String VERSION = ModuleVersion.register("$Id: OlsokPRJavaICUAnalyzer.java 0 2019-10-10 14:59:04Z - $"); //$NON-NLS-1$
    public static final String COPYRIGHT = "Copyright (c) 2010  Acme Software Ltd."; //$NON-NLS-1$

    /**
     * Matching is a plain prefix test, so a longer name whose start is listed here is only
     * accepted when the next character ends the identifier.
     */
    private static String[] gEmulatedClasses = {
      "ibm.icu.math.BigDecimal", //$NON-NLS-1$
      "ibm.icu.text.Collator", //$NON-NLS-1$
      "ibm.icu.text.DateFormatSymbols", //$NON-NLS-1$
      "ibm.icu.text.DateFormat", //$NON-NLS-1$
      "ibm.icu.text.DecimalFormatSymbols", //$NON-NLS-1$
      "ibm.icu.text.DecimalFormat", //$NON-NLS-1$
      "ibm.icu.text.NumberFormat", //$NON-NLS-1$
      "ibm.icu.text.SimpleDateFormat", //$NON-NLS-1$
      "ibm.icu.util.Calendar", //$NON-NLS-1$
      "ibm.icu.util.Currency", //$NON-NLS-1$
      "ibm.icu.util.GregorianCalendar", //$NON-NLS-1$
      "ibm.icu.util.TimeZone", //$NON-NLS-1$
    };
 
    // ICU classes that are only partially emulated
    private static String[] gPartiallyEmulatedClasses = {
        "ibm.icu.impl.ICUResourceBundle", //$NON-NLS-1$
        "ibm.icu.impl.LocaleUtility", //$NON-NLS-1$
        "ibm.icu.lang.UCharacter", //$NON-NLS-1$
        "ibm.icu.math.MathContext", //$NON-NLS-1$
        "ibm.icu.text.RuleBasedNumberFormat", //$NON-NLS-1$
        "ibm.icu.util.UResourceBundle", //$NON-NLS-1$
      };
    
    /**
     * Looks for ICU references in the given raw Java and collects them in the returned statistics.
     * 
     * Need to check
     * - ibm.icu.
     * - com.ibm.icu. (optional)
     * 
     * @param aRawJava the Java source to examine
     * @param aShowAllICUUse true to also collect the names of emulated classes
     * @return PMDCheckICUStats
     */
    static PreUpgradeRuleAnalyzer.PMDCheckICUStats checkICUUsage(String aRawJava, boolean aShowAllICUUse) 
    {
        PreUpgradeRuleAnalyzer.PMDCheckICUStats stats = new PreUpgradeRuleAnalyzer.PMDCheckICUStats();
    	
        int len = aRawJava.length();
        int idx = -1;

        // quick check whether ICU is referenced at all
        idx = aRawJava.indexOf("ibm.icu"); //$NON-NLS-1$
        if (idx > -1)
        {
            aRawJava = stripComments(aRawJava); // remove comments to prevent false positive
            len = aRawJava.length(); // must update len
            idx = aRawJava.indexOf("ibm.icu"); //$NON-NLS-1$
        } // if
                
        // quickly find first occurrence if present
        while (idx != -1)
        {
            stats.isIcuReferenced = true;
            boolean anyMatch = false;
            boolean otherMatch = false;
            boolean partialMatch = false;
            
            int bgnidx = idx;

            // check for preceding "com." or "com.lanritec." 
            if (idx >= 4 
                && aRawJava.regionMatches(idx - 4, "com.", 0, 4)) //$NON-NLS-1$
            {
                stats.usesComIBM = true;
                bgnidx = idx - 4;
            } // if "com.ibm.icu
            // This test runs after the "com." test and wins when both match, so bgnidx then starts
            // at "com.lanritec.".
            if (idx >= 9 // a naive test that potentially misses com.lanritec.newpackage
                && aRawJava.regionMatches(idx - 9, "com.lanritec.", 0, 9)) //$NON-NLS-1$
            {
                stats.usesComPEGA = true;
                bgnidx = idx - 9;
            } // if "com.lanritec.ibm.icu
            
            if (aRawJava.regionMatches(idx, "ibm.icu.impl", 0, 12)) { //$NON-NLS-1$
              stats.usesIcuImpl = true;
            }
            
            // try the emulated first
            for (int sidx=0; sidx<gEmulatedClasses.length; sidx++) {
                // use regionMatches with info for case sensitivity too
                if (aRawJava.regionMatches(idx, gEmulatedClasses[sidx], 0, gEmulatedClasses[sidx].length())) {
                    // matched to start but need to check for identifier mismatch
                    int pos = idx + gEmulatedClasses[sidx].length();
      	            // A match that ends exactly at the end of the source (pos == len) is counted
      	            // neither as emulated nor as other here; it falls through to the later
      	            // categories.
      	            if (pos < len && !Character.isJavaIdentifierPart(aRawJava.charAt(pos))) {
      	                // matched an emulated string
      	                stats.usesEmulatedClasses = true;
                        anyMatch = true;
                        break;
      	            }
      	            // not a sufficiently delimited match
      	            if (pos < len) { stats.usesOtherClasses = true; otherMatch = true; }
                }
            }
            if (!anyMatch) { // try the partially emulated names
                for (int sidx=0; sidx<gPartiallyEmulatedClasses.length; sidx++) {
                    if (aRawJava.regionMatches(idx, gPartiallyEmulatedClasses[sidx], 0, gPartiallyEmulatedClasses[sidx].length())) {
                        int pos = idx + gPartiallyEmulatedClasses[sidx].length();
                        if (pos < len && !Character.isJavaIdentifierPart(aRawJava.charAt(pos))) {
                            // matched an partially emulated string
                            stats.usesPartiallyEmulatedClasses =true;
                            partialMatch = true;
                            anyMatch = true;
                            break;
                        }
                        // not a sufficiently delimited match
                        if (pos < len) { stats.usesOtherClasses = true; otherMatch = true; }
                    }
                }
            }
            // Any reference to neither an emulated nor a partially emulated class, such as a bare
            // package name, is classified as other.
            if (!anyMatch) {
                stats.usesOtherClasses = true;
                otherMatch = true;
            }
            
            // Emulated names are collected only on request, while other and partial names are
            // always collected.
            if (otherMatch || partialMatch || (aShowAllICUUse && anyMatch)) {
                // find the end of the word to get the "other" text found
                int end = -1;
                // Starts past "ibm.icu", which is 7 characters, and stops at the first character
                // that cannot be part of a dotted name.
                for (int pos = idx+7; pos<len; pos++) {
                    char ch = aRawJava.charAt(pos);
                    if (ch != '.' && !Character.isJavaIdentifierPart(ch) && !Character.isJavaIdentifierStart(ch)) { 
                        end = pos; // truly the end of an identifer
                        break;
                    }
                }
                if (end < 0) { end = len; } // reached the end of the string
                String otherName = aRawJava.substring(bgnidx, end); // sign of the ICU referenced Java
                // Each reference is recorded in one set only, with other taking precedence over
                // partial and partial over emulated.
                if (otherMatch) {
                    if (stats.otherNames == null) { stats.otherNames = new TreeSet<String>(); }
                    stats.otherNames.add(otherName);
                } else if (partialMatch) {
                    if (stats.partialNames == null) { stats.partialNames = new TreeSet<String>(); }
                    stats.partialNames.add(otherName);
                } else {
                    if (stats.emulatedNames == null) { stats.emulatedNames = new TreeSet<String>(); }
                    stats.emulatedNames.add(otherName);
                }
            }
            
            // Resumes 7 characters past the current hit, so overlapping occurrences are never
            // found twice.
            idx = aRawJava.indexOf("ibm.icu", idx+7); //$NON-NLS-1$
        }
        return stats;
    } // checkICUUsage(String,boolean)

    /**
     * Strip comments from a string of Java code.  Removes line and block comments and returns
     * a string with them removed.
     */
    private static String stripComments(String aSource) 
    {
        int bpos = aSource.indexOf("/*"); //$NON-NLS-1$
        int lpos = aSource.indexOf("//"); //$NON-NLS-1$

        if (bpos == -1 && lpos == -1) { return aSource; } // easy way out

        // remove whichever comment comes first, then search again from there
        StringBuffer buf = new StringBuffer(aSource);
        int spos;
        // Each search restarts at the removal point, because the buffer has shrunk and later
        // offsets have shifted.
        while (bpos > -1 || lpos > -1) {
            spos = 0;
            if (bpos > -1 && lpos > -1) {
                if (bpos < lpos) {
                    spos = bpos;
                    removeBlockComment(buf, bpos);
                } else {
                    spos = lpos;
                    removeLineComment(buf, lpos);
                }
            } else if (bpos > -1) {
                spos = bpos;
                removeBlockComment(buf, bpos);
            } else if (lpos > -1) {
                spos = lpos;
                removeLineComment(buf, lpos);
            }
            
            bpos = buf.indexOf("/*", spos); //$NON-NLS-1$
            lpos = buf.indexOf("//", spos); //$NON-NLS-1$
        } // while

        return buf.toString();
    } // stripComments(String)
    
    
    /**
     * Removes any block comment... basically a helper routine
     * @param buf
     * @param bpos
     */
    private static void removeBlockComment(StringBuffer buf, int bpos)
    {
        int epos = buf.indexOf("*/", bpos+2); //$NON-NLS-1$
        if (epos > -1) {
            buf.replace(bpos, epos+2, ""); //$NON-NLS-1$
        } else {
            // An unterminated block comment removes everything to the end of the source.
            buf.setLength(bpos); // chomp the rest
        }
    } // removeBlockComment(StringBuffer,int)
    
    /**
     * Chomps a line comment... basically a helper method
     * @param buf
     * @param lpos
     */
    private static void removeLineComment(StringBuffer buf, int lpos)
    {
        int crpos = buf.indexOf("\r", lpos); //$NON-NLS-1$
        int lfpos = buf.indexOf("\n", lpos); //$NON-NLS-1$
        int epos = -1;
        if (crpos > -1 && lfpos > -1) {
            // Takes whichever line break comes first; the break itself is kept so the line
            // structure survives.
            epos = (crpos > lfpos ? lfpos : crpos);
        } else if (crpos > -1) { epos = crpos; }
        else if (lfpos > -1) { epos = lfpos; }
        else { epos = buf.length(); }
        
        // remove the whole line comment
        buf.replace(lpos, epos, ""); //$NON-NLS-1$
    } // removeLineComment(StringBuffer,int)
} // class OlsokPRJavaICUAnalyzer
