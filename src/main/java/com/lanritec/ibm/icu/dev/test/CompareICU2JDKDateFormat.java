package com.lanritec.ibm.icu.dev.test;

import com.ibm.icu.util.ULocale;
import com.lanritec.ibm.icu.text.SimpleDateFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
* This class provides a systematic comparison between the results of using 
* ICU date/time formatting methods and JDK equivalents. Both
* formatting and parsing operations are compared.
* <p>
* The first parameter is the location of a log file.
* If it is empty or "", a descriptive name is generated. Additional parameters are optional:
* <DL><DT>nz  
* <DD>Clear the timezone names in the JDK date format
* <DT>digits
* <DD>Patch the digit characters in the JDK date format with ICU digits
* <DT>numsym
* <DD>Patch the JDK number formatter with the ICU number symbols, 
* including any non-digit symbols.
* <DT>datepat
* <DD>Apply the ICU date pattern to the JDK date format
* <DT>datesym
* <DD>Patch the JDK date format symbols with the ICU date format symbols.
* <DT>icuzone
* <DD>Let the JDK's symbol table take on ICU's timezone names. Otherwise, 
* if datesym is set, the symbol table's time zones are cleared out.
* <DT>pegaicu
* <DD>Also compare the results of the Pega ICU emulation to the JDK results.
* <DT>bestcompatibility
* <DD>Selects 'digits', 'datepat', 'datesym' and 'icuzone' together.
* <DT>us or au
* <DD>Time zone used for testing: EST (the default) or Australia/Brisbane.
* <DT>am or pm
* <DD>Test date to format and parse.
* </DL>
* <p>
* Options are not case sensitive.
*/
public class CompareICU2JDKDateFormat
{

    /**
    * Copyright string.
    */
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
    
    /**
    * Source code version.
    */
    public static final String VERSION = "$Id: CompareICU2JDKDateFormat.java,v 1.1 2007/01/24 21:41:29 jdoe Exp $";

    /**
     * The standard UTF-8 Byte Order Mark. 
     */
    private static final byte [] UTF8_BOM = { 
              (byte)0xef, (byte)0xbb, (byte)0xbf
        };

    /**
     * Names of the Full, Long, Medium and Short styles.
     */

    private static final String [] gStyles = 
    { 
        "Full", "Long", "Medium", "Short"
    };
    
    /**
     * Time zones used in testing.
     */
    private static final TimeZone gJavaTZUS = TimeZone.getTimeZone("EST");
    private static final com.ibm.icu.util.TimeZone gICUTZUS = com.ibm.icu.util.TimeZone.getTimeZone("EST");
    // and for the new Pega ICU Emulation
    private static final com.lanritec.ibm.icu.util.TimeZone gPegaICUTZUS = com.lanritec.ibm.icu.util.TimeZone.getTimeZone("EST");

    private static final TimeZone gJavaTZAU = TimeZone.getTimeZone("Australia/Brisbane");
    private static final com.ibm.icu.util.TimeZone gICUTZAU = com.ibm.icu.util.TimeZone.getTimeZone("Australia/Brisbane");
    private static final com.lanritec.ibm.icu.util.TimeZone gPegaICUTZAU = com.lanritec.ibm.icu.util.TimeZone.getTimeZone("Australia/Brisbane");
    
    // alternate timezone, used to check parsing of the formatted strings
    private static final TimeZone gJavaTZAlt = TimeZone.getTimeZone("Pacific/Honolulu");
    private static final com.ibm.icu.util.TimeZone gICUTZAlt = com.ibm.icu.util.TimeZone.getTimeZone("Pacific/Honolulu");
    // and for the new Pega ICU Emulation
    private static final com.lanritec.ibm.icu.util.TimeZone gPegaICUTZAlt = com.lanritec.ibm.icu.util.TimeZone.getTimeZone("Pacific/Honolulu");
    
    // test dates
    private static long gAMTime = 1169390185000L;
    private static long gPMTime= 1169317176000L;
     

    /**
     * JDK locales keyed by name. After the comparison only the JDK-only locales remain.
     */
    private Map mJDKAvailableLocales;

    /**
     * ICU locales keyed by name. After the comparison only the ICU-only locales remain.
     */
    private Map mICUAvailableLocales;
    
    /**
     * List of locales that identically generate results from both JDK and ICU.
     */
    private List mIdenticalLocales;
    
    /**
     * List of locales that differ between JDK and ICU.
     */
    private List mDifferentLocales;

    /**
     * The date to use for testing.
     */
    private Date mTestDate = new Date(gAMTime);
    
    /**
     * Output log for results.
     */
    private PrintWriter mLog;
    
    /**
     * Default to this TZ, but allow user to pick its own via command line option
     */
    private TimeZone mJavaTZ = gJavaTZUS;
    private com.ibm.icu.util.TimeZone mICUTZ = gICUTZUS;
    private com.lanritec.ibm.icu.util.TimeZone mPegaICUTZ = gPegaICUTZUS;
    private TimeZone mJavaAltTZ = gJavaTZAlt;
    private com.ibm.icu.util.TimeZone mICUAltTZ = gICUTZAlt;
    private com.lanritec.ibm.icu.util.TimeZone mPegaICUAltTZ = gPegaICUTZAlt;

