package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMember;

import java.util.UUID;

/**
 * An entry listener class to handle updates to the member alias imaps.
 */
class MemberAliasIMapEntryListener implements EntryAddedListener<UUID, String>,
    EntryUpdatedListener<UUID, String>
{
    /**
     * Registers the file identifier with the module version registry; the field itself is not
     * read.
     */
    private static final String VERSION = ModuleVersion.register("$Id: MemberAliasIMapEntryListener.java $");

    /**
     * {@link LogHelper} for logging relating to this class.
     */
    static final LogHelper oLog = new LogHelper(MemberAliasIMapEntryListener.class);

    /**
     * The membership manager for this node.
     */
    private final HazelcastMembershipManager membershipManager;

    /**
     * Constructor for MemberAliasIMapEntryListener class
     *
     * @param hazelcastMembershipManager membership manager for the node.
     */
    MemberAliasIMapEntryListener(HazelcastMembershipManager hazelcastMembershipManager)
    {
        this.membershipManager = hazelcastMembershipManager;
    }

    /**
     * Invoked upon addition of an entry. When a new record is added to the hzClusterAliasMap,
     * we must ensure that we update the cached Member data on this node. As well as that,
     * we'll notify the member added event listeners.
     *
     * @param aEvent the incoming event
     */
    public void entryAdded(final EntryEvent<UUID, String> aEvent)
    {
        // The member is resolved from the Hazelcast member that fired the event, not from the map
        // key.
        ClusterMember member = membershipManager.getMemberInfoForHzMember(aEvent.getMember());

        String newName = aEvent.getValue();

        // The returned member is reassigned, so the recently-added check below sees the renamed
        // instance.
        member = updateMemberAlias(member, newName);

        // Now we need to notify the membershipListeners that we've added this member
        if (membershipManager.removeRecentlyAddedMember(member))
        {
            // only fire the listener if the member was still pending as recently added
            membershipManager.notifyMembershipListeners(membershipManager.getMembershipListeners(), member, true);
        }
    }

    /**
     * Invoked upon update of an entry. When a record in the hzClusterAliasMap is updated,
     * we must ensure that we update the cached Member data on this node.
     *
     * @param aEvent the incoming event
     */
    public void entryUpdated(final EntryEvent<UUID, String> aEvent)
    {
        // Updates only refresh the cached alias; unlike additions, they never notify membership
        // listeners.
        ClusterMember member = membershipManager.getMemberInfoForHzMember(aEvent.getMember());

        String newName = aEvent.getValue();

        updateMemberAlias(member, newName);
    }

    /**
     * Blank names are ignored, and so is a name equal to the current one, so repeated events cause
     * no cache write and no log lines. The cast assumes every ClusterMember from the manager is a
     * ClusterMemberInfo.
     */
    private ClusterMember updateMemberAlias(ClusterMember member, String newName)
    {
        if(!StringUtils.isBlank(newName))
        {
            // if the name provided is not blank and differs from the member name, we update our records.
            if (member.getName().equals(newName) == false)
            {
                // The old description is captured before setName, otherwise the log would show the
                // new name twice.
                String oldValue = member.toString();

                ((ClusterMemberInfo) member).setName(newName);

                // replace the cached copy
                membershipManager.mClusterMembersCache.put(member.getUUID(), member);

                // Once we've updated, we should log the change
                oLog.infoForced("Updated member detail(s)");
                oLog.infoForced("  Old identifier = " + oldValue);
                oLog.infoForced("  New identifier = " + member);
            }
        }

        return member;
    }
}
