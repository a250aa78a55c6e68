/*
 * Declares the authorization operations a requestor context needs beyond PRAuthorization:
 * switching or replacing the active access group on a thread, finding which access group applies
 * to a class, applying rule sets from a clipboard page, and resetting configuration for an
 * operator or an agent. Being an interface, it holds no state and fixes no call order;
 * implementations supply both. The checked exceptions on the access-group methods warn callers
 * that a switch can fail on locale, ruleset or configuration problems.
 */
package com.lanritec.belvarex.priv.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface PegaAuthorization extends PRAuthorization {
    /**
     * The register call runs once, when the interface is initialized, not once per implementing
     * instance.
     */
    String VERSION = ModuleVersion.register("$Id: PegaAuthorization.java 89183 2014-05-13 12:26:01Z AlexMorgan $");


    boolean refresh();

    boolean setAvoidUpdate(boolean avoidUpdate);

    String generatePersonalRuleSetName(String operatorId);

    boolean setActiveAccessGroup(PRThread thread, String accessGroup)
            throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;

    /**
     * Overload with an extra force flag; it declares the same three failures as the two-argument
     * form.
     */
    boolean setActiveAccessGroup(PRThread thread, String accessGroup, boolean force)
            throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;

    void replaceAccessGroup(PRThread thread, String accessGroup)
            throws BadRulesetException, InvalidLocaleException, InvalidConfigurationException;

    /**
     * Returns a raw List, so element types are not checked at compile time and callers must cast.
     */
    List getAccessGroupsForClass(String className);

    boolean isClipboardCompatibilityEnabled();

    /**
     * Takes a raw List plus a default group, and adds LegacyConfigurationException to the failures
     * the other access-group methods declare.
     */
    void setAvailableAccessGroups(List accessGroups, String defaultAccessGroup)
            throws BadRulesetException, LegacyConfigurationException, InvalidConfigurationException;

    boolean setRuleSets(PublicAPI tools, ClipboardPage page, boolean reset)
            throws PRSecurityException;

    void resetUseConfig(ClipboardPage operatorPage, ClipboardPage accessGroupPage, ClipboardPage requestorPage)
            throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;

    IEffectiveDateListCache getEffectiveDateListCache();

    void resetForAgent(String agentName, String accessGroup)
            throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;

    String determineAccessGroupToUse(PublicAPI tools, String className);

    boolean useStrictPrerequisiteValidation(String ruleSetName);

    String[] findAvailableAccessGroupInfo(String accessGroup);

    boolean isValidContextForSharedEntry();

    boolean isUsingAppCentricAssembly();

    boolean switchMobileSpecialization(boolean enable);

    boolean isTimezoneConversionDisabled();
}
