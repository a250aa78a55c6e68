/*
 * Wraps a PushComponent so runtime code can use server push: checking whether push is usable,
 * gathering the settings a client needs, and adding or removing subscriptions. The no-argument
 * constructor takes the component from the current session, and the other constructor accepts one
 * directly. Each subscribe overload builds SubscriptionSettings with no condition, a single-value
 * condition or a multi-value condition. Each subscribe overload and unsubscribe rethrow a
 * PushException as PushServiceException, so callers see only the interface's exception type.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPushServiceUtils;
import com.lanritec.belvarex.priv.session.serverpush.PushServiceException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionSettings;
import com.lanritec.belvarex.session.internal.serverpush.PushRequestProcessor;

import java.util.HashMap;
import java.util.List;

public class PushServiceUtilsImpl implements IPushServiceUtils {
    private static final String VERSION = ModuleVersion.register("$Id:PushServiceUtilsImpl.java 179026 2016-03-01 05:15:10Z DevAuthorC $");
    

	private final static LogHelper oLog = new LogHelper(PushServiceUtilsImpl.class);

	PushComponent push;

    public PushServiceUtilsImpl() {
    	this(PREngineProvider.getSession().getPushComponent());

    }

    public PushServiceUtilsImpl(PushComponent comp) {
    	push = comp;

	}

	@Override
	public boolean isPushEnabled() {
			// Push counts as enabled only when the session has started push and the configured
			// transport is not an empty string.
			return PREngineProvider.getSession().isPushStarted() && !"".equals(push.getPushSettings().getTransport());
	}

	@Override
	public HashMap<String,String> getPushSettings() {
		PushEngineSettings pes = push.getPushSettings();
        PushRequestProcessor pushRequestProcessor = new PushRequestProcessor();
		HashMap<String,String> settings = new HashMap<String,String>();
        // The current thread comes from ThreadContainer and must be an IPRThread, because the
        // servlet path and requestor are read from it.
        IPRThread currentThread = (IPRThread)ThreadContainer.get();
		settings.put("TRANSPORT",pes.getTransport());
		settings.put("FALLBACK",pes.getFallbackTransport());
		// SERVLET_NAME and SERVLET_PATH both receive the same async servlet path.
		settings.put("SERVLET_NAME",pes.getAsyncServletPath(currentThread));
		settings.put("SERVLET_PATH",pes.getAsyncServletPath(currentThread));
		IPRRequestor requestor = currentThread.getRequestor();
		// An associate requestor reports its main requestor's id; the chosen id is passed through
		// encryptRequestorId before it is stored.
		String requestorID = requestor.isAssociateRequestor()?requestor.getMainRequestorId():requestor.getId();
        settings.put("REQUESTOR_ID", pushRequestProcessor.encryptRequestorId(requestorID));
		
		return settings;
	}

    @Override
	public String subscribe(String aClassName) throws PushServiceException {
	    try {
            // A freshly built, empty settings object means the subscription has no condition; the
            // push service's returned string is passed straight back.
            return push.getPushService().subscribe(aClassName,
                    new SubscriptionSettings.Builder().build());
        } catch (PushException pe) {
            throw new PushServiceException(pe);
        }
	}

	@Override
	public String subscribe(String aClassName, String aConditionName, String aConditionValue) throws PushServiceException {
	    try {
            // The single condition value is wrapped by simpleCondition; the list overload below
            // uses multiValueCondition instead.
            return push.getPushService().subscribe(aClassName,
                    new SubscriptionSettings.Builder().simpleCondition(aConditionName,aConditionValue).build());
        } catch (PushException pe) {
            throw new PushServiceException(pe);
        }
	}

	@Override
	public String subscribe(String aClassName, String aConditionName, List<String> aConditionValues) throws PushServiceException {
        try {
            return push.getPushService().subscribe(aClassName,
                    new SubscriptionSettings.Builder().multiValueCondition(aConditionName,aConditionValues).build());
        } catch (PushException pe) {
            throw new PushServiceException(pe);
        }
	}

	@Override
	public void unsubscribe(String aSubscriptionId) throws PushServiceException {
        try {
            push.getPushService().unsubscribe(aSubscriptionId);
        } catch (PushException pe) {
            throw new PushServiceException(pe);
        }
	}

	@Override
	public final void cleanUpSubscriptions() {
	    

	}

}
