/*
 * Turns a KMS type string into a key management service: the string is parsed into a
 * KMSConstants.KMSType and the switch creates the matching implementation.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure.KeyVaultManagementService;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud.GoogleCloudManagementService;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp.VaultManagementService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class KeyManagementServiceFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: KeyManagementServiceFactory.java 138083 2017-06-16 05:53:03Z devuser $");
    private static final LogHelper oLog = new LogHelper(KeyManagementServiceFactory.class);

    /**
     * Each call builds a new service object with no caching, so callers that need a single
     * instance must keep it themselves.
     */
    public static KeyManagementService getKMSInstance(String kmsType)
    {
        KMSConstants.KMSType type = KMSConstants.KMSType.parse(kmsType);
        switch (type)
        {
        case AWS:
            return new AWSKeyManagementService();
        case AZURE:
            return new KeyVaultManagementService();
        case HASHICORP:
            return new VaultManagementService();
        case GCP:
            return new GoogleCloudManagementService();
        case SYSTEM_DEFAULT:
            return new DefaultSystemKeyManagementService();
        case SYSTEM_CUSTOM:
            return new CustomSystemKeyManagementService();
        case CUSTOM_DATAPAGE:
            return new CustomDataPageKeyManagementService();
        // Any parsed KMSType value not listed above throws PRRuntimeException rather than
        // returning null.
        default:
            throw new PRRuntimeException("Unsupported KMS type");
        }
    }
}
