package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This class uses the Java Comparator interface to allow clipboard sorts.
 *
 */
public class PageComparator implements Comparator
{  private static final String VERSION = ModuleVersion.register("$Id: PageComparator.java 205343 2016-07-26 15:44:26Z JanardhanProdduturi $");
    /**
     * Resolved once when the class loads, so a session and node container must already exist at
     * that point.
     */
    private static final PRClassLoader gLoader = ((PRClassLoader) ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getClassLoader());

    private static final LogHelper oLog = new LogHelper(PageComparator.class);


    protected String[] mClassNames;
    protected String[] mSortKey;
    protected boolean[] mSortOrder;
    protected String[] mComparatorName;
    protected Method[] mComparator;
    
    /**
     * Held per thread, so comparators set up on different threads each see the list set on their
     * own thread; the last setListToSort call on a thread wins for that thread.
     */
    private static final ThreadLocal<ClipboardProperty> mListToSort = new ThreadLocal<ClipboardProperty>();

    
    /**
     * @param aClassName   represents sort-page class name
     * @param aSortKey     the clipboard properties to be used for sorting
     * @param aSortOrder   is the sort order:  true=ascending, false=descending
     * @param aComparator  Name of the comparator function to be used to compare values
     */
    public PageComparator(final String aClassName, final String[] aSortKey, final boolean[] aSortOrder,
                          final String[] aComparator)
    {
        // Repeats the single class name once per sort key, so key i is always looked up in the
        // same class.
        String[] classNames = new String[aSortKey.length];
        for (int i=0;i < aSortKey.length; i++)
        {
            classNames[i] = aClassName;
        }
        initialize(classNames, aSortKey, aSortOrder, aComparator);
    }

    /**
     * @param aClassNames   represents sort-page class name
     * @param aSortKey     the clipboard properties to be used for sorting
     * @param aSortOrder   is the sort order:  true=ascending, false=descending
     * @param aComparator  Name of the comparator function to be used to compare values
     */
    public PageComparator(final String[] aClassNames, final String[] aSortKey, final boolean[] aSortOrder,
                          final String[] aComparator)
    {
        initialize(aClassNames, aSortKey, aSortOrder, aComparator);
    }

    /**
     * Stores the arrays as given; mSortKey's length sets the number of keys, and mSortOrder needs
     * at least that many entries.
     */
    private void initialize(String[] aClassNames, String[] aSortKey, boolean[] aSortOrder, String[] aComparator)
    {
        mClassNames = aClassNames;
        mSortKey = aSortKey;
        mSortOrder = aSortOrder;
        mComparatorName = aComparator;
    }

    /**
     * An implementation of the Java Comparator interface for sorting clipboard pages.
     *
     * @param   a First detail/page based Clipboard property to be compared.
     * @param   b Second detail/page based Clipboard property to be compared.
     * @return  a negative, zero or positive value depending upon the comparison result of the first vs. the second argument.
     * @throws  ClassCastException    if one or both of the properties are not page-based or null, or if
     *                                a comparator method fails.
     */
    public int compare(final Object a, final Object b) throws ClassCastException
    {
        int result = 0;
        int idx;
        Object[] args = new Object[2];
        // Starts at a pooled zero so res is never null before a comparator result is cast into it.
        Integer res = IntegerPool.get(0);
        ClipboardProperty propA = (ClipboardProperty)a;
        ClipboardProperty propB = (ClipboardProperty)b;
        ClipboardPage pageA;
        ClipboardPage pageB;

        try {
            // A non-page property is reported as ClassCastException, the exception the Comparator
            // contract uses for arguments it cannot compare.
            pageA = propA.getPageValue();
        } catch (WrongModeException e) {
            throw new ClassCastException("First argument is not a Clipboard Page");
        }
        try {
            pageB = propB.getPageValue();
        } catch (WrongModeException e) {
            throw new ClassCastException("Second argument is not a Clipboard Page");
        }

        if (pageA == null) {
            throw new ClassCastException("First argument is null");
        }
        if (pageB == null) {
            throw new ClassCastException("Second argument is null");
        }
        // Keys are tried in order; the first key giving a nonzero result decides, and later keys
        // only break ties.
        for (idx=0 ; idx<mSortKey.length; idx++)
        {
            String str1;
            String str2;

            str1 = pageA.getStringIfPresent(mSortKey[idx]);
            str2 = pageB.getStringIfPresent(mSortKey[idx]);

            // A missing value counts as an empty string.
            if (str1 == null) {
                str1 = "";
            }
            if (str2 == null) {
                str2 = "";
            }

            // Two empty values are equal without calling the comparator, but one empty and one not
            // still go through it.
            if (str1.equals("") && str2.equals(""))
            {
                result = 0;
            }
            else if (mComparator[idx] == null)
            {
                result = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
            }
            else
            {
                args[0] = str1;
                args[1] = str2;

                try
                {
                    // Static invocation: the first argument to invoke is null, so the resolved
                    // method must be static and take (String, String).
                    res = (Integer)mComparator[idx].invoke(null, args);
                }
                catch(Exception e)
                {
                    // Any reflective failure, including a non-Integer return, becomes a
                    // ClassCastException naming the method.
                    throw new java.lang.ClassCastException("Comparator " + mComparator[idx].getName() + " failed: " + e.toString() );
                }

                result = res.intValue();
            }

            if ( result == 0 )
            {
                continue;
            }

            // Descending order negates the result, e.g. 3 becomes -3.
            if ( mSortOrder[idx] )
            {
                return result;
            }
            else
            {
                return -result;
            }
        }
        return 0;
    }

