package com.lanritec.belvarex.priv.spellchecker;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Keeps one spelling session per locale string, so all callers share the same session for a given
 * locale.
 */
public class PRSpellChecker
{
	public static final String COPYRIGHT   = "Copyright (c) 2005  Pegasystems Inc.";	
	public static final String VERSION = ModuleVersion.register("$Id: PRSpellChecker.java 0 2019-10-10 14:59:50Z - $");

	private static final LogHelper oLog = new LogHelper("PRSpellChecker"); 
	
	/**
	 * Maps locale string to PropSpellingSession. Hashtable rejects null keys, so a null locale
	 * cannot be stored here.
	 */
	private Hashtable sessions = new Hashtable();
	
	private static PRSpellChecker _spellchecker = null;

	
	private PRSpellChecker()
	{
	}

      


	/**
	 * Creates a spelling session for the given locale, unless one already exists.
	 * @param strLocale the locale the session is registered under
	 * @param props the session properties
	 * @param lexArray the lexicons used by the session
	 * @return always true
	 */
	public synchronized boolean initializeSession(String strLocale, java.util.Properties props, Lexicon[] lexArray)
	{
		// If a session for this locale already exists, we don't need to continue.
	
		if((sessions.containsKey(strLocale))){
			// An existing session is kept as it is, so new props or lexicons passed for that
			// locale are ignored.
			return true;
		}
		
		oLog.debug("Creating a new PropSpellingSession for locale: "+ strLocale);
	
		PropSpellingSession ss = new PropSpellingSession(props);
		ss.setLexicons(lexArray);

		sessions.put(strLocale, ss);

		return true;
		
	}
	
	/**
	 * Sets the license key for the SpellChecker component. The key is parsed
	 * as a hexadecimal number.
	 * @param strLicKey the license key, optionally prefixed with 0x
	 * @return true if the key was set
	 */
	public synchronized boolean setLicenseKey(String strLicKey)
	{
		if(strLicKey == null || strLicKey.equals("")){
			oLog.error("License key not provided");
			return false;
		}
		
		// strip off 0x if present, otherwise cannot convert to Long
		if (strLicKey.startsWith("0x")) {
			strLicKey = strLicKey.substring(2);
		}
		
		try{
			// The text is parsed as a 64-bit hex number and then cast to int, so only the low 32
			// bits reach the key. For example "1FFFFFFFF" becomes -1.
			LicenseKey.setKey((int) Long.parseLong(strLicKey, 16));
		}
		catch(NumberFormatException nfe){
			oLog.error("License key cannot be parsed into a number");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the spelling session registered for the given locale.
	 * @param strLocale the locale
	 * @return the session, or null if none exists
	 */
	public synchronized PropSpellingSession getSpellCheckerInstance(String strLocale)
	{
		return (PropSpellingSession)sessions.get(strLocale);
	}
	
	/**
	 * Checks to see if a session already exists for a given locale
	 * @param strLocale
	 * @return
	 */
	public synchronized boolean hasSpellChecker(String strLocale)
	{
		// Checking for null first avoids the NullPointerException that Hashtable.containsKey
		// throws on a null key.
		if ((strLocale != null) && (sessions.containsKey(strLocale))) {
			oLog.debug("PropSpellingSession already exists for locale: "+ strLocale);
			return true;
		}
		else {
			return false;
		}
	} 
		
	/**
	 * Removes the session from the hashtable of sessions based on locale.
	 * @param strLocale
	 * @return
	 */
	public synchronized boolean removeSession(String strLocale)
	{
		//if a session for this locale exists then
		//remove it from the Hashtable;
		
		if (strLocale == null)
			return false;
		if(sessions.containsKey(strLocale)){
			oLog.debug("Removing session for locale: "+strLocale);
			sessions.remove(strLocale);
		}  
		

		// Returns true even when no session existed for the locale. It returns false only for a
		// null locale.
		return true;
	} 


	/**
	 * Lazily creates the shared instance. The method is not synchronized, so two threads racing
	 * here can each build an instance.
	 */
	public static PRSpellChecker getInstance(){
		
		 if(_spellchecker == null) {
			 	oLog.debug("Creating new instance of PRSpellChecker");
		        // it's ok, we can call this constructor
		        _spellchecker = new PRSpellChecker();
		    }
		    return _spellchecker;
	}
		 
}
