package com.lanritec.belvarex.integration.config.internal.connect;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.config.internal.ConnectivityTester;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NTLMAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NameBasedAuthConfiguration;

import java.util.Map;

/**
 * Parent class of connector implementations. This class promotes re-use and provides a basic framework for
 * Connectors.
 */
public abstract class ConnectorBaseImpl implements Connector
{
    private static final String VERSION = ModuleVersion.register("$Id:  $");

    private static final LogHelper oLog = new LogHelper(ConnectorBaseImpl.class);

    public static final String PY_AUTHENTICATION_PROFILE = "pyAuthenticationProfile";
    public static final String PARAM_PZ_TEST_CONNECTION = "pzTestConnection";
    public static final String PZ_HANDLE_OUTDBOUND_MAPPING = "pzHandleOutboundMapping";
    protected final ConnectorUtilsPriv mConnUtils;

    protected final ClipboardPage mConnector;

    protected static final String PEGA_INTEGRATION_ENGINE = "Pega-IntegrationEngine";
    protected static final String ENABLE_CONNECTOR_PERF_STAT_DSS = "connector/performance";

    /**
     * Constructor.
     * 
     * @param aConnUtils Instance of {@link ConnectorUtilsPriv}.
     * @param aConnClip The Primary page (ie: definition) of the Connect-* rule.
     * @throws ConnectorException Missing the Utils or the connector page.
     */
    protected ConnectorBaseImpl(ConnectorUtilsPriv aConnUtils, ClipboardPage aConnClip)
            throws ConnectorException
    {
        mConnUtils = aConnUtils;
        mConnector = aConnClip;

        // The fields are assigned before these checks, and getPegaConnectorClass is called on a
        // partly built object, so subclass overrides must not rely on their own fields.
        if (null == aConnUtils) { throw new ConnectorException("Constructed " + getPegaConnectorClass()
                + " without a ConnectorUtilsPriv instance."); }
        if (null == aConnClip) { throw new ConnectorException("Constructed " + getPegaConnectorClass()
                + " without a connector page."); }
    }

    /**
     * Verifies that the connector implementation and the rule definition match.
     * 
     * @throws ConnectorException Connector does not extend the connector class.
     */
    protected void validateConnector() throws ConnectorException
    {
        String ancestor = getPegaConnectorClass();

        String descendant = mConnector.getClassName();
        try
        {
            // The rule page's class must equal or descend from the connector class; a broken class
            // definition becomes a ConnectorException instead.
            if (!mConnUtils.isAncestorOf(ancestor, descendant))
                throw new ConnectorException(descendant + " is not a valid instance of " + ancestor);
        }
        catch (BadClassDefinitionException ex)
        {
            String msg = "Either " + ancestor + " or " + descendant + " is not a valid connector rule";
            throw new ConnectorException(msg, ex);
        }
    }

    /**
     * Wrapper to {@link #isConnector(String)}.
     * 
     * @param aPage Page to verify.
     * @return boolean. Returns false if the page does not represent a connector.
     */
    protected boolean isConnector(ClipboardPage aPage)
    {
        return isConnector(aPage.getClassName());
    }

    /**
     * Validate that the connected rule is derrived from the defining class for this connector.
     * 
     * @param descendant Class to validate.
     * @return boolean. Returns false if the class does not represent a connector.
     */
    protected boolean isConnector(String descendant)
    {
        String ancestor = getPegaConnectorClass();
        return isConnector(ancestor, descendant);
    }

    /**
     * Validate that the connected rule is derrived from the defining class for this connector.
     * 
     * @param ancestor Defining connector class.
     * @param descendant Class to validate.
     * @return boolean. Returns false if the class does not represent a connector.
     */
    public boolean isConnector(String ancestor, String descendant)
    {
        try
        {
            // Ensure method contract. Return false if no ancestor or descendant
            if (!IntegrationUtils.hasValue(ancestor)) return false;
            if (!IntegrationUtils.hasValue(descendant)) return false;
            return mConnUtils.isAncestorOf(ancestor, descendant);
        }
        catch (BadClassDefinitionException ex)
        {
            String msg = "Either " + ancestor + " or " + descendant + " is not a valid connector rule";
            oLog.error(msg, ex);
            return false;
        }
    }