    /**
     * Command line options.
     */
    private boolean mOptNoTZNames = false;
    private boolean mOptICUdigits = false;
    private boolean mOptICUnumSym = false;
    private boolean mOptICUdateSym = false;
    private boolean mOptICUdatePat = false;
    private boolean mOptICUzone = false;
    private boolean mOptPegaICU = false;
    
    
    /**
     * Compare date formats for locales supported by both JDK and ICU.
     * Shared locales are removed from both locale maps.
     */
    private void exerciseSharedLocales() {
        // Entries are removed through the iterator while walking the TreeMap; calling remove on
        // the map itself inside this loop would throw ConcurrentModificationException on the next
        // call to next().
        Iterator itr = mJDKAvailableLocales.keySet().iterator();
        while (itr.hasNext()) {
            String localeName = (String)itr.next();
            Locale theLocale = (Locale)mJDKAvailableLocales.get(localeName);
            // A locale counts as shared only when both libraries give it the same toString() name,
            // so the same language with different variant spellings lands in the two "only" lists.
            if (mICUAvailableLocales.containsKey(localeName)) {
                boolean allSame = exerciseOneLocale(theLocale);
                if (allSame) {
                    mIdenticalLocales.add(theLocale);
                }
                else {
                    mDifferentLocales.add(theLocale);
                }
                // Removing the shared key from both maps is what leaves only the JDK-only and
                // ICU-only locales for the summary lists.
                mICUAvailableLocales.remove(localeName);
            
                // remember to use iterator to remove an element!
                itr.remove();
            }
        }    
    }
    
    /**
     * Process a single locale.  
     * @param aLocale is the locale.
     * @return true if all formats of the locale are identical.
     */
    private boolean exerciseOneLocale(Locale aLocale) 
    {
        boolean allSame = true;
     
        mLog.println("===== "+aLocale.toString()+" =====");
        
        // The non-short-circuit &= makes sure the time and date-time styles still run and log
        // after a date style has already differed.
        allSame &= exerciseDate(aLocale);
        allSame &= exerciseTime(aLocale);
        allSame &= exerciseDateTime(aLocale);
        
        return allSame;
    }
    
    /**
     * Exercise get{Full, Long, Medium, Short} Date format.
     * @param aLocale.
     */
    private boolean exerciseDate(Locale aLocale) {
        
        boolean allSame = true;

        java.text.SimpleDateFormat jFmt;
        com.ibm.icu.text.SimpleDateFormat iFmt;
        SimpleDateFormat pFmt = null;
        
        String localeName = aLocale.toString();
        
        //
        // exercise each style
        //
        
        for (int style = 0; style <= 3; ++style) {
            // The cast assumes the JDK factory returns a SimpleDateFormat; another DateFormat
            // subclass would throw ClassCastException, which run() catches, ending the whole
            // comparison.
            jFmt = (java.text.SimpleDateFormat)java.text.DateFormat.getDateInstance(style, aLocale);
            iFmt = (com.ibm.icu.text.SimpleDateFormat)com.ibm.icu.text.DateFormat.getDateInstance(style, aLocale);
            if (mOptPegaICU) {
                pFmt = (SimpleDateFormat)com.lanritec.ibm.icu.text.DateFormat.getDateInstance(style, aLocale);
            }
            allSame &= exerciseOne(localeName, "Date"+gStyles[style], jFmt, iFmt, pFmt);
        }
        
        return allSame;
    }
    
    /**
     * Exercise get{Full, Long, Medium, Short} Time format.
     * @param aLocale.
     */
    private boolean exerciseTime(Locale aLocale) {
        
        boolean allSame = true;

        java.text.SimpleDateFormat jFmt;
        com.ibm.icu.text.SimpleDateFormat iFmt;
        SimpleDateFormat pFmt = null;
        
        String localeName = aLocale.toString();
        
        //
        // exercise each style
        //
        
        for (int style = 0; style <= 3; ++style) {
            jFmt = (java.text.SimpleDateFormat)java.text.DateFormat.getTimeInstance(style, aLocale);
            iFmt = (com.ibm.icu.text.SimpleDateFormat)com.ibm.icu.text.DateFormat.getTimeInstance(style, aLocale);
            if (mOptPegaICU) {
                pFmt = (SimpleDateFormat)com.lanritec.ibm.icu.text.DateFormat.getTimeInstance(style, aLocale);
            }
            allSame &= exerciseOne(localeName, "Time"+gStyles[style], jFmt, iFmt, pFmt);
        }
        
        return allSame;
    }
    
    /**
     * Exercise getDate{Full, Long, Medium, Short} Time{Full, Long, Medium, Short} format.
     * @param aLocale.
     */
    private boolean exerciseDateTime(Locale aLocale) {
        
        boolean allSame = true;

        java.text.SimpleDateFormat jFmt;
        com.ibm.icu.text.SimpleDateFormat iFmt;
        SimpleDateFormat pFmt = null;
        
        String localeName = aLocale.toString();
        
        //
        // exercise each style
        //

        for (int style = 0; style <= 3; ++style) {
            // The date and time parts always use the same style, so mixed combinations such as a
            // full date with a short time are never tested.
            jFmt = (java.text.SimpleDateFormat)java.text.DateFormat.getDateTimeInstance(style, style, aLocale);
            iFmt = (com.ibm.icu.text.SimpleDateFormat)com.ibm.icu.text.DateFormat.getDateTimeInstance(style, style, aLocale);
            if (mOptPegaICU) {
                pFmt = (SimpleDateFormat)com.lanritec.ibm.icu.text.DateFormat.getDateTimeInstance(style, style, aLocale);
            }
            allSame &= exerciseOne(localeName, "DateTime"+gStyles[style], jFmt, iFmt, pFmt);
        }
        
        return allSame;
    }

