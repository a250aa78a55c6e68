/*
 * Holds a session's access groups as three index-aligned lists, where entry i pairs an access
 * group with its product alias and its default alias, plus the name of the default access group.
 * Lookups map an alias back to its group and find the alias for the default group, and the lists
 * are exposed only through unmodifiable views.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionAccessgroupInfo
{
    private static final String VERSION = ModuleVersion.register("$Id:  $");

    private volatile String           mDefaultAccessGroup;

    private List<String>              mAvailableAccessGroups;
    
    private List<String>              mDefaultAliasList;
    
    private List<String>              mAliasNames;
    

    public SessionAccessgroupInfo () {
        // The no-argument form leaves the default group null, so getDefaultAlias on it gets index
        // -1 and throws.
        mAvailableAccessGroups = Collections.unmodifiableList(new ArrayList<String>());
        mDefaultAliasList = Collections.unmodifiableList(new ArrayList<String>());
        mAliasNames = Collections.unmodifiableList(new ArrayList<String>());
    }
    
    public SessionAccessgroupInfo (String aDefaultAccessGroup, List<String> aAvailableAccessGroups,
                                      List<String> aAliasNames, List<String> aDefaultAliasList)
    {
        mDefaultAccessGroup = aDefaultAccessGroup;
        // These are read-only views over the caller's lists rather than copies, so the lists must
        // stay index-aligned and unchanged after construction.
        mAvailableAccessGroups = Collections.unmodifiableList(aAvailableAccessGroups);
        mAliasNames = Collections.unmodifiableList(aAliasNames);
        mDefaultAliasList = Collections.unmodifiableList(aDefaultAliasList);
    }

    public String getAccessgroupForAlias (String aAlias) {
        if(!StringUtils.isBlank(aAlias)) {
            // Product aliases are checked before default aliases: if alias X is the product alias
            // at index 2 and the default alias at index 0, the group at index 2 is returned. A
            // blank or unmatched alias gives null.
            for(int i=0;i< mAliasNames.size();i++) {
                if(aAlias.equals(mAliasNames.get(i))) {
                    return mAvailableAccessGroups.get(i);
                }
            }
            for(int i=0;i< mDefaultAliasList.size();i++) {
                if(mDefaultAliasList.get(i).equals(aAlias)) {
                    return mAvailableAccessGroups.get(i);
                }
            }
        }
        return null;
    }
    
    public String getDefaultAlias () {
        // A non-blank product alias is preferred; otherwise the sanitized default alias at the
        // same index is returned.
        int index = mAvailableAccessGroups.indexOf(mDefaultAccessGroup);
        if(index>=0) {
            if(!StringUtils.isBlank(mAliasNames.get(index))) {
                return mAliasNames.get(index);
            }
            return mDefaultAliasList.get(index);
        } else {
            throw new PRRuntimeException ("Unbale to find application for default Accessgroup, '" +
                    mDefaultAccessGroup +
                    "' ");
        }
    }

    public String getDefaultAccessgroup ()
    {
        return mDefaultAccessGroup;
    }
    
    public List<String> getAvailableAccessGroups ()
    {
        return mAvailableAccessGroups;
    }
}
