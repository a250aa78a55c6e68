/*
 * Declares getProxyFor, which returns a value typed like its target; CLUSTER names one executor
 * type.
 */
package com.lanritec.platform.pegamanagement.remote;

/**
 * Cluster executor factory
 */
public interface ClusterExecutorFactory {

    public static String CLUSTER = "CLUSTER";

    <T> T getProxyFor(T target, String executorType, String name);
}
