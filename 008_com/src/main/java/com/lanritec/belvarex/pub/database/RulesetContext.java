/*
 * Declares what a ruleset context offers callers. It opens rule pages from name-value criteria and
 * resolves the closest version or basis relation between pages. It checks class visibility,
 * records page and API method references alongside start and stop tracking switches, validates
 * page and class names, and exposes the dictionary.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public interface RulesetContext
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = "$Id: RulesetContext.java,v 1.10 2006/04/28 19:39:04 devone Exp $";

   /** Starts tracking references. */
   public abstract void startTrackingReferences();

   /** Stops tracking references; see startTrackingReferences(). */
   public abstract void stopTrackingReferences();

   /**
    * Takes name-value pairs that identify a rule and returns a single page. It is declared to
    * throw DatabaseException, so callers must handle lookup failure.
    */
   public abstract ClipboardPage open(StringMap aKVPairs) throws DatabaseException;

   /** Opens all variants of a rule.
       @param aKVPairs Map of name-value pairs that specify the rule
       @param aPropertiesToRetrieve Rule resolution information */
   public Map openForAllCircumstanceVals(StringMap aKVPairs, RuleResolutionInformation aPropertiesToRetrieve) throws DatabaseException;

   /**
    * Maps one page to another page and may throw DatabaseException. isBasisOf below instead
    * compares two pages with a boolean and declares no checked exception.
    */
   public abstract ClipboardPage getClosestVersion(ClipboardPage aPage) throws DatabaseException;
   public abstract boolean isBasisOf(ClipboardPage aPossibleBasis, ClipboardPage aPage);
   public abstract boolean isClassVisible(String aClassName);
   public abstract void addNamedPageReference(String aPageName);
   /**
    * Identifies a method by class, method name and an array of parameter type names given as
    * strings.
    */
   public abstract void addAPIMethodReference(String aClass, String aMethod, String[] aParameterTypes);

   /**
    * Page names and class names arrive as two separate ClipboardProperty lists, and the method
    * returns void.
    */
   public void validatePagesAndClasses(ClipboardProperty aListOfPageNamesToValidate, ClipboardProperty aListOfClassNamesToValidate);

   public abstract Dictionary getDictionary();

   /**
    * Uses the same StringMap criteria as open but yields a String handle instead of a page.
    */
   public abstract String findHandle(StringMap aKVPairs) throws DatabaseException;


} // RulesetContext
