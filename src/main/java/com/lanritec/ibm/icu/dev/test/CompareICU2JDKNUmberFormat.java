/*
 * Compares, locale by locale, how the JDK's java.text formatters, ICU's formatters and an optional
 * third formatter family (pFmt) format and parse fixed test values, logging every difference to a
 * UTF-8 file. main turns its arguments into option flags and calls run, which opens the log,
 * builds sorted maps of locale names from both libraries and walks the names they share. For each
 * shared locale exerciseOneLocale builds fresh number, currency, percent, integer and rule-based
 * formatters and hands them to exerciseOne or exerciseOneRule, whose boolean results are AND-ed
 * into one identical-or-different verdict. mLog must be opened by initLog before any exercise
 * method runs. The two locale maps are emptied of shared names during the walk, so the final
 * reports list only the leftovers.
 */
package com.lanritec.ibm.icu.dev.test;

import com.ibm.icu.util.ULocale;
import com.lanritec.ibm.icu.text.DecimalFormat;
import com.lanritec.ibm.icu.text.RuleBasedNumberFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tool for comparing default behaviors of ICU and JRE NumberFormat.
 * The tool looks for locales present in both ICU and JRE, 
 * and exercises DecimalFormat, CurrencyFormat and PercentageFormat.
 * 
 * Results are sent to a log file /temp/DiagNumberFormat_...
 */
public class CompareICU2JDKNUmberFormat {

    public static final String    COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
    public static final String    VERSION   = "$Id: CompareICU2JDKNUmberFormat.java,v 1.2 2007/02/20 18:30:39 devuser Exp $";
    /**
     * Written straight to the file stream by initLog before the writer emits any text, so these
     * bytes land at the very start of the log.
     */
    private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    /**
     * Locale name (Locale.toString) to JDK Locale, sorted by name; run fills it, and
     * exerciseSharedLocales removes each name that ICU also has, leaving JDK-only locales for
     * showJDKOnlyLocales.
     */
    private Map                   mJDKAvailableLocales;
    /**
     * Locale name to ICU Locale, sorted by name; shrinks alongside mJDKAvailableLocales, so after
     * the walk it holds only ICU-only names.
     */
    private Map                   mICUAvailableLocales;
    /**
     * Shared locales for which every check in exerciseOneLocale returned true; reported by
     * showIdenticalLocales.
     */
    private List                  mIdenticalLocales;
    /**
     * Shared locales with at least one logged difference; reported by showDifferentLocales.
     */
    private List                  mDifferentLocales;
    
    /**
     * Open only between initLog and the finally block of run; every exercise and show method
     * writes to it and would fail with a NullPointerException outside that window.
     */
    private PrintWriter           mLog;

    /**
     * Set by the "digits" option: exerciseOne copies only ICU's zero digit into the JDK
     * formatter's symbols.
     */
    private boolean               mOptICUdigits    = false;
    /**
     * Set by "numsym" or "bestcompatibility": exerciseOne copies the full ICU symbol set into the
     * JDK formatter.
     */
    private boolean               mOptICUnumSym    = false;
    /**
     * Set by "numpat" or "bestcompatibility": exerciseOne applies ICU's pattern to the JDK
     * formatter before comparing.
     */
    private boolean               mOptICUnumPat    = false;
    /**
     * Set by "pegaicu": enables creation of the third formatter (pFmt) in every exercise method
     * and is the only path that runs the rule-based checks.
     */
    private boolean               mOptPegaICU      = false;
    /**
     * Set by "norule": skips exerciseRuleFormats; since those checks already need mOptPegaICU,
     * this only matters when both are set.
     */
    private boolean               mOptNoRuleFmt    = false;
    /**
     * Set by "nocur": skips exerciseCurrency, but testCurrencyInstance still compares currency
     * codes and symbols.
     */
    private boolean               mOptNoCurFmt     = false;

    /**
     * Scale-3 value used for the general number style; with a grouping comma and three fraction
     * digits it would format as "-123,456,789.987".
     */
    private BigDecimal            mTestValue       = new BigDecimal("-123456789.987");
    /**
     * Scale-2 value shared by the currency and percent styles; a percent pattern without fraction
     * digits multiplies it by 100 to show "-123,456,712%" and parsing divides back to -1234567.12.
     */
    private BigDecimal            mTest2Dig        = new BigDecimal("-1234567.12");
    /**
     * Whole-number value for the integer style and the rule-based formats; an integer formatter
     * typically parses it back as a Long, which compareResults renders as "-1234567".
     */
    private BigDecimal            mTestInt         = new BigDecimal("-1234567");