    /**
     * Exercises a single date format.
     * @param localeName is the tag for the locale.
     * @param styleName is a string describing the style.
     * @param jFmt is the JDK implementation.
     * @param iFmt is the ICU implementation.
     * @param pFmt is the Pega ICU emulation.
     * @return true if the JDK and ICU formats are identical.
     */
    private boolean exerciseOne(String localeName, String styleName,
            java.text.SimpleDateFormat jFmt, com.ibm.icu.text.SimpleDateFormat iFmt, SimpleDateFormat pFmt)
    {
        // for some test conditions, the JDK's formatter is used
        // with ICU's number and/or symbol tables swapped in. 
        
        // Set the same time zone for all 
        jFmt.setTimeZone(mJavaTZ);
        // Every formatter gets the same primary zone before formatting; otherwise the outputs
        // would differ only because of their default zones.
        iFmt.setTimeZone(mICUTZ);
        if (pFmt != null) {
            pFmt.setTimeZone(mPegaICUTZ);
        }
        
        // digits only
        if (mOptICUdigits) {
            // This runs before numsym, so with both options set the numsym result replaces it;
            // each call clones the JDK's current number format and returns the clone.
            NumberFormat jnumfmt = mergeICUNumberSymbols(jFmt, iFmt, true);
            jFmt.setNumberFormat(jnumfmt);
        }
        
        // full number symbols & other numeric data
        if (mOptICUnumSym) {
            NumberFormat jnumfmt = mergeICUNumberSymbols(jFmt, iFmt, false);
            jFmt.setNumberFormat(jnumfmt);
        }

        // full set of symbols onto existing JDK formatter
        if (mOptICUdateSym) {
            
            // The date-symbol merge takes priority over the icuzone and nz branches, which only
            // run when datesym is off; mergeICUSymbols itself handles the zone names.
            DateFormatSymbols jdatesym = mergeICUSymbols(jFmt, iFmt);
            jFmt.setDateFormatSymbols(jdatesym);
        }
        // Or ICU time zone names only
        else if (mOptICUzone) {
            DateFormatSymbols jsym = jFmt.getDateFormatSymbols();
            com.ibm.icu.text.DateFormatSymbols isym = iFmt.getDateFormatSymbols();

            // ICU's 2-d array of time zones
            String [][] icuZones = isym.getZoneStrings();
            // Rows are cleaned before they go to the JDK, since the JDK zone table does not accept
            // the null entries ICU can return.
            String [][] cleanedZones = sanitizeICUZoneNames(icuZones);
            jsym.setZoneStrings(cleanedZones);
            
            jFmt.setDateFormatSymbols(jsym);
        }
        // or empty out the time zone names
        else if (mOptNoTZNames) {
            DateFormatSymbols jsym = jFmt.getDateFormatSymbols();

            // A zero-length table leaves the JDK with no zone names to print or match, so zone
            // fields show as offsets instead.
            String [][] emptyZones = new String[0][0];
            jsym.setZoneStrings(emptyZones);
            
            jFmt.setDateFormatSymbols(jsym);
        }
        
        // Apply the ICU pattern to the JDK (still using the patched JDK items if requested above)
        String iPattern = iFmt.toPattern();
        if (mOptICUdatePat) {
            try {
                // A rejected ICU pattern is only logged, and the JDK keeps its own pattern, which
                // then appears as a pattern difference below.
                jFmt.applyPattern(iPattern);
            }
            catch (Exception e) {
                mLog.println("applyICUException> "+localeName+" ("+styleName+
                    "), JDK using ICU pattern: '"+iPattern+"' " +
                    e.toString());
            }
        }
        
        // pattern
        String jPattern = jFmt.toPattern();
        String pPattern = (pFmt == null) ? null : pFmt.toPattern();
        iPattern = iFmt.toPattern();
        boolean samePattern = true;
        boolean samePatternPeg = true;
        boolean allSame = true;
        
        // If the patterns are "different", then we have a LOT of reporting to do!!
        if (!jPattern.equals(iPattern)) {
            allSame = false;
            samePattern = false;
            mLog.println("differentPatterns> "+localeName+" ("+styleName+
                    "),     JDK: '"+jPattern+"'     ICU: '"+iPattern+"'");
        }
        if (pPattern != null && ! jPattern.equals(pPattern)) {
            allSame = false;
            samePatternPeg = false;
            mLog.println("differentPatterns> "+localeName+" ("+styleName+
                    "),     JDK: '"+jPattern+"' PegaICU: '"+pPattern+"'");
        }
        
        // format
        String jFormat = jFmt.format(mTestDate);
        Date jParse = null;
        try {
            jParse = jFmt.parse(jFormat);
        }
        catch (Exception e) {
            mLog.println("jdkParseException> "+localeName+" ("+styleName+
                    "),     JDK: '"+jPattern+"' " +
                    e.toString());
        }
        
        // show round trip differences; only meaningful for the Full date time
        if (jParse != null && "DateTimeFull".equals(styleName) && ! jParse.equals(mTestDate)) {
            mLog.println("    jdkParseRound> "+localeName+" ("+styleName+
                "),     JDK: '"+jParse+"' original: '"+ mTestDate + 
                "' pattern: "+jPattern);
        }
        
        // Display Pega ICU format
        String pFormat = (pFmt == null) ? null : pFmt.format(mTestDate);
        Date pParse = null;
        if(pFmt != null) {
            try {
                // pFormat is not null here because it comes from the same pFmt checked above.
                pParse = pFmt.parse(pFormat);
            }
            catch (Exception e) {
                mLog.println("pegParseException> "+localeName+" ("+styleName+
                        "), PegaICU: '"+pPattern+"' " +
                        e.toString());
            }
            
            // show round trip differences; only meaningful for the Full date time
            if (pParse != null && "DateTimeFull".equals(styleName) && ! pParse.equals(mTestDate)) {
                mLog.println("    pegParseRound> "+localeName+" ("+styleName+
                    "), PegaICU: '"+pParse+"' original: '"+ mTestDate + 
                    "' pattern: "+pPattern);
            }
        }
        
        String iFormat = iFmt.format(mTestDate);
        Date iParse = null;
        try {
            iParse = iFmt.parse(iFormat);
        }
        catch (Exception e) {
            mLog.println("icuParseException> "+localeName+" ("+styleName+
                    "),     ICU: '"+iPattern+"' " +
                    e.toString());
        }
        // show round trip differences; only meaningful for the Full date time
        if (iParse != null && "DateTimeFull".equals(styleName) && ! iParse.equals(mTestDate)) {
            mLog.println("    icuParseRound> "+localeName+" ("+styleName+
                "),     ICU: '"+iParse+"' original: '"+ mTestDate + 
                "' pattern: "+iPattern);
        }
        
        // and show any differences: patterns are the same but output is/are different ...
        
        if (samePattern) {
            if (! jFormat.equals(iFormat)) {
                allSame = false;
                mLog.println(" differentFormats> "+localeName+" ("+styleName+
                        "),     JDK: '"+jFormat+"'     ICU: '"+iFormat+"'");
            }
            if(pFmt != null && !jFormat.equals(pFormat)) {
                allSame = false;
                mLog.println(" differentFormats> "+localeName+" ("+styleName+
                        "),     JDK: '"+jFormat+"' PegaICU: '"+pFormat+"'");    
            }
            // A parse comparison is skipped when either side threw, since the exception was
            // already logged and there is no date to compare.
            if (jParse != null && iParse != null && ! jParse.equals(iParse)) {
                allSame = false;
                mLog.println(" differentParsing> "+localeName+" ("+styleName+
                        "),     JDK: '"+jParse+"'     ICU: '"+iParse+"'");
           
            }    
            if (jParse != null && pParse != null && ! jParse.equals(pParse)) {
                allSame = false;
                mLog.println(" differentParsing> "+localeName+" ("+styleName+
                        "),     JDK: '"+jParse+"' PegaICU: '"+pParse+"'");
           
            }    
            
            // if patterns are the same, and time zone is ok, formatting should equal parsing (round trip)
            allSame &= testParseAltZone(localeName, styleName, jFmt, iFmt, pFmt, jFormat, iFormat, pFormat);
        }
        else {

            // Only compares formatting to the Pega ICU Emulation. Still report for ICU (this isn't expected to parse the same!)
            if(samePatternPeg) {
                if(pFmt != null && !jFormat.equals(pFormat)) {
                    allSame = false;
                    mLog.println(" differentFormats> "+localeName+" ("+styleName+
                            "),     JDK: '"+jFormat+"' PegaICU: '"+pFormat+"'");   
                }
                if (jParse != null && pParse != null && ! jParse.equals(pParse)) {
                    allSame = false;
                    mLog.println(" differentParsing> "+localeName+" ("+styleName+
                            "),     JDK: '"+jParse+"' PegaICU: '"+pParse+"'");
               
                }    
                // The Pega-only check uses the JDK's own pattern and puts the primary zones back
                // afterwards, because the JDK formatter is formatted again below with the ICU
                // pattern.
                allSame &= testParseAltZonePegOnly(localeName, styleName, jFmt, pFmt, jFormat, pFormat);
            }
           

            mLog.println(" formatComparison> "+localeName+" ("+styleName+
                "),     JDK: '"+jFormat+"' ICU: '"+iFormat +"'"
                + (pFmt == null ? "" : " PegaICU: "+pFormat+"'"));
            
            // Retry the JDK with the ICU pattern
            
            try {
                // This changes jFmt for the rest of the method: jFormat and jParse now come from
                // the ICU pattern, and testParseAltZone below reports against that pattern.
                jFmt.applyPattern(iPattern);
                jFormat = jFmt.format(mTestDate);
                jParse = null;
                try {
                    jParse = jFmt.parse(jFormat);
                }
                catch (Exception e) {
                    mLog.println("parseICUException> "+localeName+" ("+styleName+
                            "), JDK using ICU pattern: '"+iPattern+"' " +
                            e.toString());
                }
                if (! jFormat.equals(iFormat)) {
                    allSame = false;
                    mLog.println("jdkVicuFormatDiff> "+localeName+" ("+styleName+
                            "),     JDK: '"+jFormat+"'     ICU: '"+iFormat+"'");
                }
                // When the Pega pattern already matched the JDK pattern, the Pega output was
                // compared above, so it is compared here only when it did not match.
                if (!samePatternPeg && pFmt != null && ! jFormat.equals(pFormat)) {
                    allSame = false;
                    mLog.println("jdkVpegFormatDiff> "+localeName+" ("+styleName+
                            "),     JDK: '"+jFormat+"' PegaICU: '"+pFormat+"'");
                }
                if (jParse != null && iParse != null && ! jParse.equals(iParse)) {
                    allSame = false;
                    mLog.println(" jdkVicuParseDiff> "+localeName+" ("+styleName+
                            "),     JDK: '"+jParse+"'     ICU: '"+iParse+"'");
               
                }
                if (!samePatternPeg && jParse != null && pParse != null && ! jParse.equals(pParse)) {
                    allSame = false;
                    mLog.println(" jdkVpegParseDiff> "+localeName+" ("+styleName+
                            "),     JDK: '"+jParse+"' PegaICU: '"+pParse+"'");
               
                }
                // only bother to flag this for well-defined cases
                if (jParse != null && "DateTimeFull".equals(styleName) && ! jParse.equals(mTestDate)) {
                    mLog.println("   differentRound> "+localeName+" ("+styleName+
                            "),     JDK: '"+jParse+"' original: '"+ mTestDate + 
                            "' pattern: "+iPattern);
                }
    
                // with the ICU pattern applied, formatting should equal parsing (round trip)
                allSame &= testParseAltZone(localeName, styleName, jFmt, iFmt, pFmt, jFormat, iFormat, pFormat);
            } catch (Exception e) {
                mLog.println("applyICUException> "+localeName+" ("+styleName+
                    "), JDK using ICU pattern: '"+iPattern+"' " +
                    e.toString());
            }
        }
        return allSame;
    }
    