    /**
     * Resolves the comparator method for each sort key. A named comparator is used when given;
     * "PZUSEJAVACOMPARATOR" selects case-insensitive string comparison; otherwise the default
     * comparator for the sort key property is used.
     *
     * @param ex the executable used to look up the dictionary and thread
     */
    public void setup(IExecutable ex) throws NoSuchMethodException, ClassNotFoundException
    {
        // Must run before compare, which reads mComparator for every sort key.
        mComparator = new Method[mSortKey.length];

        for (int idx = 0; idx < mComparator.length; idx++)
        {
            // A comparator array shorter than the key array is allowed; missing, null or blank
            // names fall back to the property's default.
            if (mComparatorName.length <= idx || mComparatorName[idx] == null || mComparatorName[idx].trim().equals(""))
            {
                mComparator[idx] = getDefaultComparator(ex, mClassNames[idx], mSortKey[idx]);
            }
            else if (mComparatorName[idx].equals("PZUSEJAVACOMPARATOR"))
            {
                mComparator[idx] = null;
            }
            else
            {
                mComparator[idx] = getComparator(ex.getThread(), mComparatorName[idx]);

                // An unparsable name yields null from getComparator and falls back to the default
                // instead of to case-insensitive order.
                if (mComparator[idx] == null)
                {
                    mComparator[idx] = getDefaultComparator(ex, mClassNames[idx], mSortKey[idx]);
                }
            }
        }
    }

    /**
     * Loads the generated library class named in aName and returns its (String, String) method,
     * or null if the library or method name cannot be parsed.
     */
    private static Method getComparator(PRThread prThread, String aName) throws NoSuchMethodException, ClassNotFoundException
    {
        Class[] paramTypes;
        Method mthd = null;
        Class compClass;

        paramTypes = new Class[2];
        paramTypes[0] = String.class;
        paramTypes[1] = String.class;

        String libName = getLibraryName(aName);
        String mthdName = getMethodName(aName);
        // Returns null instead of throwing so setup can fall back to the default comparator.
        if (libName.trim().equals("") || mthdName.trim().equals(""))
        {
            return null;
        }

        LibraryUtility util = PREngineProvider.getGen().createLibraryUtility(prThread);
        // Extracts the generated library before loading it, so the class loader can find it.
        util.extractLibraryIfNeeded("com.belvarex.generated." + libName);

        // Library and method lookup failures come out as ClassNotFoundException or
        // NoSuchMethodException.
        compClass = gLoader.loadClass("com.belvarex.generated." + libName);
        mthd = compClass.getMethod(mthdName,paramTypes);
        return mthd;
    }

