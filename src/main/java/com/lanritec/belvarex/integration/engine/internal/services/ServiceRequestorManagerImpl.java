/*
 * Serves service package data and sets up service requestors from it, either by delegating to the
 * requestor pool manager or by keeping its own static cache keyed by upper-cased package and
 * tenant names. getInstance returns the single shared instance and, on the first call made after
 * the node has started, reads the dynamic system setting that decides whether pools are used.
 * getPackageData and initializeServiceRequestor both fill the cache from Data-Admin-ServicePackage
 * records via getPackageDataFromDB, and clearServicePackageData removes one entry so the next
 * lookup reads the database again.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestorManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.ServicePackageImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ServiceRequestorManager interface impl
 */
public class ServiceRequestorManagerImpl implements ServiceRequestorManager {
    /**
     * Registered with ModuleVersion when the class loads; it is not read anywhere else in this
     * class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(ServiceRequestorManagerImpl.class);

    /**
     * map which stores service package data. key is of format PACKAGE_NAME:TENANT_NAME.
     */
    private static final Map<String, ServicePackage> servicePackageDataMap = new ConcurrentHashMap<String, ServicePackage>();
    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance, and callers reach it through getInstance.
     */
    private static final ServiceRequestorManager instance = new ServiceRequestorManagerImpl();
    /**
     * Set only after a started node has been seen, so the pools setting is read at most once for
     * the life of the class.
     */
    private static boolean initializedUsePoolsSetting = false;
    /**
     * Defaults to true, so pools are used until the setting has been read, and also whenever it is
     * blank or could not be read.
     */
    private static boolean usePools = true;

    private ServiceRequestorManagerImpl() {
    }

    public static ServiceRequestorManager getInstance() {
        // If the node is missing or not yet started, nothing is recorded, and the check runs again
        // on the next call.
        if (!initializedUsePoolsSetting) {
            IPRNode node = PREnvironment.gNode;
            if (node != null && node.isStarted()) {
                initializeUsePoolsSetting();
                // Set even when initializeUsePoolsSetting logged an error and returned early, so a
                // failed read is not retried and usePools keeps its current value.
                initializedUsePoolsSetting = true;
            }
        }
        return instance;
    }

    /**
     * Read the env setting for UsePools, and initialize the corresponding flag
     */
    private static void initializeUsePoolsSetting() {
        oLog.debug("Initializing UsePools setting");
        IPRRequestor requestor = null;
        try {
            // A temporary requestor is built only when no thread is bound to the current context,
            // which gives the settings lookup a context to run in.
            if (ThreadContainer.get() == null) {
                oLog.debug("Instantiating a temporary requestor");
                RequestDescriptor requestDesc = new RequestDescriptor(PRRequestor.RequestorType.APP,
                    TenantIdentifier.oDefaultShared);
                requestor = (IPRRequestor) (PREnvironment.gNode).createRequestor(requestDesc, false);
                requestor.lockAcquire();
            }

            String poolSetting = PREngineProvider.getExec().getSystemSettings()
                .getDynamic("Pega-IntegrationEngine", "EnableRequestorPools");
            oLog.debug("UsePools setting value %s", poolSetting);
            // Only a non-blank value changes the flag; Boolean.parseBoolean gives true only for
            // "true" in any letter case, so a value such as "yes" turns pools off.
            if (!(poolSetting == null || poolSetting.trim().isEmpty())) {
                usePools = Boolean.parseBoolean(poolSetting);
            }

            oLog.debug("Initialized UsePools setting to %s ", usePools);

        } catch (Exception e) {
            oLog.error("Unable to initialize UsePools setting", e);
            return;
        } finally {
            // Runs on success and on failure, so a temporary requestor created above always has
            // its locks released and is destroyed; a requestor taken from an existing thread is
            // left alone.
            if (requestor != null) {
                requestor.lockReleaseAll();
                PREnvironment.gNode.destroyRequestor(requestor.getId());
            }
        }
    }

    public boolean isRequestorPoolsEnabled() {
        return usePools;
    }