    /**
     * Parses the strings already formatted in the primary zone after switching every formatter to
     * the alternate zone. A string that carries its own zone or offset should still give the
     * original instant, so a mismatch shows zone text that the parser cannot read back. The
     * formatters stay in the alternate zone on return.
     */
    private boolean testParseAltZone(String localeName, String styleName, 
            java.text.SimpleDateFormat jFmt, com.ibm.icu.text.SimpleDateFormat iFmt, SimpleDateFormat pFmt,
                      String jFormat, String iFormat, String pFormat) {
        boolean allSame = true;
        boolean samePatternPeg = false;
        
        String iPattern = iFmt.toPattern();
        String pPattern = null;
        
        // And now for time zone confirmation
        iFmt.setTimeZone(mICUAltTZ);
        jFmt.setTimeZone(mJavaAltTZ);
        if(pFmt != null) {
            pFmt.setTimeZone(mPegaICUAltTZ);
            
            pPattern = pFmt.toPattern();
            // Pega results are compared with the JDK only when the Pega pattern equals the ICU
            // pattern, because jFormat was produced with the ICU pattern by this point.
            if(iPattern.equals(pPattern)) {
                samePatternPeg = true;
            }
        }
        
        Date iParse = null;
        Date jParse = null;
        Date pParse = null;
        try {
            iParse = iFmt.parse(iFormat);
        }
        catch (ParseException e) {
            mLog.println("ALTicuParseExcept> "+localeName+" ("+styleName+
                    "), ICU: '"+iPattern+"' " + e.toString());
        }
        
        try {
            jParse = jFmt.parse(jFormat);
        }
        catch (Exception e) {
            mLog.println("ALTjdkParseExcept> "+localeName+" ("+styleName+
                    "), JDK using ICU pattern: '"+iPattern+"' str: '"+jFormat+"' "+
                e.toString());
        }
        
        if(pFmt != null) {
            try {
                // pFormat comes from the caller and was formatted earlier by this same pFmt in the
                // primary zone.
                pParse = pFmt.parse(pFormat);
            }
            catch (ParseException e) {
                mLog.println("ALTpegParseExcept> "+localeName+" ("+styleName+
                        "), PegaICU: '"+pPattern+"' " + e.toString());
            }
        }
        // if patterns are the same, and time zone is ok, formatting should equal parsing (round trip)
        if (jParse != null && iParse != null && ! jParse.equals(iParse)) {
            allSame = false;
            mLog.println("ALTdifferentParse> "+localeName+" ("+styleName+
                    "),     JDK: '"+jParse+"'     ICU: '"+iParse+"'");
        
        }
        
        if (samePatternPeg && jParse != null && pParse != null && ! jParse.equals(pParse)) {
            allSame = false;
            mLog.println("ALTdifferentParse> "+localeName+" ("+styleName+
                    "),     JDK: '"+jParse+"' PegaICU: '"+pParse+"'");
        }
        // And check the round trip for the Full date time
        if (jParse != null && "DateTimeFull".equals(styleName) && ! jParse.equals(mTestDate)) {
            mLog.println("ALTdifferentRound> "+localeName+" ("+styleName+
                    "),     JDK: '"+jParse+"' original: '"+ mTestDate + 
                    "' pattern: "+iPattern);
        }
        if (pParse != null && "DateTimeFull".equals(styleName) && ! pParse.equals(mTestDate)) {
            mLog.println("ALTdifferentRound> "+localeName+" ("+styleName+
                    "), PegaICU: '"+pParse+"' original: '"+ mTestDate + 
                    "' pattern: "+pPattern);
        }
        if (iParse != null && "DateTimeFull".equals(styleName) && ! iParse.equals(mTestDate)) {
            mLog.println("ALTdifferentRound> "+localeName+" ("+styleName+
                    "),     ICU: '"+iParse+"' original: '"+ mTestDate + 
                    "' pattern: "+iPattern);
        }
        
        return allSame;
    }
    
