/*
 * Answers class-access and property-security questions for a requestor. hasAccess asks the
 * requestor's PRAuthorization about the base class and then each other listed class, denying on
 * the first refusal or on a PRSecurityException. The property checks ask the ABAC engine from the
 * same authorization and answer false when there is none.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.SecurityPolicyService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.security.ABACSecurityPolicyEngine;

/**
 * Class access and property security of report sources for a requestor. Access codes are those
 * of PRAuthorization (ACCESS_MODIFY for an insert target, ACCESS_SEARCH for report sources).
 * Property security is the ABAC policy engine's: a secured property counts as encrypted; an
 * obfuscated one is secured for display only (maskable when obfuscation counts, not otherwise).
 */
class DefaultSecurityPolicyService implements SecurityPolicyService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(DefaultSecurityPolicyService.class);

    private static final String DISPLAY_ACTION = "normal";

    /** Access is granted only when the requestor may reach the base class and every other class. */
    @Override
    public boolean hasAccess(String baseClass, Iterable<String> allClasses, int accessMode, PRThread requestor) {
        // The requestor is dereferenced without a null check.
        PRAuthorization authorization = requestor.getAuthorization();
        try {
            // A null base class skips its own check, leaving only the listed classes.
            if (baseClass != null && !authorization.haveAccess(null, baseClass, accessMode, null)) {
                return false;
            }
            for (String className : allClasses) {
                // Nulls and the base class itself are skipped, so the base class is not checked
                // twice. Example: base A with [A, B] checks A, then B.
                if (className != null && !className.equals(baseClass)
                        && !authorization.haveAccess(null, className, accessMode, null)) {
                    return false;
                }
            }
            return true;
        } catch (PRSecurityException e) {
            oLog.error(e, "Access check failed for class " + baseClass);
            return false;
        }
    }

    @Override
    public boolean isPropertyEncrypted(String className, String propertyName, PRThread requestor) {
        ABACSecurityPolicyEngine engine = requestor.getAuthorization().getABACSecurityPolicyEngine();
        return engine != null && engine.isPropertySecured(className, propertyName, requestor.getPublicAPI());
    }

    @Override
    public boolean isPropertyObFuscated(String className, String propertyName, PRThread requestor) {
        ABACSecurityPolicyEngine engine = requestor.getAuthorization().getABACSecurityPolicyEngine();
        // True only when the property is maskable for the display action under the call with the
        // extra true argument, but not under the plain maskable check.
        return engine != null
                && engine.isPropertyMaskable(className, propertyName, DISPLAY_ACTION, requestor.getPublicAPI(), true)
                && !engine.isPropertyMaskable(className, propertyName, requestor.getPublicAPI());
    }
}
