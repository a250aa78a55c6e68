/*
 * Holds the state that every JSR-94 rule session of the engine carries and that subclasses act on:
 * the service info naming what to run, the execution set metadata, the creation properties, a
 * released flag and an int session type fixed at construction. The fields are protected so
 * subclasses read and set them directly. mIsReleased starts false and nothing here sets it, so
 * only subclasses mark a session released.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.util.Map;

import javax.rules.RuleExecutionSetMetadata;
import javax.rules.RuleSession;

/**
 * Engine-side state common to the stateless and stateful JSR-94 rule sessions: the service the
 * session runs, its execution set metadata, the properties it was created with (requestor
 * credentials and the like), its session type and whether it has been released.
 */
public abstract class PRSession implements RuleSession, java.io.Serializable
{
    public static final String VERSION = ModuleVersion.register("$Id: PRSession.java $");

    /**
     * Fixed so that serialized sessions keep matching this class while its serial form is
     * unchanged.
     */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * The helper that resolves service infos and builds the rule service sessions that run them.
     */
    protected static final ServiceHelper oServiceHelper = ServiceInterfaceFactory.getServiceHelper(ServiceInterfaceFactory.PEGA_SYS);

    protected ServiceInfo mServiceInfo;
    protected RuleExecutionSetMetadata mMetadata;
    protected Map mProperties;
    /**
     * Default false; isReleased reports it, and only subclass code can change it.
     */
    protected boolean mIsReleased;
    private int mType;

    /**
     * @param aServiceInfo service info of the service record to be run
     * @param aMetadata rule execution set metadata
     * @param aProperties properties (includes requestor properties)
     * @param aType the session type, 1 stateless, 0 stateful
     */
    protected PRSession(ServiceInfo aServiceInfo, RuleExecutionSetMetadata aMetadata, Map aProperties, int aType)
    {
        mServiceInfo = aServiceInfo;
        mMetadata = aMetadata;
        mProperties = aProperties;
        mType = aType;
    }

    public boolean isReleased()
    {
        return mIsReleased;
    }

    public RuleExecutionSetMetadata getRuleExecutionSetMetadata()
    {
        return mMetadata;
    }

    public int getType()
    {
        return mType;
    }

    /**
     * Points the session at another method of its service package and class.
     */
    public void setServiceMethod(String aMethodName)
    {
        // The change goes to the ServiceInfo object the constructor stored, not to a copy made
        // here, so a null service info throws.
        mServiceInfo.setMethodName(aMethodName);
    }
}
