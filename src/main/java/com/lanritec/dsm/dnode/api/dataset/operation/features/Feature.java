/*
 * Each feature reports a class identifying its kind; several subclasses fix it with a final
 * override.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

public interface Feature {

    Class<? extends Feature> featureClass();
}
