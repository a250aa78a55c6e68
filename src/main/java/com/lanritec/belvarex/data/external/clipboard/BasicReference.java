/*
 * Static facade for checking and taking apart clipboard reference strings and page names. Every
 * public method forwards its arguments unchanged to one StaticI implementation and returns that
 * implementation's answer. The implementation is fetched once, when the class initializes, from
 * the data provider of PREngineProvider. All callers in the process therefore share it, and
 * behaviour depends entirely on what that provider supplies. Adding a static method here needs a
 * matching method in StaticI, which every implementation must then provide.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public class BasicReference
{
  private static final String VERSION = ModuleVersion.register("$Id: BasicReference.java 162559 2015-11-10 09:37:54Z JaneDoe $");

  /**
   * Like every method below, this adds no checks of its own, so null or empty input is handled
   * however the delegate handles it.
   */
  public static boolean isAtomicName(String aName)
  {return si.isAtomicName(aName);}

  public static boolean validPageName(String aName)
  {return si.validPageName(aName);}

  public static boolean isValidIdentifier(String aIdentifier)
  {return si.isValidIdentifier(aIdentifier);}

  public static boolean isEntryHandle(String aReference)
  {return si.isEntryHandle(aReference);}

  public static String entryHandle2Reference(String aReference)
  {return si.entryHandle2Reference(aReference);}
  
  public static String getFirstProperty(String aReference)
  {return si.getFirstProperty(aReference);}

  public static String getFirstSubscript(String aReference)
  {return si.getFirstSubscript(aReference);}
  
  public static String getLastProperty(String aReference)
  {return si.getLastProperty(aReference);}

  public static String getFirstPage(String aReference)
  {return si.getFirstPage(aReference);}
  
  public static String getNameIfAtomic(String aName)
  {return si.getNameIfAtomic(aName);}

  public static boolean isSimpleReference(String aReference)
  {return si.isSimpleReference(aReference);}
  
  public static boolean isValidJavaIdentifier(String aIdentifier)
  {return si.isValidJavaIdentifier(aIdentifier);}
  
  public static boolean isValidGroupSubscript(String aSubscript)
  {return si.isValidGroupSubscript(aSubscript);}
  
  public static boolean isValidListSubscript(String aSubscript)
  {return si.isValidListSubscript(aSubscript);}
  
  public static String addSubscript(String aReference, String aSubscript)
  {return si.addSubscript(aReference, aSubscript);}

  public static boolean reservedPageName(String aName)
  {return si.reservedPageName(aName);}
  
  public static boolean reservedOrSpecialPropertyName(String aName)
  {return si.reservedOrSpecialPropertyName(aName);}
  
  public static boolean isRelative(String aReference)
  {return si.isRelative(aReference);}
  
  public static String removeSubscript(String aReference)
  {return si.removeSubscript(aReference);}
  
  public static boolean symbolicPageName(String aName)
  {return si.symbolicPageName(aName);}
  
  /**
   * Three-argument variant; both flags go straight to the delegate, which alone decides how a
   * subscript is truncated or returned as the property.
   */
  public static String getLastProperty(String aReference, boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty)
  {return si.getLastProperty(aReference, aTruncateSubscript, aReturnSubscriptAsProperty);}
  
  public static String normalizePageReference(String aName)
  {return si.normalizePageReference(aName);}
  
  /**
   * Returns the normalized form as a PropertyReference.I object, whereas normalizePageReference
   * returns it as a plain String.
   */
  public static PropertyReference.I getNormalizedPageReference(String aName)
  {return si.getNormalizedPageReference(aName);}
  
  public static String removeDeclarativePageParameters(String aName)
  {return si.removeDeclarativePageParameters(aName);}
  
  /**
   * Holds the shared constant for the subscript written as an asterisk.
   */
  public static abstract interface I
  {
    public final static String sAnySubscript = "*";
  }

  /**
   * Contract the delegate must implement; it mirrors the public static methods one to one,
   * including both getLastProperty overloads.
   */
  public static abstract interface StaticI
  {
    public boolean isAtomicName(String aName);
    public boolean validPageName(String aName);
    public boolean isValidIdentifier(String aIdentifier);
    public boolean isEntryHandle(String aReference);
    public String entryHandle2Reference(String aReference);
    public String getFirstProperty(String aReference);
    public String getFirstSubscript(String aReference);
    public String getLastProperty(String aReference);
    public String getLastProperty(String aReference, boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty);
    public String getFirstPage(String aReference);
    public String getNameIfAtomic(String aName);
    public boolean isSimpleReference(String aReference);
    public PropertyReference.I getNormalizedPageReference(String aName);
    public String removeDeclarativePageParameters(String aName);
    public String normalizePageReference(String name);
    public boolean isValidJavaIdentifier(String aIdentifier);
    public boolean isValidGroupSubscript(String aSubscript);
    public boolean isValidListSubscript(String aSubscript);
    String addSubscript(String aReference, String aSubscript);
    public boolean reservedPageName(String aName);
    public boolean reservedOrSpecialPropertyName(String aName);
    public boolean isRelative(String aReference);
    public String removeSubscript(String aReference);
    public boolean symbolicPageName(String aName);
  }
  
  /**
   * Assigned during class initialization, after VERSION; if the provider lookup throws, the class
   * fails to load and none of the static methods can be used. Nothing in this class reassigns it
   * afterwards.
   */
  private static StaticI si = PREngineProvider.getData().getBasicReferenceStaticCaller();
}
