package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;

/**
 * Process subclasses determine Process.xml details for each of
 * the processes supported by Pega Platform.
 */
public class Process extends BaseProcessor {
    /**
     * The log helper is private to this class.
     */
    private static final LogHelper oLog = new LogHelper(Process.class);

    /**
     * Sets no format set or feature map, so this class tracks only usage under the process
     * category.
     */
    public Process(String name) {
        super(name,ComponentStore.ComponentCategory.PROCESS);
    }

    @Override
    public boolean isProcess() {
        return true;
    }
}
