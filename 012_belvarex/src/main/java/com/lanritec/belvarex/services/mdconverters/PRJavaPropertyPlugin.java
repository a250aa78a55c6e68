package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.services.mdconverters.javaproperty.JavaPropertyProcessing;
import com.lanritec.belvarex.services.mdconverters.util.PRIndexedPropertyDescriptor;
import com.lanritec.belvarex.util.PRClassLoaderUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>This class provides a java bean property plugin for importing external metadata.</p>
 * <p>Java property and other data definitions are generated from a java bean.</p>
 */
public class PRJavaPropertyPlugin implements MetadataConverterPlugin
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PRJavaPropertyPlugin.java,v 1.31 2006/05/31 15:16:53 devuser2 Exp $");
    
    // Log handle
    private static final LogHelper oLog = new LogHelper(PRJavaPropertyPlugin.class);

    // Initial parameter(s)
    private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";
    private static final String INIT_PARAM_VALUE = "JavaClass";
    private static final String INIT_PARAM_LABEL = "Java Class Name";
    private static final String INIT_PARAM_TOOLTIP = "The package-qualified java class name";
    
    // Lookup parameters
    private static final String PARAM_FIELD_NAMES = "Select Fields";
    private static final String[] mLookupParams = {PARAM_FIELD_NAMES};
    
    // Descriptions
    private static final String DESC_FIELD_NAMES = "Select from the java bean fields listed below.";
    
    // Instructions
    private static final String INST_JAVA_CLASS = "Select the java class that will be used for generating a Java Page class.";
    private static final String INST_FIELD_NAMES = "Select the java bean fields that will result in generated Java Property rules.";
    
    // Help URIs
    private static final String HELP_JAVA_CLASS = "tools/metadataconverter/javapage1.htm";
    private static final String HELP_FIELD_NAMES = "tools/metadataconverter/javapage2.htm";
    
    // Initial parameter type(s)
    private static final HashMap gInitParamDescriptions = new HashMap();  // Initial parameter description
    private static final HashMap gInitParamFriendlyNames = new HashMap(); // Initial parameter friendly name
    private static final List gRequiredInitParams = new ArrayList();      // List of required initial parameters
    
    // Configure statics
    static
    {
        // Add the initial parameters as necessary
        gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
        gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
        gRequiredInitParams.add(INIT_PARAM_VALUE);
    }
    
    // Instance variables
    private PublicAPI mPublicAPI = null;
    /**
     * MAX_VALUE is the default when no compatibility level is given. The value is passed unchanged
     * to designTime.
     */
    private double compatability = Double.MAX_VALUE;

    private String mClassName = null;
    private List mFieldNames = null;
    

    /**
     * Constructor with a compatibility level
     */
    public PRJavaPropertyPlugin(double compatability)
    {
    	// This chains to the default constructor for its logging, then replaces the default
    	// compatibility.
    	this();
    	
        if (oLog.isInfoEnabled())
        {
            oLog.info("JavaProperty plugin compatability '" + compatability + "'.");
        }
        this.compatability = compatability;
    }

    /**
     * Default constructor
     */
    public PRJavaPropertyPlugin()
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("Constructing JavaPage metadata converter plugin.");
        }
    }
    
    /**
     * Set the reference to the PR public API
     * @param aPRAPIHandle Reference to the PR public API
     */
    public void setPRAPIHandle(Object aPRAPIHandle)
    {
    	mPublicAPI = (PublicAPI)aPRAPIHandle;
    }
    
    /**
     * Get the plug-in info (Note that this is not intended to be user visible)
     */
    public String getPluginInfo()
    {
        return "PRJavaPropertyPlugin";
    }
    
    /**
     * Get the target data definition type, ie. XSD, XMLSchema
     */
    public String getTargetFormat()
    {
        // This target name differs from the "XMLSchema" string used by the DTD plugin; callers
        // compare it as returned.
        return "XSD";
    }
    
    /**
     * Get the initial parameter descriptions
     *
     * @return A hashmap of parameter name and description pairs, or null if none
     */
    public HashMap getInitParameterDescriptions()
    {
        return gInitParamDescriptions;
    }

    /**
     * Get the initial parameter friendly names (these are displayed to the user)
     *
     * @return A hashmap of parameter name and friendly name pairs, or null if none
     */
    public HashMap getInitParameterFriendlyNames()
    {
        return gInitParamFriendlyNames;
    }
    
    /**
     * Get the required initial parameters
     * @return A list of required parameters, or null if none
     */
    public List getRequiredInitParameters()
    {
        return gRequiredInitParams;
    }

    /**
     * Add one or more parameters (needs to do all necessary validation)
     * @param aParameters The initial parameters
     * @throws Exception
     */
    public void addParameters(HashMap aParameters)
        throws Exception
    {
        mClassName = (String)aParameters.get(INIT_PARAM_VALUE);
        // A missing parameter gives null here and fails with a NullPointerException before this
        // message can be used.
        if (mClassName.length() == 0)
        {
            throw new PRException("You must specify the name of a java class.");
        }
        // A result below 1 rejects both names with no dot and names starting with a dot, e.g.
        // "Foo" gives -1 and ".Foo" gives 0.
        if (mClassName.indexOf(".") < 1)
        {
            throw new PRException("Java class name must be package qualified");
        }
        
        // Load the java class
        try
        {
            // The class is loaded through the platform class loader helper, so it must be on the
            // application classpath rather than just the system classpath.
            Class javaClass = PRClassLoaderUtils.loadClass(mClassName);
            // The field list is filled at this step, so getLookupParameterValues returns null if
            // addParameters has not run yet.
            mFieldNames = getFieldNames(javaClass);
        }
        catch (ClassNotFoundException e)
        {
            throw new PRException("The specified java class is not in the application classpath.", e);
        }
        catch (IntrospectionException e)
        {
            throw new PRException("The specified java class could not be introspected.", e);
        }
    }
    
    /**
     * Get the alternative markups for each of the initial parameters
     *
     * @return A hashmap of parameter name and alternative markup pairs, or null if none
     */
    public HashMap getInitialParameterAlternativeMarkup()
    {
        // No initial parameter markup
        return null;
    }

    /**
     * Get the default values for each of the initial parameters
     *
     * @return A hashmap of parameter name and default value pairs, or null if none
     */
    public HashMap getInitialParameterDefaultValues()
    {
        // No initial default values
        return null;
    }

    /**
     * Get the processing parameter descriptions
     *
     * @return A hashmap of parameter name and description pairs, or null if none
     */
    public HashMap getProcessingParameterDescriptions()
    {
        // No processing parameter descriptions
        return null;
    }

    /**
     * Get the processing parameter friendly names (these are displayed to the user)
     *
     * @return A hashmap of parameter name and friendly name pairs, or null if none
     */
    public HashMap getProcessingParameterFriendlyNames()
    {
        // No processing parameter friendly names
        return null;
    }
    
    /**
     * Get the required processing parameters
     * @return A list of required parameters, or null if none
     */
    public List getRequiredProcessingParameters()
    {
        // No required processing parameters
        return null;
    }

    /**
     * Get the alternative markups for each of the processing parameters
     *
     * @return A hashmap of parameter name and alternative markup pairs, or null if none
     */
    public HashMap getProcessingParameterAlternativeMarkup()
    {
        // No processing parameter markup
        return null;
    }

    /**
     * Get the default values for each of the processing parameters
     *
     * @return A hashmap of parameter name and default value pairs, or null if none
     */
    public HashMap getProcessingParameterDefaultValues()
    {
        // No processing parameter default values
        return null;
    }

    /**
     * Indicate whether the conversion plug-in has more processing parameters
     * @param aProcessingParameters Collected initial parameters
     * @return True if there are more processing parameters, false if not
     * @throws Exception
     */
    public boolean moreProcessingParameters(HashMap aProcessingParameters)
        throws Exception
    {
        // No processing parameters
        return false;
    }
    
    /**
     * Get the instructions for a given step
     * @param aStepName The step to get instructions for
     * @return A string containing instructions
     * @throws Exception If the step is not valid
     */
    public String getInstructions(String aStepName)
        throws Exception
    {
        if (INIT_PARAM_KEY.equals(aStepName))
        {
            return INST_JAVA_CLASS;
        }
        else if (PARAM_FIELD_NAMES.equals(aStepName))
        {
            return INST_FIELD_NAMES;
        }
        else
        {
            // The step names are matched exactly; only the initial step and the field selection
            // step are valid.
            throw new PRException("'" + aStepName + "' is not a valid step.");
        }
    }

    /**
     * Get the online help URI for a given step
     * @param aStepName The step to get online help for
     * @return A string containing the online help URI
     * @throws Exception If the step is not valid
     */
    public String getHelpURI(String aStepName)
        throws Exception
    {
        if (INIT_PARAM_KEY.equals(aStepName))
        {
            return HELP_JAVA_CLASS;
        }
        else if (PARAM_FIELD_NAMES.equals(aStepName))
        {
            return HELP_FIELD_NAMES;
        }
        else
        {
            throw new PRException("'" + aStepName + "' is not a valid step.");
        }
    }
    
    /**
     * Get the array of lookup selection parameters
     * @return The array of lookup parameters
     */
    public String[] getLookupParameters()
    {
        return mLookupParams;
    }

    /**
     * Get the lookup selection parameter description
     * @param aParamName The name of the parameter
     * @return The description of the parameter
     * @throws Exception
     */
    public String getLookupParameterDescription(String aParamName)
        throws Exception
    {
        // This plugin has only one lookup parameter. Any other name throws instead of returning
        // null.
        if (PARAM_FIELD_NAMES.equals(aParamName))
        {
            return DESC_FIELD_NAMES;
        }
        else
        {
            throw new PRException("'" + aParamName + "' is not a valid lookup parameter.");
        }
    }

    /**
     * Determines if a lookup selection parameter can be multi-valued
     * @param aParamName The name of the parameter
     * @return True if the parameter is multi-valued, false if not
     * @throws Exception
     */
    public boolean LookupParameterHasMultipleValues(String aParamName)
        throws Exception
    {
        if (PARAM_FIELD_NAMES.equals(aParamName))
        {
            return true;
        }
        else
        {
            throw new PRException("'" + aParamName + "' is not a valid lookup parameter.");
        }
    }
    
    /**
     * Get the list of selection values for a given lookup parameter
     * @param aParamName The name of the lookup parameter to get the values for
     * @return The list of lookup selection values, or null if none exist
     */
    public List getLookupParameterValues(String aParamName)
        throws Exception
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("Getting selection values for lookup parameter '" + aParamName + "'");
        }

        if (PARAM_FIELD_NAMES.equals(aParamName))
        {
            // Before any selection this holds every introspected field. After addLookupParameter
            // it holds only the selected ones, because the same field is overwritten.
            return mFieldNames;
        }
        else
        {
            throw new PRException("'" + aParamName + "' is not a valid lookup parameter.");
        }
    }
    
    /**
     * Add a list of selection values for a given lookup parameter
     * @param aParamName The name of the lookup parameter
     * @param aValues The selection values for that parameter
     */
    public void addLookupParameter(String aParamName, List aValues)
    		throws Exception
    {
    	if (oLog.isInfoEnabled())
    	{
    		oLog.info("Setting selected values for lookup parameter '" + aParamName + "'");
    	}
    	
    	// Add lookup parameters selected
    	if (PARAM_FIELD_NAMES.equals(aParamName))
    	{
    		// The selection replaces the full field list, so a later call to
    		// getLookupParameterValues returns only what was chosen.
    		mFieldNames = trimList(aValues);
    	}
    	else
    	{
    		throw new PRException("'" + aParamName + "' is not a valid lookup parameter.");
    	}
    }
    
    
	/**
     * Convert the external metadata to the specified data definition type
     * @param aConversionParams HashMap of metadata conversion parameters
     * @param aWriter Writer to write to the target File
     */
    public void convert(HashMap aConversionParams, Writer aWriter)
        throws Exception
    {
        // This expects addParameters to have set mClassName, and uses the selected fields if a
        // selection was made, otherwise all of them.
        String doc = JavaPropertyProcessing.designTime(mClassName, mFieldNames, compatability);
        aWriter.write( doc );
        // Unlike the DTD plugin, this closes the caller's writer, so nothing more can be written
        // to it afterwards.
        aWriter.close();
    }
    
    /**
     * Get the list of fields names from the selected java class
     * @param aJavaClass The java class to get field names from
     * @return The list of field names selected
     */
    private static List getFieldNames(Class aJavaClass)
        throws IntrospectionException
    {
        List fields = new ArrayList();
        // Get the property descriptors
        PropertyDescriptor[] descriptors = PRIndexedPropertyDescriptor.getPropertyDescriptors(aJavaClass);
        for (int i = 0; i < descriptors.length; i ++)
        {
            // Descriptors the helper rejects come back as null and are skipped, so the list holds
            // only the properties it accepts, in descriptor order.
            PRIndexedPropertyDescriptor descriptor = PRIndexedPropertyDescriptor.getPropertyDescriptor(aJavaClass, descriptors[i]);
            if (descriptor != null)
            {
                fields.add(descriptor.getName());
            }
        }
        return fields;
    }
    
    /**
     * Trim a list of null and zero length values
     * @param aValues The list of values to clean up
     * @return The cleaned list
     */
    private static List trimList(List aValues)
    {
        List newList = new ArrayList();
        // This skips null and empty names and keeps order and duplicates. The input list is not
        // modified.
        for (int i = 0; i < aValues.size(); i++)
        {
            String val = (String)aValues.get(i);
            if ((val != null) && (val.length() > 0))
            {
                newList.add(val);
            }
        }
        return newList;
    }
}
