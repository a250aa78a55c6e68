/*
 * Builds locale data bundles for every locale name that both the JDK and ICU report as available,
 * filling a LocaleElements from ICU's date and number formatters. main derives the output
 * directory and the "res"/"text" options from the arguments, then run() collects both locale sets
 * keyed by Locale.toString(). generateSharedLocales() walks the JDK set in sorted order, builds
 * elements for names ICU also knows, and writes a UTF-8 .txt file, a serialized .res file, or
 * both. The output directory (mRootFile) and the option flags must be set before run() is called,
 * because the writers read them.
 */
package com.lanritec.ibm.icu.dev.test;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.lanritec.ibm.icu.impl.pega.LocaleElements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * This utility prepares bundles for locales present in both the standard JDK library and ICU.
 *
 */
public class CreateLocaleElementsFromICU
{
        // CLASS CONSTANTS ****************************************************
        public static final String COPYRIGHT =
                "Copyright (c) 2007  Example Corp.";
        public static final String VERSION =
                "$Id: CreateLocaleElementsFromICU.java,v 1.1 2007/01/24 21:41:30 jdoe Exp $";

        /**
         * Byte-order mark written at the start of each .txt resource, ahead of the UTF-8 text.
         */
        private static final byte [] UTF8_BOM = 
                { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
        // LOCAL VARIABLES ****************************************************
        private Map mJDKAvailableLocales;
        /**
         * Both locale maps use Locale.toString() as the key in a sorted TreeMap, so locales with
         * the same name collapse to one entry and iteration follows name order.
         */
        private Map mICUAvailableLocales;
        
        /**
         * Set to the canonical path of mRootFile in main; the writers build file paths from
         * mRootFile instead.
         */
        private String mRootDir;
        private File mRootFile;
        private PrintWriter mLog;
        /**
         * Set by the case-insensitive "res" and "text" arguments; if neither is given, the program
         * writes no files.
         */
        private boolean mOptResources = false;
        private boolean mOptText = false;
        
        // INTERNAL METHODS ***************************************************
        private LocaleElements initializeFromICU(Locale aLocale)
        {
                LocaleElements le = new LocaleElements();
                // Slots 0-3 hold the time patterns and slots 4-7 the date patterns, each in style
                // order FULL, LONG, MEDIUM, SHORT (styles 0 to 3). Slot 8 holds the combined FULL
                // date-time template.
                String [] dateTimePatterns = new String[9];
                
                // Initialized based on ICU's DateFormatSymbols
                le.setLocaleName(aLocale.toString());
                // The FULL date formatter supplies both the date-format symbols and the number
                // formatter that is read further down.
                SimpleDateFormat jFmt = (SimpleDateFormat) DateFormat.getDateInstance(0,aLocale);
                dateTimePatterns[4] = jFmt.toPattern();
                DateFormatSymbols jsym = jFmt.getDateFormatSymbols();
                le.setAmPmStrings(jsym.getAmPmStrings());
                le.setEras(jsym.getEras());
                le.setLocalPatternChars(jsym.getLocalPatternChars());
                le.setMonths(jsym.getMonths());
                le.setShortMonths(jsym.getShortMonths());
                le.setShortWeekdays(jsym.getShortWeekdays());
                le.setWeekdays(jsym.getWeekdays());

                String [][] zoneStrings = jsym.getZoneStrings();
                // Zone rows with missing display names are dropped before storing; see
                // sanitizeZoneStrings.
                String [][] sanitizedZoneStrings = sanitizeZoneStrings(zoneStrings);
                le.setZoneStrings(sanitizedZoneStrings);
                
                // Initialized based on ICU's DecimalFormatSymbols
                NumberFormat jnum = jFmt.getNumberFormat();
                // If the formatter's number format is not a DecimalFormat, the number symbols are
                // not set on the element.
                if(jnum instanceof DecimalFormat)
                {
                        DecimalFormat dnum = (DecimalFormat) jnum;
                        DecimalFormatSymbols jdsym = dnum.getDecimalFormatSymbols();
                        
                        le.setDecimalSeparator(jdsym.getDecimalSeparator());
                        le.setDigit(jdsym.getDigit());
                        le.setGroupingSeparator(jdsym.getGroupingSeparator());
                        le.setInfinity(jdsym.getInfinity());
                        le.setMinusSign(jdsym.getMinusSign());
                        le.setMonetaryDecimalSeparator(jdsym.getMonetaryDecimalSeparator());
                        le.setNaN(jdsym.getNaN());
                        le.setPatternSeparator(jdsym.getPatternSeparator());
                        le.setPercent(jdsym.getPercent());
                        le.setPerMill(jdsym.getPerMill());
                        le.setZeroDigit(jdsym.getZeroDigit());
                        le.setInternationalCurrencySymbol(jdsym.getInternationalCurrencySymbol());
                        String curSym = jdsym.getCurrencySymbol();
                        // A currency symbol containing '|' is a ChoiceFormat pattern. Formatting
                        // 12345 picks the branch whose limit covers that amount, so the stored
                        // symbol is plain text.
                        if(curSym.indexOf('|')>=0)
                        {
                        	ChoiceFormat cf = new ChoiceFormat(curSym);
                        	String result = cf.format(12345d);
                        	curSym = result;
                        }
                        le.setCurrencySymbol(curSym);
                }
                
                // Renumber to agree with datetime styles. See DateFormat.
                jFmt = (SimpleDateFormat) DateFormat.getDateInstance(1,aLocale);
                dateTimePatterns[5] = jFmt.toPattern();

                jFmt = (SimpleDateFormat) DateFormat.getDateInstance(2,aLocale);
                dateTimePatterns[6] = jFmt.toPattern();

                jFmt = (SimpleDateFormat) DateFormat.getDateInstance(3,aLocale);
                dateTimePatterns[7] = jFmt.toPattern();
                
                jFmt = (SimpleDateFormat) DateFormat.getTimeInstance(0,aLocale);
                dateTimePatterns[0] = jFmt.toPattern();
                
                jFmt = (SimpleDateFormat) DateFormat.getTimeInstance(1,aLocale);
                dateTimePatterns[1] = jFmt.toPattern();

                jFmt = (SimpleDateFormat) DateFormat.getTimeInstance(2,aLocale);
                dateTimePatterns[2] = jFmt.toPattern();

                jFmt = (SimpleDateFormat) DateFormat.getTimeInstance(3,aLocale);
                dateTimePatterns[3] = jFmt.toPattern();
                
                jFmt = (SimpleDateFormat) DateFormat.getDateTimeInstance(0, 0,aLocale);
                // This turns the FULL date-time pattern into a template. The time pattern is
                // replaced by {0}, then the date pattern by {1}. For example, "EEEE, MMMM d, y
                // h:mm:ss a zzzz" with date "EEEE, MMMM d, y" and time "h:mm:ss a zzzz" becomes
                // "{1} {0}".
                StringBuffer pat = new StringBuffer(jFmt.toPattern());
                String seekPat = dateTimePatterns[0]; // time
                int idx = pat.indexOf(seekPat);
                if(idx > -1)
                {
                        // The time text is replaced first. The date is then searched in the
                        // already edited buffer, so a date search cannot match inside the time
                        // text.
                        pat.replace(idx,idx + seekPat.length(),"{0}");
                        seekPat = dateTimePatterns[4]; // date
                        idx = pat.indexOf(seekPat);
                        if(idx > -1)
                        {
                                pat.replace(idx,idx + seekPat.length(),"{1}");
                        }
                        else
                        {
                                // An InternalError here is not caught anywhere in this class, so
                                // the whole run stops at this locale.
                                throw new InternalError("Cannot find DATE pattern in FULL datetime pattern");
                        }
                }
                else
                {
                        throw new InternalError("Cannot find TIME pattern in FULL datetime pattern");
                }

                dateTimePatterns[8] = pat.toString();
                
                le.setDateTimePatterns(dateTimePatterns);

                // Number pattern slots in order: general number, currency, percent, scientific,
                // integer.
                String [] numberPatterns = new String[5];
                DecimalFormat jNum = (DecimalFormat) NumberFormat.getNumberInstance(aLocale);
                numberPatterns[0] = jNum.toPattern();
                
                jNum = (DecimalFormat) NumberFormat.getCurrencyInstance(aLocale);
                numberPatterns[1] = jNum.toPattern();

                jNum = (DecimalFormat) NumberFormat.getPercentInstance(aLocale);
                numberPatterns[2] = jNum.toPattern();

                jNum = (DecimalFormat) NumberFormat.getScientificInstance(aLocale);
                numberPatterns[3] = jNum.toPattern();
                
                jNum = (DecimalFormat) NumberFormat.getIntegerInstance(aLocale);
                numberPatterns[4] = jNum.toPattern();
                
                le.setNumberPatterns(numberPatterns);
                return le;
        }
        
        /**
         * Keeps a zone row only if its entries from index 1 up to index 4 are all non-null. Index
         * 0 is never checked, and entries past index 4 are ignored. For example, a 7-entry row
         * with null at index 6 is kept, while one with null at index 2 is dropped. An empty input
         * gives an empty array.
         */
        private String [][] sanitizeZoneStrings(String [][] aZoneStrings)
        {
                List list = new ArrayList(aZoneStrings.length);
                String [] syms;
                int icuLen = aZoneStrings.length;
                int symLen;
                int idx;
                int jdx;
                boolean valid;
                if(icuLen > 0)
                {
                        for(idx = 0; idx < icuLen; idx++)
                        {
                                syms = aZoneStrings[idx];
                                symLen = syms.length;
                                // Only the first five entries are checked, no matter how long the
                                // row is.
                                symLen = symLen > 5 ? 5 : symLen;
                                valid = true;
                                
                                for(jdx = 1; jdx < symLen; jdx++)
                                {
                                        if(syms[jdx] == null)
                                        {
                                                valid = false;
                                                break;
                                        }
                                }
                                
                                if(valid) list.add(syms);
                        }
                }
                
                String[][] fromList = new String[list.size()][];

                for(idx = 0; idx < list.size(); idx++)
                {
                        fromList[idx] = (String[]) list.get(idx);
                }
                
                return(fromList);
        }
        
        private void outputTextResource(LocaleElements elem)
        {
                try
                {
                        String localeName = elem.getLocaleName();
                        // Output file is <locale name>.txt directly inside mRootFile, for example
                        // "fr_FR.txt".
                        File thisSpec = new File(mRootFile,localeName + ".txt");
                        FileOutputStream theStream = new FileOutputStream(thisSpec);
                        PrintWriter pw = new PrintWriter(new OutputStreamWriter(theStream,"UTF-8"));
                        // The BOM goes straight to the file stream. The PrintWriter has not
                        // flushed anything yet, so the BOM lands ahead of the text.
                        theStream.write(UTF8_BOM);
                        String textForm = elem.getTextDescription();
                        pw.print(textForm);
                        // Closing the PrintWriter flushes the text and closes the underlying file
                        // stream.
                        pw.close();
                }
                catch(Exception e)
                {
                        // Failures are only printed, so generation goes on with the next locale.
                        e.printStackTrace();
                }
        }
        
        /**
         * Writes the element with Java object serialization to <locale name>.res in mRootFile. The
         * finally block closes the stream whether or not writeObject throws.
         */
        private void outputBinaryResource(LocaleElements elem)
        {
                try
                {
                        String localeName = elem.getLocaleName();
                        File thisSpec = new File(mRootFile,localeName + ".res");
                        FileOutputStream theStream = new FileOutputStream(thisSpec);
                        ObjectOutputStream os = new ObjectOutputStream (theStream);
                        try
                        {
                                os.writeObject(elem);
                        }
                        finally
                        {
                                os.close();
                        }               
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
        }
        
        /**
         * Only locale names present in both maps are processed. Each element is built from the
         * JDK's Locale object for that name.
         */
        private void generateSharedLocales()
        {
                String localeName;
                Locale theLocale;
                LocaleElements elem;
                Iterator itr = mJDKAvailableLocales.keySet().iterator();
                while(itr.hasNext())
                {
                        localeName = (String) itr.next();
                        theLocale = (Locale) mJDKAvailableLocales.get(localeName);
                        
                        if(mICUAvailableLocales.containsKey(localeName))
                        {
                                elem = initializeFromICU(theLocale);
                                if(mOptText) outputTextResource(elem);
                                if(mOptResources) outputBinaryResource(elem);
                        }
                }
        }
        
        // PUBLIC API METHODS *************************************************

        private void run()
        {
                Locale [] allLocales;
                Map localeSet;
                String name;
                int idx;
                // The JDK set comes from java.text.DateFormat and the ICU set from ICU's
                // DateFormat. Their intersection is taken in generateSharedLocales.
                allLocales = java.text.DateFormat.getAvailableLocales();
                localeSet = new TreeMap();
                for(idx = 0; idx < allLocales.length; idx++)
                {
                        name = allLocales[idx].toString();
                        localeSet.put(name,allLocales[idx]);
                }
                mJDKAvailableLocales = localeSet;


                allLocales = com.ibm.icu.text.DateFormat.getAvailableLocales();
                localeSet = new TreeMap();
                for(idx = 0; idx < allLocales.length; idx++)
                {
                        name = allLocales[idx].toString();
                        localeSet.put(name,allLocales[idx]);
                }
                mICUAvailableLocales = localeSet;
                generateSharedLocales();
        }

        public static void main(String [] args)
        {
                java.text.SimpleDateFormat dfmt = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
                String tstamp = dfmt.format(new Date());
                String rootDir;
                // The first argument is the output root. A missing or empty value, or a literal
                // pair of quote characters, falls back to a timestamped default directory.
                rootDir = args.length > 0 ? args[0] : null;
                
                if(rootDir == null || rootDir.length() == 0 || rootDir.equals("\"\""))
                {
                        rootDir = "c:/temp/localeElements_" + tstamp + "/";
                }
        
                CreateLocaleElementsFromICU instance = new CreateLocaleElementsFromICU();
                // A separator is appended only if the root lacks one. For example, "out" becomes
                // "out/com/lanritec/ibm/icu/data/".
                boolean needDelim = !rootDir.endsWith("/") && !rootDir.endsWith("\\");
                if(needDelim) rootDir = rootDir + "/";
                rootDir += "com/lanritec/ibm/icu/data/";
                instance.mRootFile = new File(rootDir);
                // Creates the whole package directory tree up front, so the FileOutputStreams in
                // the writers can open files in it.
                instance.mRootFile.mkdirs();
                try {instance.mRootDir = instance.mRootFile.getCanonicalPath();} 
                catch (IOException e)  { e.printStackTrace(); }

                String name;
                // Arguments after the first are options. "res" and "text" are matched
                // case-insensitively, and any other value is reported and ignored.
                for(int idx = 1; idx < args.length; idx++)
                {
                        name = args[idx];
                        if("res".equalsIgnoreCase(name))
                        {
                                instance.mOptResources = true;
                        }
                        else if("text".equalsIgnoreCase(name))
                        {
                                instance.mOptText = true;
                        }
                        else if(name != null)
                        {
                                System.err.println("Unrecognized option, ignoring: " + name);
                        }
                }
                
                instance.run();
                System.out.println("Output written to " + rootDir);
        }
}
