/*
 * Looks up a javax.sql.DataSource by JNDI name and returns null instead of throwing when there is
 * no context, no name, a naming failure or an object of the wrong type. The public
 * lookupDataSource uses an injected Context if one was given. Otherwise it builds an
 * InitialContext from the override map. validateContext then probes that context and drops it if
 * the probe fails, and the private lookup does the typed lookup. A built context is created anew
 * on every call, while an injected one is reused.
 */
package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Retrieves the DataSource identified by name via JNDI.
 */
class JndiDataSource {
    private static final String VERSION = ModuleVersion.register("$Id:$");           // Standard version generator
    private static final Logger slf4jLog = LoggerFactory.getLogger(JndiDataSource.class);
    /**
     * Only entries whose key starts with junit/bootstrap/jndi/ are used, and they become
     * InitialContext environment entries.
     */
    private final Map<String, String> overrideConfiguration;
    private Context context;

    JndiDataSource() {
        this(new HashMap<String, String>());
    }

    JndiDataSource(Context context) {
        this(new HashMap<String, String>());
        // Set after delegating, so the override map stays empty and getContext is never reached
        // for this instance.
        this.context = context;
    }

    public JndiDataSource(Map<String, String> overrideConfiguration) {
        this.overrideConfiguration = overrideConfiguration;
    }

    public DataSource lookupDataSource(String dataSourceName) {
        Context localContext = context != null ? context : getContext();
        localContext = validateContext(localContext);

        return lookupDataSource(dataSourceName, localContext);
    }

    private Context getContext() {
        Context localContext = null;
        try {
            Hashtable<String, Object> env = new Hashtable<>();
            Iterator<Map.Entry<String, String>> it = overrideConfiguration.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String jkey = entry.getKey();
                if (jkey.startsWith("junit/bootstrap/jndi/")) {
                    // The prefix is stripped: junit/bootstrap/jndi/java.naming.factory.initial
                    // becomes java.naming.factory.initial.
                    env.put(jkey.substring("junit/bootstrap/jndi/".length()), entry.getValue());
                }
            }

            localContext = new InitialContext(env);
        } catch (NamingException ne) {
            // Returning null here makes the public lookup return null.
            slf4jLog.error("Error retrieving JNDI initial context:", ne);
        }

        return localContext;
    }

    private Context validateContext(Context context) {
        Context localContext = context;

        if (localContext != null) {
            try {
                // A context can exist but still be unusable; this cheap call detects that before
                // the lookup.
                localContext.getEnvironment();
            } catch (NamingException e) {
                slf4jLog.warn("No context available even though an initial context exists.");
                localContext = null;
            }
        }

        return localContext;
    }
    
    private DataSource lookupDataSource(String jndiDataSourceName, Context context) {
        Context localContext = context;
        if (localContext == null) {
            return null;
        }

        Object potentialDataSource = null;
        try {
            // A null name skips the lookup and yields null.
            if (jndiDataSourceName != null) {
                potentialDataSource = localContext.lookup(jndiDataSourceName);
                // An object of the wrong type is logged and treated as not found rather than
                // failing at the cast.
                if (potentialDataSource != null && !(potentialDataSource instanceof DataSource)) {
                    slf4jLog.error("JNDI object for " + jndiDataSourceName +
                            " is not a DataSource, but a " + potentialDataSource.getClass().getName());
                    potentialDataSource = null;
                }
            }
        } catch (NoInitialContextException e) {
            // This catch comes before its NamingException superclass, so a missing provider is
            // logged as a warning, not an error.
            slf4jLog.warn("No intiail context to obtain DataSource for " + jndiDataSourceName + ";" +
                    " " + e.toString());
        } catch (NamingException nEx) {
            slf4jLog.error("Unable to obtain DataSource for "+ jndiDataSourceName + ";" +
                    " " + nEx.toString());
        }

        return (potentialDataSource != null) ? (DataSource)potentialDataSource : null;
    }
}
