/*
 * Gives one shared entry point to the push engine. The service, lifecycle and monitor statistics
 * are all taken from the PushServerFactory.INSTANCE singleton at each call, and the settings come
 * from the DefaultPushSettings singleton.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushLifecycle;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;

public class PushComponentProvider implements PushComponent {

    private static final String VERSION = ModuleVersion.register("$Id: PushComponentProvider.java 202275 2016-07-07 09:53:08Z devuser $");

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance
     * getInstance can return.
     */
    private static PushComponentProvider gInstance = new PushComponentProvider();
    /**
     * Singleton implementation
     */
    private PushComponentProvider(){}

    public static PushComponent getInstance(){
        return gInstance;
    }

    @Override
    public PushService getPushService() throws PushException {

        // Any PushException from the factory passes straight to the caller.
        return PushServerFactory.INSTANCE.getService();
    }

    @Override
    public PushLifecycle getPushLifecycle() throws PushException {
        return PushServerFactory.INSTANCE.getLifecycle();
    }

    @Override
    public PushEngineSettings getPushSettings() {
        return   DefaultPushSettings.getInstance();
    }

    @Override
    public PushServerMonitorStatistics getMonitorStatistics() throws PushException {
return PushServerFactory.INSTANCE.getMonitorStatistics();
    }

}
