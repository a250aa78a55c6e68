package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRClassLoader;

import java.lang.reflect.Method;
import java.util.Comparator;

//  PageComparator implements a java.util.Comparator using the PRPP comparator
//  functions to compare Pages

public class PageComparator implements Comparator
  {
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

  public static final String VERSION =
    ModuleVersion.register ("$Id: PageComparator.java,v 1.15 2006/05/09 19:09:12 userone Exp $");

  // Make class loader and trace logger static
  private static final PRClassLoader gLoader =
  (PRClassLoader)((PRNodeImpl)(PREnvironment.getNodeContainer ())).getClassLoader ();

  /**
   * The class literal is cached in a static field through classForName, so the lookup happens at
   * most once; classForName turns a missing class into NoClassDefFoundError during static
   * initialization.
   */
  private static final LogHelper oLog =
    new LogHelper (PageComparator.pageComparatorClass == null ?
      PageComparator.pageComparatorClass =
          classForName ("com.lanritec.belvarex.engine.clipboard.PageComparator") :
          PageComparator.pageComparatorClass);

  protected String    mClassName;
  protected String[]  mSortKey;
  protected boolean[] mSortOrder;
  protected String[]  mComparatorName;
  /**
   * Filled by setup(), one entry per sort key; compare() fails with a NullPointerException if
   * setup() has not run.
   */
  protected Method[]  mComparator;

  /**
   * The arrays are kept, not copied. mSortOrder must be at least as long as mSortKey, while
   * aComparator may be shorter, and missing entries fall back to the default comparator.
   */
  public PageComparator (String aClassName, String[] aSortKey, boolean[] aSortOrder, String[] aComparator)
    {
    mClassName     = aClassName;
    mSortKey       = aSortKey;
    mSortOrder     = aSortOrder;
    mComparatorName = aComparator;
    }


  //  compare(Object, Object) is the main routine for sorting lists
  //  Arguments are cast to ClipboardProperty and then getPageValue() used to get the pages
  //  If one (or both) of the pages are null, the routine throws a ClassCastException
  //	If either property does not hold a Clipboard Page (getPageValue() throws WrongModeException),
  //	the routine throws a ClassCastException
  //  The string values of the sort key properties are compared in order; the next key is only
  //  used when the previous one compares equal. A descending sort order negates the result.
  public int compare (Object aFirst, Object aSecond) throws ClassCastException
    {
    int             result = 0, idx;
    // Replaced on every loop pass by the comparator's result; the pooled zero only matters when
    // there are no sort keys, and then it is never read.
    Integer			 res = IntegerPool.get (0);
    String          val1, val2;
    ClipboardProperty prop1, prop2;
    Object[]        args = new Object[2];
    ClipboardPage   pageA, pageB;

    prop1 = (ClipboardProperty)aFirst;
    prop2 = (ClipboardProperty)aSecond;

    //get page values (note, getPageValue() throws an exception if the value is not a page)
    try
      {
      pageA = prop1.getPageValue ();
      }
    catch (WrongModeException e)
      {
          throw new ClassCastException ("First argument is not a Clipboard Page");
      }

    try
      {
      pageB = prop2.getPageValue ();
      }
    catch (WrongModeException e)
      {
          throw new ClassCastException ("Second argument is not a Clipboard Page");
      }

    // The null checks run after both getPageValue calls, so a wrong-mode second argument is
    // reported before a null first page.
    if (pageA == null)
      {
      throw new ClassCastException ("First argument is null");
      }
    else if (pageB == null)
      {
      throw new ClassCastException ("Second argument is null");
      }

    // go through comparator functions
    idx = 0;

    // Keys are tried in order and the first nonzero result decides. For example, keys (name, age)
    // with names equal and ages 30 and 40 let age decide; if every key is equal, or there are no
    // keys, the result is 0.
    while (idx < mSortKey.length)
      {

      // call comparator
      val1   = pageA.getString (mSortKey[idx]);
      val2   = pageB.getString (mSortKey[idx]);

      args[0] = val1;
      args[1] = val2;

      try
        {
        // The comparator is a static method taking two Strings, so the target is null. Its return
        // value must be an Integer; any other type fails the cast outside the try block.
        res = (Integer)mComparator[idx].invoke (null, args);
        }
      catch (Exception e)
        {
        // Any failure of the reflective call, including an exception thrown by the comparator
        // itself, is reported as a ClassCastException, so sort callers only see the exception the
        // Comparator contract names.
        throw new ClassCastException ("Comparator " + mComparator[idx].getName () +
                                      " failed: " + e.toString ());
        }

      result = res.intValue ();

      if (result == 0)
        {
        idx++;

        continue;
        }
      else if (mSortOrder[idx])
        return (result);
      else
        return (-result);
      }

    return (0);
    }

  //	setup() is called once to create the comparator and should be called after the default initialization in the constructor
  //	For each sort key (property), if a comparator is set, thatis used (resort to default if not), if not set, the default is used.
  //  Throws the usual suspects on the resolution of the comparator methods
  public void setup (Executable ex) throws NoSuchMethodException, ClassNotFoundException
    {
    int idx;

    // The array is sized by sort keys, not by comparator names, so names beyond the number of keys
    // are ignored.
    mComparator = new Method[mSortKey.length];

    for (idx = 0; idx < mComparator.length; idx++)
      {
      // The length test comes first, so a shorter mComparatorName array is never indexed past its
      // end.
      if ( (mComparatorName.length <= idx) ||
          (mComparatorName[idx] == null) ||
          (mComparatorName[idx].trim ().equals ("")))
        mComparator[idx] = getDefaultComparator (ex, mClassName, mSortKey[idx]);
      else
        {
        // getComparator returns null only when the name lacks a "(...)" library part or a "."
        // method part. A name that parses but does not resolve throws instead of falling back.
        mComparator[idx] = getComparator (mComparatorName[idx]);

        // if mComparator[idx] is null, we resort to the default
        if (mComparator[idx] == null)
          mComparator[idx] = getDefaultComparator (ex, mClassName, mSortKey[idx]);
        }
      }
    }

  // Passed a fully qualified comparator function, resolve it
  private Method getComparator (String aName) throws NoSuchMethodException, ClassNotFoundException
    {
    Method   mthd  = null;
    Class[]  param = new Class[2];
    String   libName, mthdName;
    Class    compClass;

    param[0] = stringClass == null ?
      stringClass = classForName ("java.lang.String") :
      stringClass;

    param[1] = stringClass == null ?
      stringClass = classForName ("java.lang.String") :
      stringClass;

    libName  = getLibraryName (aName);
    mthdName = getMethodName (aName);

    if (libName.trim ().equals ("") || mthdName.trim ().equals (""))
      return (null);

    // Library names map to generated classes in this package, loaded through the node class
    // loader. For example, "Lib(Pega-RULES:Sort).x" loads com.belvarex.generated.pega_rules_sort
    // and looks for method x(String, String).
    compClass = gLoader.loadClass ("com.belvarex.generated.".concat (libName));
    mthd      = compClass.getMethod (mthdName, param);

    return (mthd);
    }

  // Provide default comparator if functions are not passed or fail to resolve
  private Method getDefaultComparator (Executable ex, String aClassName, String aPropName)
    throws NoSuchMethodException, ClassNotFoundException
    {
    ClassInfoImpl        classInfo;
    ImmutablePropertyInfo propInfo;
    String              functionName;

    classInfo  = (ClassInfoImpl)ex.getDictionary ().getClassInfo (aClassName);
    // The property info comes from the global dictionary, while classInfo comes from the
    // executable's dictionary.
    propInfo   = DictionaryImpl.getDictionary ().getImmutablePropertyInfo (aClassName, aPropName);

    if (propInfo == null)
      throw new InvalidParameterException ("aClassName, aPropertyName",
                                           "com.lanritec.belvarex.engine.clipboard.PageComparator",
        "getDefaultComparator(Executable, String, String)",
        "Cannot get property information for: " +
        aClassName + "." +
        aPropName);

    // only single value, list and group properties may be used
    if ( (propInfo.getMode () != 's') &&
        (propInfo.getMode () != 'l') &&
        (propInfo.getMode () != 'g'))
      throw new InvalidParameterException ("aClassName, aPropertyName",
                                           "com.lanritec.belvarex.engine.clipboard.PageComparator",
        "getDefaultComparator(Executable, String, String)",
        "Mode of the " +
        aClassName + "." +
        aPropName + " property is not STRING");

    // See if the classinfo includes an explicit comparator function specification
    functionName = classInfo.fromDefinition (aPropName, "pyComparator");

    // Parse comparator function into library and method components
    if ( functionName != null && !functionName.trim ().equals (""))
      {
      // A pyComparator value without a colon is taken as a function in Pega-RULES:Sort. "RS:fn"
      // becomes "Lib(RS:Sort).fn", keeping the colon inside the parentheses.
      int pos = functionName.indexOf (":");

      if (pos < 0)
        functionName = "Lib(Pega-RULES:Sort).".concat (functionName);
      else if ( (pos == 0) || (pos == functionName.length ()))
        throw new InvalidParameterException ("aClassName, aPropertyName",
                                             "com.lanritec.belvarex.engine.clipboard.PageComparator",
          "getDefaultComparator(Executable, String, String)",
          "Invalid comparator function format, " +
          "must be <rule-set>:<function-name>");
      else
        functionName = "Lib(" +
              functionName.substring (0, pos + 1) +
              "Sort)." +
              functionName.substring (pos + 1);
      }
    else	// use the property type to find the default function
      functionName = getDefaultFunctionName (propInfo);

    // This test can only be true on the default-type path, because explicit names always gain a
    // prefix.
    if (functionName.trim ().equals (""))
      throw new InvalidParameterException ("aClassName, aPropertyName",
                                           "com.lanritec.belvarex.engine.clipboard.PageComparator",
        "getDefaultComparator(Executable, String, String)",
        "No default comparator function " +
        "for the sort key property " +
        aClassName + "." +
        aPropName + " with type: " +
        String.valueOf (propInfo.getType ()));

    return (getComparator (functionName));
    }

  private String getDefaultFunctionName (ImmutablePropertyInfo aPropInfo)
    {
    String functionName, functionNamePrefix;

    functionNamePrefix = "Lib(Pega-RULES:Sort).";

    // Password properties sort as plain strings. Types not listed here return "" and make
    // getDefaultComparator throw.
    if (aPropInfo.hasTypeText () ||
        aPropInfo.hasTypeIdentifier () ||
        aPropInfo.hasTypePassword ())
      functionName = functionNamePrefix.concat ("defaultCompareStrings");
    else if (aPropInfo.hasTypeInteger ())
      functionName = functionNamePrefix.concat ("defaultCompareNumbers");
    else if (aPropInfo.hasTypeDecimal () || aPropInfo.hasTypeDouble ())
      functionName = functionNamePrefix.concat ("defaultCompareDecimals");
    else if (aPropInfo.hasTypeDate () || aPropInfo.hasTypeDateTime ())
      functionName = functionNamePrefix.concat ("defaultCompareDates");
    else if (aPropInfo.hasTypeTimeOfDay ())
      functionName = functionNamePrefix.concat ("defaultCompareTimes");
    else if (aPropInfo.hasTypeTrueFalse ())
      functionName = functionNamePrefix.concat ("defaultCompareBooleans");
    else
      functionName = "";

    return (functionName);
    }

  private String getMethodName (String aCompName)
    {
    String methodName = "";

    // Splits at the first '.', so any later dots stay in the method name.
    int idx = aCompName.indexOf ('.');

    if (idx >= 0)
      methodName = aCompName.substring (idx + 1);

    // strip library, create javaclass component
    return (methodName);
    }

  private String getLibraryName (String aCompName)
    {
    String libName;
    int    idxStart, idxEnd;

    // idxStart must be greater than 0, so a name starting with '(' yields "" and getComparator
    // returns null.
    idxStart = aCompName.indexOf ('(');

    idxEnd   = aCompName.indexOf (')');

    if ( idxStart > 0 && idxEnd > 0 && idxEnd > idxStart)
        {
        // The name is lowercased and '-' and ':' become '_', so the result is a legal Java class
        // name segment.
        libName = StringUtils.toLowerCase(null, aCompName).substring (idxStart + 1, idxEnd);
        libName = libName.replace ('-', '_');
        libName = libName.replace (':', '_');
        }
    else
      libName = "";

    // create Java class name
    return (libName);
    }

  /**
   * Turns a checked ClassNotFoundException into an Error so that it can be used inside static
   * field initializers.
   */
  static Class classForName(String aName)
  {
   try
      {
       return (Class.forName(aName));
      }
      catch (ClassNotFoundException e)
      {
       throw new NoClassDefFoundError (e.getMessage ());
      }
  }
  static Class pageComparatorClass;
  static Class stringClass;
  }
