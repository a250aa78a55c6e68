/*
 * Chooses and holds the storage back end that passivated data is written to. The constructor reads
 * the storage option from settings, falls back to DATABASE for unknown values and rejects
 * EMBEDDED. getInstance lazily builds one shared instance through the private constructor, which
 * also creates the storage object through initPassivationStorage. CUSTOM storage is loaded by
 * class name through reflection and wrapped in an adapter, with filesystem storage as the fallback
 * whenever that fails. A setter meant for JUnit swaps the option and rebuilds the storage.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.session.CustomPassivationMechanism;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPassivationStorageManager;
import com.lanritec.belvarex.session.external.mgmt.PassivationStorage;

import java.security.AccessController;
import java.util.Objects;

public class PassivationStorageManager implements IPassivationStorageManager {

    private static final String VERSION = ModuleVersion.register("$Id: PassivationStorageManager.java 154359 2015-09-18 15:16:22Z UserFoxtrot $");
    
    static final LogHelper oLog = new LogHelper(PassivationStorageManager.class);

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static IPassivationStorageManager gInstance = null;

    private PassivationStorageOption passivationStorageOption;

    private PassivationStorage oPassivationStorage;

    protected PassivationStorageManager(Settings settings) {
        // The value is upper-cased before matching, so "filesystem" or "Custom" select the same
        // option as their enum names; with no setting, the DATABASE name is used.
        String storageSetting = settings.getSetting("initialization/persistrequestor/storage", PassivationStorageOption.DATABASE.name());

        try {
            passivationStorageOption = PassivationStorageOption.valueOf(storageSetting.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            oLog.infoForced("Unrecognized passivation storage option specified: <" + storageSetting + ">. Passivated data will be written to the database.");
            passivationStorageOption = PassivationStorageOption.DATABASE;
        }

        // EMBEDDED parses as a valid name but is rejected here, so construction fails instead of
        // carrying on with some other storage.
        if (PassivationStorageOption.EMBEDDED.equals(passivationStorageOption)) {
            throw new UnsupportedOperationException("Passivation to embedded storage is not currently supported.");
        }
    }

    /**
     * Only this constructor creates the storage; an instance made through the protected
     * constructor keeps a null storage until setPassivationStorageOptionForJUnitOnly calls
     * initPassivationStorage.
     */
    private PassivationStorageManager() {
        this(PREngineProvider.getExec().getSettings());

        oPassivationStorage = initPassivationStorage();
    }
    
    /**
     * Returns the shared passivation storage manager, creating it on first use.
     * 
     * @return passivation storage manager
     */
    public static final IPassivationStorageManager getInstance() {
        if(Objects.isNull(gInstance)) {
            gInstance = new PassivationStorageManager();
        }
        return gInstance;
    }

    /**
     * Creates the passivation storage for the current storage option; also used when
     * setPassivationStorageOptionForJUnitOnly() changes the option.
     */
    private PassivationStorage initPassivationStorage() {
        switch (passivationStorageOption) {
            case DATABASE:
                return new DatabaseStorage();
            case FILESYSTEM:
                return new FilesystemStorage();
            case CUSTOM:
                PassivationStorage customStorage = null;

                try {
                    // With no security manager the custom class is loaded directly; otherwise
                    // loading runs inside AccessController.doPrivileged through a closure built on
                    // this manager.
                    if (System.getSecurityManager() == null) {
                        customStorage = _init_customStorage();
                    } else {
                        customStorage = (PassivationStorage) AccessController.doPrivileged(new PassivationStorageManagerClosure(this));
                    }
                } catch (Exception e) {
                    oLog.error("Unable to initialize custom storage", e);
                }

                if (customStorage != null) {
                    return customStorage;
                } else {
                    oLog.error("Falling back to filesystem storage");
                    return new FilesystemStorage();
                }
            // Any option without its own case above gets filesystem storage.
            default:
                return new FilesystemStorage();
        }
    }

    PassivationStorage _init_customStorage() throws Exception {
        String customClassName = PREngineProvider.getExec().getSettings().getSetting("initialization/persistrequestor/storage/custom/class");

        // Each failure below is logged and ends in a null return; exceptions other than the three
        // caught here propagate to the catch in initPassivationStorage.
        if (customClassName != null) {
            try {               
                Class customClass = Class.forName(customClassName);
                Object customObject = customClass.newInstance();
                // Only a CustomPassivationMechanism is accepted; it is wrapped in an adapter that
                // acts as the PassivationStorage, and the adapter, not the raw object, is
                // subscribed to ShutdownEvent on the EventBus.
                if (customObject instanceof CustomPassivationMechanism) {
                    CustomPassivationMechanismStorageAdapter adapter = new CustomPassivationMechanismStorageAdapter((CustomPassivationMechanism) customObject);
                    // Register EventBus subscriber for system shutdown events
                    EventBus.subscribe(ShutdownEvent.class, adapter);
                    return adapter;
                } else {
                    oLog.error("Custom passivation object must be of type com.lanritec.belvarex.pub.session.CustomPassivationMechanism");
                }
            } catch (ClassNotFoundException e) {
                oLog.error("Could not load custom passivation class: " + customClassName);
            } catch (InstantiationException e) {
                oLog.error("Could not create custom passivation object of type " + customClassName);
            } catch (IllegalAccessException e) {
                oLog.error("Could not create custom passivation object of type " + customClassName);
            }
        } else {
            oLog.error("You must specify a value for initialization/persistrequestor/storage/custom/class in order to use the custom passivation mode");
        }

        return null;
    }

    @Override
    public PassivationStorage getPassivationStorage() {
        return oPassivationStorage;
    }

    @Override
    public final PassivationStorageOption getPassivationStorageOption() {
        return passivationStorageOption;
    }

    @Override
    public void writeStartupMessage() {
        switch (passivationStorageOption) {
            case DATABASE:
                oLog.infoForced("Passivation data will be written to database.");
                break;
            case CUSTOM:
                oLog.infoForced("Passivation data will be written using a custom scheme");
                break;

            case FILESYSTEM:
                // Unlike the other options, the filesystem message uses info rather than
                // infoForced, and it adds " (using nio)" when FilesystemStorage.gUseNIO is set.
                oLog.info(StringUtils.concat(0, "Passivation data will be written to file", FilesystemStorage.gUseNIO ? " (using nio)" : "", "."));
                break;

            default:
                // Do nothing
        }
    }

    @Override
    public synchronized void setPassivationStorageOptionForJUnitOnly(PassivationStorageOption newStorageOption) {
        // DATABASE and FILESYSTEM rebuild the storage only when the option actually changes, while
        // CUSTOM always rebuilds it and so loads the custom class again on every call; any other
        // option throws.
        switch (newStorageOption) {
        case DATABASE:
            // if different from current passivation option
            if (!passivationStorageOption.equals(PassivationStorageOption.DATABASE)) {
                passivationStorageOption = PassivationStorageOption.DATABASE;
                oPassivationStorage = initPassivationStorage();
                oLog.infoForced("Setting passivation storage to DATABASE for JUnits");
            }

            break;
        case CUSTOM:
            passivationStorageOption = PassivationStorageOption.CUSTOM;
            oPassivationStorage = initPassivationStorage();
            oLog.infoForced("Setting passivation storage to CUSTOM for JUnits");
            break;
        case FILESYSTEM:
            // if different from current passivation option
            if (!passivationStorageOption.equals(PassivationStorageOption.FILESYSTEM)) {
                passivationStorageOption = PassivationStorageOption.FILESYSTEM;
                oPassivationStorage = initPassivationStorage();
                oLog.infoForced("Setting passivation storage to FILESYSTEM for JUnits");
            }

            break;
        default:
            throw new UnsupportedOperationException("JUnit switch to " + newStorageOption + " storage is not currently supported.");
        }
    }
}
