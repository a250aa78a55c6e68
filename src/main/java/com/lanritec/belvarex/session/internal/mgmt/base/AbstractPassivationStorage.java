/*
 * Holds the logic that every passivation storage shares. Two static providers supply the current
 * node id and the node's codeset version map. A helper compares codeset maps using an engine
 * setting. When the current requestor is an associate, another helper removes the saved work of
 * its main requestor's thread. The providers are public and static, so replacing one affects every
 * subclass at once.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationStorage;
import com.lanritec.belvarex.session.internal.mgmt.CodesetVersionMapProvider;
import com.lanritec.belvarex.session.internal.mgmt.DefaultNodeIdProvider;
import com.lanritec.belvarex.session.internal.mgmt.NodeIdProvider;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.Map;

public abstract class AbstractPassivationStorage implements PassivationStorage
{
	private static final String VERSION = ModuleVersion.register("$Id: AbstractPassivationStorage.java 69724 2013-09-24 19:19:02Z mjones $"); 


	//////////////////////////
	// static data ///////////
	//////////////////////////
	
	protected static final String SAVED_WORK_KEY_LOCATION = "_savedwork";
	/**The Logger */
	
	private static final LogHelper oLog = new LogHelper(AbstractPassivationStorage.class);

	 /**
	  * The provider which can supply us with the current node id.
	  */
	 public static NodeIdProvider mNodeIdProvider = new DefaultNodeIdProvider(PRNodeImpl.getInstance());

	 /**
	  * The provider which can provide us an up-to-date codeset mapping.
	  */
	 public static CodesetVersionMapProvider mCodesetVersionMapProvider = new CodesetVersionMapProvider() {

		 // The map is read from the node every time it is asked for, so callers always see the
		 // node's current mapping.
		 public Map<String, String> getCodesetVersionMap() {
			 return PRNodeImpl.getInstance().getCodesetVersionMap();
		 }
	 };

	 protected static boolean compareCodesetVersionMaps(Map<String, String> map1, Map<String, String> map2) {
		 // The engine setting decides whether patch versions are ignored when checking
		 // compatibility. If the setting is absent it defaults to true.
		 return PassivationStorageUtil.areCodesetVersionCompatible(map1, map2, PREngineProvider.getExec().getSettings().getAsBoolean("initialization/codeset/enginecode/ignorepatchversion",true));
	 }
	
	 /**
	  * Deletes the saved thread of the main requestor when the current requestor is an associate requestor.
	  */
	protected void deleteAssociatedRequestorContents(IPRThread aThread) {
		// An explicit thread takes precedence. If none is given, the thread bound to the current
		// context is used, and without either the method only logs and returns.
		IPRThread threadToUse = (aThread != null) ? aThread : (IPRThread) ThreadContainer.get();
		if (threadToUse == null) {
			oLog.debug("Thread container is null, hence skipping delete associate requestor contents");
			return;
		}
		IPRRequestor requestor = threadToUse.getRequestor();
		// Only associate requestors act on their main requestor's saved work; for any other
		// requestor this method does nothing.
		if (!requestor.isAssociateRequestor()) {
			return;
		}
		String mainRequestorId = requestor.getMainRequestorId();
		String mainRequestorThreadName = requestor.getMainRequestorThreadName();
		// The key is the saved-work prefix, an underscore and the main thread's name; with the
		// default prefix and a thread named Thread1 it becomes "_savedwork_Thread1".
		deleteThread(mainRequestorId, getSavedWorkPageLiteral() + "_" + mainRequestorThreadName,threadToUse);
		
	}
	
	/**
	 * Subclasses can override this to change the prefix used to build the saved-work keys deleted
	 * above.
	 */
	protected  String getSavedWorkPageLiteral(){
		return SAVED_WORK_KEY_LOCATION;
	}
	

}
