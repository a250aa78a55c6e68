package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.File;
import java.io.IOException;

/**
 * FilenameFilter implementation to deal with filters such
 * as: "*.txt" or "srk*.html" or "*rk*.py".
 * Up to two * characters are allowed in the name and
 * one in the extension.
 */
public class FilenameFilter implements java.io.FilenameFilter
{
  public static final String  COPYRIGHT =
           "Copyright (c) 2003  Pegasystems Inc.";
  public static final String  VERSION   =
          ModuleVersion.register ("$Id: FilenameFilter.java 0 2019-10-10 14:59:52Z - $");

  public static String getCopyright() {
    return FilenameFilter.COPYRIGHT;
  }

  // mask is of any of the following 6 forms
  // xxxx.yyyy
  // xxxx.*
  // *.xxxx
  // xxxx*.yyyy
  // xxxx.*yyyy
  // xxxx*.*yyyy

  private String canonicalPath;

  /**
   * Parsed from the mask once in initialize and not changed afterward.
   */
  private String namePrefix = null;
  private String nameSuffix = null;
  private String nameInfix = null; // the infix between two *s in the name

  private String extPrefix = null;
  private String extSuffix = null;

  /**
   * True when the mask has no dot; then the whole file name is matched as a name, extension
   * included.
   */
  private boolean noDot; // mask WITHOUT dot
  
  /**
   * Selects the four-part match with an infix over the plain prefix/suffix match.
   */
  private boolean isTwoAsterisksInName = false;
  
  /**
   * Interpret the string "mask" as a pattern matching filter,
   * with the only allowed wildcard character being '*'.
   * Up to two asterisks are allowed in the name, and one in the extension.
   * Directories are not allowed.
   * 
   * User could provide the following options as the mask :
   * "*infix*.ext"  or  "*infix*", the NOT wild carded fixed "infix" would be found
   * in the filename(sans extension) 
   */
  public FilenameFilter(File dir, String mask) throws IOException {
    initialize(mask);
    // The mask is parsed before the path is resolved, so a bad mask throws before any file-system
    // access.
    canonicalPath = dir.getCanonicalPath();
  }
  public FilenameFilter(IFile dir, String mask) throws IOException {
    initialize(mask);
    canonicalPath = dir.getCanonicalPath();
  }
  private void initialize(String mask) {
	    if (mask == null) throw new NullPointerException();

	    String name = null;
	    String ext = null;

	    // The last dot splits name from extension, so "a.b.txt" gives name "a.b" and extension
	    // "txt".
	    int indx = mask.lastIndexOf('.');
	    // No more check for "." because directories are not supported
	    if (indx == -1) {
	      noDot = true;
	      name = mask;
	    }
	    else {
	      noDot = false;
	      name = mask.substring(0, indx);
	      ext = mask.substring(indx+1);
	    }

	    int nameAsteriskCount = 0;
	    for(int i = 0; i < name.length(); i++){
	    	if(name.charAt(i) == '*'){
	    		nameAsteriskCount ++; 
	    	}
	    }

	    if (nameAsteriskCount == 0) {
	      // No asterisk: nameSuffix stays null, so the name must equal the prefix exactly.
	      namePrefix = name;
	    }
	    else if (nameAsteriskCount == 1) {
	      indx = name.indexOf('*');
	      namePrefix = name.substring(0, indx);
	      // "srk*" gives prefix "srk" and suffix ""; an empty suffix matches any ending.
	      nameSuffix = name.substring(indx+1);
	    }
	    else if (nameAsteriskCount == 2){ // two asterisks in the name - case*infix*.ext
	    	isTwoAsterisksInName = true;
	    	// 1st and Last index of *
	    	 int firstIndx = name.indexOf('*');
	    	 int lastIndx = name.lastIndexOf('*');

	    	 // prefix - the not wild carded part before *infix
	    	 // nameInfix - the not wild carded part contained in the file sans extension
	    	 // suffix -is the not wild card part after "*"
	   	     namePrefix = name.substring(0, firstIndx);
	   	     // "*rk*" gives prefix "", infix "rk" and suffix "".
	   	     nameInfix = name.substring(firstIndx+1, lastIndx);
	   	     nameSuffix = name.substring(lastIndx+1);
	    }
	    else {
	    	// Three or more asterisks in the name are rejected as the filter is built.
	    	throw new PRRuntimeException("More than two * are not supported in name!");
	    }
	    if (ext != null) {
	      // Only the first asterisk in the extension splits it; a later asterisk stays in the
	      // suffix as a literal.
	      indx = ext.indexOf('*');
	      if (indx != -1) {
	        extPrefix = ext.substring(0, indx);
	        extSuffix = ext.substring(indx+1);
	      }
	      else {
	        extPrefix = ext;
	      }
	    }

  }