    /**
     * @param ex is the Executible
     * @param sortClassName is the class name of the sort-based clipboard property
     * @param sortPropName is the fully qualified name of the clipboard property used for sorting
     * @return  comparator method
     */
    public static Method getDefaultComparator(final IExecutable ex, String sortClassName, final String sortPropName)
          throws NoSuchMethodException, ClassNotFoundException
    {
        ImmutablePropertyInfo sortPropInfo;
        int lastDotIndex;
        String thePageProp;
        String theTerminalProp;
        ClipboardPage aPageInList;

        ClassInfoImpl sortClassInfo = (ClassInfoImpl)ex.getDictionary().getClassInfo(sortClassName);
        
        // Retrieve ImmutablePropertyInfo corresponding to the sortPropName from the dictionary
        if (!sortPropName.startsWith("."))
        {
            // The dictionary lookup needs a leading dot, so "Name" is queried as ".Name".
            sortPropInfo = sortClassInfo.getImmutableTerminalPropertyInfo("." + sortPropName);
        }
        else
        {
            sortPropInfo = sortClassInfo.getImmutableTerminalPropertyInfo(sortPropName);
        }

        // If no usable property info is found, the sort key may refer to an embedded property.
        // Its class is then taken from the first page in the list being sorted that has one.
        if (sortPropInfo == null || "".equals(((PropertyInfoBase)sortPropInfo).getDetail()))
        {
            // For embedded properties retrieve the embedded page name from the property name
            // For example, if .A.B.C.PropertyName is the name of the property being sorted upon
            // .A.B.C is the embedded page name
            lastDotIndex = sortPropName.lastIndexOf(".");
            // A name with no dot past position 0, such as ".Name", is not treated as embedded and
            // goes straight to the null check.
            if (lastDotIndex > 0)
            {
                thePageProp = sortPropName.substring(0, lastDotIndex);

                // theTerminalProp is the section of sortPropName from the last dot on
                theTerminalProp = sortPropName.substring(lastDotIndex, sortPropName.length());
                // The embedded class is only found after setListToSort; without a list, an unknown
                // property throws below.
                ClipboardProperty listToSort = mListToSort.get();
                if (listToSort!=null)
                {
                   aPageInList=null;
                   Iterator pageListIterator = listToSort.iterator();

                   while (pageListIterator.hasNext())
                   {
                      Object nextElement = pageListIterator.next();
                      // Null entries and non-page values are skipped.
                      aPageInList = nextElement==null?null:((ClipboardProperty)nextElement).getPageValue();
                      if (aPageInList!=null)
                      {
                         // For ".A.B.Name" this reads ".A.B.pxObjClass" from the page and uses it
                         // as the class.
                         sortClassName = aPageInList.getStringIfPresent(StringUtils.concat(0, thePageProp, ".pxObjClass"));
                         if (sortClassName!=null && sortClassName.length()>0)
                         {
                             sortClassInfo = (ClassInfoImpl)ex.getDictionary().getClassInfo(sortClassName);
                             if (sortClassInfo != null)
                             {
                                 // Look up the terminal property in the embedded page's class
                                 sortPropInfo = sortClassInfo.getImmutablePropertyInfo(theTerminalProp);
                             }
                             // Stops at the first page that names a class, even if that class is
                             // not in the dictionary.
                             break;
                         }
                      }
                   }
                }
            }
            // Property info that was found but has an empty detail still passes this check.
            if (sortPropInfo == null)
            {
                   throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException (
                         "aClassName, aPropertyName",
                         "com.lanritec.belvarex.data.internal.clipboard.PageComparator",
                         "getDefaultComparator(Executable, String, String)",
                         "Cannot get property information for: Class:\"" +
                              sortClassName + "\" Property:\"" + sortPropName + "\"");
            }
        }

        // perform validation on sortPropInfo
        if (sortPropInfo.getMode() != 's' &&
             sortPropInfo.getMode() != 'l' &&
             sortPropInfo.getMode() != 'g' )
        {
               throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException (
                     "aClassName, aPropertyName",
                     "com.lanritec.belvarex.data.internal.clipboard.PageComparator",
                     "getDefaultComparator(Executable, String, String)",
                     "Mode of the property \"" + sortPropName + "\" in class \"" + sortClassName + "\" is not STRING");
        }

        // Still looks up using the top-level class name, so an embedded class found above only
        // changes what this lookup is keyed by if sortClassName was replaced.
        String functionName = DictionaryImpl.getDictionary().getComparator(sortClassName,sortPropName);
        if ( functionName == null || functionName.trim().equals("") )
        {
            functionName = getDefaultFunctionName(sortPropInfo);
        }
        else
        {
            int pos = functionName.indexOf(":");
            if ( pos < 0 )
            {
                // A bare name such as "myCmp" becomes "Lib(Pega-RULES:Sort).myCmp".
                functionName = "Lib(Pega-RULES:Sort).".concat(functionName);
            }
            else if ( pos == 0 || pos == functionName.length() )
            {
                throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException (
                        "aClassName, aPropertyName",
                        "com.lanritec.belvarex.data.internal.clipboard.PageComparator",
                        "getDefaultComparator(Executable, String, String)",
                        "Invalid comparator function format, must be <rule-set>:<function-name>");
            }
            else
            {
                // "RS:myCmp" becomes "Lib(RS:Sort).myCmp", which getLibraryName maps to library
                // "rs_sort".
                functionName = "Lib(".concat(functionName.substring(0, pos+1)).concat("Sort).").concat(functionName.substring(pos+1));
            }
        }


        // Only a type with no default comparator reaches here empty.
        if (functionName.trim().equals(""))
        {
            throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException (
                    "aClassName, aPropertyName",
                    "com.lanritec.belvarex.data.internal.clipboard.PageComparator",
                    "getDefaultComparator(Executable, String, String)",
                    "No default comparator function for the sort key property \"" + sortPropName + "\" in class \"" + sortClassName + "\"  with type: " + sortPropInfo.getType());
        }

        return getComparator(ex.getThread(), functionName);
    }

