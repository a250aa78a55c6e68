package com.lanritec.belvarex.integration.config.internal.mdconverters;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;

import java.io.Writer;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * EJB-to-WSDL: this class is the default implementation of a Metadata Converter
 * Plugin provided by the Pega Rules Engine for converting EJB's to WSDL service
 * documents.
 * 
 */
public class PREJB2WSDL implements MetadataConverterPlugin {
    /** copyright information */
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /** version information */
    public static final String VERSION = ModuleVersion
            .register("$Id: PREJB2WSDL.java,v 1.50.2.1 2007/05/13 16:45:06 devuser Exp $");

    /** oLog */
    private static final LogHelper oLog = new LogHelper(PREJB2WSDL.class);

    // definitions of lookup parameter names
    private static final String PARAM_JNDI_SERVER = "JNDI Server";
    private static final String PARAM_JNDI_BINDINGS = "JNDI Bindings";
    private static final String PARAM_HOME_METHODS = "Home Methods";
    private static final String PARAM_REMOTE_METHODS = "Remote Methods";

    /** mLookupParams */
    private static final String[] mLookupParams = { PARAM_JNDI_SERVER,
            PARAM_JNDI_BINDINGS, PARAM_HOME_METHODS, PARAM_REMOTE_METHODS };

    // definitions of lookup parameter descriptions
    private static final String DESC_JNDI_SERVER = "Select a JNDI Server instance from the list below.";
    private static final String DESC_JNDI_BINDINGS = "Select a JNDI binding from the list below.";
    private static final String DESC_HOME_METHODS = "Select EJB home methods from the list below.";
    private static final String DESC_REMOTE_METHODS = "Select EJB remote methods from the list below.";

    // definitions of lookup parameter instructions
    private static final String INST_JNDI_SERVER = "Select the JNDI Server instance that will be used"
            + " for browsing EJB bindings.";
    private static final String INST_JNDI_BINDINGS = "Select the JNDI binding for the EJB you want to import.";
    private static final String INST_HOME_METHODS = "Select the EJB home methods that will result in"
            + " generated connector rules.";
    private static final String INST_REMOTE_METHODS = "Select the EJB remote methods that will result"
            + " in generated connector rules.";

    // definitions of lookup parameter help screens
    private static final String HELP_JNDI_SERVER = "tools/metadataconverter/ejb1.htm";
    private static final String HELP_JNDI_BINDINGS = "tools/metadataconverter/ejb2.htm";
    private static final String HELP_HOME_METHODS = "tools/metadataconverter/ejb3.htm";
    private static final String HELP_REMOTE_METHODS = "tools/metadataconverter/ejb5.htm";

    /** local field name for connector javaclass */
    protected static final String JAVACLASS_OPTION_NAME = "JavaClass";

    private static final String LOCAL_EJB_OPTION = "Browse local EJB's";

    /** reference to Pega Public API object to be passed to the plugin */
    private PublicAPI mPublicAPI = null;
    /** active JNDI Server */
    private ClipboardPage mServerPage = null;

    /** the JNDI context used for looking up EJB bindings */
    private Context mContext = null;
    /** the home class for the selected EJB binding */
    private Class mHomeClass = null;
    /** the remote class for the selected EJB binding */
    private Class mRemoteClass = null;
    /** return types for methods - <Key=Method Signature, Value = ReturnType> */
    private HashMap mReturnTypeMap = new HashMap();
    /** flag to indicate that we are browsing local EJB references */
    private boolean mIsLocalRefs = false;
    /** flag to indicate that we are browsing remote EJB references */
    private boolean mIsRemoteRefs = false;
    /** flag to indicate that the JNDI Server has already been set for a session */
    private boolean mIsLocationSet = false;

    // ================ Constructors ======================================

    /**
     * Creates a Metadata Converter plugin to convert EJB classes into WSDL
     * service rules.
     */
    public PREJB2WSDL() {
        super();
        if (oLog.isDebugEnabled()) {
            oLog.debug("Constructing the EJB-to-WSDL document metadata converter plugin.");
        }
    } // PREJB2WSDL

    // ================ Object Level Methods ================================

    /**
     * Passes a reference to a Pega public API object to this metadata converter
     * plugin. This must be done before any other methods are called.
     * 
     * @param aPRAPIHandle
     *            a reference to the object with the Pega public API
     */
    public void setPRAPIHandle(Object aPRAPIHandle) {
        mPublicAPI = (PublicAPI) aPRAPIHandle;
    } // setPRAPIHandle

    /**
     * Returns the identification of this plugin.
     * 
     * @return the plugin info.
     */
    public String getPluginInfo() {
        return "PREJB2WSDL";
    } // getPluginInfo

    /**
     * Returns a short (1-2 line) text description of the target format. This
     * will be displayed under a drop-down list in the UI that lets the end-user
     * choose from a list of metadata converter plugins.
     * 
     * @return the target (format) type.
     */
    public String getTargetFormat() {
        return "WSDL";
    } // getTargetFormat

    // ================ Initialization Methods
    // ==============================

    /**
     * Returns a table of descriptions for the initial parameters that are
     * expected by this implementation. The table keys will be the names (as
     * strings) of the parameters. The corresponding values will be a short
     * (1-2) line description of the parameter, used for field labels in the UI
     * that works with the end-user.
     * <p>
     * Parameters defined by this method are expected to be entered by the
     * end-user. For parameters that must be looked up from the current tool
     * environment, use the getLookupParameters() method.
     * <p>
     * The display order of these parameters (in the UI) will be alphabetical by
     * parameter name. See the getInitParameterFriendlyNames() method for an
     * alternative method of displaying parameter names.
     * <p>
     * Note that the passed parameters will be accumulated throughout the
     * conversion process, so there is no need to add parameters to the
     * TransformParams hash. However, the caller does not assume any persistence
     * of this hash table.
     * 
     * @return a HashMap containing one entry per parameter name, or null if
     *         this implementation expects no parameters during
     *         initialization. See getInitialParameterDefaultValues.
     */
    public HashMap getInitParameterDescriptions() {
        return null;
    } // getInitParameterDescriptions

