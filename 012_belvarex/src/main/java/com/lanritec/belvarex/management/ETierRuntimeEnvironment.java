package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * e-tier implementation of the runtime environment Management bean.
 *
 */

public class ETierRuntimeEnvironment
    extends com.lanritec.belvarex.management.MBeanHelper
{
    private static final LogHelper oLog = new LogHelper(
        com.lanritec.belvarex.management.ETierRuntimeEnvironment.class);
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierRuntimeEnvironment.java,v 1.1 2006/05/22 23:29:10 devuser1 Exp $");

    private static final String MBEANMAJORVERSION    = "1";
    private static final String MBEANMINORVERSION    = "0";
    /**
     * Operations are routed by this class name and the method name string, so renaming a method in
     * ETierRuntimeEnvironmentAPI requires updating the matching string here.
     */
    private static final String CLASSNAME            = "com.lanritec.belvarex.management.ETierRuntimeEnvironmentAPI";
    private static final String MBEANNAME            = "ETierRuntimeEnvironment";


    //
    // Heirarchial Category as used by the diagnostic pages. For example "Advanced|Misc"
    //
    private static String Category = "Advanced";

    public String getCategory()
    {
        return Category;
    }

    /**
     * Category is static, so setting it on one instance changes the category reported by every
     * instance of this bean.
     */
    public void setCategory(String aCategory)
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

    /**
     * Query the VM for runtime environment information, including the JCE capabilities,
     * and return this information as an XML document.
     *
     * @return the runtime environment information
     */
    public String RuntimeEnvironmentInfo()
    {
        // No parameter types or arguments are passed, so the API method must be a no-argument
        // static method with this exact name.
        return invokeOperation(CLASSNAME, "RuntimeEnvironmentInfo", null, null);
    }

    /**
     * Find the location for a class. Return an XML document with the following structure:
     *
     *  <br>&lt;JavaClassLookup&gt;
     *  <br>    &lt;ClassName&gt; Name of the class &lt;/ClassName&gt;
     *  <br>    &lt;Location&gt; Location for the class, or "class not found" &lt;/Location&gt;
     *  <br>&lt;/JavaClassLookup&gt;
     *  <br>
     *
     * @param aClass  name of the class.
     * @return the xml document
     */

    public String LookupJavaClass(String aClass)
    {
        // The type list and the argument list are parallel: entry i of types describes entry i of
        // obs, and both must stay the same length.
        ArrayList types = new ArrayList();
        // The declared type is String even when aClass is null, so overload resolution on the API
        // side still finds LookupJavaClass(String).
        types.add(String.class);
        
        ArrayList obs = new ArrayList();
        obs.add(aClass);
        return invokeOperation(CLASSNAME,
            "LookupJavaClass", types, obs);
    }

    /**
     * Look up the class for the JAXP DOM and SAX Parser/Factory implementations being used.
     * Return an XML document with the following structure
     *  <br>&lt;JAXPImplementationClassesInfo&gt;
     *  <br>    &lt;DOMParserClass&gt;Name of the class&lt;/DOMParserClass&gt;
     *  <br>    &lt;DOMParserFactoryClass&gt;Name of the class&lt;/DOMParserFactoryClass&gt;
     *  <br>    &lt;SAXParserClass&gt;Name of the class&lt;/SAXParserClass&gt;
     *  <br>    &lt;SAXParserFactoryClass&gt;Name of the class&lt;/SAXParserFactoryClass&gt;
     *  <br>&lt;/JAXPImplementationClassesInfo&gt;
     *  <br>
     *
     * @return the xml document
     */

    public String JAXPImplementationClassesInfo()
    {
        // As with RuntimeEnvironmentInfo, the string must match the API method name exactly.
        return invokeOperation(CLASSNAME, "JAXPImplementationClassesInfo", null, null);
    }
}