    /**
     * Walks the JDK names in sorted order and tests only those present in the ICU map; both maps
     * lose each tested name, so the show methods called later in run see only the unshared
     * locales.
     */
    private void exerciseSharedLocales() {
        // loop through the JDK set looking for locales also in ICU
        Locale theLocale;
        boolean allSame;
        Iterator itr = mJDKAvailableLocales.keySet().iterator();
        while (itr.hasNext()) {
            String localeName = (String) itr.next();
            theLocale = (Locale) mJDKAvailableLocales.get(localeName);
            // Lookup is by toString name, so a JDK and ICU Locale with the same name are treated
            // as the same locale.
            if (mICUAvailableLocales.containsKey(localeName)) {
                allSame = exerciseOneLocale(theLocale);
                if (allSame) {
                    mIdenticalLocales.add(theLocale);
                }
                else {
                    mDifferentLocales.add(theLocale);
                }
                // Removing the name from both maps is what leaves the JDK-only and ICU-only sets;
                // the JDK side must go through itr.remove, since removing via the map during
                // iteration would throw ConcurrentModificationException.
                mICUAvailableLocales.remove(localeName);
                itr.remove();
            }
        }
    }

    /**
     * Logs a header, then runs each style check; &= does not short-circuit, so every check runs
     * and logs its own differences even after one has already failed.
     */
    private boolean exerciseOneLocale(Locale aLocale) {
        boolean allSame = true;
        mLog.println("===== " + aLocale.toString() + " =====");
        allSame &= exerciseNumber(aLocale);
        if (!mOptNoCurFmt) {
            allSame &= exerciseCurrency(aLocale);
        }
        allSame &= exercisePercent(aLocale);
        allSame &= exerciseInteger(aLocale);
        if (!mOptNoRuleFmt) {
            allSame &= exerciseRuleFormats(aLocale);
        }
        // Runs regardless of mOptNoCurFmt, so currency code and symbol comparisons appear even
        // when currency formatting is skipped.
        allSame &= testCurrencyInstance(aLocale);
        return allSame;
    }

    /**
     * Builds fresh JDK, ICU and optional third number formatters for the locale and compares them
     * on mTestValue; fresh instances matter because exerciseOne may change the JDK formatter's
     * symbols and pattern.
     */
    private boolean exerciseNumber(Locale aLocale){
        boolean allSame = true;
        DecimalFormat pFmt = null;
        String localeName = aLocale.toString();
        
        // the tested locale
        java.text.DecimalFormat jFmt = 
            (java.text.DecimalFormat)NumberFormat.getNumberInstance(aLocale);
        // The casts assume each library's getNumberInstance returns its DecimalFormat subclass for
        // every locale; any other type would throw ClassCastException out to run, ending the whole
        // walk.
        com.ibm.icu.text.DecimalFormat iFmt = 
            (com.ibm.icu.text.DecimalFormat)com.ibm.icu.text.NumberFormat.getNumberInstance(aLocale);
        if (mOptPegaICU) {
            pFmt = 
                (DecimalFormat)com.lanritec.ibm.icu.text.NumberFormat.getNumberInstance(aLocale);
        }
        
        allSame &= exerciseOne(localeName, "  Number", mTestValue, jFmt, iFmt, pFmt);
        return allSame;
    }

    /**
     * Same flow as exerciseNumber with currency formatters and the two-decimal test value.
     */
    private boolean exerciseCurrency(Locale aLocale) {
        boolean allSame = true;
        DecimalFormat pFmt = null;
        String localeName = aLocale.toString();
        
        // the tested locale
        java.text.DecimalFormat jFmt = 
            (java.text.DecimalFormat)NumberFormat.getCurrencyInstance(aLocale);
        com.ibm.icu.text.DecimalFormat iFmt = 
            (com.ibm.icu.text.DecimalFormat)com.ibm.icu.text.NumberFormat.getCurrencyInstance(aLocale);
        if (mOptPegaICU) {
            pFmt = 
                (DecimalFormat)com.lanritec.ibm.icu.text.NumberFormat.getCurrencyInstance(aLocale);
        }
        
        allSame &= exerciseOne(localeName, "Currency", mTest2Dig, jFmt, iFmt, pFmt);
        return allSame;
    }
    /**
     * Compares the locale's default currency code and symbol in the JDK and ICU Currency classes;
     * a side without a currency keeps empty strings, so if both lack one they compare equal and
     * nothing is marked different.
     */
    private boolean testCurrencyInstance(Locale aLocale){
        boolean allSame = true;
        String localeName = aLocale.toString();

        // the tested locale
        Currency jcur = null;
        String jcode = "";
        String jsym = "";
        // JDK Currency.getInstance(Locale) throws IllegalArgumentException when the locale has no
        // supported country, e.g. a language-only locale; only that exception is caught here.
        try {
            jcur = Currency.getInstance(aLocale);
            jcode = jcur.getCurrencyCode();
            jsym = jcur.getSymbol();
        } 
        catch (java.lang.IllegalArgumentException iae) {
            mLog.println("  JDK No Currency> " + localeName);
        }
        
        com.ibm.icu.util.Currency icur = null;
        String icode = "";
        String isym = "";
        // Only NullPointerException is caught on the ICU side; any other exception propagates to
        // run, which logs the stack trace and stops the walk.
        try {
            icur = com.ibm.icu.util.Currency.getInstance(aLocale);
            icode = icur.getCurrencyCode();
            isym = icur.getSymbol();
        } 
        catch (java.lang.NullPointerException npe) {
            mLog.println("  ICU No Currency> " + localeName);
        }
        
        // Code and symbol are checked separately, so one locale can log both a code line and a
        // symbol line.
        if (! jcode.equals(icode)) {
            mLog.println("differentCurCodes> "
                         + localeName + ", "
                         + "    JDK: '" + jcode + "' "
                         + "    ICU: '" + icode + "'");
            allSame = false;
        }
        if (! jsym.equals(isym)) {
            mLog.println("differentCurSymbs> "
                         + localeName + ", "
                         + "    JDK: '" + jsym + "' "
                         + "    ICU: '" + isym + "'");
            allSame = false;
        }
        return allSame;
        
    }