    /**
     * Retrieves data for the given service package, from its map, or from the database if it is not cached
     */
    public ServicePackage getPackageData(String aPackageName, String aTenantName) {
        // With pools enabled the local cache is neither read nor filled, and a PRException from
        // the pool manager reaches the caller as a PRRuntimeException.
        if (usePools) {
            // Let the requestor pool manager handle this
            oLog.debug("Requestor Pools enabled; delegating to RequestorPoolManager");
            try {
                return PREngineProvider.getSession().static_RequestorPoolManager().getPackageData(aPackageName,
                    aTenantName);
            } catch (PRException e) {
                oLog.error("Unable to get package data using RequestorPool", e);
                throw new PRRuntimeException(e);
            }
        }

        // Both names are upper-cased, so for example "MyPkg" with tenant "shared" gives the key
        // "MYPKG:SHARED"; aPackageName and aTenantName must not be null.
        String key = aPackageName.toUpperCase() + ":" + aTenantName.toUpperCase();
        ServicePackage packageData = servicePackageDataMap.get(key);
        if (packageData != null) {
            oLog.debug("Retrieved package data from cache");
            // Hands out a copy rather than the cached object itself.
            return packageData.copy();
        }

        IPRRequestor requestor = null;
        try {
            PRThread prThread = ThreadContainer.get();
            // Without a bound thread, a temporary APP requestor is built for the named package and
            // for the tenant found by name in the tenant cache, and its STANDARD thread does the
            // lookup.
            if (prThread == null) {
                oLog.debug("Instantiating temporary requestor to provide package details");
                RequestDescriptor requestDesc = new RequestDescriptor(PRRequestor.RequestorType.APP, aPackageName,
                    PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantName)
                        .getTenantIdentifier());
                requestor = (IPRRequestor) (PREnvironment.gNode).createRequestor(requestDesc, false);
                requestor.lockAcquire();
                prThread = requestor.getThread("STANDARD");
            }
            packageData = getPackageDataFromDB(prThread, aPackageName);
            // Only a found package is cached. A missing package returns an empty
            // ServicePackageImpl that is not stored, so every later call for it queries the
            // database again.
            if (packageData != null) {
                // Save it
                servicePackageDataMap.put(key, packageData);

                // Return a copy of the cached data
                packageData = packageData.copy();
                return packageData;
            } else
                return new ServicePackageImpl(aPackageName); // empty
        } catch (Exception e) {
            oLog.error("Unable to get package data using new requestor", e);
            throw new PRRuntimeException(e);
        } finally {
            // As in initializeUsePoolsSetting, only a requestor created here is unlocked and
            // destroyed, and this happens whether or not the lookup succeeded.
            if (requestor != null) {
                requestor.lockReleaseAll();
                PREnvironment.gNode.destroyRequestor(requestor.getId());
            }
        }
    }

    /**
     * Retrieves the package data from the DB using the specified thread
     */
    private ServicePackage getPackageDataFromDB(PRThread aThread, String aPackageName) {
        ServicePackage packageData = null;
        // Get the package information
        oLog.debug("Retrieving package data from DB using default thread");

        // Lookup the Service Package instance, that corresponds to the Service Requestor
        ClipboardPage packagePage = aThread.createPage("Data-Admin-ServicePackage", null);
        packagePage.putString("pyServicePackage", aPackageName);
        try {
            // The page is looked up by its pyServicePackage key; a PRException is logged and
            // handled the same way as a null result.
            packagePage = aThread.getDatabase().open(packagePage, false);
        } catch (PRException e) {
            oLog.error("Caught exception while looking-up the service package data from DB", e);
            packagePage = null;
        }
        if (packagePage != null) {
            packageData = new ServicePackageImpl(packagePage);
            oLog.debug("Retrieved package data from DB");
        }
        // Null means the record could not be opened; callers decide what to use in its place.
        return packageData;
    }

    /**
     * Initializes the given service requestor, using the information provided in the request descriptor
     */
    public void initializeServiceRequestor(RequestDescriptor requestDesc, IPRRequestor requestor) {
        String packageName = requestDesc.getPackageName();
        // In a single-tenant environment the descriptor's tenant is ignored and the default shared
        // tenant is used, both for the cache key and for the requestor.
        String tenantName = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()
            ? requestDesc.getTenantIdentifier().getTenantName() : TenantIdentifier.oDefaultShared.getTenantName();
        String key = packageName.toUpperCase() + ":" + tenantName.toUpperCase();
        requestor.setTenantName(tenantName);
        ServicePackage packageData = servicePackageDataMap.get(key);
        // This path fills the cache whatever the usePools flag says.
        if (packageData == null) {
            packageData = getPackageDataFromDB(requestor.getThread("STANDARD"), packageName);
            if (packageData != null) {
                servicePackageDataMap.put(key, packageData);
            }
        }
        if (packageData == null) {
            oLog.warn("Could not find Data-Admin-ServicePackage instance: " + packageName);
            // The placeholder lets setup go on, but it is not cached, so the next initialization
            // tries the database again.
            packageData = new ServicePackageImpl(packageName);
        }

        // Setup the access group for the requestor
        if (packageData != null) {
            try {
                // The client IP address field is given the package name.
                requestor.setClientIPAddress(packageData.getPackageName());
                requestor.setSuppressShowMethod(packageData.suppressStreams());
                String accessGroup = packageData.getDefaultAccessGroup();
                // An empty default access group skips the whole access group setup, and the
                // requestor keeps whatever rulesets it already had.
                if (accessGroup.length() > 0) {
                    oLog.debug("Applying access group: %s", accessGroup);
                    IPRThread prtiRef = (IPRThread) (requestor.getOrCreateThread("STANDARD"));
                    // set requestor ruleset for the requestor
                    try {
                        if (oLog.isInfoEnabled()) {
                            RulesetList list = ((IAuthorization) prtiRef.getAuthorization()).getRuleSets();
                            oLog.info("Before applying access group " + accessGroup + "." + list.toString());
                        }

                        // Add the default access group to the access group list.
                        List lstAccessGroups = packageData.getAccessGroups();
                        // The check keeps the default group from appearing twice, since
                        // setAvailableAccessGroups receives it both in the list and as the
                        // default.
                        if (!lstAccessGroups.contains(packageData.getDefaultAccessGroup())) {
                            lstAccessGroups.add(packageData.getDefaultAccessGroup());
                        }
                        ((IAuthorization) prtiRef.getAuthorization()).setAvailableAccessGroups(lstAccessGroups,
                            packageData.getDefaultAccessGroup());

                    } catch (LegacyConfigurationException lcEx) {
                        if (oLog.isInfoEnabled()) {
                            oLog.info("Caught LegacyConfigurationException applying access group '" + accessGroup
                                + "' to requestor.", lcEx);
                        }
                        // Best effort to apply ruleset in the accessgroup to requestor for legacy applications.
                        ((IAuthorization) prtiRef.getAuthorization())
                            .convertToLegacyAndApply(packageData.getDefaultAccessGroup());
                    }
                    if (oLog.isInfoEnabled()) {
                        RulesetList list = ((IAuthorization) prtiRef.getAuthorization()).getRuleSets();
                        oLog.info("After applying access group " + accessGroup + "." + list.toString());
                    }
                }
            } catch (Exception e) {
                oLog.error("Unable to initialize service requestor", e);
                // Any other failure during setup reaches the caller unchecked, as a
                // PRRuntimeException, and updateLastAccess is not called.
                throw new PRRuntimeException(e);
            }
        }
        requestor.updateLastAccess();
    }

    /**
     * Clears the cached service package data for the given package.
     * The tenant of the current thread's requestor is used, or "shared" if there is no current thread.
     */
    public void clearServicePackageData(String aPackageName) {
        oLog.debug("Clearing package data map for service package %s", aPackageName);
        // Upper-cased below to "SHARED", in the same way the other methods build their keys.
        String tenantName = "shared";
        PRThread thread = ThreadContainer.get();
        if (thread != null) {
            IPRRequestor requestor = (IPRRequestor) thread.getRequestor();
            tenantName = requestor.getTenantName();
        }

        String poolKey = aPackageName.toUpperCase() + ":" + tenantName.toUpperCase();
        // Removes the entry for one tenant only; entries for the same package under other tenants
        // stay cached.
        servicePackageDataMap.remove(poolKey);
    }
}
