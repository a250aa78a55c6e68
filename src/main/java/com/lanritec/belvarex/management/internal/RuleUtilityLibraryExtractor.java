package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Used to extract utility library source code into developer edition files.
 *
 */

public class RuleUtilityLibraryExtractor extends MBeanHelper
    {
  
    @SuppressWarnings("UnusedDeclaration")
    private static final LogHelper oLog = new LogHelper(RuleUtilityLibraryExtractor.class);
    private static final String VERSION = ModuleVersion.register("$Id: RuleUtilityLibraryExtractor.java 596 2009-10-05 15:57:42Z qrstu $");
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RuleUtilityLibraryExtractorAPI";
    private static final String MBEANNAME = "RuleUtilityLibraryExtractor";
    /**
     * Static and not final, so setCategory changes the category for every instance of this MBean.
     */
    private static String Category = "Administration";

    /**
     * Get the category of the MBean
     *
     * @return The category of the MBean
     */
    public String getCategory() {
      return Category;
    }

    /**
     * Set the category of the MBean - for internal use only
     *
     * @param aCategory Category of the MBean
     */
    public void setCategory(String aCategory) {
      Category = aCategory;
    }

    /**
     * Get the name of the MBean
     * @return The name of the MBean
     */
    public String getName()
        {
        return MBEANNAME;
        }

    /**
     * Get the major version number used in the creation of the MBean
     *
     * @return The major version number used in the creation of the MBean
     */
    public String getMajorVersion()
        {
        return MBEANMAJORVERSION;
        }

    /**
     * Get the minor version number used in the creation of the MBean
     *
     * @return The minor version number used in the creation of the MBean
     */
    public String getMinorVersion()
        {
        return MBEANMINORVERSION;
        }

    /**
     * Extract a library source code to developer edition files.
     *
     * @param aRuleset Ruleset name for utility rules
     * @param aLibraryName Name for utility library
     * @return Result xml
     */
    public String ExtractLibrary(String aRuleset, String aLibraryName)
        {
        // The ruleset comes first and the library name second, both in the type list and in the
        // value list, matching the API signature.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aRuleset);
        vObjects.add(aLibraryName);
        return invokeOperation(CLASSNAME, "ExtractLibrary", vTypes, vObjects);
        }
    }
