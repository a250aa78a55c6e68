package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.exec.external.util.toggle.ToggleController;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Implements the ToggleController interface delegating to an appropriate
 * ToggleManager.
 */
public class ToggleControllerImpl implements ToggleController {
    private static final String VERSION = ModuleVersion
            .register("$Id: ToggleControllerImpl.java 207693 2016-08-11 23:17:59Z JordanSample $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(ToggleControllerImpl.class);

    /**
     * The instance is built during class initialization, so the first call to getInstance triggers
     * loading every toggle from the database and reading the command line overrides.
     */
    private static final ToggleControllerImpl gInstance = new ToggleControllerImpl();

    private ToggleDAO mToggleDAO = null;
    private ToggleManager mToggleManager = null;

    /**
     * Returns the shared instance of this singleton.
     *
     * @return The singleton instance of this class.
     */
    public static ToggleController getInstance() {
        return gInstance;
    }

    /**
     * builds the Toggles DAO and Manager
     */
    ToggleControllerImpl() {
        // The DAO must exist before the manager, because the manager's constructor loads the whole
        // toggle cache through it.
        mToggleDAO = new ToggleDAOImpl();
        mToggleManager = new ToggleManagerImpl(mToggleDAO);
        oLog.infoForced("Toggle Controller initialization complete");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec
     * .belvarex.exec.external.util.toggle.ToggleController.isEnabled(java.lang.
     * String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isEnabled(String toggleType, String toggleName, String operatorId, String accessGroup) {
        return mToggleManager.isEnabled(toggleType, toggleName, operatorId, accessGroup);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec
     * .belvarex.exec.external.util.toggle.ToggleController.isEnabled(java.
     * lang.String, java.lang.String)
     */
    @Override
    public boolean isEnabled(String toggleType, String toggleName) {
        // Passing null operator and access group asks for the toggle's general value, with no
        // operator or access group specific override applied.
        return mToggleManager.isEnabled(toggleType, toggleName, null, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.exec.external.util.toggle.ToggleController#
     * loadToggle(java.lang.String, java.lang.String)
     */
    @Override
    public boolean loadToggle(String pzInsKey, String toggleKey) {
        // Refreshes one cached toggle from the database; returns false when no instance exists any
        // more and the toggle was dropped from the cache.
        return mToggleManager.loadToggle(pzInsKey, toggleKey);
    }
}