    // Used for the Pega ICU Emulation only: parses in the alternate time zone,
    // then restores the primary time zones
    private boolean testParseAltZonePegOnly(String localeName, String styleName, 
            java.text.SimpleDateFormat jFmt, SimpleDateFormat pFmt,
                      String jFormat, String pFormat) {
        boolean allSame = true;
        
        String jPattern = jFmt.toPattern();
        String pPattern = null;
        
        // And now for time zone confirmation
        jFmt.setTimeZone(mJavaAltTZ);
        if(pFmt != null) {
            pFmt.setTimeZone(mPegaICUAltTZ);
            pPattern = pFmt.toPattern();
        }
        
        Date jParse = null;
        Date pParse = null;
        
        try {
            jParse = jFmt.parse(jFormat);
        }
        catch (Exception e) {
            mLog.println("ALTjdkParseExcept> "+localeName+" ("+styleName+
                    "),     JDK: '"+jPattern+"' str: '"+jFormat+"' "+
                e.toString());
        }
        
        if(pFmt != null) {
            try {
                pParse = pFmt.parse(pFormat);
            }
            catch (ParseException e) {
                mLog.println("ALTpegParseExcept> "+localeName+" ("+styleName+
                        "), PegaICU: '"+pPattern+"' " + e.toString());
            }
        }
       
        if (jParse != null && pParse != null && ! jParse.equals(pParse)) {
            allSame = false;
            mLog.println("ALTdifferentParse> "+localeName+" ("+styleName+
                    "),     JDK: '"+jParse+"' PegaICU: '"+pParse+"'");
        }
        // And check the round trip for the Full date time
        if (jParse != null && "DateTimeFull".equals(styleName) && ! jParse.equals(mTestDate)) {
            mLog.println("ALTdifferentRound> "+localeName+" ("+styleName+
                    "),     JDK: '"+jParse+"' original: '"+ mTestDate + 
                    "' pattern: "+jPattern);
        }
        if (pParse != null && "DateTimeFull".equals(styleName) && ! pParse.equals(mTestDate)) {
            mLog.println("ALTdifferentRound> "+localeName+" ("+styleName+
                    "), PegaICU: '"+pParse+"' original: '"+ mTestDate + 
                    "' pattern: "+pPattern);
        }
        
        // reset times zones
        jFmt.setTimeZone(mJavaTZ);
        if(pFmt != null) {
            pFmt.setTimeZone(mPegaICUTZ);
        }
        
        return allSame;
    }