    /*
     * Returns a table of 'friendly names' for the initial parameters that are
     * expected by this implementation. The table key will be the coded alpha
     * name of each parameter (one word, no spaces). The corresponding value
     * will be the 'friendly' name to use in displays having to do with
     * parameter names (in the form of a short, natural language phrase).
     * <p>This method allows for better verbiage of friendly names that tend to have
     * spaces in them. If this method returns null, then the coded parameter
     * names will be adopted automatically as friendly names with
     * camel-case split into words.
     *
     * @return a HashMap containing one entry per parameter name, or null if the
     * coded parameter names are to be adopted automatically as friendly names.
     */
    public HashMap getInitParameterFriendlyNames() {
        return null;
    } // getInitParameterFriendlyNames

    /**
     * If there are parameters that are required, use this method to identify
     * them. For example: the parameter value may be used at the end of the
     * process to name an output document, so it MUST be entered by the
     * end-user. By default, the framework assumes that no parameters are
     * required, so if some or all are required, enter the 'code names' of the
     * parameters here in a list.
     *
     * @return a list of strings - the 'codenames' for parameters that must be
     *         entered by the end-user, or else null if all are optional.
     */
    public java.util.List getRequiredInitParameters() {
        return null;
    } // getRequiredInitParameters

    /**
     * Adds initial parameters to the passed param list, using the entered
     * parameters (one at a time).
     * 
     * @param aParameters
     *            an input/output parameter containing the accumulated
     *            parameters passed into and out of this method.
     * @throws Exception
     *             for any failures.
     */
    public void addParameters(HashMap aParameters) throws Exception {
    } // addParameters

    /**
     * These parameters may engage some internal alternative mode (other than
     * default) of processing. The returned alternative mode argument, if
     * defined for a parameter, may mark the raw markup as 'Password', 'MultiLine('n')',
     * 'SingleLine', 'ReadOnly', 'DDPlease', etc. Multi-line implies a multi-line (textarea)
     * markup in the UI display. Currently, the 'n' argument is unused, but intended
     * for specifying the number of lines to display if larger than a default size.
     * Additional types will be added over time.
     * <p>
     * Any number of these types may be selected, separated by a semicolon.
     * <p>Unrecognized arguments will be silently ignored.
     * <p>Markup types may also be expressed using '~'.  for 'password' use either '*' or '~'.
     * For ReadOnly, use '~' or '^'.  For MultiLine, use '^' or '@'. For DropDownPlease, use '+'.
     * For SingleLine (default), use '.'.
     * This allows text-only displays to use symbolic markup, which may well
     * be filtered through any encryption packages.  Master browsers will use the
     * '~'. (tilde) instead.
     * <p>
     * Return null to indicate uniform ordinary markup for all parameters. This is the
     * typical case.
     * 
     * @return a HashMap containing param names with markup 'alternative
     *         processing' types intended for that param, if any. Return null if
     *         all parameters are input as ordinary text.
     */
    public HashMap getInitialParameterAlternativeMarkup() {
        return null;
    } // getInitialParameterAlternativeMarkup

   /**
     * Returns a table (hash map) of default values for the initial parameters
     * that are expected by this implementation, using the same keys as the
     * getInitParameterDescriptions() method. The table value will be a suitable
     * default value as a String or a StringMap (for page-based values).
     * <p>
     * Return null to indicate no default values. This is the typical case.
     *
     * @see #getInitParameterDescriptions()
     */
    public HashMap getInitialParameterDefaultValues() {
        return null;
    } // getInitParameterDefaultValues

    // ================ Required Processing Time Parameter Methods
    // ================

    /**
     * Returns a table of descriptions for the processing-time parameters that
     * are expected by this implementation. This is similar to the
     * getInitParameterDescriptions() method, except that the parameters are
     * those that are used during the course of parsing, not just initialization
     * of the conversion process.
     * 
     * @return a HashMap containing one entry per parameter name, or null if
     *         this implementation expects no parameters during the parsing
     *         process.
     */
    public HashMap getProcessingParameterDescriptions() {
        return null;
    } // getProcessingParameterDescriptions

    /**
     * Returns a table of friendly names for the processing-time parameters
     * expected by this implementation. This is similar to the
     * getInitParameterFriendlyNames() method, except that the parameters are
     * those that are used during the course of parsing, not just during
     * initialization of the conversion process.
     *
     * @return a HashMap containing one entry per parameter name, or null if
     *         coded names are to be adopted automatically as friendly names.
     */
    public HashMap getProcessingParameterFriendlyNames() {
        return null;
    } // getProcessingParameterFriendlyNames

    /**
     * If there are processing parameters that are required, use this method to
     * identify them. For example: the parameter value may be used at the end of
     * the process to name an output document, so it MUST be entered by the
     * end-user. By default, the framework assumes that no parameters are
     * required, so if some or all are required, enter the 'code names' of the
     * parameters here in a list.
     *
     * @return a list of strings - the 'codenames' for processing parameters
     *         that must be entered by the end-user, or else null if all are
     *         optional.
     */
    public java.util.List getRequiredProcessingParameters() {
        return null;
    } // getRequiredProcessingParameters

    /**
     * These parameters may engage some internal alternative mode (other than
     * default) of processing. The returned alternative mode argument, if
     * defined for a parameter, may mark the raw markup as 'Password', 'MultiLine('n')',
     * 'SingleLine', 'ReadOnly', 'DDPlease', etc. Multi-line implies a multi-line (textarea)
     * markup in the UI display. Currently, the 'n' argument is unused, but intended
     * for specifying the number of lines to display if larger than a default size.
     * Additional types will be added over time.
     * <p>
     * Any number of these types may be selected, separated by a semicolon.
     * <p>Unrecognized arguments will be silently ignored.
     * <p>Markup types may also be expressed using '~'.  for 'password' use either '*' or '~'.
     * For ReadOnly, use '~' or '^'.  For MultiLine, use '^' or '@'. For DropDownPlease, use '+'.
     * For SingleLine (default), use '.'.
     * This allows text-only displays to use symbolic markup, which may well
     * be filtered through any encryption packages.  Master browsers will use the
     * '~'. (tilde) instead.
     * <p>
     * Return null to indicate uniform ordinary markup for all parameters. This is the
     * typical case.
     * 
     * @return a HashMap containing param names with markup 'alternative
     *         processing' types intended for that param, if any. Return null if
     *         all parameters are input as ordinary text.
     */
    public HashMap getProcessingParameterAlternativeMarkup() {
        return null;
    } // getProcessingParameterAlternativeMarkup

