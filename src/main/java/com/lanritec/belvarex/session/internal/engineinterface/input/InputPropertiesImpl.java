/*
 * Keeps the set of property references registered for a request and answers whether a given
 * reference is one of them. Exact matches come straight from the set; a reference registered with
 * a <...> segment inside parentheses also matches indexed references with any non-empty subscript
 * in that place.
 */
package com.lanritec.belvarex.session.internal.engineinterface.input;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.engineinterface.input.InputProperties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InputPropertiesImpl implements Serializable, InputProperties {
   private static final String VERSION = ModuleVersion.register("$Id: InputPropertiesImpl.java 16561 2011-11-02 14:00:45Z JohnRoe $");

  /**
  * Declared serialVersionUID to indicate compatibility among the versions.
  */
  static final long serialVersionUID = 160507011920001L;

  private final Set<String> mInputProperties = new HashSet<String>();
  /**
   * Set by add when any reference contains both < and >; it lets contains skip the pattern scan
   * when no pattern was added, and only clear resets it.
   */
  private boolean mContainsWildcards = false;
  
  public InputPropertiesImpl() {
  }  
  @Override
  public void clear() {
    mInputProperties.clear();
    mContainsWildcards = false;
  }
  @Override
  public void add(String aReference) {
     if (aReference.indexOf("<") >= 0 && aReference.indexOf(">") >= 0) {
       mContainsWildcards = true;
    } 
    mInputProperties.add(aReference);
  }
  
  @Override
  public boolean contains(String aReference) {
    if (mInputProperties.contains(aReference)) {
      return true;
    }
    // Only references with a subscript are tried against patterns.
    if (mContainsWildcards && aReference.indexOf("(") >= 0) {
      // an indexed reference is accepted when it matches a registered wildcard reference
      for (String registered : mInputProperties) {
        if (registered.indexOf("<") >= 0 && matchesWildcard(registered, aReference)) {
          return true;
        }
      }
    } 
    return false;
  }

  /**
   * Example: pattern "A(<x>).B" matches "A(3).B": at '<' the pattern jumps to its ')' and the
   * reference to its first ')' after position 2, then ").B" is compared. "A().B" fails because the
   * subscript is empty.
   */
  private static boolean matchesWildcard(String aPattern, String aReference) {
    int p = 0;
    int r = 0;
    int pLen = aPattern.length();
    int rLen = aReference.length();
    while (p < pLen && r < rLen) {
      char c = aPattern.charAt(p);
      if (c == '<' && p > 0 && aPattern.charAt(p - 1) == '(') {
        int pEnd = aPattern.indexOf(">)", p);
        int rEnd = aReference.indexOf(')', r);
        if (pEnd < 0 || rEnd <= r) {
          return false;
        }
        p = pEnd + 1;
        r = rEnd;
        continue;
      }
      if (c != aReference.charAt(r)) {
        return false;
      }
      p++;
      r++;
    }
    // Both strings must be used up, so a reference with extra trailing text does not match.
    return p == pLen && r == rLen;
  }

  @Override
  public Iterator<String> iterator() {
    return mInputProperties.iterator();
  }

}
