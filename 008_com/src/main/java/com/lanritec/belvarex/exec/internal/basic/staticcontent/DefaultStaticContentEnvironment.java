/*
 * Supplies the static-content environment: it passes three fixed file URL roots to the calculator
 * base class and reads the "http/enforceabsoluteurl" engine setting, defaulting to false, once per
 * instance. The conclusion cache is looked up from the engine on every call and is not stored.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DefaultStaticContentEnvironment
        extends StaticContentEnvironmentCalculator
{
    private static final String VERSION =
            ModuleVersion.register("$Id: DefaultStaticContentEnvironment.java 154216 2015-09-17 16:49:58Z JohnSmith $");
    
    private static final LogHelper oLog =
            new LogHelper(DefaultStaticContentEnvironment.class);

    private final boolean enforceAbsoluteURL = PREngineProvider.getExec().getSettings().getAsBoolean("http/enforceabsoluteurl", false);

    
    public DefaultStaticContentEnvironment()
    {
        super("file://web:/",
                "file://default:/",
                "file://llc:/LLC/");
        
        // Field initializers run after super() returns and before this body, so the flag is
        // already read here and is logged only when it is true.
        if (enforceAbsoluteURL) {
            oLog.info("Generate absolute URLs in Static tag (prconfig.xml): %s", enforceAbsoluteURL);
        }
    }

    @Override
    public boolean isAbsoluteURLEnforced() {
        return enforceAbsoluteURL;
    }

    public ConclusionCache getConclusionCache()
    {
        return PREngineProvider.getExec().getConclusionCache();
    }

}