    /**
     * Returns a table (hash map) of default values for the processing-time
     * parameters expected by this implementation. This is similar to the
     * getInitialParameterDefaultValues() method, except that the parameters are
     * those that are used during the course of parsing, not just during
     * initialization of the conversion process.
     * <p>
     * Return null to indicate no default values. This is the typical case.
     * 
     * @see #getProcessingParameterDescriptions()
     */
    public HashMap getProcessingParameterDefaultValues() {
        return null;
    } // getProcessingParameterDefaultValues

   /**
     * Returns true if more parameter processing is required. This method is
     * called immediately after addParameters() if the parameters fulfill all
     * the requirements of getRequiredParameters. It allows for an iterative
     * prompting and updating with the end user, where additional (or different)
     * parameters are needed during the course of processing.
     * 
     * @param aProcessingParameters
     *            an in/out parameter, containing the processing parameters
     *            passed into and potentially changed by this method.
     * @return true if more parameter processing is required
     * @throws Exception
     *             for any failures.
     */
    public boolean moreProcessingParameters(HashMap aProcessingParameters)
            throws Exception {
        return false;
    } // moreProcessingParameters

    // ================ Look Up Methods ================

    /**
     * Gets an instructions String for the current step of 'stepName'. The
     * instruction should be a full sentence, appropriate for display as a
     * descriptive instruction to the end-user for the process being used.
     * 
     * @param aStepName
     *            a String containing the name of the lookup parameter to be
     *            prompted for.
     * 
     * @return the String instruction for prompting the end user for this stage.
     * 
     * @throws Exception
     *             for any failures.
     */
    public String getInstructions(String aStepName) throws Exception {
        if (PARAM_JNDI_SERVER.equals(aStepName)) {
            return INST_JNDI_SERVER;
        } else if (PARAM_JNDI_BINDINGS.equals(aStepName)) {
            return INST_JNDI_BINDINGS;
        } else if (PARAM_HOME_METHODS.equals(aStepName)) {
            return INST_HOME_METHODS;
        } else if (PARAM_REMOTE_METHODS.equals(aStepName)) {
            return INST_REMOTE_METHODS;
        } else {
            // Any name outside the four lookup parameters is rejected rather than given a default.
            throw new PRException("'" + aStepName + "' is not a valid step.");
        }
    } // getInstructions

    /**
     * Gets an href location String for the current help URI, if any, for the
     * current step of 'stepName'. The href should be a valid link in the local
     * project, such as "help/start.htm" or "tools/metadataconverter/help.html".
     * Return null if there's some reason to suppress the help button or link.
     * 
     * @param aStepName
     *            a String containing the name of the lookup parameter to be
     *            prompted for.
     * 
     * @return the String instruction for href URL to the respective help file,
     *         if any. Return null if there is no URI to help, or if the
     *         framework's help button is to be suppressed.
     * @throws Exception
     *             for any failures.
     */
    public String getHelpURI(String aStepName) throws Exception {
        if (PARAM_JNDI_SERVER.equals(aStepName)) {
            return HELP_JNDI_SERVER;
        } else if (PARAM_JNDI_BINDINGS.equals(aStepName)) {
            return HELP_JNDI_BINDINGS;
        } else if (PARAM_HOME_METHODS.equals(aStepName)) {
            return HELP_HOME_METHODS;
        } else if (PARAM_REMOTE_METHODS.equals(aStepName)) {
            return HELP_REMOTE_METHODS;
        } else {
            throw new PRException("'" + aStepName + "' is not a valid step.");
        }
    } // getHelpURI

    /**
     * Identifies the parameters that this implementation expects to obtain from
     * the current tool environment, if any. This is an alternative to the
     * getInitParameterDescriptions() method, for those parameters not entered
     * by the end-user.
     * <p>
     * This method only provides the parameters to be looked up by 'special
     * means'. Invocation of getLookupParameterValues() will call the lookup
     * process for each of the parameters identified here.
     * <p>
     * This method is invoked prior to starting a conversion process. If there
     * are any lookup parameters, a screen will appear after the normal initial
     * parameters are addressed to walk the user through prompting for lookups.
     * <p>
     * Note: since lookup parameters require special implementation, the methods
     * used to return descriptions, friendly names, and default values are
     * exclusive to lookup parameters. Each parameter returned by this method
     * will need entries in each of those methods.
     * 
     * @return a String[] containing one entry per parameter that will be
     *         entered via 'special means', or null if this implementation
     *         expects all parameters entered by the end user.
     * 
     * @see #addLookupParameter
     * @see #getLookupParameterValues
     */
    public String[] getLookupParameters() {
        // The order of this array is the order in which lookup steps are prompted. Later steps
        // depend on state set by earlier ones.
        return mLookupParams;
    } // getLookupParameters

    /**
     * Returns the description for the 'codename' of a lookup parameter
     * identified via the getLookupParameters() method. This is similar to the
     * getInitParameterDescriptions() method, except that it describes lookup
     * parameters.
     * <p>
     * Note: the description string will be displayed in the interface as help
     * text for the lookup process.
     * <p>
     * This method will only be called by the framework for lookup parameter
     * names returned by getLookupParameters(), so if no lookup parameters are
     * defined, then there is no legal parameter name here.
     * 
     * @param aParamName
     *            the name of a lookup parameter.
     * @return a String with the description for the given parameter.
     * @throws Exception
     *             for any failures.
     * @see #getLookupParameters
     * @see #addLookupParameter
     */
    public String getLookupParameterDescription(String aParamName)
            throws Exception {
        if (PARAM_JNDI_SERVER.equals(aParamName)) {
            return DESC_JNDI_SERVER;
        } else if (PARAM_JNDI_BINDINGS.equals(aParamName)) {
            return DESC_JNDI_BINDINGS;
        } else if (PARAM_HOME_METHODS.equals(aParamName)) {
            return DESC_HOME_METHODS;
        } else if (PARAM_REMOTE_METHODS.equals(aParamName)) {
            return DESC_REMOTE_METHODS;
        } else {
            throw new PRException("'" + aParamName
                    + "' is not a valid lookup parameter.");
        }
    } // getLookupParameterDescription

