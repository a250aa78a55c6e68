/*
 * Gives engine modules access to execution services: settings, crypto, system settings and
 * date-time utilities come from their singletons, while each conclusions-loader getter builds a
 * new loader on every call. Every loader receives a method reference to getThreadLessDatabase
 * rather than a database, so a database is created only when the loader invokes it, and again on
 * each invocation. The property-info loaders differ only in the prefix pattern they pass: "PX%",
 * "PY%" or "PZ%".
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.internal.basic.SystemSettingsImpl;
import com.lanritec.belvarex.exec.internal.basic.config.SettingsImpl;
import com.lanritec.belvarex.exec.internal.basic.dictionary.AccessInfoConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ClassInfoConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.FieldValueConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.OverrideConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.PropertyInfoConclusionsLoader;
import com.lanritec.belvarex.exec.internal.basic.dictionary.RuleFileBinaryConclusionLoader;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.ConfigurationException;

public class PRExecProviderForModulesImpl implements PRExecProviderForModules
{

    private static final String VERSION = "$Id:$";

    /**
     * Shared by all instances; only getThreadLessDatabase writes to it.
     */
    private static LogHelper oLog =  new LogHelper(PRExecProviderForModulesImpl.class);

    /**
     * The PRExecProvider.
     */
    private final PRExecProvider execProvider;

    /**
     * Constructs a PRExecProviderForModulesImpl
     * @param execProvider.  Parent object must be provided so its methods can be called for
     *                       actual provision.
     */
    public PRExecProviderForModulesImpl(PRExecProvider execProvider)
    {
        // Stored for the parent provider; the getters shown here reach their services through
        // singletons and PREngineProvider rather than through this field.
        this.execProvider = execProvider;
    }

    public Settings getSettings()
    {
        return SettingsImpl.getInstance();
    }

    public IPRCrypto getCrypto()
    {
        return com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl.getInstance();
    }

    public SystemSettings getSystemSettings()
    {
        return SystemSettingsImpl.getInstance();
    }

    public PRDateTimeUtils getDateTimeUtils()
    {
        // The cast is checked at run time, so getInstance must return an object that implements
        // PRDateTimeUtils.
        return (PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance();
    }

    public ConclusionsLoader getFieldValueConclusionsLoader()
    {
        // A new loader is returned per call, so callers that want to reuse loaded conclusions must
        // keep the instance themselves.
        ConclusionsLoader fvcLoader = new FieldValueConclusionsLoader(this::getThreadLessDatabase);
        return fvcLoader;
    }

    public ConclusionsLoader getOverrideConclusionsLoader()
    {
        ConclusionsLoader ovrl = new OverrideConclusionsLoader(this::getThreadLessDatabase);
        return ovrl;
    }

    public ConclusionsLoader getPxPropertyInfoConclusionsLoader()
    {
        // The pattern string is the only difference from the PY and PZ variants below.
        ConclusionsLoader pil = new PropertyInfoConclusionsLoader(this::getThreadLessDatabase, "PX%");
        return pil;
    }

    public ConclusionsLoader getPyPropertyInfoConclusionsLoader()
    {
        ConclusionsLoader pil = new PropertyInfoConclusionsLoader(this::getThreadLessDatabase, "PY%");
        return pil;
    }

    public ConclusionsLoader getPzPropertyInfoConclusionsLoader()
    {
        ConclusionsLoader pil = new PropertyInfoConclusionsLoader(this::getThreadLessDatabase, "PZ%");
        return pil;
    }

    public ConclusionsLoader getClassInfoConclusionsLoader()
    {
        ConclusionsLoader cicl = new ClassInfoConclusionsLoader(this::getThreadLessDatabase);
        return cicl;
    }

    public ConclusionsLoader getRuleFileBinaryConclusionsLoader()
    {
        // Declared as the concrete loader type but returned as ConclusionsLoader, like the other
        // getters.
        RuleFileBinaryConclusionLoader rfbpl = new RuleFileBinaryConclusionLoader(this::getThreadLessDatabase);
        return rfbpl;
    }

    public ConclusionsLoader getAccessInfoConclusionsLoader() {
        // Also passes -1 as its second argument, alongside the database reference.
        ConclusionsLoader aicl = new AccessInfoConclusionsLoader(this::getThreadLessDatabase,-1);
        return aicl;
    }

    private EngineDatabase getThreadLessDatabase()
    {
        EngineDatabase eDb = null;
        try {
            if (oLog.isDebugEnabled()) {
                oLog.debug("About to create database without thread for conclusions loaders");
            }
            // Passes null as the thread, hence a database without a thread; the result is cast to
            // EngineDatabase.
            eDb = (EngineDatabase)PREngineProvider.getData().ctorDatabaseImpl(null);
        } catch (ConfigurationException e) {
            // The exception is logged and not rethrown, so callers, and loaders through their
            // method reference, receive null when configuration fails.
            oLog.error("Unable to create new database. "+e);
        }
        return eDb;
    }
}
