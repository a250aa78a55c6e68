/*
 * Computes the index-name prefix once and caches it, so later calls to get return the same string
 * without reading configuration again. The source is picked in order: a non-empty configured
 * search prefix, then the JWT resources prefix in lower case when JWT authentication is on, then
 * the cluster name. When JWT authentication is off, the chosen value is replaced by its MD5 hex
 * digest before it is cached. When it is on, the value is kept as is.
 */
package com.lanritec.platform.search.index.name.prefix;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.securitycore.JWTAccessException;
import com.lanritec.platform.securitycore.SecurityCore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

/**
 * Provides a prefix for index names based on provided configuration.
 * (uses the prefix provided in search configuration,
 * otherwise the resources prefix from JWT when JWT authentication is enabled,
 * and cluster name otherwise; prefixes are MD5-hashed unless JWT authentication is enabled)
 */
public class ESIndexNamePrefixProvider implements IndexNamePrefixProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchConfiguration searchConfiguration;

    private final ClusterConfiguration clusterConfiguration;

    private final SecurityCore securityCore;

    /**
     * Null means not yet computed; once set it is never recomputed for this instance.
     */
    private String prefix;

    @Inject
    public ESIndexNamePrefixProvider(SearchConfiguration searchConfiguration, ClusterConfiguration clusterConfiguration, SecurityCore securityCore) {
        this.searchConfiguration = searchConfiguration;
        this.clusterConfiguration = clusterConfiguration;
        this.securityCore = securityCore;
        this.prefix = null;
    }

    @Override
    public String get() {
        if (this.prefix == null) {
            this.prefix = searchConfiguration.getIndexPrefix();

            if ((this.prefix == null) || (this.prefix.isEmpty())) {
                this.prefix = securityCore.getJWTAccess().isJWTAuthEnabled() ? getPrefixFromJWT() : clusterConfiguration.getClusterName();
            }

            // Null can only arrive here from the cluster name on the non-JWT path; an empty
            // cluster name passes this check and is hashed.
            if (this.prefix == null) {
                throw new IllegalStateException("Unable to generate an index prefix from search configuration or cluster name");
            }

            // Example: a five-character cluster name becomes a 32-character hex string, since MD5
            // yields 16 bytes at two hex digits each.
            this.prefix = securityCore.getJWTAccess().isJWTAuthEnabled() ? this.prefix : getPrefixHash(this.prefix);
        }

        return prefix;
    }

    private String getPrefixFromJWT() {
        try {
            String prefixFromJWT = securityCore.getJWTAccess().getResourcesPrefix();
            return prefixFromJWT.toLowerCase();
        } catch (JWTAccessException e) {
            // JWT lookup failures surface as an unchecked IllegalStateException, so get propagates
            // them instead of falling back to the cluster name.
            throw new IllegalStateException("Could not fetch prefix from JWT", e);
        }
    }

    private String getPrefixHash(String aPrefix) {
        StringBuilder sb = new StringBuilder();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] byteData = md.digest(aPrefix.getBytes());
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps a leading zero: byte 0x0a gives 266, "10a", then "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        return sb.toString();
    }

}
