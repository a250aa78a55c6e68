/*
 * Keeps one registry of spell-checking sessions keyed by locale string, reached through a single
 * lazily created instance. Callers set the library license key, create a session for a locale from
 * properties and lexicons, then fetch it by that locale; sessions can also be checked for or
 * removed. The instance methods are synchronized, so the shared table is guarded across threads.
 */
package com.lanritec.belvarex.priv.spellchecker;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;

import java.util.Hashtable;
import java.util.Properties;

public class PRSpellChecker {

    public static final String COPYRIGHT = "Copyright (c) 2005  Sample Vendor Corp.";
    public static final String VERSION   =
        ModuleVersion.register("$Id: PRSpellChecker.java,v 1.2 2006/04/26 21:06:23 devuser1 Exp $");

    private final static LogHelper oLog = new LogHelper("PRSpellChecker");

    /**
     * Maps each locale string to its PropSpellingSession; Hashtable rejects null keys.
     */
    private Hashtable sessions;

    private static PRSpellChecker _spellchecker = null;

    private PRSpellChecker() {
        sessions = new Hashtable();
    };

    public synchronized boolean initializeSession(
        String               strLocale,
        Properties           props,
        Lexicon[] lexArray) {

        // An existing session is kept as is, so the new props and lexicons are ignored and the
        // result is still true.
        if (sessions.containsKey(strLocale)) {
            return true;
        }

        oLog.debug("Creating a new PropSpellingSession for locale: " + strLocale);
        PropSpellingSession spellChecker = new PropSpellingSession(props);
        spellChecker.setLexicons(lexArray);
        sessions.put(strLocale,spellChecker);
        return true;
    }

    public synchronized boolean setLicenseKey(String strLicKey) {
        if (strLicKey == null || strLicKey.equals("")) {
            oLog.error("License key not provided");
            return false; // no license key set.
        }
        // the key is hexadecimal, optionally prefixed with "0x"
        if (strLicKey.startsWith("0x")) {
            // Drops the prefix so parseLong sees only hex digits, e.g. "0x1F" becomes "1F", which
            // parses to 31.
            strLicKey = strLicKey.substring(2);
        }
        try {
            // Parsing as long and then casting keeps the low 32 bits, so keys above 0x7FFFFFFF
            // still fit, e.g. "FFFFFFFF" gives 4294967295, which becomes -1.
            LicenseKey.setKey((int) Long.parseLong(strLicKey, 16));
            return true;
        } catch (NumberFormatException nfe) {
            oLog.error("License key cannot be parsed into a number");
            return false; // no license key set.
        }
    }

    public synchronized PropSpellingSession getSpellCheckerInstance(String strLocale) {
        // Gives null for a locale with no session.
        return (PropSpellingSession) sessions.get(strLocale);
    }

    public synchronized boolean hasSpellChecker(String strLocale) {
        if (strLocale != null && sessions.containsKey(strLocale)) {
            oLog.debug("PropSpellingSession already exists for locale: " + strLocale);
            return true;
        }
        return false;
    }

    public synchronized boolean removeSession(String strLocale) {
        if (strLocale != null) {
            if (sessions.containsKey(strLocale)) {
                oLog.debug("Removing session for locale: " + strLocale);
                sessions.remove(strLocale);
            }
        } else {
            return false;
        }
        // True even when no session existed for the locale; only a null locale gives false.
        return true;
    }

    public static PRSpellChecker getInstance() {
        // The first call creates the instance, and later calls return that same object.
        if (_spellchecker == null) {
            oLog.debug("Creating new instance of PRSpellChecker");
            _spellchecker = new PRSpellChecker();
        }
        return _spellchecker;
    }

} // of class PRSpellChecker
