/*
 * Extends PRAuthorization with operations over access groups and ruleset lists: refreshing and
 * resetting configuration, switching or replacing the active access group, resolving which access
 * group applies to a class, and reporting context flags such as app-centric assembly, clipboard
 * compatibility and timezone conversion. The methods that change access groups or configuration
 * declare checked exceptions for bad rulesets, invalid locales and invalid configuration, so
 * callers must handle these.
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
    public static final String VERSION = ModuleVersion.register("$Id: PegaAuthorization.java 0 2019-10-10 14:59:41Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

    /**
     * Scopes of the ruleset-list hashes kept per access group, and their count.
     */
    public static final int SCOPE_PERSONAL = 0;
    public static final int SCOPE_LOCALIZED = 1;
    public static final int SCOPE_PRODUCTION = 2;
    public static final int SCOPE_APPLICATION = 3;
    /**
     * Equals one more than the highest scope value, so each of the four scope constants is a valid
     * index below it.
     */
    public static final int NUMBER_OF_HASHLEVELS = 4;

    public boolean refresh();

    public boolean setAvoidUpdate(boolean bAvoidUpdate);

    /**
     * Returns the personal ruleset name for the given name.
     */
    public String generatePersonalRuleSetName(String sName);
    
    /**
     * Both overloads take the thread whose active access group is set; the second adds the
     * bNotifyAgent flag.
     */
    public boolean setActiveAccessGroup(PRThread thread, String sActiveAccessGroup) throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;
    public boolean setActiveAccessGroup(PRThread thread, String sActiveAccessGroup, boolean bNotifyAgent) throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;

    public void replaceAccessGroup(PRThread pThread, String accessGroup) throws BadRulesetException, InvalidLocaleException, InvalidConfigurationException;
        
    public List getAccessGroupsForClass(String className);


    boolean isClipboardCompatibilityEnabled();

    /**
     * Besides ruleset and configuration exceptions, this can throw LegacyConfigurationException,
     * which the other access group setters do not declare.
     */
    public void setAvailableAccessGroups(List vAvailableAccessGroups, String userName) throws BadRulesetException, LegacyConfigurationException, InvalidConfigurationException;

    /**
     * Unlike the access group setters, this declares only PRSecurityException among checked
     * exceptions.
     */
    public boolean setRuleSets(PublicAPI thePega, ClipboardPage pgEngineThread, boolean bJustLoggedIn) throws PRSecurityException;

    public void resetUseConfig(ClipboardPage pgUserConfig, ClipboardPage pgNamespaceConfig, ClipboardPage pgExtendByRecord) throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;
    
    /**
     * Gives access to the cache of effective-date lists, which can be cleared fully or for its
     * most recent element, or dumped to a writer.
     */
    public IEffectiveDateListCache getEffectiveDateListCache();


    void resetForAgent(String s, String s1) throws InvalidLocaleException, BadRulesetException, InvalidConfigurationException;
    
    public boolean useStrictPrerequisiteValidation(String ruleset);

    public String determineAccessGroupToUse(PublicAPI thePega, String className);

    public String[] findAvailableAccessGroupInfo(String searchAccessGroup);
    
    /**
     * @return true when the current context is valid for shared entries
     */
    public boolean isValidContextForSharedEntry();

    public boolean isUsingAppCentricAssembly();
    
    /**
     * Switches the mobile specialization on or off.
     */
    public boolean switchMobileSpecialization(boolean turnOn);

    /**
     * @return  true when timezone conversions are disabled for this context of execution
     */
    public boolean isTimezoneConversionDisabled();
}