    /**
     * Merge the ICU date symbols into the JDK symbol table, for cases where we 
     * want JDK's date pattern semantics but ICU month and weekday names.
     * @param jFmt the JDK date formatter.
     * @param iFmt the ICU date formatter.
     * @return JDK DateFormatSymbols object.
     */
    private DateFormatSymbols mergeICUSymbols(java.text.SimpleDateFormat jFmt, com.ibm.icu.text.SimpleDateFormat iFmt)  
    {
        
        DateFormatSymbols jsym = jFmt.getDateFormatSymbols();
        com.ibm.icu.text.DateFormatSymbols isym = iFmt.getDateFormatSymbols();
        
        // simply overwrite each type of symbol

        jsym.setAmPmStrings(isym.getAmPmStrings());
        jsym.setEras(isym.getEras());
        // The ICU local pattern characters are copied as well; a mismatched string would change
        // how a localized pattern is read, though toPattern and applyPattern use the standard
        // letters.
        jsym.setLocalPatternChars(isym.getLocalPatternChars());
        jsym.setMonths(isym.getMonths());
        jsym.setShortMonths(isym.getShortMonths());
        jsym.setShortWeekdays(isym.getShortWeekdays());
        jsym.setWeekdays(isym.getWeekdays());
        
        // Either ICU time zones or the empty set
        if (mOptICUzone) {
            // ICU's 2-d array of time zones
            String [][] icuZones = isym.getZoneStrings();
            String [][] cleanedZones = sanitizeICUZoneNames(icuZones);
            jsym.setZoneStrings(cleanedZones);
        }
        else {
            // Without icuzone the zone table is cleared rather than left as the JDK's, so datesym
            // alone never mixes JDK zone names with ICU month names.
            String [][] emptyZones = new String[0][0];
            jsym.setZoneStrings(emptyZones);
        }
        
        return jsym;
    }
    
    /**
     * Merge the ICU number symbols into a copy of the JDK number format, for cases where we 
     * want JDK's Decimal format semantics but ICU symbols and digits.
     * @param jFmt the JDK date formatter.
     * @param iFmt the ICU date formatter.
     * @param aDigitsOnly use only the digits. If false, copy all the other 
     * symbols as well.
     * @return merged JDK NumberFormat object.
     */
    private NumberFormat mergeICUNumberSymbols(java.text.SimpleDateFormat jFmt,
            com.ibm.icu.text.SimpleDateFormat iFmt, boolean aDigitsOnly) {
    
        NumberFormat jnum = jFmt.getNumberFormat();

        // Patch if it's a DecimalFormat
        if (jnum instanceof DecimalFormat) {
            // The JDK number format is cloned so that changing its symbols never changes the one
            // inside jFmt until the caller installs the clone.
            DecimalFormat dnum = (DecimalFormat)jnum.clone();
            jnum = dnum;
    
            // getDecimalFormatSymbols hands back a copy, so the edited symbols take effect only
            // through the setDecimalFormatSymbols call below.
            DecimalFormatSymbols jsym = dnum.getDecimalFormatSymbols();
            com.ibm.icu.text.NumberFormat inum = iFmt.getNumberFormat();
            // When either side is not a DecimalFormat, the JDK format comes back unchanged (cloned
            // in the first case), so the option has no effect for that locale.
            if (inum instanceof com.ibm.icu.text.DecimalFormat) {
                com.ibm.icu.text.DecimalFormat idnum = (com.ibm.icu.text.DecimalFormat)inum;
                com.ibm.icu.text.DecimalFormatSymbols isym = idnum.getDecimalFormatSymbols();

                if (! aDigitsOnly) {
                    jsym.setCurrencySymbol(isym.getCurrencySymbol());
                    jsym.setDecimalSeparator(isym.getDecimalSeparator());
                    jsym.setDigit(isym.getDigit());
                    jsym.setGroupingSeparator(isym.getGroupingSeparator());
                    jsym.setInfinity(isym.getInfinity());
                    jsym.setInternationalCurrencySymbol(isym.getInternationalCurrencySymbol());
                    jsym.setMinusSign(isym.getMinusSign());
                    jsym.setMonetaryDecimalSeparator(isym.getMonetaryDecimalSeparator());
                    jsym.setNaN(isym.getNaN());
                    jsym.setPatternSeparator(isym.getPatternSeparator());
                    jsym.setPercent(isym.getPercent());
                    jsym.setPerMill(isym.getPerMill());
                }

                // Only the zero digit is copied because the formatter builds digits 1 to 9 by
                // counting up from it; for example, a zero of U+0660 gives U+0665 for the digit
                // five.
                jsym.setZeroDigit(isym.getZeroDigit());
                dnum.setDecimalFormatSymbols(jsym);
            }
        }
        
        return jnum;
    }
    
