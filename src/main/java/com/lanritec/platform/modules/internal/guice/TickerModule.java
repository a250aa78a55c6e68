/*
 * Selects the coarse ticker manager from the tier flag: the real manager on the web tier and the
 * no-op one elsewhere. It then supplies the named settings the ticker code injects: an update
 * period of one second, whether the system ticker is always used, and the custom tickers.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.ticker.CoarseTickerManager;
import com.lanritec.platform.ticker.CoarseTickerManagerImpl;
import com.lanritec.platform.ticker.CustomIntervalTicker;
import com.lanritec.platform.ticker.NoneManagerImpl;
import com.lanritec.platform.ticker.TickerStrategy;
import com.lanritec.platform.ticker.TickerStrategyImpl;
import com.lanritec.platform.ticker.UpdatableTicker;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

public class TickerModule extends AbstractModule {
	@SuppressWarnings({ "unused" })
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final int INTERVAL = 1;
	/**
	 * Fixed by the constructor; it decides both the manager binding and the UseSystemTickerAlways
	 * value, so the two always agree.
	 */
	private boolean webTier;
	
	public TickerModule(boolean webTier) {
		this.webTier = webTier;
	}
    
	@Override
	protected void configure() {
	    if (webTier) {
	        bind(CoarseTickerManager.class).to(CoarseTickerManagerImpl.class).in(Scopes.SINGLETON);
        } else {
	        bind(CoarseTickerManager.class).to(NoneManagerImpl.class).in(Scopes.SINGLETON);
        }
	    bind(TickerStrategy.class).to(TickerStrategyImpl.class).in(Scopes.SINGLETON);
	}
	
	/**
	 * Read together with the time unit below: INTERVAL 1 with SECONDS gives one update per second.
	 * The int constant widens to long.
	 */
	@Provides @Named("CoarseTickerUpdateInterval")
	public long getTickerUpdateInterval() {
		return INTERVAL;
	}
	
	@Provides @Named("CoarseTickerUpdateTimeUnit")
	public TimeUnit getTickerUpdateTimeUnit() {
		return TimeUnit.SECONDS;
	}

    /**
     * True exactly when the no-op manager is bound, that is, off the web tier.
     */
    @Provides @Named("UseSystemTickerAlways")
    public boolean isUseSystemTickerAlways() {
        return !webTier;
    }

    /**
     * Unscoped provider, so values() is called again for each injection.
     */
    @Provides @Named("CustomTickers")
    public UpdatableTicker[] getCustomTickers() {
        return CustomIntervalTicker.values();
    }
}
