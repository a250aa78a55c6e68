package com.lanritec.dsm.dnode.api.dataset.operation;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.dataset.operation.features.Feature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * The basic interface for all datasource operations available in the DSM Flow.
 *
 * @param <T>
 */
public abstract class Operation<T> implements Cloneable {

	private final String name;
	/**
	 * Keyed by feature class, so each class holds at most one feature and adding another of the
	 * same class replaces the earlier one.
	 */
	private Map<Class<? extends Feature>, Feature> features = new HashMap<>();

	/**
	 * This method also calls the other constructor below with descriptor = name and hasResult = false
     *
     * @param name
	 */
	public Operation(String name) {
		this(name, name, false);
	}

	public Operation(String name, boolean hasResult) {
		this(name, name, hasResult);
	}

	public Operation(String name, String description) {
		this(name, description, false);
	}

	public Operation(String name, String description, boolean hasResult) {
		this(name, description, null, hasResult);
	}

	public Operation(String name, String description, String dataSetOpertionClass) {
		this(name, description, dataSetOpertionClass, false);
	}

	public Operation(String name, String description, String dataSetOpertionClass, boolean hasResult) {
		this.name = name;
		// Passing a null operation class leaves getParamClass returning null for this operation.
		addFeature(new PresentationFeature(description, dataSetOpertionClass, hasResult));
	}

	public abstract DataObservable<T> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param);

	public String getName() {
		return name;
	}

    @Deprecated
	public String getDescription() {
		Optional<PresentationFeature> feature = feature(PresentationFeature.class);
		if(feature.isPresent()){
			return feature.get().getDescription();
		} else {
			return "";
		}
	}

    @Deprecated
    public boolean hasResult() {
		Optional<PresentationFeature> feature = feature(PresentationFeature.class);
		if(feature.isPresent()){
			return feature.get().hasResult();
		} else {
			return false;
		}
	}

    @Deprecated
	public String getParamClass() {
		Optional<PresentationFeature> feature = feature(PresentationFeature.class);
		if(feature.isPresent()){
			return feature.get().getDataSetOperationClass();
		} else {
			return null;
		}
	}

	public boolean isExposed() {
		return true;
	}

	public boolean canGenerateActivityMethodCode() {
		return false;
	}

	public void generateActivityMethodCode(ActivityMethodGenerationParameters params) {
		// Subclasses that override this method must also make canGenerateActivityMethodCode return
		// true.
		throw new UnsupportedOperationException(name + " does not support execution fom an activity method");
	}

	@Deprecated
	public Operation<T> withMetrics(PerformanceMetrics metrics) {
		return withFeatures(new MetricsFeature(metrics));
	}

    @Deprecated
	public PerformanceMetrics getMetrics() {
		Optional<MetricsFeature> feature = feature(MetricsFeature.class);
		if(feature.isPresent()){
			return feature.get().getMetrics();
		} else {
			// Returns a non-measuring instance when no MetricsFeature is set, so this method never
			// returns null.
			return PerformanceMetrics.NonMeasuringMetrics.INSTANCE;
		}
	}

    /**
     * Get subclass {@see Feature} with specific class.
     *
     * If there is only getFeature method we would have to cast from class {@see Feature} as it's used here, 
     * in this implementation we can avoid that.
     * @param featureClass
     * @return if there is a defined {@see Feature} for given class return it, otherwise an absent Optional
     */
    @SuppressWarnings("unchecked")
    public <F extends S, S extends Feature> Optional<F> feature(Class<S> featureClass) {
        // The cast to F is unchecked. A mismatched type argument at the call site will only fail
        // later, when the value is used.
        return Optional.fromNullable((F)features.get(featureClass));
    }

    
	@SuppressWarnings("unchecked")
	public <O extends Operation<T>> O withFeatures(Feature... features) {
		try {
			// clone() is a shallow copy, so the features map has to be copied as well. Fields such
			// as keys in subclasses stay shared until they are reassigned.
			Operation<T> op = (Operation<T>) clone();
			// Copy the features map so the clone does not share it
			op.features = new HashMap<>(this.features);
			for (Feature feature : features) {
				op.addFeature(feature);
			}
			return (O)op;
		} catch (CloneNotSupportedException e) {
			// Only happens if a subclass stops being cloneable. The exception is rethrown as
			// unchecked.
			throw Throwables.propagate(e);
		}
	}

	protected void addFeature(Feature feature) {
		// Replaces any existing feature that has the same featureClass().
		features.put(feature.featureClass(), feature);
	}

	protected void removeFeature(Class<?> featureClass) {
		features.remove(featureClass);
	}

	public boolean canBeResumed() {
		return false;
	}
}
