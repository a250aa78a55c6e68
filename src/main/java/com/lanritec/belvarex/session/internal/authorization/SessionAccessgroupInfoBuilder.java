/*
 * Collects access group entries into three parallel lists and hands them, with the chosen default
 * group, to SessionAccessgroupInfo. Each addEntry appends to all three lists at once, which keeps
 * index i of every list describing one access group.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SessionAccessgroupInfoBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:  $");
    private String                   mDefaultAccessGroup;

    private List<String>             mAvailableAccessGroups;
    
    private List<String>             mDefaultAliasList;
    
    private List<String>             mAliasNames;
    
    
    private static final String APPNAME_REGEX_PATTERN = "[._A-Za-z0-9]*"; // Application name
    
    private static final String NON_ALPHANUMERIC_REGEX_PATTERN = "[^A-Za-z0-9]";

    public SessionAccessgroupInfoBuilder ()
    {
        mAvailableAccessGroups = new ArrayList<String>();
        mDefaultAliasList = new ArrayList<String>();
        mAliasNames = new ArrayList<String>();
    }

    protected SessionAccessgroupInfoBuilder addEntry (String sAccessGroupName, String productAlias, String defaultAlias)
    {
        mAvailableAccessGroups.add(sAccessGroupName);
        mAliasNames.add(productAlias);
        // Only the default alias is sanitized; the product alias is stored exactly as given.
        mDefaultAliasList.add(sanitizeAppNameForAlias(defaultAlias));
        return this;
    }

    protected SessionAccessgroupInfoBuilder setDefaultEntry (String mDefaultAccessGroup)
    {
        this.mDefaultAccessGroup = mDefaultAccessGroup;
        return this;
    }

    protected SessionAccessgroupInfo build ()
    {
        // The built object wraps these same lists, so entries added to this builder after build
        // also appear in it.
        return new SessionAccessgroupInfo(mDefaultAccessGroup, mAvailableAccessGroups, mAliasNames, mDefaultAliasList);
    }

    private String sanitizeAppNameForAlias (String appName) {
        // Names made only of letters, digits, dots and underscores are kept as they are, and any
        // other name is first Base64 encoded from its UTF-8 bytes. Every non-alphanumeric
        // character is then dropped, e.g. My.App_1 becomes MyApp1, and Base64 padding, plus signs
        // and slashes vanish.
        if(!appName.matches(APPNAME_REGEX_PATTERN)) {
            appName = Base64.getEncoder().encodeToString(appName.getBytes(StandardCharsets.UTF_8));
        }
        return appName.replaceAll(NON_ALPHANUMERIC_REGEX_PATTERN, "");
    }
}