    /**
     * Same flow as exerciseNumber with percent formatters and the two-decimal test value.
     */
    private boolean exercisePercent(Locale aLocale) {
        boolean allSame = true;
        DecimalFormat pFmt = null;
        String localeName = aLocale.toString();
        
        // the tested locale
        java.text.DecimalFormat jFmt = 
            (java.text.DecimalFormat)NumberFormat.getPercentInstance(aLocale);
        com.ibm.icu.text.DecimalFormat iFmt = 
            (com.ibm.icu.text.DecimalFormat)com.ibm.icu.text.NumberFormat.getPercentInstance(aLocale);
        if (mOptPegaICU) {
            pFmt = 
                (DecimalFormat)com.lanritec.ibm.icu.text.NumberFormat.getPercentInstance(aLocale);
        }
        
        allSame &= exerciseOne(localeName, " Percent", mTest2Dig, jFmt, iFmt, pFmt);
        return allSame;
    }

    /**
     * Same flow as exerciseNumber with integer formatters and the whole-number test value.
     */
    private boolean exerciseInteger(Locale aLocale) {
        boolean allSame = true;
        DecimalFormat pFmt = null;
        String localeName = aLocale.toString();
        
        // the tested locale
        java.text.DecimalFormat jFmt = 
            (java.text.DecimalFormat)NumberFormat.getIntegerInstance(aLocale);
        com.ibm.icu.text.DecimalFormat iFmt = 
            (com.ibm.icu.text.DecimalFormat)com.ibm.icu.text.NumberFormat.getIntegerInstance(aLocale);
        if (mOptPegaICU) {
            pFmt = 
                (DecimalFormat)com.lanritec.ibm.icu.text.NumberFormat.getIntegerInstance(aLocale);
        }
        
        allSame &= exerciseOne(localeName, " Integer", mTestInt, jFmt, iFmt, pFmt);
        return allSame;
    }

