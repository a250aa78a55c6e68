/*
 * Carries the login data that VaultManagementService.generateToken posts to the auth endpoint: a
 * role ID and a secret ID, sent as role_id and secret_id, and the URL of that endpoint. It reports
 * its type as HASHICORP, so it pairs with VaultMetadata.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class VaultCredential implements KMSCredential {

    /* ================================ Module Version ================================= */
    public static final String COPYRIGHT =
            "Copyright (c) 2019  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: VaultCredential.java 0 2019-10-10 14:58:59Z - $");

    private String roleID;
    private String secretID;
    /**
     * This is the full URL passed to new URL in performRESTCall; the token request sent to it
     * carries no X-Vault-Token header.
     */
    private String authServiceEndPoint;

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getSecretID() {
        return secretID;
    }

    public void setSecretID(String secretID) {
        this.secretID = secretID;
    }

    public String getAuthServiceEndPoint() {
        return authServiceEndPoint;
    }

    public void setAuthServiceEndPoint(String authServiceEndPoint) {
        this.authServiceEndPoint = authServiceEndPoint;
    }

    @Override
    public String getCredentialType() {
        return KMSConstants.KMSType.HASHICORP.toString();
    }
}