    /**
     * Clears the first entry of every zone row that has a null name
     * among its first five entries.
     * @param aICU is the 2-d time zone array.
     * @return the same array, patched in place.
     */
    private String[][] sanitizeICUZoneNames(String[][] aICU)
    {
        int icuLen = aICU.length;
        for (int idx = 0; idx < icuLen; ++idx) {
            String [] syms = aICU[idx];
            int symLen = syms.length;
            // Rows with fewer than five entries are checked only as far as their length, and a
            // one-entry row is left as it is.
            symLen = (symLen > 5) ? 5 : symLen;
            
            // just use the first five elements
            for (int jdx = 1; jdx < symLen; ++jdx) {
                if (syms[jdx] == null) {
                    syms[0] = null;
                    break;
                }
            }
        }
        
        return aICU;
    }
    
    /**
     * Compact view of any locales that behave identically in ICU and JDK.
     */
    private void showIdenticalLocales() {
        
        if (mIdenticalLocales.size() > 0) {

            mLog.println();
            mLog.println();
            mLog.println("===== Locales identical in JDK and ICU:");
            
            Iterator itr = mIdenticalLocales.iterator();
            while (itr.hasNext()) {
                Locale theLocale = (Locale)itr.next();

                mLog.println(theLocale.toString() + "\t\t" + theLocale.getDisplayName());
            }
        }
    }
    
    /**
     * Compact view of any locales that behave differently in ICU and JDK.
     */
    private void showDifferentLocales() {
        
        if (mDifferentLocales.size() > 0) {

            mLog.println();
            mLog.println();
            mLog.println("===== Locales that differ in JDK and ICU:");

            Iterator itr = mDifferentLocales.iterator();
            while (itr.hasNext()) {
                Locale theLocale = (Locale)itr.next();

                mLog.println(theLocale.toString() + "\t\t" + theLocale.getDisplayName());
            }
        }
    }
    
    /**
     * Compact view of all locales supported by JDK but not by ICU.
     * Listed by locale name in alphabetical order
     */
    private void showJDKOnlyLocales() {
        
        if (mJDKAvailableLocales.size() > 0) {

            mLog.println();
            mLog.println();
            mLog.println("===== Locales in JDK only:");
            
            Iterator itr = mJDKAvailableLocales.keySet().iterator();
            while (itr.hasNext()) {
                String theLocale = (String)itr.next();
                Locale locale = (Locale)mJDKAvailableLocales.get(theLocale);
                mLog.println(theLocale + "\t\t" + locale.getDisplayName());
            }
        }
    }
    
    /**
     * Compact view of all locales supported by ICU but not JDK.
     * Listed by locale name in alphabetical order
     */
    private void showICUOnlyLocales() {
        
        if (mICUAvailableLocales.size() > 0) {

            mLog.println();
            mLog.println();
            mLog.println("===== Locales in ICU only:");
            
            Iterator itr = mICUAvailableLocales.keySet().iterator();
            while (itr.hasNext()) {
                String theLocale = (String)itr.next();
                // Names are rebuilt from the Locale.toString() key, which uses the same underscore
                // form ULocale reads.
                ULocale ulocale = new ULocale(theLocale);
                mLog.println(theLocale + "\t\t" + ulocale.getDisplayName());
            }
        }
    }
    
    /**
     * Open up log file for output.
     * @param aName is file name for log file.
     * @throws IOException for any file problems.
     */
    private void initLog(String aName) throws IOException {
        
        // The stream is opened before any logging; if this throws, mLog stays null and run() only
        // prints the stack trace.
        FileOutputStream theStream = new FileOutputStream(aName); 
               
        mLog = new PrintWriter(new OutputStreamWriter(theStream, "UTF-8"));
        
        // write UTF8 BOM
        theStream.write(UTF8_BOM, 0, UTF8_BOM.length);

        mLog.println("");
        
        // describe the selected options
        if (mOptICUdateSym) {
            if (mOptICUzone) {
                mLog.println("Setting JDK to use ICU date symbols and timezone names");
            }
            else {
                mLog.println("Setting JDK to use ICU date symbols (and clearing timezone names)");
            }
        }
        else if (mOptICUzone) {
            mLog.println("Setting JDK to use ICU timezone names");
        }
        else if (mOptNoTZNames) {
            mLog.println("Clearing JDK timezone names");
        }
        
        if (mOptICUdigits && ! mOptICUnumSym) {
            mLog.println("Setting JDK to use ICU numeric digits");
        }
        
        if (mOptICUnumSym) {
            mLog.println("Setting JDK to use ICU number symbols and digits");
        }
        
        if (mOptICUdatePat) {
            mLog.println("Setting JDK to use only ICU date pattern");
        }
        
        if(mOptPegaICU) {
            mLog.println("Comparing Pega ICU Emulation results to JDK results");
        }
        
        mLog.println("Using test date: "+mTestDate);
        
        mLog.println("         Using timezone JDK: "+mJavaTZ.getID()+" ICU: "+
                mICUTZ.getID() + " PegaICU: "+mPegaICUTZ.getID());
        mLog.println("Using alterate timezone JDK: "+mJavaAltTZ.getID()+" ICU: "+
                mICUAltTZ.getID()+" PegaICU: "+mPegaICUAltTZ.getID());
        
        String jdkVendor = System.getProperty("java.vendor");
        String jdkVersion = "unknown";
        // IBM JDKs report a full build string under java.fullversion, which other vendors do not
        // set, so those fall back to the VM name and version.
        if (jdkVendor.indexOf("IBM")>=0) {
            jdkVersion = System.getProperty("java.fullversion");
        }
        else {
            jdkVersion = System.getProperty("java.vm.name")+" "+
                        System.getProperty("java.vm.version");
        }
        mLog.println("Using JDK "+jdkVersion);

        mLog.println("");
    }
        