    /**
     * Wrapper to {@link ConnectorUtilsPriv#resolvePassword(String, ClipboardPage)}.
     * 
     * @param aPassword String.
     * @param aPage Clipboard page.
     * @return String. The resolved password.
     */
    protected String resolvePassword(String aPassword, ClipboardPage aPage)
    {
        return mConnUtils.resolvePassword(aPassword, aPage);
    }

    /**
     * Returns a property from the parent page. Allows for indirect property references, denoted by Property
     * referenced through a property.
     * 
     * @param aPage The starting point.
     * @param aReference The clipboard reference to the destination property.
     * @return The value of the property. Always a string.
     */
    protected String getStringIndirect(ClipboardPage aPage, String aReference)
    {
        return mConnUtils.getStringIndirect(aPage, aReference);
    }

    /**
     * Creates a clipboard page on the executing thread.
     * 
     * @param aClassName Class of the page
     * @param aPageName Name of the page
     * @return A new clipboard page of the indicated class.
     */
    protected ClipboardPage createPage(String aClassName, String aPageName)
    {
        return mConnUtils.getThread().createPage(aClassName, aPageName);
    }

    /**
     * Open the authProfile page if an auth profile has been specified on the connector. This defers the lookup to the
     * auth profile until the connect runs.
     * 
     * @return ClipboardPage if pyAuthenticationProfile has a value, otherwise return null
     */
    protected ClipboardPage openAuthProfilePage()
    {
        // A null connector page fails fast here even though the constructor already rejects null.
        if (mConnector == null) { throw new ConnectorException("mPrimaryPage cannot be null"); }
        String authName = getStringIndirect(mConnector, PY_AUTHENTICATION_PROFILE);

        // A blank profile name means no authentication profile, and callers get null instead of an
        // exception.
        if (IntegrationUtils.isBlank(authName))
            return null;
        else
            return openAuthProfilePage(authName);
    }

    // Opens the named authentication profile.
    protected ClipboardPage openAuthProfilePage(String aAuthProfileName)
    {

        long startTimestamp = 0;
        PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
        // Timing is logged only when the dynamic setting is "true" (any case); otherwise
        // startTimestamp stays 0 and is unused.
        boolean enableLogsForPerformance = ("true".equalsIgnoreCase(systemSettings.getDynamic(
                PEGA_INTEGRATION_ENGINE, ENABLE_CONNECTOR_PERF_STAT_DSS)));
        if (enableLogsForPerformance)
        {
            startTimestamp = System.nanoTime();
        }
        ClipboardPage authPage = null;
        try
        {
            authPage = createPage("Data-Admin-Security-AuthenticationProfile", null);
            authPage.putString("pyProfileName", aAuthProfileName);
            // The lookup is keyed only by pyProfileName on a new page; open returns null when no
            // instance matches, which is handled below.
            authPage = mConnUtils.getDatabase().open(authPage, false);

        }
        catch (DatabaseException ex)
        {
            throw new ConnectorException("Could not open Authentication profile: " + aAuthProfileName, ex);
        }
        if (enableLogsForPerformance)
        {
            oLog.infoForced("STEP:Lookup AuthProfile" 
                    + ":STEP#DURATION" + ':' + (System.nanoTime() - startTimestamp) + ':'+ "DURATION");
        }
        // A missing profile is an error, unlike a blank name in the no-argument overload.
        if (authPage == null) { throw new ConnectorException(
                "Could not find Authentication profile: " + aAuthProfileName); }

        return authPage;
    }

