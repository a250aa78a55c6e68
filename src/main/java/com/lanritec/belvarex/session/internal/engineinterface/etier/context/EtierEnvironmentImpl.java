/*
 * Singleton JNDI environment for the enterprise tier. runDiscovery fills the inherited
 * mEnvironment map once: it records the default engine bean name from settings, then the local
 * initial context (null if it cannot be obtained), then the guessed server environment. After that
 * it clears inherited cached state and requests the "Engine" delegate. The method is synchronized
 * and returns at once when the map already has entries, so concurrent or repeated calls do the
 * work only once.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.context.EtierEnvironment;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

public class EtierEnvironmentImpl extends JNDIEnvironment implements EtierEnvironment {
    private static final String VERSION = ModuleVersion.register("$Id: EtierEnvironmentImpl.java 596 2009-10-05 15:57:42Z devuser $");

    private static final LogHelper oLog = new LogHelper(EtierEnvironmentImpl.class);

    /**
     * Created eagerly at class load. The private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final EtierEnvironmentImpl gInstance = new EtierEnvironmentImpl();

    private EtierEnvironmentImpl()
    {}

    public static final EtierEnvironmentImpl getInstance()
    {
        return gInstance;
    }

    @Override
    public synchronized void runDiscovery() {
        // Any existing entry counts as discovery already done, whatever put it there.
        if(mEnvironment.size() > 0) {
            return;
        }

        String defaultBeanName = PREngineProvider.getExec().getSettings().getSetting("initialization/defaultenginebeanname");
        setDefaultEngineBeanName("Enterprise", defaultBeanName);

        // log JNDI context
        String providerURL = null;
        String providerFactory = null;
        String ownName = null;
        Context localContext = null;
        // The factory, URL and namespace name are used only for logging, with "<not specified>"
        // standing in for absent values. A failure of getNameInNamespace alone is ignored.
        try {
            localContext = JNDIUtil.getInitialContext();
            Hashtable env = localContext.getEnvironment();
            providerFactory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
            providerURL = (String) env.get(Context.PROVIDER_URL);
            try {
                ownName = localContext.getNameInNamespace();
            } catch (NamingException e) {}

            if (providerFactory == null || providerFactory.length() == 0) {
                providerFactory = "<not specified>";
            }
            if (providerURL == null || providerURL.length() == 0) {
                providerURL = "<not specified>";
            }
            if (ownName == null || ownName.length() == 0) {
                ownName = "<not specified>";
            }
            oLog.infoForced(StringUtils.concat(0, "Enterprise tier using local JNDI context",
                    "\nfactory = ", providerFactory,
                    "\n    url = ", providerURL,
                    "\n   path = ", ownName));
        } catch (NoInitialContextException e) {
            // no context was found
            oLog.warnForced(StringUtils.concat(0, "Enterprise tier has no local JNDI context",
                    "\nreason: ", e.getMessage()));
            // NoInitialContextException extends NamingException, so its catch must come first to
            // get the warning rather than the error log.
            localContext = null;
        } catch (NamingException e) {
            // a different error happened while retrieving this context
            oLog.error(StringUtils.concat(0, "Enterprise tier error retrieving local JNDI context",
                    "\nfactory = ", providerFactory,
                    "\n    url = ", providerURL,
                    "\n   path = ", ownName), e);
            // Resetting to null keeps a context obtained before a later naming failure from being
            // published.
            localContext = null;
        }
        mEnvironment.put("com.lanritec.jndi_local_context", localContext);
        mEnvironment.put("com.lanritec.ejb.server_environment", guessServerEnvironment());
        clearStringForm();
        clearCaches();

        // getInstance() is this same singleton, so this requests its own "Engine" delegate and
        // discards the result.
        getInstance().getDelegate("Engine");
    }
}