    /**
     * True indicates that the user is to be asked for possibly multiple
     * possible lookup values. False means to ask for only a single value at a
     * time.
     * 
     * Since this only applies to lookup parameters, the parameter name passed
     * to this method is the name of one of those returned by
     * getLookupParameters().
     * 
     * @param aParamName
     *            the name of a lookup parameter.
     * 
     * @return a boolean indicating whether or not this lookup parameter
     *         represents an array of values; if false, treat it as a single
     *         logical value.
     * @throws Exception
     *             for any failures.
     * @see #getLookupParameters
     * @see #getLookupParameterValues
     */
    public boolean LookupParameterHasMultipleValues(String aParamName)
            throws Exception {
        if (PARAM_JNDI_SERVER.equals(aParamName)) {
            return false;
        } else if (PARAM_JNDI_BINDINGS.equals(aParamName)) {
            return false;
        } else if (PARAM_HOME_METHODS.equals(aParamName)) {
            // The method steps allow several selections, while the server and binding steps allow
            // exactly one.
            return true;
        } else if (PARAM_REMOTE_METHODS.equals(aParamName)) {
            return true;
        } else {
            throw new PRException("'" + aParamName
                    + "' is not a valid lookup parameter.");
        }
    } // LookupParameterHasMultipleValues

    /**
     * Returns values for a lookup parameter whose name was identified via the
     * getLookupParameters() method. See that method for how to use this method.
     * Since this applies only to lookup parameters, the name passed to this
     * method is the name of one of those returned by getLookupParameters().
     * <p>
     * At least one value is needed, since the end user will be asked to select
     * from among them. Note in the case of a single logical value, the return
     * list should also have only one element.
     * <p>
     * Important: the values returned by this method will be the ONLY
     * selectables presented to the end user, so only valid values should be
     * returned.
     * 
     * @param aParamName
     *            the name of a lookup parameter.
     * 
     * @return a List of String values to which the associated lookup
     *         parameter may be assigned; this list will be presented to the end
     *         user for selection.
     * @throws Exception
     *             for any failures.
     * @see #getLookupParameters
     * @see #addLookupParameter
     */
    public List getLookupParameterValues(String aParamName) throws Exception {
        if (oLog.isInfoEnabled())
            oLog.info("Getting selection values for lookup parameter '"
                    + aParamName + "'");
        if (PARAM_JNDI_SERVER.equals(aParamName)) {
            return lookupJNDIServers();
        } else if (PARAM_JNDI_BINDINGS.equals(aParamName)) {
            return lookupEJBBindings();
        } else if (PARAM_HOME_METHODS.equals(aParamName)) {
            return getHomeMethodSignatures();
        } else if (PARAM_REMOTE_METHODS.equals(aParamName)) {
            return getRemoteMethodSignatures();
        } else {
            throw new PRException("'" + aParamName
                    + "' is not a valid lookup parameter.");
        }
    } // getLookupParameterValues

    /**
     * Allows the implementer to store the value of a lookup parameter selected
     * from the values of the getLookupParameterValues() method, for other
     * lookups, presenting them to the end user, or for other parsing. Since
     * this applies only to lookup parameters, the name passed to this method is
     * the name of one of those returned by getLookupParameters().
     * <p>
     * Notes: use of this method depends on the individual need of the
     * implementation. Generally, this is used to remember the identity of a
     * context or file pointer used for navigating other lookups or parsing of
     * metadata. The parameters stored via this method remain in memory
     * for the life of the conversion process.
     * 
     * @param aParamName
     *            the name of a lookup parameter.
     * 
     * @param aValues
     *            a List containing one or more lookup parameter values to be
     *            used by this implementation in other parsing or future
     *            prompting of the end user. Typically, one element is returned.
     * @throws Exception
     *             for any failures.
     * 
     * @see #getLookupParameters
     * @see #getLookupParameterValues
     */
    public void addLookupParameter(String aParamName, List aValues)
            throws Exception {
        if (oLog.isInfoEnabled())
            oLog.info("Setting selected values for lookup parameter '"
                    + aParamName + "'");
        // Null and empty selections are removed first, so the size checks below count only real
        // values.
        List values = trimList(aValues);
        ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
        if (PARAM_JNDI_SERVER.equals(aParamName)) {
            if (values.size() == 0)
                throw new PRException("You must select a JNDI server.");
            String serverName = (String) values.get(0);
            workPage.putString("JNDIServerName", serverName);

            // Browse local EJB's selected from the listing
            if (serverName.equals(LOCAL_EJB_OPTION)) {
                serverName = "localEJBs";
            }
            // Both flags are recomputed on every server selection, so choosing another server
            // clears the previous mode.
            mIsLocalRefs = (serverName.equals("localEJBs"));
            mIsRemoteRefs = (serverName.equals("remoteEJBRefs"));

            // must remember what server we're looking at
            mServerPage = lookupJNDIServer(serverName);
        } else if (PARAM_JNDI_BINDINGS.equals(aParamName)) {
            if (values.size() == 0)
                throw new PRException("You must select a JNDI binding.");
            String bindingName = (String) values.get(0);
            workPage.putString("JNDIBindingName", bindingName);
            // Sets the home and remote classes that the home and remote method steps read. A
            // binding must be chosen before those steps run.
            lookupEJBMetaData(bindingName);
        } else if (PARAM_HOME_METHODS.equals(aParamName)) {
            // add the selected methods to the work page
            workPage.putObject("ConstructorList", values);
        } else if (PARAM_REMOTE_METHODS.equals(aParamName)) {
            // add the selected methods to the work page
            workPage.putObject("MethodList", values);
            // add the return values to the work page
            workPage.putObject("ReturnTypeList", getMethodReturnTypes(values));
        } else {
            throw new PRException("'" + aParamName
                    + "' is not a valid lookup parameter.");
        }
    } // addLookupParameter

    // ================ Conversion Processing ============================

    /**
     * Performs no conversion; this plugin only collects the EJB details on the
     * work page.
     * 
     * @param aTransformParams
     *            a HashMap containing the input/process parameter keys and
     *            values for this transform.
     * @param aWriter
     *            a writer capable of standard output piping with the client
     *            platform.
     * @throws Exception
     *             for any failures.
     */
    public void convert(HashMap aTransformParams, Writer aWriter)
            throws Exception {
    } // convert

