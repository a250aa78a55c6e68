package com.lanritec.gcs.m3.metrics;

import io.micrometer.core.instrument.step.StepRegistryConfig;

import java.time.Duration;

public interface M3MeterConfig extends StepRegistryConfig {
    /**
     * @return The step size (reporting frequency) to use, parsed from the "step" property.
     */
    default Duration step() {
    	// The key becomes "m3.step" with the default prefix, and the value must be ISO-8601 text
    	// such as "PT1M", or parse throws.
    	String v = get(prefix() + ".step");
        return Duration.parse(v);
    }
    
    default String prefix() {
        return "m3";
    }
    
    default String timestampFieldName() {
    	return "@timestamp"; 
    }
}
