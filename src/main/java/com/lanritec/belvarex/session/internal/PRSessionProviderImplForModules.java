/*
 * Adapts a PRSessionProvider to the PRSessionProviderForModules interface, so modules reach
 * requestor, thread, node and batch services through a narrower surface. Most methods pass their
 * arguments straight to the wrapped provider, some through its node singleton. The rest act on the
 * requestor thread bound to the caller through ThreadContainer. isPegaCloud, getSystemNodeID,
 * createPage, sendFile, haveAccessWithFrame and getParameterPage call that thread without a null
 * check, while hasPrivilege returns false when none is bound.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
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
import com.lanritec.belvarex.session.internal.async.RequestorUtilsImpl;
import com.lanritec.belvarex.session.internal.authorization.context.AuthorizationContextManagerImpl;

import java.util.Map;

public class PRSessionProviderImplForModules implements PRSessionProviderForModules {

    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Set once by the constructor and never reassigned here; a null provider is not rejected and
     * only fails with NullPointerException on the first delegating call.
     */
    PRSessionProvider sessionProvider;

    public PRSessionProviderImplForModules(PRSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public PRRequestor borrowRequestor(RequestDescriptor requestDesc){
         return sessionProvider.borrowRequestor(requestDesc);
    }

    @Override
    public IPRRequestor retrieveRequestor(String aRequestorId) {
        // Lookup goes through the provider's node singleton, the same object getNodeSingleton
        // returns, not through the provider itself.
        return sessionProvider.static_PRNodeImpl().retrieveRequestor(aRequestorId);
    }

    @Override
    public boolean isInQuiesceState() {
        return sessionProvider.static_PRNodeImpl().isInQuiesceState();
    }


    /**
     * All five flags are forwarded unchanged; how they combine is decided by the wrapped
     * provider's findRequestor.
     */
    public PRRequestor findRequestor(Object aRequestor, boolean aMayActivateRequestor, boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread, boolean aMayBorrowRequestor) {
      
    	return sessionProvider.findRequestor(aRequestor, aMayActivateRequestor, aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, aMayBorrowRequestor);
    }

    
    /**
     * Every argument, including attempts, interval and tenant, is forwarded unchanged to the
     * wrapped provider, which alone decides how they are used.
     */
    public Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable, boolean aMayActivateOrRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread, TenantIdentifier tenant) {
      
    	return sessionProvider.doWithRequestorLocked(aRequestor, aAttempts, aInterval, aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateOrRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, tenant);
    }

    
    public IExecutable getInitialExecutable(IPRThread aThread) {
        return sessionProvider.getInitialExecutable(aThread);
    }

    public boolean returnRequestor(PRRequestor  aInstance) {
        return sessionProvider.returnRequestor(aInstance);
    }
    public ParameterPage ctorParameterPage() {
        return sessionProvider.ctorParameterPage();
    }

    public IExecutable ctorExecutable(IExecutable executable) {
        return sessionProvider.ctorExecutable(executable);
    }

    public ITenantInformationCache getTenantInformationCache() {
        return sessionProvider.getTenantInformationCache();
    }
    
    public  PRThread borrowThread(String aInfo) {
        return sessionProvider.borrowThread(aInfo);
    }

    public  void returnThread(PRThread  aInstance) {
        sessionProvider.returnThread(aInstance);
    }

    public PRNode getNodeContainer() {
        return sessionProvider.getNodeContainer();
    }

    /**
     * Same node object that retrieveRequestor and isInQuiesceState use, returned under the IPRNode
     * type.
     */
    public IPRNode getNodeSingleton() {
        return sessionProvider.static_PRNodeImpl();
    }

   /**
    * Uses the provider's static batch-utilities accessor rather than an instance getter.
    */
   public IBatchUtils getBatchUtils() {
        return sessionProvider.static_BatchUtils();
    }

    public IStartupJobUtils getStartupJobUtils() {
        return sessionProvider.getStartupJobUtils();
    }

    public boolean isPegaCloud() {
        // The cast expects the bound thread's public API object to be a PegaAPI; any other
        // implementation raises ClassCastException, and no bound thread raises
        // NullPointerException.
        PegaAPI pegaAPI = (PegaAPI) ThreadContainer.get().getPublicAPI();
        return pegaAPI.isPegaCloud();
    }

    public String getSystemNodeID() {
        // The value comes from the current thread's clipboard page named "pxProcess", not from the
        // wrapped provider.
        return ThreadContainer.get().getPage("pxProcess").getString("pxSystemNodeID");
    }

    public IRequestorUtils getRequestorUtils() {
        // Returns the shared RequestorUtilsImpl instance directly and does not consult the wrapped
        // provider.
        return RequestorUtilsImpl.getInstance();
    }

    public boolean hasPrivilege(String aPrivilegeName){
        PRThread thread  = ThreadContainer.get();
        // The null test short-circuits, so a caller with no bound thread gets false instead of an
        // exception; the privilege is checked against "@baseclass" with a null last argument.
        return ((thread != null) && (thread.getAuthorization().havePrivilege(thread,aPrivilegeName,"@baseclass", null)));
    }

    public ClipboardPage  createPage(String aClassName, String aPageName){
        return ThreadContainer.get().createPage(aClassName, aPageName);
    }

    public String sendFile(ClipboardPage aInstancePage, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload) {
        return ThreadContainer.get().getPublicAPI().sendFile(aInstancePage, aFileSourceReference, aIsBase64Encoded, aFileNameReference, aFileName, aPersistFileToServiceExport, aHttpHeaders, aSendForDownload);
    }

    public boolean haveAccessWithFrame(String aClassName, int aAccessCode, ClipboardPage aPage) {
        // The current thread is passed twice, once as itself and once cast to IPRThread, with the
        // bootstrap authorization context; the evaluator comes from the wrapped provider, and the
        // cast fails if the bound thread is not an IPRThread.
        return sessionProvider.getAccessEvaluator().haveAccessWithFrame(ThreadContainer.get(), AuthorizationContextManagerImpl.getInstance().getBootstrapContext(), (IPRThread) ThreadContainer.get(), aClassName, aAccessCode, aPage);
    }
    public ParameterPage getParameterPage(){
       return ThreadContainer.get().getPublicAPI().getParameterPage();
    }

	public IExecutable getExecutableInstance(IPRThread aThread) {
		return sessionProvider.getExecutableInstance(aThread);
	}

    @Override
    public boolean isWebTier() {
        // Reads the static flag on PRSessionProvider, so every instance reports the same value
        // whichever provider it wraps.
        return PRSessionProvider.bWebTier;
    }
}