  @Override
  public boolean accept(File dir, String fullName)
  {
    // The directory must match first; file names from other directories are rejected.
    return directoryMatch(dir) && fullNameMatch(fullName);
  }

  public boolean accept(IFile dir, String fullName)
  {
    return directoryMatch(dir) && fullNameMatch(fullName);
  }

  /**
   * Returns true if the "fullName" (not including the directory part) matches
   * the pattern mask, or false otherwise.
   */
  protected boolean fullNameMatch(String fullName) {
    // Never true for a built filter, because namePrefix is always set while parsing the mask.
    if (fullName == null)
      return (namePrefix == null && nameSuffix == null && nameInfix == null && extPrefix == null && extSuffix == null);

    // Masks without a dot compare against the full name, dots included.
    if (noDot) {
    	if(isTwoAsterisksInName){
    		return partMatch(fullName, namePrefix, nameInfix, nameSuffix);
    	}
    	else{
    		return partMatch(fullName, namePrefix, nameSuffix);
    	}
    }

    String name = null;
    String ext = null;
    int indx = fullName.lastIndexOf('.');
    // A mask with a dot only accepts names that have a dot.
    if (indx == -1) {
      return false;
    }
    name = fullName.substring(0, indx);
    ext = fullName.substring(indx+1);

    boolean nameMatch = false;
    if(isTwoAsterisksInName){
    	nameMatch = partMatch(name, namePrefix, nameInfix, nameSuffix);
    }
    else{
    	nameMatch = partMatch(name, namePrefix, nameSuffix);
    }
    
    // The extension uses the same prefix/suffix rule, so "txt" must match exactly and "t*" accepts
    // any extension starting with t.
    return nameMatch && partMatch(ext, extPrefix, extSuffix);
  }

  /**
   * Returns true if the string "name" is prefixed by "prefix" and ends
   * with "suffix". Without a suffix, "name" must equal "prefix".
   */
  protected boolean partMatch(String name, String prefix, String suffix)
  {
    if (name == null)
      return (prefix == null && suffix == null);

    // With no suffix the whole part must equal the prefix exactly.
    if (suffix == null)
      return name.equals(prefix);

    boolean preMatch = false;
    boolean sufMatch = false;

    preMatch = name.startsWith(prefix);
    sufMatch = name.endsWith(suffix);

    // Prefix and suffix may overlap: "ab" matches prefix "ab" and suffix "b".
    return preMatch && sufMatch;
  }
  /**
   * Returns true if the string "name" is prefixed by "prefix" and ends
   * with "suffix" and the part between them contains infix.
   */

  protected boolean partMatch (String name, String prefix, String infix, String suffix)
  {
	boolean basicMatch = partMatch(name, prefix, suffix);
    if (!basicMatch){
      return false;
    }
    
    // Unreachable with a non-null prefix, because the basic match already rejected a null name.
    if(name == null){
      return infix == null;
    }
    int beginIndex = prefix.length();
    // Example: name "xrkyz", prefix "x", suffix "z" give indexes 1 and 4, so "rky" is searched for
    // the infix.
    int endIndex = name.length() - suffix.length();
    // prefix and suffix overlap, so there is no room for the infix
    if (endIndex < beginIndex){
      return false;
    }
    // Searching only the middle keeps the infix from being found inside the prefix or suffix.
    String midName = name.substring(beginIndex, endIndex);
    return midName.contains(infix);
  }
  
  protected boolean directoryMatch(File dir) {
    boolean returnVal = false;
    try {
      // An IOException while resolving the path leaves the result false.
      returnVal = canonicalPath.equals(dir.getCanonicalPath());
    } catch (IOException e) { }
    return returnVal;
  }
  
  protected boolean directoryMatch(IFile dir) {
    boolean returnVal = false;
    try {
      returnVal = canonicalPath.equals(dir.getCanonicalPath());
    } catch (IOException e) { }
    return returnVal;
  }

  public static void main(String[] s) throws Exception {
  }

  protected final String getCanonicalPath() {
    return canonicalPath;
  }
  protected final String getNamePrefix() {
    return namePrefix;
  }
  protected final String getNameSuffix() {
    return nameSuffix;
  }
  protected final String getExtPrefix() {
    return extPrefix;
  }
  protected final String getExtSuffix() {
    return extSuffix;
  }

}
