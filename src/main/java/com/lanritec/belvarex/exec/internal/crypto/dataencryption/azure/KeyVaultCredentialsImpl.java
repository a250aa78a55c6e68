/*
 * Supplies Azure Key Vault with access tokens by exchanging a client ID and secret for a token
 * through ADAL, and records why a token request failed. doAuthenticate builds a ClientCredential
 * and blocks on a one-thread executor until ADAL returns the token. On failure, the error message
 * sets one of two validity flags and the underlying cause is kept. Whoever holds this object can
 * read those back once the client call has failed, as
 * KeyVaultManagementService.isValidConfiguration does. The flags start true and are only ever
 * cleared.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.azure.keyvault.authentication.KeyVaultCredentials;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class KeyVaultCredentialsImpl extends KeyVaultCredentials
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Example Software Inc.";
    
    private static final LogHelper oLog = new LogHelper(KeyVaultCredentialsImpl.class);

    public static final String VERSION = ModuleVersion.register("$Id: KeyVaultCredentialsImpl.java 0 2019-10-10 14:58:59Z - $");

    private String clientID;

    private String clientKey;

    /**
     * Cleared only when a token request fails with a message containing "unauthorized_client";
     * nothing sets it back to true.
     */
    private boolean validClientID = true;

    private boolean validClientSecret = true;

    /**
     * Holds the cause of the last failed token request rather than the caught exception itself; it
     * stays null until a failure occurs.
     */
    private Throwable authException = null;

    public KeyVaultCredentialsImpl(final String clientID, final String clientKey)
    {
        this.clientID = clientID;
        this.clientKey = clientKey;
    }

    public boolean isValidClientID()
    {
        return validClientID;
    }

    public boolean isValidClientSecret()
    {
        return validClientSecret;
    }

    public Throwable getException()
    {
        return authException;
    }

    public String doAuthenticate(final String authorization, final String resource, final String scope)
    {
        ClientCredential credentials = new ClientCredential(clientID, clientKey);
        AuthenticationResult authResult = fetchAccessTokenUsingClientCredentials(authorization, resource, credentials);
        return authResult.getAccessToken();
    }

    private AuthenticationResult fetchAccessTokenUsingClientCredentials(final String authorization,
                                                                        final String resource,
                                                                        final ClientCredential credentials)
    {
        AuthenticationContext context = null;
        AuthenticationResult authResult = null;
        ExecutorService service = null;
        try
        {
            service = Executors.newFixedThreadPool(1);
            // The false argument turns off ADAL's authority validation; the executor runs the
            // asynchronous token request.
            context = new AuthenticationContext(authorization, false, service);
            Future<AuthenticationResult> future = context.acquireToken(resource, credentials, null);
            // Blocks until the token arrives; a server rejection surfaces as an exception whose
            // message carries the OAuth error code tested below.
            authResult = future.get();
        }
        catch (Exception ex)
        {
            oLog.error("Error in Fetching accesstoken due to invalid credentials");
            // "invalid_client" is tested first, so a message containing both codes marks only the
            // secret as invalid.
            if (ex.getMessage().contains("invalid_client"))
            {
                validClientSecret = false;
            }
            else if (ex.getMessage().contains("unauthorized_client"))
            {
                validClientID = false;
            }
            // For an ExecutionException from future.get(), the cause is the underlying ADAL
            // failure.
            authException = ex.getCause();
        }
        finally
        {
            if (service != null)
            {
                // A new pool is created on every call, so it is shut down here whether or not the
                // request succeeded.
                service.shutdown();
            }
        }
        // Any caught failure leaves authResult null, so the error is re-raised here after the
        // flags are recorded; the caller of doAuthenticate never receives a null token.
        if (authResult == null)
        {
            throw new PRRuntimeException("authentication result is null");
        }

        return authResult;
    }

}
