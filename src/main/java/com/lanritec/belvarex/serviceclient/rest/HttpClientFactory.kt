/*
 * Builds a new Apache HttpClient for each REST request, with a pool of one connection and with
 * connect and socket timeouts taken from the constructor's value in seconds. getHttpClient checks
 * the user name, then fills one new credentials provider twice: first with basic credentials for
 * the target host, then, if a proxy host is given, with proxy credentials. Only after both steps
 * are the provider and the timeout config attached and the client built. Across calls the factory
 * keeps only the fixed timeout.
 */
package com.lanritec.belvarex.serviceclient.rest

import com.lanritec.belvarex.serviceclient.LogHelper
import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.Credentials
import org.apache.http.auth.NTCredentials
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.CredentialsProvider
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder

/**
 * Default implementation of {@link IHttpClientFactory}
 * This implementation is threadsafe.
 *
 * @see IHttpClientFactory
 */
internal class HttpClientFactory(timeoutSecs: Int) : IHttpClientFactory {
    /**
     * Seconds are turned into the milliseconds RequestConfig expects, e.g. 30 becomes 30000.
     */
    private val timeoutMillis = timeoutSecs*1000
    override fun getHttpClient(request: AbstractRestRequest): CloseableHttpClient {
        oLog.debug("Creating client for system {}", request.operation().systemName())
        val clientBuilder = HttpClientBuilder.create()
        // The pool is capped at one connection in total, so each client handles one request at a
        // time.
        clientBuilder.setMaxConnTotal(1)
        val userName = request.userName()
        // Null and empty user names are both rejected before any credentials are created.
        if (userName.isNullOrEmpty()) {
            throw IllegalArgumentException("A user name must be supplied")
        }
        val credsProvider: CredentialsProvider = BasicCredentialsProvider()
        oLog.debug("Using credentials {}", userName)
        // Both steps write into the same provider, each under its own AuthScope, so host and proxy
        // credentials sit side by side.
        setCredentials(request, credsProvider)
        setWithProxyCredentials(request, credsProvider, clientBuilder)

        clientBuilder.setDefaultCredentialsProvider(credsProvider)
        clientBuilder.setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(timeoutMillis)
            .setSocketTimeout(timeoutMillis)
            .build())
        return clientBuilder.build()
    }

    private fun setCredentials(request: AbstractRestRequest, credsProvider: CredentialsProvider) {
        val host = HttpHost(request.targetHost(), request.targetPort())
        credsProvider.setCredentials(AuthScope(host), UsernamePasswordCredentials(request.userName(), request.password()))
    }

    private fun setWithProxyCredentials(
        request: AbstractRestRequest,
        credsProvider: CredentialsProvider,
        clientBuilder: HttpClientBuilder
    ) {
        if (!request.proxyHost().isNullOrEmpty()) {
            val proxy = HttpHost(request.proxyHost(), request.proxyPort())
            // A non-empty proxy domain selects NT credentials with workstation and domain;
            // otherwise plain user and password are used.
            val creds: Credentials = if (request.proxyDomain().isNullOrEmpty()) {
                UsernamePasswordCredentials(request.proxyUserName(), request.proxyPassword())
            } else {
                NTCredentials(request.proxyUserName(), request.proxyPassword(), request.proxyWorkStation(), request.proxyDomain())
            }
            credsProvider.setCredentials(AuthScope(proxy), creds)
            clientBuilder.setProxy(proxy)
        }
    }

    companion object {
        private val oLog = LogHelper(HttpClientFactory::class.java)
    }
}
