/*
 * Builds one KafkaServerImpl from the settings and hands it, together with the shared
 * SPIRepository, to the RequestProcessorFactory, which creates a processor for each request. When
 * security.protocol names anything other than PLAINTEXT, execute swaps the calling thread's
 * context class loader for this class's loader while the processor is created and run, then
 * restores it. The security decision is made once, at construction.
 */
package com.lanritec.fnx.stream.spi.impl;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettingsProviderFactory;
import com.lanritec.fnx.stream.spi.impl.config.SPIRepository;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer;
import com.lanritec.fnx.stream.spi.impl.kafka.KafkaServerImpl;
import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessorFactory;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.EnumUtils;
import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * This is native implementation of StreamSPI. It does following-
 * <ol>
 * <li>Instantiate {@link com.lanritec.fnx.stream.spi.impl.kafka.KafkaServer}</li>
 * <li>Instantiate {@link RequestProcessorFactory}</li>
 * <li>Executes each request with a processor created by the factory</li>
 * <li>Closes the resources of the Kafka server</li>
 * </ol>
 */
public class StreamSPNative implements StreamSPI {
    private final RequestProcessorFactory requestProcessorFactory;
    private final KafkaServer kafkaServer;
    /**
     * Set once from security.protocol; controls whether execute swaps the context class loader.
     */
    private final boolean securityEnabled;

    public StreamSPNative(SPIRepository spiRepository) {
        this(spiRepository, KafkaSettingsProviderFactory.defaultSettings());
    }

    public StreamSPNative(SPIRepository spiRepository, KafkaSettings kafkaSettings) {
        securityEnabled = isSecurityEnabled(kafkaSettings);
        kafkaServer = new KafkaServerImpl(kafkaSettings);
        // The factory gets the same Kafka server that closeResources later closes.
        requestProcessorFactory = new RequestProcessorFactory(spiRepository, kafkaServer);
    }

    @Override
    public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
        Thread currentThread = null;
        ClassLoader contextClassLoader = null;
        if (securityEnabled) {
            currentThread = Thread.currentThread();
            contextClassLoader = currentThread.getContextClassLoader();
            // Any class lookup made through the context loader during processing then uses this
            // class's loader instead of the caller's.
            currentThread.setContextClassLoader(getClass().getClassLoader());
        }
        try {
            // The returned future may complete after the caller's loader has been restored.
            return requestProcessorFactory.createRequestProcessor(request).execute(request);
        } finally {
            if (securityEnabled) {
                // Runs in finally, so the caller's loader comes back even if creating or executing
                // the processor throws.
                currentThread.setContextClassLoader(contextClassLoader);
            }
        }
    }

    @Override
    public void closeResources() {
        kafkaServer.closeAllResources();
    }

    @Override
    public String toString() {
        return "Native service provider v1.0";
    }

    private boolean isSecurityEnabled(KafkaSettings kafkaSettings) {
        var optional = kafkaSettings.get("security.protocol");
        var securityProtocol = SecurityProtocol.PLAINTEXT;
        if (optional.isPresent()) {
            // Case is ignored, so sasl_ssl gives SASL_SSL; an unknown name gives null, which
            // differs from PLAINTEXT and so counts as enabled.
            securityProtocol = EnumUtils.getEnumIgnoreCase(SecurityProtocol.class, optional.get());
        }
        // A missing security.protocol stays PLAINTEXT, which means security is off.
        return SecurityProtocol.PLAINTEXT != securityProtocol;
    }
}
