/*
 * Adapts a sequence of pages to both Enumeration and Iterator: subclasses supply only hasNext and
 * nextPage, and the methods of both interfaces delegate to those two.
 */
package Pega;

import java.util.Enumeration;
import java.util.Iterator;

public abstract class PageEnumeration implements Enumeration, Iterator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: PageEnumeration.java,v 1.4 2006/04/26 21:06:27 jdoe Exp $");
  
  public boolean hasMoreElements() {
    return hasNext();
  } 
  
  public abstract boolean hasNext();

  /**
   * next and nextElement both call nextPage, so mixing the two interfaces advances one shared
   * position.
   */
  public Object next() {
    return nextPage();
  } 
  
  public Object nextElement() {
    return nextPage();
  } 

  public abstract Page nextPage();

  /**
   * Removal is unsupported, so an Iterator caller can only read pages.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  } // remove

}