    // ================ Helper Methods ============================

    /**
     * Gets list of JNDI servers to display.
     * 
     * @return list of JNDI servers to display.
     * @throws PRException
     */
    private List lookupJNDIServers() throws PRException {
        // Builds a list query over JNDI Server instances with empty range and like criteria, so no
        // name filter is applied.
        ClipboardPage browsePage = mPublicAPI.createPage("Code-Pega-List",
                "listPage");
        browsePage.putString("pyObjClass", "Data-Admin-Connect-JNDIServer");
        browsePage.putString("pyListName", "");
        // At most 100 server instances are listed.
        browsePage.putString("pyMaxRecords", "100");
        browsePage.putString(".pyStartPage.pyServerName", "");
        browsePage.putString(".pyEndPage.pyServerName", "");
        browsePage.putString(".pyLikePage.pyServerName", "");
        mPublicAPI.getDatabase().convertListCriteria(browsePage);
        mPublicAPI.getDatabase().list(browsePage, true);
        ClipboardProperty resultsProperty = browsePage.getProperty("pxResults");
        int size = resultsProperty.size();
        List serverNames = new ArrayList(size);
        // Clipboard page lists are indexed from 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= size; i++) {
            ClipboardPage serverPage = resultsProperty.getPageValue(i);
            serverNames.add(serverPage.getString("pyServerName"));
        }
        // The local-EJB choice is always appended last, so the list is never empty even with no
        // configured servers.
        serverNames.add(LOCAL_EJB_OPTION);
        return serverNames;
    } // lookupJNDIServers

    /**
     * Gets the specified JNDI server page.
     * 
     * @param aServerName
     *            name of the server to retrieve.
     * @return the JNDI server ClipboardPage object.
     * @throws PRException
     */
    private ClipboardPage lookupJNDIServer(String aServerName)
            throws PRException {
        StringMap serverKeys = new HashStringMap();
        serverKeys.putString("pxObjClass", "Data-Admin-Connect-JNDIServer");
        serverKeys.putString("pyServerName", aServerName);
        ClipboardPage serverPage = null;
        try {
            // A database failure is treated like a missing record; both end in the same
            // PRException below.
            serverPage = mPublicAPI.getDatabase().open(serverKeys, false);
        } catch (DatabaseException e) {
            // handle potentially missing serverPage below
        }
        if (serverPage == null) {
            throw new PRException("Couldn't open the specified JNDI Server instance.");
        }
        return serverPage;
    } // lookupJNDIServer

    /**
     * Looks up EJB class bindings available through the specified JNDI server.
     * 
     * @return the matching EJB bindings.
     * @throws PRException
     */
    private List lookupEJBBindings() throws PRException {
        // mServerPage comes from the JNDI Server step. The context is kept in mContext for the
        // later metadata lookup.
        mContext = getJNDIContext(mServerPage);
        return lookupEJBBindings(mContext, mServerPage.getString("pyServerName"));
    } // lookupEJBBindings

    /**
     * Looks up EJB interface metadata using the specified binding name.
     * 
     * @param aBindingName
     *            name of the binding to use.
     * @throws PRException
     */
    private void lookupEJBMetaData(String aBindingName) throws PRException {
        // This needs mContext, which is set when the bindings list is fetched. It also needs
        // mIsLocalRefs from the server step. So the server and bindings steps must run before this
        // one, in that order.
        Class classList[] = getEJBInterface(mContext, aBindingName, mIsLocalRefs);
        mHomeClass = classList[0];
        mRemoteClass = classList[1];
        // set the class names on the work page
        ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
        workPage.putString("EJBHomeClassName", mHomeClass.getName());
        workPage.putString("EJBRemoteClassName", mRemoteClass.getName());
        // set the service name to the remote class name (with package prefix
        // stripped)
        String remoteClassName = mRemoteClass.getName();
        int pos = remoteClassName.lastIndexOf('.');
        // Strips the package from the remote interface name; for example "com.x.Foo" gives "Foo".
        // With no '.', pos is -1 and the whole name is kept.
        workPage.putString("ServiceName", remoteClassName.substring(pos + 1));
    } // lookupEJBMetaData

    /**
     * Gets list of method signatures from the home interface.
     * 
     * @return list of method signatures from the home interface.
     */
    private List getHomeMethodSignatures() {
        Method[] methods = mHomeClass.getMethods();
        List methodSignatures = new ArrayList();
        for (int i = 0; i < methods.length; i++) {
            // Only create methods are offered from the home interface, including every overload.
            if (methods[i].getName().equals("create")) {
                methodSignatures.add(createSignature(methods[i]));
            }
        }
        // The signatures are sorted by their text, so the display order does not depend on
        // reflection order.
        Collections.sort(methodSignatures);
        return methodSignatures;
    } // getHomeMethodSignatures

    /**
     * Gets list of method signatures from the remote interface.
     * 
     * @return list of method signatures from the remote interface.
     */
    private List getRemoteMethodSignatures() {
        Method[] methods = mRemoteClass.getMethods();
        List methodSignatures = new ArrayList(methods.length);
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String methodSignature = createSignature(m);
            methodSignatures.add(methodSignature);
            // The return-type map is filled only here, so the remote-methods values must be
            // fetched before the user's selection is stored.
            mReturnTypeMap.put(methodSignature, normalizeTypeName(m.getReturnType()));
        }
        Collections.sort(methodSignatures);
        return methodSignatures;
    } // getRemoteMethodSignatures

    /**
     * Gets list of return types for the specified methods.
     * 
     * @return list of return types for the specified methods.
     */
    private List getMethodReturnTypes(List aMethodList) {
        int methodCount = aMethodList.size();
        List typeList = new ArrayList(methodCount);
        for (int i = 0; i < methodCount; i++) {
            String methodSignature = (String) aMethodList.get(i);
            // The lookup relies on signatures built by createSignature during
            // getRemoteMethodSignatures. A selected value that was never listed yields a null
            // entry, so the result stays index-aligned with aMethodList.
            typeList.add(mReturnTypeMap.get(methodSignature));
        }
        return typeList;
    } // getMethodReturnTypes

    /**
     * Gets a JNDI InitialContext object using the specified server
     * configuration.
     * 
     * @param aServerPage
     *            the server configuration page.
     * @return a JNDI InitialContext object using the specified server
     *         configuration.
     * @throws PRException
     */
    public static Context getJNDIContext(ClipboardPage aServerPage) throws PRException {
        // What environment are we working in?
        boolean localServer = false;
        // A null page is treated as local, so the two-argument overload never reads it.
        if (aServerPage == null) {
            localServer = true;
        } else { // check whether this server stands for local EJB's or references
            String serverName = aServerPage.getString("pyServerName");
            // The special names are matched ignoring case here. addLookupParameter compares them
            // case-sensitively.
            if (serverName.equalsIgnoreCase("localEJBs")
                    || serverName.equalsIgnoreCase("remoteEJBRefs")) {
                localServer = true;
            }
        }

        return getJNDIContext(aServerPage, localServer);
    } // getJNDIContext

    /**
     * Gets a JNDI InitialContext object using the specified server
     * configuration.
     * 
     * @param aServerPage
     *            the server configuration page.
     * @param isLocal
     *            true if connecting to the local JNDI namespace, else false for
     *            remote using the specified page for configuration.
     * @return a JNDI InitialContext object using the specified server
     *         configuration.
     * @throws PRException
     */
    public static Context getJNDIContext(ClipboardPage aServerPage,
            boolean isLocal) throws PRException {
        // build
        // parameters
        Hashtable params = null;

        // Connection settings are read only for remote servers. The local branch below ignores
        // params.
        if (!isLocal) {
            // Get the parameters from the Clipboard Page
            String factoryName = aServerPage
                    .getString("pyJNDIInitialContextFactory");
            String providerURL = ((ClipboardPageAPI) aServerPage)
                    .getStringIndirect("pyJNDIProviderURL");
            String userid = ((ClipboardPageAPI) aServerPage)
                    .getStringIndirect("pyJNDISecurityPrincipal");
            String encodedPassword = ((ClipboardPageAPI) aServerPage)
                    .getStringIndirect("pyJNDISecurityCredentials");
            // The stored credentials are decoded before use, and an empty result leaves
            // SECURITY_CREDENTIALS unset.
            String password = MiscServiceUtils.decodePassword(encodedPassword);

            // build hash table of parameters
            params = new Hashtable();
            params.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
            params.put(Context.PROVIDER_URL, providerURL);
            // The principal is added only when non-empty, so anonymous access is attempted when no
            // user id is configured.
            if (userid.length() > 0) {
                params.put(Context.SECURITY_PRINCIPAL, userid);
            }
            if (password.length() > 0) {
                params.put(Context.SECURITY_CREDENTIALS, password);
            }
        }

        try {
            // if local, use the context provided by JNDIUtil
            if (isLocal) {
                // The local namespace comes from JNDIUtil rather than a new InitialContext built
                // with parameters.
                return JNDIUtil.getInitialContext();
            }
            return new InitialContext(params);

        } catch (NamingException e) {
            String errorMessage = "Couldn't establish initial context";
            // The root cause's message is appended when present, because the NamingException
            // message alone often lacks the real reason.
            Throwable cause = e.getRootCause();
            if (cause != null && cause.getMessage() != null) {
                errorMessage += ", " + cause.getMessage();
            }
            throw new PRException(errorMessage, e);
        }
    } // getJNDIContext

    /**
     * Traverses the JNDI tree and construct a List of all matching (EJBHome)
     * objects, if found.
     * 
     * @param aContext
     *            the JNDI context to query.
     * @return a List of all matching (EJBHome) objects, if found.
     * @throws PRException
     */
    public static List lookupEJBBindings(Context aContext, boolean isLocal)
            throws PRException {
        // note, some initial contexts return cyclic contexts so maintain a set
        // of
        // the visited contexts
        Set traversedPaths = new HashSet();
        // list to add matching bindings to
        List ejbBindings = new ArrayList();
        // use first entry in list as flag to indicate if errors occurred during
        // browsing
        ejbBindings.add("**NO-ERRORS**");

        // recursively traverse the tree and append results to the match list
        traverseEJBBindings(aContext, null, traversedPaths, ejbBindings, isLocal, false, false);
        // The list still holds its status entry at this point, so its size is never below one
        // here.
        if (ejbBindings.size() == 0) {
            throw new PRException("Couldn't find any EJB bindings using the specified JNDI server.");
        }
        // remove the error flag
        String firstEntry = (String) ejbBindings.get(0);
        // The marker is dropped only when browsing had no errors. The warning entry stays first,
        // so it shows up among the user's selectable bindings.
        if (firstEntry.equals("**NO-ERRORS**")) {
            ejbBindings.remove(0);
        }
        return ejbBindings;
    } // lookupEJBBindings

    /**
     * Traverses the JNDI tree and construct a List of all matching (EJBHome)
     * objects, if found.
     * 
     * @param aContext
     *            the JNDI context to query.
     * @return a List of all matching (EJBHome) objects, if found.
     * @throws PRException
     */
    public static List lookupEJBBindings(Context aContext, String aServerName)
            throws PRException {
        // note, some initial contexts return cyclic contexts so maintain a set
        // of
        // the visited contexts
        Set traversedPaths = new HashSet();
        // list to add matching bindings to
        List ejbBindings = new ArrayList();
        // use first entry in list as flag to indicate if errors occurred during
        // browsing
        ejbBindings.add("**NO-ERRORS**");

        // recursively traverse the tree and append results to the match list
        if (aServerName.equalsIgnoreCase("localEJBs")) {
            traverseEJBBindings(aContext, null, traversedPaths, ejbBindings, true, false, false);
        } else if (aServerName.equalsIgnoreCase("remoteEJBRefs")) {
            traverseEJBBindings(aContext, null, traversedPaths, ejbBindings, false, false, true);
        } else {
            traverseEJBBindings(aContext, null, traversedPaths, ejbBindings, false, false, false);
        }

        if (ejbBindings.size() == 0) {
            throw new PRException("Couldn't find any EJB bindings using the specified JNDI server.");
        }
        // remove the error flag
        String firstEntry = (String) ejbBindings.get(0);
        if (firstEntry.equals("**NO-ERRORS**")) {
            ejbBindings.remove(0);
        }
        return ejbBindings;
    } // lookupEJBBindings

    /**
     * Gets the local and remote interface classes for the specified EJB
     * binding.
     * 
     * @param aContext
     *            the JNDI context to query.
     * @param aBindingName
     *            the EJB binding to use for interface lookup.
     * @param isLocal
     *            true if browsing local EJB references.
     * @return an array of local and remote interface classes for the specified
     *         EJB binding.
     * @throws PRException
     */
    public static Class[] getEJBInterface(Context aContext, String aBindingName,
            boolean isLocal) throws PRException {
        // look up the EJBHome object using the specified binding name
        Object bindingObject = lookupObject(aContext, aBindingName);
        // populate an array with the home and remote classes
        Class classList[] = new Class[2];

        if (isLocal) {
            EJBLocalHome homeObject = null;
            try {
                homeObject = (EJBLocalHome) bindingObject;
            } catch (ClassCastException e) {
                throw new PRException(
                        "Binding object is not an instance of EJBLocalHome.", e);
            }
            // With a local home, the home class is taken from the runtime object rather than from
            // EJB metadata.
            classList[0] = homeObject.getClass();
            Method createMethod = null;
            try {
                // The no-argument create method's return type is taken as the local interface. A
                // home without such a method is reported as unresolvable.
                createMethod = classList[0].getMethod("create");
            } catch (NoSuchMethodException e) {
                throw new PRException("Couldn't resolve local EJB interface class.", e);
            }
            classList[1] = createMethod.getReturnType();
        } else {
            // narrow the binding object to the remote home interface
            EJBHome homeObject = null;
            EJBMetaData metaData;

            try {
                // The remote home must be narrowed before the cast. A narrowing failure is
                // reported as the binding not being an EJBHome.
                homeObject = (EJBHome) PortableRemoteObject.narrow(
                        bindingObject, EJBHome.class);
                metaData = null;
            } catch (ClassCastException e) {
                throw new PRException("Binding object is not an instance of EJBHome.", e);
            }
            try {
                // The metadata call is remote. A failure here is reported with a hint that the EJB
                // classes must be on the application classpath.
                metaData = homeObject.getEJBMetaData();
            } catch (RemoteException e) {
                throw new PRException("Couldn't get EJB metadata, make sure the EJB classes are in your application classpath.", e);
            }
            classList[0] = metaData.getHomeInterfaceClass();
            classList[1] =
                metaData.getRemoteInterfaceClass();
        }

        return classList;
    } // getEJBInterface

    /**
     * Traverses a JNDI subtree recursively and adds matching EJBHome objects to
     * the aEJBBindings table. This is an internal helper method for
     * lookupEJBBindings().
     * 
     * @param aContext
     *            the JNDI tree node from which to begin traversal.
     * @param aContextPath
     *            a String denoting the tree path to this node.
     * @param aTraversedPaths
     *            the context paths that have been traversed; typically you
     *            start with an empty set of paths.
     * @param aEJBBindings
     *            the accumulator list of names of EJB class bindings in the
     *            initial context.
     * @param isLocal
     *            true if browsing local EJB references.
     * @param isRecursive
     *            true if called recursively.
     * @param isRemoteReference
     *            true if browsing remote EJB references.
     */
    private static void traverseEJBBindings(Context aContext,
            String aContextPath, Set aTraversedPaths, List aEJBBindings,
            boolean isLocal, boolean isRecursive, boolean isRemoteReference) {

        NamingEnumeration enumBindings = null;
        String bindingPath = null;
        try {
            // get the set of bindings for the given context, or for its java:comp/env subcontext at
            // the top level of local EJBs or remote references
            enumBindings = aContext.listBindings(((isLocal || isRemoteReference) && !isRecursive) ? "java:comp/env" : "");
            if (enumBindings != null) {
                while (enumBindings.hasMore()) {
                    Object possibleBinding = enumBindings.next();
                    // Entries that are not Binding instances are skipped without notice.
                    if (possibleBinding instanceof Binding) {
                        Binding binding = (Binding) possibleBinding;

                        // first extract binding's name
                        String bindingName = binding.getName();
                        // Only top-level names get the java:comp/env/ prefix when browsing local
                        // EJBs or remote references. Nested names are reached through a parent
                        // path that already carries the prefix.
                        if ((isLocal || isRemoteReference) && !isRecursive) {
                            bindingName = "java:comp/env/" + bindingName;
                        }
                        // Builds the full path shown to the user and later passed to lookupObject.
                        // For example, parent path "ejb" and name "Foo" give "ejb/Foo". At the top
                        // level the path is just the name.
                        bindingPath = aContextPath == null ? bindingName
                                : aContextPath + '/' + bindingName;

                        // absorb any exceptions because some contexts will give
                        // errors...
                        Object bindingObject = null;
                        try {
                            // A binding that cannot be resolved is only logged and skipped. Some
                            // contexts throw on individual entries, and the rest of the level must
                            // still be listed.
                            bindingObject = aContext.lookup(bindingName);
                        } catch (Exception e) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Caught exception during context lookup for: "
                                        + bindingName + ", " + e.toString());
                            }
                            continue;
                        }

                        // if the object is a Context, process it recursively,
                        // if it's loop-free
                        if (bindingObject instanceof Context) {
                            Context childContext = (Context) bindingObject;
                            // some contexts may lead into a loop, so do
                            // some anti-looping here...
                            String childContextPath = childContext.getNameInNamespace();
                            // see if this is part of a loop, and if so, skip it
                            if (aTraversedPaths.contains(childContextPath)) {
                                if (oLog.isDebugEnabled()) {
                                    oLog.debug("Detected a loop condition in context \""
                                            + childContextPath + "\", ending traversal");
                                }
                                continue;
                            }
                            // make sure we don't visit this context again
                            aTraversedPaths.add(childContextPath);
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Recursively traversing JNDI context \""
                                        + bindingPath + "\"");
                            }
                            // make a recursive call to handle sub-context
                            try {
                                traverseEJBBindings(childContext, bindingPath,
                                        aTraversedPaths, aEJBBindings,
                                        isLocal, true, isRemoteReference);
                            } catch (Exception e) {
                                // since we can't fix downstream stuff, just warn
                                // and move on.
                                String message = "Caught exception browsing JNDI tree. [" + bindingPath + "]";
                                // Entry 0 of the list is always a status marker. The first failure
                                // replaces "**NO-ERRORS**" with a warning once, and later failures
                                // only log. The marker must stay at index 0 for this check to keep
                                // working.
                                String firstEntry = (String) aEJBBindings.get(0);
                                if (firstEntry.equals("**NO-ERRORS**")) {
                                    // replace the no-errors flag with a warning entry
                                    aEJBBindings.remove(0);
                                    aEJBBindings.add(0, "** Some issues while browsing JNDI tree, see log for details. **");
                                }
                                oLog.warn(message, e);
                            }
                        } else { // this object is not a Context, just process
                            // it as an EJBHome.
                            // see if this is an EJB object
                            if (isLocal) {
                                // With local browsing, only EJBLocalHome objects count, and no
                                // narrowing or metadata call is made.
                                if (bindingObject instanceof EJBLocalHome) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Found EJBLocalHome class binding \""
                                                + bindingPath + "\"");
                                    }
                                    aEJBBindings.add(bindingPath);
                                }
                            } else if (isRemoteReference) {
                                // For remote references, a plain instanceof test is used with no
                                // narrowing, unlike the remote-server branch below.
                                if (bindingObject instanceof EJBHome) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Found EJBHome class binding \""
                                                + bindingPath + "\"");
                                    }
                                    aEJBBindings.add(bindingPath);
                                }
                            } else {
                                try {
                                    // conversion failures are caught below
                                    bindingObject = PortableRemoteObject.narrow(bindingObject, EJBHome.class);
                                    EJBHome ejbHomeObj = (EJBHome) bindingObject;
                                    // Calling getEJBMetaData makes a non-EJB object fail here,
                                    // inside the try. That keeps it out of the list instead of
                                    // letting it through as a false match.
                                    ejbHomeObj.getEJBMetaData(); // <-- call
                                    // this to force
                                    // an early
                                    // exception
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Found EJBHome class binding \""
                                                + bindingPath + "\"");
                                    }
                                    aEJBBindings.add(bindingPath);
                                } catch (Exception e) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Resolved JNDI object is not an EJB");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { // yes, we need to catch everything in this case
            // some contexts don't support getting the list of bindings, so
            // continue processing...
            String message = "Caught exception browsing JNDI tree. [" + aContextPath + "]";
            // Same marker rule as for sub-context failures: it is replaced once, and entry 0 holds
            // the status while the traversal runs.
            String firstEntry = (String) aEJBBindings.get(0);
            if (firstEntry.equals("**NO-ERRORS**")) {
                // replace the no-errors flag with a warning entry
                aEJBBindings.remove(0);
                aEJBBindings.add(0, "** Some issues while browsing JNDI tree, see log for details. **");
            }
            oLog.warn(message, e);
        } finally {
            // clean up the NamingEnumeration
            if (enumBindings != null) {
                try {
                    enumBindings.close();
                } catch (Exception e) {
                    // ignore failures while closing
                }
            }
        }
    } // traverseEJBBindings

    /**
     * Looks up the specified binding name in the specified JNDI context. This
     * method attempts to resolve the binding using different forms of the
     * binding name.
     * 
     * @param aContext
     *            the JNDI context to query.
     * @param aBindingName
     *            the binding name for the object.
     * @return an Object retrieved from the JNDI context.
     */
    private static Object lookupObject(Context aContext, String aBindingName)
            throws PRException {
        // A null context means the bindings step has not run, so lookup is refused with a clear
        // error.
        if (aContext == null) {
            throw new PRException("Initial context object is null");
        }
        NamingException ex = null;
        try {
            return aContext.lookup(aBindingName);
        } catch (NamingException e) {
            ex = e;
            // in some cases the binding's path is delimited with '.', so try
            // that
            String bindingName = aBindingName.replace('/', '.');
            try {
                return aContext.lookup(bindingName);
            } catch (NamingException e1) {
                String errorMessage = "Couldn't resolve JNDI object binding";
                Throwable cause = ex.getRootCause();
                if (cause != null && cause.getMessage() != null) {
                    errorMessage += ", " + cause.getMessage();
                }
                throw new PRException(errorMessage, ex);
            }
        }
    } // lookupObject

    /**
     * Creates a method signature for the specified method.
     * 
     * @param aMethod
     *            the method to create a signature for.
     * @return a method signature for the specified method.
     */
    private static String createSignature(Method aMethod) {
        StringBuffer buf = StringBufferFactory.acquire(1024);
        // Produces signatures such as "create(String,int)". They serve as list values and as keys
        // into mReturnTypeMap, so the format must stay identical between the two uses.
        buf.append(aMethod.getName());
        buf.append('(');
        Class[] paramTypes = aMethod.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(normalizeTypeName(paramTypes[i]));
        }
        buf.append(')');

        // The result is copied out before the buffer goes back to the factory, because the buffer
        // must not be used after release.
        String result = buf.substring(0, buf.length());
        StringBufferFactory.release(buf);
        return result;
    } // createSignature

    /**
     * Normalizes the specified type into a friendly print name.
     * 
     * @param aType
     *            the type to normalize.
     * @return a normalized printable type name.
     */
    private static String normalizeTypeName(Class aType) {
        String typeName = aType.getName();
        // Remove prepended package name of java.lang.String
        if (typeName.equals("java.lang.String")) {
            return "String";
        } else if (typeName.charAt(0) == '[') {
            return FunctionExecutionUtils.decodeArrayType(typeName);
        } else {
            return typeName;
        }
    } // normalizeTypeName

    /**
     * Removes empty entries from the specified list.
     * 
     * @param aValues
     *            list of items to trim.
     * @return list of items 'trimmed' of null or empty items.
     */
    private static List trimList(List aValues) {
        List newList = new ArrayList();
        for (int i = 0; i < aValues.size(); i++) {
            String val = (String) aValues.get(i);
            if (val != null && val.length() > 0) {
                newList.add(val);
            }
        }
        return newList;
    } // trimList

} // PREJB2WSDL
