/*
 * Public StreamSPI entry point that builds a chain of providers around one SPIRepository. A
 * StreamSPNative does the work. It is wrapped by StreamKafkaProxy when the settings hold a stream
 * name pattern, and in every case the StreamSPIMetricsProxy is outermost. Requests and closing
 * both go through that outermost proxy. The two constructors differ only in where the settings
 * come from.
 */
package com.lanritec.fnx.stream.spi.impl;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettingsProviderFactory;
import com.lanritec.fnx.stream.spi.impl.config.SPIRepository;
import com.lanritec.fnx.stream.spi.impl.kafka.settings.StreamKafkaProxy;
import com.lanritec.fnx.stream.spi.impl.metric.StreamSPIMetricsProxy;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class StreamSP implements StreamSPI {
    private final StreamSPIMetricsProxy spiMetricsCollector;
    /**
     * One repository instance is shared by the native provider and the metrics proxy.
     */
    private final SPIRepository spiRepository = new SPIRepository();

    public StreamSP(KafkaSettings kafkaSettings) {
        StreamSPNative streamSPNative = new StreamSPNative(spiRepository, kafkaSettings);
        Optional<String> streamNamePattern = kafkaSettings.get(KafkaSettings.STREAM_NAME_PATTERN);
        // With name.pattern set, requests pass through StreamKafkaProxy before reaching the native
        // provider.
        if (streamNamePattern.isPresent()) {
            StreamKafkaProxy streamKafkaProxy = new StreamKafkaProxy(streamNamePattern.get(), streamSPNative);
            this.spiMetricsCollector = new StreamSPIMetricsProxy(streamKafkaProxy, spiRepository);
        } else {
            this.spiMetricsCollector = new StreamSPIMetricsProxy(streamSPNative, spiRepository);
        }
    }

    public StreamSP() {
        // Combines the stream properties file with stream.-prefixed system properties.
        KafkaSettings kafkaSettings = KafkaSettingsProviderFactory.defaultSettings();
        StreamSPNative streamSPNative = new StreamSPNative(spiRepository, kafkaSettings);

        Optional<String> streamNamePattern = kafkaSettings.get(KafkaSettings.STREAM_NAME_PATTERN);
        if (streamNamePattern.isPresent()) {
            StreamKafkaProxy streamKafkaProxy = new StreamKafkaProxy(streamNamePattern.get(), streamSPNative);
            this.spiMetricsCollector = new StreamSPIMetricsProxy(streamKafkaProxy, spiRepository);
        } else {
            this.spiMetricsCollector = new StreamSPIMetricsProxy(streamSPNative, spiRepository);
        }
    }

    @Override
    public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
        return spiMetricsCollector.execute(request);
    }

    @Override
    public void closeResources() {
        spiMetricsCollector.closeResources();
        // Runs after the chain is closed, so cached subscriber metadata is written back last.
        spiRepository.flush();
    }

    @Override
    public String toString() {
        return "Native service provider v1.0";
    }
}