    /**
     * @param aPropInfo the sort key property information
     * @return default function name, or "" if the property type has none
     */
    private static String getDefaultFunctionName(ImmutablePropertyInfo aPropInfo)
    {
        String functionNamePrefix = "Lib(Pega-RULES:Sort).";
        String functionName;

        // The first matching type wins; types not listed give "", which the caller rejects.
        if ( aPropInfo.hasTypeText() || aPropInfo.hasTypeIdentifier() || aPropInfo.hasTypePassword() )
        {
            functionName = functionNamePrefix.concat("defaultCompareStrings");
        }
        else if ( aPropInfo.hasTypeInteger() )
        {
            functionName = functionNamePrefix.concat("defaultCompareNumbers");
        }
        else if ( aPropInfo.hasTypeDecimal() || aPropInfo.hasTypeDouble() )
        {
            functionName = functionNamePrefix.concat("defaultCompareDecimals");
        }
        else if ( aPropInfo.hasTypeDate() || aPropInfo.hasTypeDateTime() )
        {
            functionName = functionNamePrefix.concat("defaultCompareDates");
        }
        else if ( aPropInfo.hasTypeTimeOfDay() )
        {
            functionName = functionNamePrefix.concat("defaultCompareTimes");
        }
        else if ( aPropInfo.hasTypeTrueFalse() )
        {
            functionName = functionNamePrefix.concat("defaultCompareBooleans");
        }
        else
        {
            functionName = "";
        }

        return functionName;
    }

    /**
     * Returns the part after the first '.', cut off before any "--".
     */
    private static String getMethodName(String aCompName)
    {
        String methodName = "";

        // For "Lib(Pega-RULES:Sort).defaultCompareStrings" the method is "defaultCompareStrings".
        int idx = aCompName.indexOf('.');

        if (idx >= 0)
            methodName =  aCompName.substring(idx+1);

        // Everything from "--" on is dropped, e.g. "cmp--x" gives "cmp".
        idx = methodName.indexOf("--");

        if (idx >= 0)
            methodName = methodName.substring(0, idx);

        return methodName;
    }

    /**
     * Returns the lower-cased text between '(' and ')', with '-' and ':' replaced by '_'.
     */
    private static String getLibraryName(String aCompName)
    {
        String libName;

        int idxStart = aCompName.indexOf('(');
        int idxEnd = aCompName.indexOf(')');

        // Requires '(' after the first character, so "(X).m" gives no library.
        if (idxStart > 0 && idxEnd > 0 && idxEnd > idxStart)
        {
            // Convert the name to lower case, and strip the (..).
            libName = StringUtils.toLowerCase(null, aCompName).substring(idxStart+1, idxEnd);
            // "Pega-RULES:Sort" becomes "pega_rules_sort" after both replacements.
            libName = libName.replace('-', '_');
            libName = libName.replace(':', '_');
        }
        else
        {
            libName = "";
        }

        return libName;
    }

    /////////////////////////////////////////////////////////////////////
    // The list being sorted; used by getDefaultComparator to find the
    // class of embedded pages for the sort key property.
    /////////////////////////////////////////////////////////////////////

    public ClipboardProperty getListToSort()
    {
      return mListToSort.get();
    }

    /**
     * Sets a per-thread value, so this affects every PageComparator set up on the calling thread.
     */
    public void setListToSort(ClipboardProperty aMListToSort)
    {
      mListToSort.set(aMListToSort);
    }
    /////////////////////////////////////////////////////////////////////

 }
