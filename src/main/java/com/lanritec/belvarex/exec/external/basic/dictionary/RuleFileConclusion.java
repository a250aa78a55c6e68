/*
 * Lets engine classes read checksums and file details from a rule-file conclusion without
 * depending on execution interfaces. The ACTION_* strings name request kinds for checksums,
 * instance properties, CSS image data and bundle member lists. ConclusionCache exposes matching
 * getRuleFileInfo and getRuleFileChecksum methods that take a rule file class, file name,
 * application name and RulesetList.
 */
package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Map;

/**
 * Simple interface to allow other classes in the engine to get basic information out of rule files without having
 * to pull in execution interfaces ruleset list, used rule names, etc.
 */
public interface RuleFileConclusion extends Conclusion {
    public static final String VERSION = ModuleVersion.register("$Id: RuleFileConclusion.java 113819 2014-11-21 18:46:16Z DevUserG $");
    public static final String ACTION_CHECKSUM = "action_return_checksum";
    public static final String ACTION_INSTANCE_PROPERTIES = "action_return_instance_properties";
    public static final String ACTION_CSSIMAGES_CHECKSUMS = "action_return_css_images_checksums";
    public static final String ACTION_CSSIMAGES_INSTANCESKEYS = "action_return_css_images_instances_keys";
    public static final String ACTION_CSSIMAGES_LIST = "action_return_css_images_list";
    public static final String ACTION_ENFORCE_PARSING_CSSIMAGES_LIST = "action_enforce_parsing_css_images_list";
    public static final String ACTION_BUNDLEMEMBERS_LIST = "action_return_bundle_members_list";
    
    
    /**
     * aRecalculate lets the caller request a new checksum rather than accept a stored one.
     */
    public String getChecksum(String aPropertyName,
                              RulesetList aFullSourceRulesetList,
                              boolean aRecalculate);
    /**
     * Results are written into the caller-supplied aClipboard map instead of being returned.
     */
    public void getRuleFileInfo(String aPropertyName,
                                RulesetList aFullSourceRulesetList,
                                Map aClipboard,
                                boolean aGenerateToInstanceFile);
    public String getClassName();

}
