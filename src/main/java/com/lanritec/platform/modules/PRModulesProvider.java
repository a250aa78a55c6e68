/*
 * Holds one process-wide ModulesBridge, made by loading an implementation class by name.
 * initialize must run before get, which returns null until then.
 */
package com.lanritec.platform.modules;

public class PRModulesProvider {

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    /**
     * Volatile so that a bridge assigned by initialize on one thread is seen by get on other
     * threads.
     */
    private static volatile ModulesBridge modulesBridge = null;

    public static void initialize() {
        try {
            Class<?> clazz = Class.forName("com.lanritec.platform.modules.internal.ModulesBridgeImpl");
            modulesBridge = (ModulesBridge)clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException |  IllegalAccessException e) {
            throw new RuntimeException("Unable to create modules provider", e);
        }

    }

    public static ModulesBridge get() {
        return modulesBridge;
    }

}
