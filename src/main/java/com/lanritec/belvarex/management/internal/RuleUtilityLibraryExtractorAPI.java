package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 *
 * @version $Revision: 1.4 $
 */
public class RuleUtilityLibraryExtractorAPI extends ManagementAPIHelper
{
    public static final String
    COPYRIGHT    =   "Copyright (c) 2005 Example Corp.",
    VERSION      =   ModuleVersion.register("$Id: RuleUtilityLibraryExtractorAPI.java,v 1.4 2006/04/26 21:10:07 devuser2 Exp $");

    private static final LogHelper oLog =  new LogHelper( ( RuleUtilityLibraryExtractorAPI.ruleUtilityLibraryExtractorAPIClass == null ? ( RuleUtilityLibraryExtractorAPI.ruleUtilityLibraryExtractorAPIClass = classForName( "com.lanritec.belvarex.management.internal.RuleUtilityLibraryExtractorAPI" ) ) : RuleUtilityLibraryExtractorAPI.ruleUtilityLibraryExtractorAPIClass ) );

    private static final String
        EXTRACTOR_STATUS         =   "RuleUtilityLibraryExtractorStatus",
        EXTRACT_LIBRARY          =   "ExtractLibrary";

    /**
     * Extracts the Rule-Utility-Library files, from a single library or from
     * all rulesets, depending on the input parameters.
     *
     * @param aRuleset the ruleset of the library to extract (all are extracted if null or empty)
     * @param aLibraryName the name of the library to extract (all are extracted if null or empty)
     * @return an XML string holding the status of the extraction
     */
    public static String ExtractLibrary(   String aRuleset, String aLibraryName )
    {
        boolean status = false;

        // The library utility is made for the thread bound to the calling thread.
        LibraryUtility le = PREngineProvider.getGen().createLibraryUtility( ThreadContainer.get() );

        // If either argument is null or empty, every library is extracted, even when the other
        // argument is set.
        if ((aLibraryName == null) || (aLibraryName.length() == 0) || (aRuleset == null) || (aRuleset.length() == 0))
        {
            oLog.info("Extracting Rule-Utility-Library files.");
            // extractAll and extractOne are passed different flag values; keep each paired with
            // its own branch.
            status = le.extractAll(false);
        }
        else
        {
            oLog.info("Extracting one Rule-Utility-Library Ruleset: " + aRuleset + " Library: " + aLibraryName );
            status = le.extractOne(aRuleset, aLibraryName, true);
        }

        // The buffer comes from a factory pool and goes back to it through exchangeForString, so
        // it must not be used after the return.
        StringBuffer sb = StringBufferFactory.acquire( 3000 );

        initialize( sb, EXTRACTOR_STATUS );
            appendElementStart( sb, EXTRACT_LIBRARY );
            // Only the boolean result is reported; the status element holds "true" or "false".
            appendSimpleElement( sb, "Status", Boolean.toString( status ) );
            appendElementEnd( sb, EXTRACT_LIBRARY );

        finish( sb, EXTRACTOR_STATUS );

        return StringBufferFactory.exchangeForString( sb );
    }    static Class ruleUtilityLibraryExtractorAPIClass;
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

}