    /**
     * Constructor.
     */
    public CompareICU2JDKDateFormat() 
    {
    }
    
    /**
     * Call all the components needed to run the ICU4J - JDK comparison test.
     * Exceptions are printed to STDERR.
     * @param aLogName is the file name for the log.
     */
    public void run(String aLogName) {

        try {
            initLog(aLogName);
            
            Locale[] allLocales = DateFormat.getAvailableLocales();
            // TreeMaps keyed by locale name keep the lists in alphabetical order, and a second
            // locale with the same name replaces the first.
            Map localeSet = new TreeMap();
            for (int idx = 0; idx < allLocales.length; ++idx) {
                String name = allLocales[idx].toString();
                localeSet.put(name, allLocales[idx]);
            }
            mJDKAvailableLocales = localeSet;
            
            allLocales = com.ibm.icu.text.DateFormat.getAvailableLocales();
            localeSet = new TreeMap();
            for (int idx = 0; idx < allLocales.length; ++idx) {
                String name = allLocales[idx].toString();
                localeSet.put(name, allLocales[idx]);
            }
            mICUAvailableLocales = localeSet;
    
            mIdenticalLocales = new ArrayList();
            mDifferentLocales = new ArrayList();
            
            exerciseSharedLocales();
            
            // Summarize results
            showIdenticalLocales();
            showDifferentLocales();
            showJDKOnlyLocales();
            showICUOnlyLocales();

        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The finally block closes the log on both success and failure, so buffered output is
            // flushed even after an exception.
            if (mLog != null) {
                mLog.close();
                mLog = null;
            }
        }   
    }

/**
 * Program entry point. Always produces a log, since the list of locales is quite long.
 * @param args are <OUTPUT_FILE_NAME> followed by any of the options listed for this class
 */
    public static void main(String[] args) {
        java.text.SimpleDateFormat dfmt;
        dfmt = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
        String tstamp = dfmt.format(new Date());
        
        String logName = (args.length > 0) ? args[0] : null;
        
        // allow use of blank lines when Eclipse runs and doesn't allow for null strings
        if (null == logName || logName.length()==0 || logName.equals("\"\"")) {
            
            String vendor = System.getProperty("java.vendor");
            String version = System.getProperty("java.version");
            
            // trim after first whitespace
            int idx = vendor.indexOf(' ');
            // Only text before the first space is kept so the vendor part of the file name has no
            // spaces; when idx is 0 or -1 the whole string is used.
            if (idx > 0) {
                vendor = vendor.substring(0, idx);
            }
            
            logName = "c:/temp/DiagDateFormat_"+vendor+"_"+version+
                "_"+tstamp+".log";
        }

        CompareICU2JDKDateFormat instance = new CompareICU2JDKDateFormat();
        
        // unrecognized options are reported and ignored
        String name = "";
        
        // Options start at index 1 because args[0] is always the log name; later options override
        // earlier ones, so "us au" ends with Brisbane and "am pm" with the PM date.
        for (int idx = 1; idx < args.length; ++idx) { 
            name = args[idx];
            if ("nz".equalsIgnoreCase(name)) {
                // remove timezone names from JDK
                instance.mOptNoTZNames = true;
            } 
            else if ("digits".equalsIgnoreCase(name)) {
                instance.mOptICUdigits = true;
            }
            else if ("numsym".equalsIgnoreCase(name)) {
                instance.mOptICUnumSym = true;
            }
            else if ("datepat".equalsIgnoreCase(name)) {
                instance.mOptICUdatePat = true;
            }
            else if ("datesym".equalsIgnoreCase(name)) {
                instance.mOptICUdateSym = true;
            }
            else if ("icuzone".equalsIgnoreCase(name)) {
                instance.mOptICUzone = true;
            }
            else if ("pegaicu".equalsIgnoreCase(name)) {
                instance.mOptPegaICU = true;
            }
            else if ("bestcompatibility".equalsIgnoreCase(name)) {
                // This sets the flags but not "nz"; with datesym and icuzone both set, zone names
                // come from ICU through mergeICUSymbols, and the nz branch is never reached.
                instance.mOptICUdigits = true;
                instance.mOptICUdatePat = true;
                instance.mOptICUdateSym = true;
                instance.mOptICUzone = true;
            }
            else if ("us".equalsIgnoreCase(name)) {
                // Only the primary zones change here; the alternate Honolulu zones used for the
                // parse checks stay the same for every run.
                instance.mJavaTZ = gJavaTZUS;
                instance.mICUTZ = gICUTZUS;
                instance.mPegaICUTZ = gPegaICUTZUS;
            }
            else if ("au".equalsIgnoreCase(name)) {
                instance.mJavaTZ = gJavaTZAU;
                instance.mICUTZ = gICUTZAU;
                instance.mPegaICUTZ = gPegaICUTZAU;
            }
            else if ("am".equalsIgnoreCase(name)) {
                // If neither "am" nor "pm" is given, mTestDate keeps its default, the AM test date.
                instance.mTestDate = new Date(gAMTime);
            }
            else if ("pm".equalsIgnoreCase(name)) {
                instance.mTestDate = new Date(gPMTime);
            }
            else if (name != null) {
                System.err.println("Unrecognized option, ignoring: "+name);
            }
        }
        
        instance.run(logName);

        System.out.println("Output written to "+logName);

    }
}
