package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.async.IBatchUtils;
import com.lanritec.belvarex.session.external.async.IRequestorUtils;
import com.lanritec.belvarex.session.external.async.IStartupJobUtils;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;

import java.util.Map;

/**
 * A narrower set of session services exposed to modules, with signatures that overlap
 * PRSessionProvider.
 */
public interface PRSessionProviderForModules
{
    /**
     * Registers the revision string for this file with ModuleVersion.
     */
    public static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Each borrowed requestor must be returned through returnRequestor.
     */
    public PRRequestor borrowRequestor(RequestDescriptor requestDescriptor);
    
    public IExecutable getInitialExecutable(IPRThread threadInfo);

    /**
     * Looks up an existing requestor by its key.
     */
    public IPRRequestor retrieveRequestor(String requestorKey);

    public boolean isInQuiesceState();

    public boolean returnRequestor(PRRequestor requestor);

    public ParameterPage ctorParameterPage();

    public IExecutable ctorExecutable(IExecutable execHost);

    public ITenantInformationCache getTenantInformationCache();

    /**
     * Must be paired with returnThread.
     */
    public PRThread borrowThread(String requestorType);

    public void returnThread(PRThread thread);

    public PRNode getNodeContainer();

    /**
     * Returns the single node instance.
     */
    public IPRNode getNodeSingleton();

    public IBatchUtils getBatchUtils();

    /**
     * Returns an instance implementing the IStartupJobUtils interface.
     * @return an instance implementing the IStartupJobUtils interface.
     */
    public IStartupJobUtils getStartupJobUtils();

    /**
     * Reports whether the system runs on the Pega Cloud platform.
     */
    public boolean isPegaCloud();

    public String getSystemNodeID();

    public IRequestorUtils getRequestorUtils();

    public boolean hasPrivilege(String privilegeName);

    public ClipboardPage createPage(String className, String pageName);

    /**
     * returnFullPath controls whether the returned string is the full path to the file.
     */
    public String sendFile(ClipboardPage page, String fileRefName, boolean downloadFlag, String filePath,
    		String assemblyName, boolean includeTransients,StringMap transportOptions, boolean returnFullPath);

    /**
     * Find a Requestor by a user supplied identifying string or a Clipboard Page.
     * @param requestorIDOrClipboardPage  unique requestor string or
     *        clipboard Page with the the objects context to be loaded as a composite Page.
     * @param createIfNotFound  true request that a continuation requestor be created 
     *        or that an authentication is attempted if one was not found.
     * @param asPartialPage return restored requestor page as decomposed context parts.
     * @param lockedExplicitly if true, requestor was locked prior to this call.
     * @param updateRequestorFreshness if true, requestor updates its freshness factor.
     * @return The requestor wrapper that contains the restored requestor. 
     *         Or null if never logged on.
     */
    public PRRequestor findRequestor(Object requestorIDOrClipboardPage, 
            boolean createIfNotFound, 
            boolean asPartialPage, 
            boolean lockedExplicitly, 
            boolean updateRequestorFreshness);

    /**
     * The only locking entry point offered to modules; it always takes an explicit tenant.
     */
    public Object doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError,
            boolean requestorOnly,
    		TenantIdentifier tenantInfo);

    /**
    * Use to check if a request to a method or property setting/getting is allowed.
    * 
    * @param accessName The name of the access to check.
    * @param methodType The type of the method being accessed.
    * @param resourcePage The page of the resource being accessed.
    * @return boolean true if access is allowed; false suppresses the function.
    */
    public boolean haveAccessWithFrame(String accessName, int methodType, ClipboardPage resourcePage);

    public ParameterPage getParameterPage();

    /**
     * Reports whether the code runs in the web tier.
     */
    public boolean isWebTier();

    public IExecutable getExecutableInstance(IPRThread thread);
    
}