    /**
     * Runs only when mOptPegaICU is set, since there is no JDK counterpart and the check compares
     * ICU with the third formatter; otherwise it returns true without logging anything.
     */
    private boolean exerciseRuleFormats(Locale aLocale) {
        boolean allSame = true;
        RuleBasedNumberFormat pFmt = null;
        String localeName = aLocale.toString();
        
        if (mOptPegaICU) {
            // spellout rules (format 1)
            com.ibm.icu.text.RuleBasedNumberFormat iFmt = 
                (com.ibm.icu.text.RuleBasedNumberFormat)
                new com.ibm.icu.text.RuleBasedNumberFormat(aLocale, 1);
            pFmt = 
                (RuleBasedNumberFormat)
                new RuleBasedNumberFormat(aLocale, 1);
            // Each style is built and checked in turn, reusing the iFmt and pFmt variables; the
            // results are AND-ed, so one differing style marks the locale different.
            allSame &= exerciseOneRule(localeName, "Spellout", mTestInt, iFmt, pFmt);
            
            // ordinal rules (format 2)
            iFmt = 
                (com.ibm.icu.text.RuleBasedNumberFormat)
                new com.ibm.icu.text.RuleBasedNumberFormat(aLocale, 2);
            pFmt = 
                (RuleBasedNumberFormat)
                new RuleBasedNumberFormat(aLocale, 2);
            allSame &= exerciseOneRule(localeName, " Ordinal", mTestInt, iFmt, pFmt);

            // duration rules (format 3)
            iFmt = 
                (com.ibm.icu.text.RuleBasedNumberFormat)
                new com.ibm.icu.text.RuleBasedNumberFormat(aLocale, 3);
            pFmt = 
                (RuleBasedNumberFormat)
                new RuleBasedNumberFormat(aLocale, 3);
            allSame &= exerciseOneRule(localeName, "Duration", mTestInt, iFmt, pFmt);
        }
        return allSame;
    }
    /**
     * Formats and parses the test value with the JDK, ICU and (optional)
     * Pega ICU formatters, reporting differences in patterns, formatted
     * output and parsed results to the log writer. Any roundtrip differences 
     * from the original test value are also reported to the log writer.
     * 
     * Returns true if the formatters give identical results;
     * false if any difference in patterns, output format or parsed results
     * was found.
     */
    private boolean exerciseOne(String localeName,
                                String styleName,
                                Number testValue,
                                java.text.DecimalFormat jFmt,
                                com.ibm.icu.text.DecimalFormat iFmt,
                                DecimalFormat pFmt){  // Pega ICU formatter is optional
        // format and parse objects
        Number jParse, pParse, iParse;
        // Single-letter prefixes j, i and p stand for the JDK, ICU and third formatter in every
        // variable below.
        String jFormat, pFormat, iFormat;
        
        boolean allSame = true;

        // Modify the JRE behavior
        if (mOptICUdigits) {
            // Runs before the patterns are read, so symbol changes to jFmt are reflected in
            // jPattern; if both options are set the full merge below also copies the zero digit
            // again.
            mergeICUNumberSymbols(jFmt, iFmt, true); // setting digit marks
        }
        if (mOptICUnumSym) {
            mergeICUNumberSymbols(jFmt, iFmt, false); // setting all number symbols
        }
        // Read first so numpat can apply it to jFmt; it is read again below in case applying it
        // changed anything observable.
        String iPattern = iFmt.toPattern();
        if (mOptICUnumPat) {
            try {
                // A pattern the JDK rejects is only logged; jFmt keeps its own pattern and the
                // comparison continues.
                jFmt.applyPattern(iPattern);
            }
            catch (Exception e) {
                mLog.println("applyICUException> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "JDK using ICU pattern: '" + iPattern + "' " + e.toString());
            }
        }
        // patterns of the formatters being tested
        String jPattern = jFmt.toPattern();
        // pFmt is null unless mOptPegaICU is set, and a null pPattern turns off every check that
        // involves the third formatter.
        String pPattern = (pFmt == null ? null : pFmt.toPattern());
        iPattern = iFmt.toPattern();
        // samePattern decides below whether formatted output is compared directly; samePatternPeg
        // stays true when pFmt is null or its pattern matches the JDK's.
        boolean samePattern = true;
        boolean samePatternPeg = true;
        
        if (! jPattern.equals(iPattern)) {
            allSame = false;
            samePattern = false;
            mLog.println("differentPatterns> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    JDK: '" + jPattern + "' " 
                         + "    ICU: '" + iPattern + "'");
        }
        if ((pPattern != null) && (! jPattern.equals(pPattern))) {
            allSame = false;
            samePatternPeg = false;
            mLog.println("differentPatterns> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    JDK: '" + jPattern + "' " 
                         + "PegaICU: '" + pPattern + "'");
        }
        // This check does not touch samePattern or samePatternPeg, so an ICU-versus-third pattern
        // difference only lowers allSame.
        if ((pPattern != null) && (! iPattern.equals(pPattern))) {
            allSame = false;
            mLog.println("differentPatterns> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    ICU: '" + iPattern + "' " 
                         + "PegaICU: '" + pPattern + "'");
        }
        
        // elaborate tests of formatters
        jFormat = jFmt.format(testValue);
        jParse = null;
        try {
            // java.text.DecimalFormat.parse(String) throws ParseException on text it cannot read,
            // leaving jParse null, which skips every later check that needs it.
            jParse = jFmt.parse(jFormat);
        }
        catch (Exception e) {
            mLog.println("jdkParseException> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    JDK: '" + jPattern + "' " + e.toString());
        }
        if ((jParse != null) && (! compareResults(jParse, testValue))) {
            mLog.println("    jdkParseRound> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    JDK: '" + jParse + "' "
                         + "original: '" + testValue + "' "
                         + "pattern: " + jPattern);
        }

        // pFormat is null when pFmt is null, which is why every later pFormat comparison first
        // tests pFmt.
        pFormat = (pFmt == null ? null : pFmt.format(testValue));
        pParse = null;
        if (pFmt != null) {
            try {
                pParse = pFmt.parse(pFormat);
            }
            catch (Exception e) {
                mLog.println("pegParseException> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "PegaICU: '" + pPattern + "' " + e.toString());
            }
            if ((pParse != null) && (! compareResults(pParse, testValue))) {
                mLog.println("    pegParseRound> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "PegaICU: '" + pParse + "' "
                             + "original: '" + testValue + "' "
                             + "pattern: " + pPattern);
            }
        }

        iFormat = iFmt.format(testValue);
        iParse = null;
        try {
            iParse = iFmt.parse(iFormat);
        }
        catch (Exception e) {
            mLog.println("icuParseException> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    ICU: '" + iPattern + "' " + e.toString());
        }
        if ((iParse != null) && (! compareResults(iParse, testValue))) {
            mLog.println("    icuParseRound> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    ICU: '" + iParse + "' "
                         + "original: '" + testValue + "' "
                         + "pattern: " + iPattern);
        }
        
        // With matching JDK and ICU patterns, each pair among the three formatters must give
        // identical text and parse to equal numbers; a parse that failed skips its pair instead of
        // failing it.
        if (samePattern) {
            // all formats should produce the same results
            if (! jFormat.equals(iFormat)) {
                allSame = false;
                mLog.println(" differentFormats> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    JDK: '" + jFormat + "' " 
                             + "    ICU: '" + iFormat + "'");
            }
            if ((pFmt != null) && (! jFormat.equals(pFormat))) {
                allSame = false;
                mLog.println(" differentFormats> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    JDK: '" + jFormat + "' " 
                             + "PegaICU: '" + pFormat + "'");
            }
            if ((pFmt != null) && (! iFormat.equals(pFormat))) {
                allSame = false;
                mLog.println(" differentFormats> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    ICU: '" + iFormat + "' " 
                             + "PegaICU: '" + pFormat + "'");
            }
            if ((jParse != null) && (iParse != null) && (! compareResults(jParse, iParse))) {
                allSame = false;
                mLog.println(" differentParsing> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    JDK: '" + jParse + "' " 
                             + "    ICU: '" + iParse + "'");
            }
            if ((jParse != null) && (pParse != null) && (! compareResults(jParse, pParse))) {
                allSame = false;
                mLog.println(" differentParsing> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    JDK: '" + jParse + "' " 
                             + "PegaICU: '" + pParse + "'");
            }
            if ((iParse != null) && (pParse != null) && (! compareResults(iParse, pParse))) {
                allSame = false;
                mLog.println(" differentParsing> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "    ICU: '" + iParse + "' " 
                             + "PegaICU: '" + pParse + "'");
            }
        }
        else {
            // only PegaICU and compatibility patterns should produce equivalent formats
            if (samePatternPeg) { // stays true if pFmt is null
                if ((pFmt != null) && (! jFormat.equals(pFormat))) {
                    allSame = false;
                    mLog.println(" differentFormats> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jFormat + "' " 
                                 + "PegaICU: '" + pFormat + "'");
                }
                if ((jParse != null) && (pParse != null) && (! compareResults(jParse, pParse))) {
                    allSame = false;
                    mLog.println(" differentParsing> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jParse + "' " 
                                 + "PegaICU: '" + pParse + "'");
                }
            }
            // Always logged in this branch so both outputs can be compared by eye even when no
            // difference line follows.
            mLog.println(" formatComparison> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    JDK: '" + jFormat + "' "
                         + "ICU: '" + iFormat + "'" 
                         + (pFmt == null ? "" : " PegaICU: " + pFormat + "'"));
            // Second attempt: the JDK formatter takes ICU's pattern and is re-run, so any
            // remaining difference comes from symbols or formatting rules rather than the pattern;
            // this changes jFmt permanently, which is safe only because each caller made it fresh.
            try {
                jFmt.applyPattern(iPattern);
                jFormat = jFmt.format(testValue);
                jParse = null;
                try {
                    jParse = jFmt.parse(jFormat);
                }
                catch (Exception e) {
                    mLog.println("parseICUException> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "JDK using ICU pattern: '" + iPattern + "' " + e.toString());
                }
                if (! jFormat.equals(iFormat)) {
                    allSame = false;
                    mLog.println("jdkVicuFormatDiff> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jFormat + "' "
                                 + "    ICU: '" + iFormat + "'");
                }
                // Compared with the third formatter only when its pattern differed from the JDK's
                // original one; the matching case was already checked above with the JDK's own
                // pattern.
                if ((! samePatternPeg) && (pFmt != null) && (! jFormat.equals(pFormat))) {
                    allSame = false;
                    mLog.println("jdkVpegFormatDiff> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jFormat + "' "
                                 + "PegaICU: '" + pFormat + "'");
                }
                if ((jParse != null) && (iParse != null) && (! compareResults(jParse, iParse))) {
                    allSame = false;
                    mLog.println(" jdkVicuParseDiff> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jParse + "' " 
                                 + "    ICU: '" + iParse + "'");
                }
                if ((! samePatternPeg) && (jParse != null) && (pParse != null) && (! compareResults(jParse, pParse))) {
                    allSame = false;
                    mLog.println(" jdkVpegParseDiff> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jParse + "' " 
                                 + "PegaICU: '" + pParse + "'");
                }
                // The round-trip check is repeated because jParse now comes from the ICU pattern;
                // like the first one, it logs without changing allSame.
                if ((jParse != null) && (! compareResults(jParse, testValue))) {
                    mLog.println("   differentRound> "
                                 + localeName + " "
                                 + "(" + styleName + "), "
                                 + "    JDK: '" + jParse + "' "
                                 + "original: '" + testValue + "' "
                                 + "pattern: " + iPattern);
                }
            }
            catch (Exception e) {
                mLog.println("applyICUException> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "JDK using ICU pattern: '" + iPattern + "' " + e.toString());
            }
        }
        
        return allSame;
    }

    /**
     * Formats and parses the test value with the ICU and Pega ICU rule-based
     * formatters, reporting roundtrip differences from the original test value
     * and differences between the two formatters to the log writer.
     * 
     * Returns true if both formatters give identical results.
     */
    private boolean exerciseOneRule(String localeName,
                                String styleName,
                                Number testValue,
                                com.ibm.icu.text.RuleBasedNumberFormat iFmt,
                                RuleBasedNumberFormat pFmt){
        // format and parse objects
        Number iParse, pParse;
        String iFormat, pFormat;
        
        boolean allSame = true;

        iFormat = iFmt.format(testValue);
        iParse = null;
        try {
            // RuleBasedNumberFormat output is spelled-out text, so parsing it back tests whether
            // the rule set round-trips; a failed parse leaves iParse null and skips the checks
            // that need it.
            iParse = iFmt.parse(iFormat);
        }
        catch (Exception e) {
            mLog.println("icuParseException> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    ICU: " + e.toString());
        }
        if ((iParse != null) && (! compareResults(iParse, testValue))) {
            mLog.println("    icuParseRound> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "    ICU: '" + iParse + "' "
                         + "original: '" + testValue + "'");
        }

        pFormat = (pFmt == null ? null : pFmt.format(testValue));
        pParse = null;
        if (pFmt != null) {
            try {
                pParse = pFmt.parse(pFormat);
            }
            catch (Exception e) {
                mLog.println("pegParseException> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "PegaICU: " + e.toString());
            }
            if ((pParse != null) && (! compareResults(pParse, testValue))) {
                mLog.println("    pegParseRound> "
                             + localeName + " "
                             + "(" + styleName + "), "
                             + "PegaICU: '" + pParse + "' "
                             + "original: '" + testValue + "'");
            }
        }

        // Every difference in spelled-out text marks the locale different, while round-trip
        // mismatches against testValue are only logged.
        if (! pFormat.equals(iFormat)) {
            allSame = false;
            mLog.println("pegVicuFormatDiff> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "PegaICU: '" + pFormat + "' "
                         + "    ICU: '" + iFormat + "'");
        }
        if ((pParse != null) && (iParse != null) && (! compareResults(pParse, iParse))) {
            allSame = false;
            mLog.println(" pegVicuParseDiff> "
                         + localeName + " "
                         + "(" + styleName + "), "
                         + "PegaICU: '" + pParse + "' " 
                         + "    ICU: '" + iParse + "'");
        }
        
        return allSame;
    }

    /**
     * Compares through double equality; it is not called by this class, since both the testValue
     * and the other parse results are Numbers.
     */
    private boolean compareResults(Number test, double expect) {
        if (test.doubleValue() == expect) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Compares two Numbers by turning each into a string and testing the strings for equality;
     * because the text is compared, two equal values that render differently, for example with
     * different scales, count as different.
     */
    private boolean compareResults(Number test, Number expect) {
        String sTest = null;
        String sExpect = null;
        // java.math.BigDecimal is wrapped in the third library's BigDecimal so it is rendered by
        // the same format(-1,-1) call as the other decimal types.
        if (test instanceof BigDecimal) {
            BigDecimal actual = (BigDecimal)test;
            sTest = new com.lanritec.ibm.icu.math.BigDecimal(actual).format(-1,-1);
        }
        else if (test instanceof com.ibm.icu.math.BigDecimal) {
            com.ibm.icu.math.BigDecimal actual = (com.ibm.icu.math.BigDecimal)test;
            sTest = actual.format(-1,-1);
        }
        else if (test instanceof com.lanritec.ibm.icu.math.BigDecimal) {
            com.lanritec.ibm.icu.math.BigDecimal actual = (com.lanritec.ibm.icu.math.BigDecimal)test;
            sTest = actual.format(-1,-1);
        }
        else if (test instanceof Long) {
            Long actual = (Long)test;
            sTest = actual.toString();
        }
        else {
            // Any other Number, such as a Double from a fractional parse, goes through its double
            // value, so its precision is bounded by double before being rendered.
            sTest = com.lanritec.ibm.icu.math.BigDecimal.valueOf(test.doubleValue()).format(-1,-1);
        }
        if (expect instanceof BigDecimal) {
            BigDecimal actual = (BigDecimal)expect;
            sExpect = new com.lanritec.ibm.icu.math.BigDecimal(actual).format(-1,-1);
        }
        else if (expect instanceof com.ibm.icu.math.BigDecimal) {
            com.ibm.icu.math.BigDecimal actual = (com.ibm.icu.math.BigDecimal)expect;
            sExpect = actual.format(-1,-1);
        }
        else if (expect instanceof com.lanritec.ibm.icu.math.BigDecimal) {
            com.lanritec.ibm.icu.math.BigDecimal actual = (com.lanritec.ibm.icu.math.BigDecimal)expect;
            sExpect = actual.format(-1,-1);
        }
        else if (expect instanceof Long) {
            Long actual = (Long)expect;
            sExpect = actual.toString();
        }
        else {
            sExpect = com.lanritec.ibm.icu.math.BigDecimal.valueOf(expect.doubleValue()).format(-1,-1);
        }
        // sTest and sExpect are each set by one branch of their chain, so neither is null here.
        return sTest.equals(sExpect);
        
     }
    /**
     * Copies the ICU number symbols into the symbols of the JDK format.
     * If aDigitsOnly is set, only the zero digit is copied.
     * The property each setter changes is named in the comments.
     */
    private java.text.DecimalFormat mergeICUNumberSymbols(java.text.DecimalFormat dnum, 
                                                          com.ibm.icu.text.DecimalFormat idnum, 
                                                          boolean aDigitsOnly) {
        // java.text.DecimalFormat.getDecimalFormatSymbols returns a copy, so the setters below
        // change nothing until the copy is stored back by setDecimalFormatSymbols.
        DecimalFormatSymbols jsym = dnum.getDecimalFormatSymbols();
        com.ibm.icu.text.DecimalFormatSymbols isym = idnum.getDecimalFormatSymbols();

        if (! aDigitsOnly) {
            jsym.setCurrencySymbol(isym.getCurrencySymbol()); // String currencySymbol
            jsym.setDecimalSeparator(isym.getDecimalSeparator()); // char decimalSeparator
            jsym.setDigit(isym.getDigit()); // char digit
            jsym.setGroupingSeparator(isym.getGroupingSeparator()); // char groupingSeparator
            jsym.setInfinity(isym.getInfinity()); // String infinity
            jsym.setInternationalCurrencySymbol(isym.getInternationalCurrencySymbol()); // String internationalCurrencySymbol
            jsym.setMinusSign(isym.getMinusSign()); // char minusSign
            jsym.setMonetaryDecimalSeparator(isym.getMonetaryDecimalSeparator()); // char monetaryDecimalSeparator
            jsym.setNaN(isym.getNaN()); // String NaN
            jsym.setPatternSeparator(isym.getPatternSeparator()); // char patternSeparator
            jsym.setPercent(isym.getPercent()); // char percent
            jsym.setPerMill(isym.getPerMill()); // char perMill
        }
        // Set in both modes, so the full merge also covers the digit-only case.
        jsym.setZeroDigit(isym.getZeroDigit()); // char zeroDigit
        
        dnum.setDecimalFormatSymbols(jsym);
        // Returns the same formatter it changed; callers use only this side effect and ignore the
        // return value.
        return(dnum);
    }
    
    /**
     * Reports locales whose checks all matched, in the order the sorted walk added them.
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
     * Reports locales with at least one logged difference, in sorted order.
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
     * Only meaningful after exerciseSharedLocales, which removed every shared name from this map.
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
     * Rebuilds a ULocale from the name string to get its display name; the stored Locale is not
     * used.
     */
    private void showICUOnlyLocales() {
        if (mICUAvailableLocales.size() > 0) {
            mLog.println();
            mLog.println();
            mLog.println("===== Locales in ICU only:");
            Iterator itr = mICUAvailableLocales.keySet().iterator();
            while (itr.hasNext()) {
                String theLocale = (String)itr.next();
                ULocale ulocale = new ULocale(theLocale);
                mLog.println(theLocale + "\t\t" + ulocale.getDisplayName());
            }
        }
    }
    
    /**
     * Opens the log as UTF-8 and writes a header with the active options, the test value and the
     * running JVM; it overwrites any existing file of that name.
     */
    private void initLog(String aFileName) throws IOException {
        FileOutputStream theStream = new FileOutputStream(aFileName);
        mLog = new PrintWriter(new OutputStreamWriter(theStream, "UTF-8"));
        // Written to the raw stream right after the writer is created; the writer has not flushed
        // any text yet, so these bytes come first in the file.
        theStream.write(UTF8_BOM);
        
        mLog.println("");
        
        // The digit-only message is suppressed when numsym is set, because the full symbol merge
        // already includes the digits.
        if (mOptICUdigits && (! mOptICUnumSym)) {
            mLog.println("Setting JDK to use ICU numeric digits");
        }
        if (mOptICUnumSym) {
            mLog.println("Setting JDK to use ICU number symbols and digits");
        }
        if (mOptICUnumPat) {
            mLog.println("Setting JDK to use only ICU number pattern");
        }
        if (mOptPegaICU) {
            mLog.println("Comparing Pega ICU Emulation results to JDK results");
        }
        if (mOptNoCurFmt) {
            mLog.println("Currency formats not tested");
        }
        if (mOptNoRuleFmt) {
            mLog.println("Rule-based formats (spellout, ordinal, duration) not tested");
        }
        mLog.println("Using test value: " + mTestValue);

        String jdkVendor = System.getProperty("java.vendor");
        String jdkVersion = "unknown";
        // Vendors whose name contains this substring report their full version in a separate
        // property; all others are identified by VM name and VM version.
        if (jdkVendor.indexOf("IBM") >= 0) {
            jdkVersion = System.getProperty("java.fullversion");
        }
        else {
            jdkVersion = System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
        }
        mLog.println("Using JDK " + jdkVersion);
        mLog.println("");
    }
    
    /**
     * Calls must follow this order: open the log, fill both maps, walk the shared locales, then
     * report; each show method depends on the maps and lists left by the walk.
     */
    public void run(String aLogName) {
        try {
            initLog(aLogName);

            // Copy but sort the set of JDK and ICU locales 
            Locale[] allLocales = DateFormat.getAvailableLocales();
            Map localeSet = new TreeMap();
            for (int idx=0; idx<allLocales.length; idx++) {
                String name = allLocales[idx].toString();
                localeSet.put(name, allLocales[idx]);
            }
            mJDKAvailableLocales = localeSet;
            
            allLocales = com.ibm.icu.text.DateFormat.getAvailableLocales();
            localeSet = new TreeMap();
            for (int idx=0; idx<allLocales.length; idx++) {
                String name = allLocales[idx].toString();
                localeSet.put(name, allLocales[idx]);
            }
            mICUAvailableLocales = localeSet;
            
            // Created fresh for each run, so the identical and different lists start empty.
            mIdenticalLocales = new ArrayList();
            mDifferentLocales = new ArrayList();
            
            exerciseSharedLocales();
            
            showIdenticalLocales();
            showDifferentLocales();
            showJDKOnlyLocales();
            showICUOnlyLocales();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing flushes the buffered writer, so nothing reaches the file until this point;
            // clearing mLog stops a later call from writing to a closed stream.
            if (mLog != null) {
                mLog.close();
                mLog = null;
            }
        }
    }

    /**
     * args[0] names the log file and args[1] onward are options; when no name is given a default
     * is built from the vendor's first word, the Java version and a timestamp, e.g. a vendor "Foo
     * Bar" contributes "Foo".
     */
    public static void main(String[] args) {
        SimpleDateFormat dfmt = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String tstamp = dfmt.format(new Date());
        
        String logName = (args.length > 0 ? args[0] : null);
        // A literal pair of double quotes counts as empty, so a shell can pass a blank first
        // argument and still supply options after it.
        if ((logName == null) || (logName.length() == 0) || (logName.equals("\"\""))) {
            String vendor = System.getProperty("java.vendor");
            String version = System.getProperty("java.version");
            int idx = vendor.indexOf(' ');
            if (idx > 0) {
                vendor = vendor.substring(0, idx);
            }
            logName = "c:/temp/DiagNumberFormat_"+ vendor +"_"+ version + "_" + tstamp + ".log";
        }
        
        CompareICU2JDKNUmberFormat instance = new CompareICU2JDKNUmberFormat();
        // Starts at 1 because args[0] is always taken as the log name; options match
        // case-insensitively and the last one given wins only in the sense that all flags are set,
        // never cleared.
        for (int idx=1; idx < args.length; idx++) {
            String name = args[idx];
            if ("digits".equalsIgnoreCase(name)) {
                instance.mOptICUdigits = true;
            }
            else if ("numsym".equalsIgnoreCase(name)) {
                instance.mOptICUnumSym = true;
            }
            else if ("numpat".equalsIgnoreCase(name)) {
                instance.mOptICUnumPat = true;
            }
            else if ("pegaicu".equalsIgnoreCase(name)) {
                instance.mOptPegaICU = true;
            }
            else if ("nocur".equalsIgnoreCase(name)) {
                instance.mOptNoCurFmt = true;
            }
            else if ("norule".equalsIgnoreCase(name)) {
                instance.mOptNoRuleFmt = true;
            }
            else if ("bestcompatibility".equalsIgnoreCase(name)) {
                instance.mOptICUnumSym = true;
                instance.mOptICUnumPat = true;
            }
            else if (name != null) {
                System.err.println("Unrecognized option, ignoring: " + name);
            }                
        }

        instance.run(logName);
        // Printed even if run failed and wrote a partial or empty log.
        System.out.println("Output written to " + logName);

    }

}