    protected NameBasedAuthConfiguration getAuthConfiguration(ClipboardPage aAuthProfilePage,
            ClipboardPage aContext)
    {
        String scheme = getStringIndirect(aAuthProfilePage, "pyAuthenticationScheme");
        // Blank domain, host and user name become null so the auth configuration treats them as
        // unset.
        String domain = IntegrationUtils.hasValueOrNull(getStringIndirect(aAuthProfilePage, "pyDomain"));
        String host = IntegrationUtils.hasValueOrNull(getStringIndirect(aAuthProfilePage, "pyHostName"));
        String userName = IntegrationUtils.hasValueOrNull(getStringIndirect(aAuthProfilePage, "pyUserName"));
        String password = getStringIndirect(aAuthProfilePage, "pyPassword");
        // The stored password is resolved against the calling context page before use.
        password = resolvePassword(password, aContext);
        // Scheme matching ignores case; only NTLM and Basic are supported, and any other scheme
        // gives null.
        if ("NTLM".equalsIgnoreCase(scheme)) { return new NTLMAuthConfiguration(userName, password, host,
                domain); }
        else if ("Basic".equalsIgnoreCase(scheme))
        {
            BasicAuthConfiguration bac = new BasicAuthConfiguration(userName, password, host, domain);
            // Only Basic authentication carries the preemptive flag from the profile.
            bac.setPreemptive(aAuthProfilePage.getBoolean("pyPreemptiveAuth"));
            return bac;
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean testConnection(ClipboardPage aResultsPage)
    {

        ParameterPage testParams = new ParameterPage();
        // Both flags go to invoke so the implementation can run in test mode and still perform
        // outbound mapping.
        testParams.putString(PARAM_PZ_TEST_CONNECTION, "true");
        testParams.putString(PZ_HANDLE_OUTDBOUND_MAPPING, "true");
        try
        {
            invoke(aResultsPage, testParams);
            // Any exception from invoke is caught and recorded on the results page instead of
            // propagating.
            ConnectivityUtils.setStatusValue(aResultsPage, "Good");
            ConnectivityUtils.setStatusMessage(aResultsPage, "NOTE: Successful connection does not "
                    + "guarantee that Connector is fully functional.");
        }
        catch (Exception e)
        {
            ConnectivityUtils.setStatusValue(aResultsPage, "FAIL: Exception");
            ConnectivityUtils.setStatusMessage(aResultsPage, e.toString());
        }
        String status = aResultsPage.getString("pyStatusVal");
        // The result is read back from pyStatusVal, so it also reflects whatever invoke wrote
        // there; a null value would throw here.
        return (status.toLowerCase().startsWith("good")) ? true : false;
    }

    /**
     * Returns true if the params were set for "testing" and the clipboard page is of class
     * Embed-ISInfrastructureValidate or descends from (throws IllegalArgumentException if test page is incorrect)
     * 
     * @param aContextPage clipboard page that contains the primary page of the connector
     * @param aParams Map of parameters
     * @return true if connector parameters are set to "test connectivity"
     */
    protected boolean isTestingConnectivity(ClipboardPage aContextPage, Map<String, Object> aParams)
    {
        // Testing is only true when the flag parses true and a context page is supplied; either
        // missing gives false.
        if (aParams != null && IntegrationUtils.parseBoolean(aParams.get(PARAM_PZ_TEST_CONNECTION))) { // expect
                                                                                                       // this param set
                                                                                                       // to true
            if (aContextPage != null)
            { // only if
              // aContextPage
              // is set
                // verify test page
                String resultsClass = aContextPage.getClassName();

                // The exact class is accepted without a dictionary lookup; otherwise it must
                // descend from it or an IllegalArgumentException is thrown.
                if (!resultsClass.equalsIgnoreCase("Embed-ISInfrastructureValidate"))
                {
                    ClassInfo ci = mConnUtils.getThread().getDictionary().getClassInfo(
                            "Embed-ISInfrastructureValidate");
                    if (!ci.isAncestorOf(resultsClass)) throw new IllegalArgumentException("The results "
                            + "page must adhere to " + "Embed-ISInfrastructureValidate");
                }
                return true;
            }
        }
        return false;
    }

}
