package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Helper for looking up the main requestor and associate requestors through the associate
 * requestor manager container; it keeps no state of its own.
 */
public class AssociateRequestHelper
{
    private static final String      VERSION                          = ModuleVersion.register("$Id: $");

    public static final String       CREATE_ASSOCIATE_REQUESTOR_PARAM = "shouldCreateAssociateRequestor";

    public AssociateRequestHelper()
    {
        super();
    }

    /**
     * Returns null when the feature is off, when neither condition below holds, or when the main
     * requestor is not active. Only a string that Boolean.valueOf reads as true (case-insensitive
     * "true") counts as a creation request.
     */
    public IPRRequestor getMainRequestor(IPRNode node, final String requestorId, final String logicalThreadName, final String createAssociate)
    {
        IPRRequestor requestor = null;

        // With the feature off, the container is never asked for a manager, so callers fall back
        // to plain node lookup.
        if(!isAssociateRequestorEnabled())
        {
            return null; // no further work necessary, simply pass on the call to node
        }

        //We have to below mentioned options available
        //Option1 : For assoc creation, We need to map assoc-requestor to thread-name mapping to be maintained
        //Option2 : To ensure call this method without any change in existing code repeatedly, enter this loop only if the thread-id is mapped to the requestor-str.

        if (isRequestForCreationOfAssociate(createAssociate) || isRequestorServingAsMainRequestorForThisThread(requestorId, logicalThreadName))
        {
            // Main requestor should be active for associate thread
            requestor = node.retrieveActiveRequestorIfActive(requestorId);
        }

        //requestor will be null if main requestor not active
        return requestor;
    }

    /**
     * @return true if the associate requestor feature is enabled.
     */
    public boolean isAssociateRequestorEnabled()
    {
        return getContainer().isFeatureEnabled();
    }


    /**
     * Obtain the associate requestor mapped to this {@code aPRThreadName}, creating the associate
     * requestor manager if {@code createAssociate} is set.
     *
     * @param aRequestorId the requestor-Id
     * @param aPRThreadName the PR-Thread-Name
     * @param aConfiguration the consumer provided configuration for creating associate requestor
     * @param createAssociate flag which determines if associate is to be created
     * @param aRequestDetailsFromConsumer request details required by the consumer config
     * @return the associate-requestor-Id
     */
    protected Optional<String> getAssociateRequestorIdForThisPRThread(final String aRequestorId, final String aPRThreadName, final ConfigData aConfiguration, final String createAssociate,
                                                                      final Map<String, String> aRequestDetailsFromConsumer)
    {
        Optional<String> associateRequestorId = Optional.empty();
        // Boolean.valueOf treats null and anything other than "true" (any case) as false, so a
        // missing flag never creates a manager.
        boolean shouldCreate = Boolean.valueOf(createAssociate);
        Optional<AssociateRequestorManager> manager = getContainer().getAssociateRequestorManager(aRequestorId, aPRThreadName, aConfiguration, shouldCreate, aRequestDetailsFromConsumer);

        // A blank thread name never yields an id, even when a manager was found or created for it.
        if (!StringUtils.isBlank(aPRThreadName) && manager.isPresent())
        {
            associateRequestorId = manager.get().getAssociateRequestorId(aPRThreadName);
        }
        return associateRequestorId;
    }

    /**
     * @return the associate requestor manager container.
     */
    /*package*/ AssociateRequestorManagerContainer getContainer()
    {
        // Looked up on every call rather than cached, so each call sees the container the modules
        // provider currently returns.
        return PRModulesProvider.get().getWeb().getAssociateRequestorManagerContainer();
    }

    /**
     * @param aRequestor the main requestor
     * @return {@link ConfigData} derived from aRequestor.
     */
    public ConfigData buildInitialConfigData(final IPRRequestor aRequestor)
    {
        AssociateRequestorUtil associateRequestorUtil = PRModulesProvider.get().getWeb().getAssociateRequestorUtil();

        return associateRequestorUtil.generateConfigData(aRequestor);
    }

    /**
     * @param aRequestorId the requestor-Id
     * @param aPRThreadName the pr-thread-name
     * @return {@code true} if an associate requestor manager of {@code aRequestorId} is mapped to
     *         {@code aPRThreadName}, otherwise {@code false}
     */
    private boolean isRequestorServingAsMainRequestorForThisThread(final String aRequestorId, final String aPRThreadName)
    {
        // Passes no configuration and false for creation, so this check only finds an existing
        // mapping and never creates a manager.
        final boolean isThreadMappedToOneOfConsumersAssociateRequestor = getContainer().getAssociateRequestorManager(aRequestorId, aPRThreadName, null, false, Collections.emptyMap()).isPresent();

        return isThreadMappedToOneOfConsumersAssociateRequestor;
    }

    /**
     * @param createAssociate flag which determines if associate is to be created
     * @return operation to create an associate requestor
     */
    private boolean isRequestForCreationOfAssociate(final String createAssociate)
    {
        return Boolean.valueOf(createAssociate);
    }

}
