/*
 * Adds internal operations to LibraryUtility: lookups of a library or its function versions by
 * ruleset and library name, copying a source page into a target page under overwrite and live-copy
 * flags, and hooks for JUnit pulse lists and a validation error list that can be read and cleared.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

public interface ILibraryUtilityPriv extends LibraryUtility
{
	  // This constant is used for (basic) version management of the class file
	  public static final String VERSION = ModuleVersion.register("$Id: ILibraryUtilityPriv.java 188767 2016-04-21 18:45:55Z devuser1 $"); 

	  public ClipboardProperty getAllFunctionVersions(String aRuleSetname, String aLibraryName);
	  public ClipboardProperty getAllLibraries(String aLibName);
	  public ClipboardPage getLibrary(String aRuleSetname, String aLibraryName);
	  public boolean extractOne( ClipboardPage aSourcePage, ClipboardPage aTargetPage, boolean aOverwrite, boolean aLiveCopy );
	  
	  /**
	   * Takes a raw List, so element types are not checked at compile time.
	   */
	  public void setJUnitPulseList(List pulseList);
	  public void setJUnitPulseDoneList(List pulseDoneList);
	  public List getValidationErrorList();
	  public void clearValidationErrorList();
}
