package com.lanritec.dsm.dnode.impl.prpc.service;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holder class for the node UUID.
 * <p>
 * The node unique ID is a hexadecimal string without hyphens; this class caches it and can convert it to a
 * {@link java.util.UUID} by inserting the hyphens between the byte groupings.
 */
final class PrpcNodeId {

    private static final LogHelper log = new LogHelper(PrpcNodeId.class);

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The pattern expects 32 word characters grouped as 8-4-4-4-12. For example,
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
     */
    private static final Pattern SEGMENT_FORMAT_REGEX = Pattern.compile("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})");

    private static final String SEGMENT_FORMAT_REPLACEMENT = "$1-$2-$3-$4-$5";

    /*
     * Cached PRPC node ID.
     */
    private static volatile String id;

    private PrpcNodeId() {
        // do nothing
    }

    /**
     * Fetch the PRPC node identifier from the local PRPC node implementation. This is used to assign unique
     * identifiers and service registry entries to nodes in the cluster.
     * <p>
     * Results are cached except upon first initialization.
     *
     * @return the PRPC node ID
     */
    public static String get() {
        // The ID is cached only once it is non-null, so a null from the node implementation is
        // fetched again on the next call.
        if (id == null) {
            id = PRNodeImpl.getInstance().getNodeUniqueID();
        }

        return id;
    }

    /**
     * Get the node identifier retrieved using {@link #get()} as a {@link UUID}.
     *
     * @return the {@link UUID} version of the PRPC node identifier.
     */
    public static UUID getAsUuid() {
        // If the ID does not match the pattern, replaceAll leaves it unchanged and UUID.fromString
        // then throws IllegalArgumentException.
        return UUID.fromString(SEGMENT_FORMAT_REGEX.matcher(get()).replaceAll(SEGMENT_FORMAT_REPLACEMENT));
    }
}
