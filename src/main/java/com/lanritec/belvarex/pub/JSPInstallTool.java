package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

/**
 * Singleton giving reflective access to a few BelvaRex engine operations, so that callers need no direct
 * reference to the engine's internal classes.
 */
public class JSPInstallTool
{
    /**
     * Version marker string kept in the class; nothing here reads it.
     */
    private static final String VERSION = "$Id: JSPInstallTool.java 0 2024-03-15 20:51:47Z - $";
    
    private static JSPInstallTool mInstance = null;
    
    private JSPInstallTool() {
    }
    
    /**
     * Lazily creates the single instance on first call and hands back the same one afterwards.
     */
    public static JSPInstallTool getInstance() {
        if (mInstance == null) {
            mInstance = new JSPInstallTool();
        }
        return mInstance;
    }
    
    private Object invoke(String aClass, String aMethod) {
        return invoke(aClass, aMethod, null);
    }

    /**
     * Overload for a no-argument call on aSourceObject; a null source is passed for static methods
     * such as those used by getBuildName.
     */
    private Object invoke(String aClass, String aMethod, Object aSourceObject) {
        return invoke(aClass, aMethod, new Class[0], new Object[0], aSourceObject);
    }

    // argClasses and argValues are not used; the target method is always invoked without arguments
    private Object invoke(String aClass, String aMethod, Class[] argClasses, Object[] argValues, Object aSourceObject) {
        // The descriptor row holds the target class name with BelvaRex.class, and the method row
        // declares an empty parameter list, so only no-argument methods can be reached.
        Object[][] descriptor = { { aClass, BelvaRex.class }, { aMethod, new Class[0] } };
        return AppServerBridgeToPega.invokeMethod(descriptor, 0, aSourceObject, new Object[0]);
    }
    
    /**
     * Each step feeds the next: the session from the engine provider is the target for
     * getEtierEnvironment, and that result is the target for runDiscovery.
     */
    public void runDiscovery() {
      Object aSession = invoke("PREngineProvider", "getSession");
      Object aEtierEnvironment = invoke("PRSessionProvider", "getEtierEnvironment",  aSession);
      invoke("EtierEnvironment", "runDiscovery", aEtierEnvironment);
    }
    
    /**
     * The cast assumes the reflected getBuildName returns a String.
     */
    public String getBuildName() {
        return (String) invoke("BuildInfo", "getBuildName");
    }
    
}
