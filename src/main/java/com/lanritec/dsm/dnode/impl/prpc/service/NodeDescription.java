/*
 * Holds the id, host address and last pulse time of one node, read from a status page by fromPage.
 * The id is lower-cased, the port is cut from the cluster address, and a missing pulse time
 * becomes the epoch. The object is immutable once built.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;

/**
 * A node as System-Status-Nodes records it: its id (lower case, as the node map is keyed), the host part of its
 * cluster address and the time of its last pulse.
 */
public class NodeDescription {

    private final String prpcId;
    private final String address;
    private final Date lastPulseTime;

    /**
     * Package-private, so code outside the package builds instances only through fromPage.
     */
    NodeDescription(String prpcId, String address, Date lastPulseTime) {
        this.prpcId = prpcId;
        this.address = address;
        this.lastPulseTime = lastPulseTime;
    }

    /**
     * Reads a System-Status-Nodes page; a node that never pulsed counts as having pulsed at the epoch, so that any
     * record that did pulse is newer.
     */
    public static NodeDescription fromPage(ClipboardPage node) {
        String id = node.getStringIfPresent("pySysNodeID");
        String clusterAddress = node.getStringIfPresent("pyClusterAddress");
        // The cluster address is host:port; the port is not part of the node's address. A node that is no cluster
        // member has no address.
        String address = clusterAddress;
        if (clusterAddress != null && clusterAddress.lastIndexOf(':') > 0) {
            // Cutting at the last colon keeps colons inside the host, so "[::1]:5701" gives
            // "[::1]".
            address = clusterAddress.substring(0, clusterAddress.lastIndexOf(':'));
        }
        Date lastPulse = node.getDate("pyLastPulseDateTime");
        // A null id stays null instead of failing in toLowerCase; new Date(0) is the epoch that
        // the fromPage comment relies on.
        return new NodeDescription(id == null ? null : id.toLowerCase(), address, lastPulse != null ? lastPulse : new Date(0));
    }

    public String getPrpcId() {
        return prpcId;
    }

    public String getAddress() {
        return address;
    }

    public Date getLastPulseTime() {
        return lastPulseTime;
    }

    @Override
    public String toString() {
        // Both null fields print as "null", for example "null@null (last pulse ...)".
        return prpcId + "@" + address + " (last pulse " + lastPulseTime + ")";
    }
}
