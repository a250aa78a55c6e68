/*
 * Exposes the rule-utility library extraction through the inherited MBeanHelper under the fixed
 * name RuleUtilityLibraryExtractor, version 1.0, with an editable category. ExtractLibrary packs
 * its two string arguments and their parameter types into parallel lists. It passes them, with the
 * name of the implementing API class, to the inherited invokeOperation and returns that call's
 * string result unchanged.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * @version $Revision: 1.6 $
 */
public class RuleUtilityLibraryExtractor extends MBeanHelper
{
    private static final LogHelper oLog =  new LogHelper( ( RuleUtilityLibraryExtractor.ruleUtilityLibraryExtractorClass == null ? ( RuleUtilityLibraryExtractor.ruleUtilityLibraryExtractorClass = classForName( "com.lanritec.belvarex.management.RuleUtilityLibraryExtractor" ) ) : RuleUtilityLibraryExtractor.ruleUtilityLibraryExtractorClass ) );

    public static final String
        COPYRIGHT    =   "Copyright (c) 2005  Example Corp.",
        VERSION      =   ModuleVersion.register("$Id: RuleUtilityLibraryExtractor.java,v 1.6 2006/05/25 21:45:41 devuser1 Exp $");

        private static final String

        MBEANMAJORVERSION   =   "1",
        MBEANMINORVERSION   =   "0",
        CLASSNAME           =   "com.lanritec.belvarex.management.RuleUtilityLibraryExtractorAPI",
        MBEANNAME           =   "RuleUtilityLibraryExtractor";

    /**
     * Because Category is static, calling setCategory on any instance changes the value that every
     * instance of this class returns.
     */
    private static String Category     =   "Administration";

    public String getCategory()
    {
        return Category;
    }

    public void setCategory( String aCategory )
    {
        Category = aCategory;
    }

    public String getName()
    {
        return MBEANNAME;
    }

    public String getMajorVersion()
    {
        return MBEANMAJORVERSION;
    }

    public String getMinorVersion()
    {
        return MBEANMINORVERSION;
    }

    public String ExtractLibrary(
        String aRuleset,
        String aLibraryName
    )
    {
        // The types and obs lists must line up by position: entry 0 of each describes aRuleset and
        // entry 1 describes aLibraryName. String.class is cached in stringClass on the first
        // lookup, so the second add reuses it.
        ArrayList types = new ArrayList();
        types.add( ( stringClass == null ? ( stringClass = classForName("java.lang.String") ) : stringClass ) );
        types.add( ( stringClass == null ? ( stringClass = classForName("java.lang.String") ) : stringClass ) );

        ArrayList obs = new ArrayList();
        obs.add( aRuleset );
        obs.add( aLibraryName );

        return invokeOperation( CLASSNAME, "ExtractLibrary", types, obs );
    }
    static Class ruleUtilityLibraryExtractorClass; static Class stringClass;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so it can be called
     * from static field initializers such as oLog's.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

}
