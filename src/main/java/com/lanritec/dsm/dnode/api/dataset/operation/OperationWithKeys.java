package com.lanritec.dsm.dnode.api.dataset.operation;

import com.google.common.collect.ImmutableList;
import org.apache.commons.lang.StringUtils;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation which has keys and may return single record for it's execution, may or may not return result to caller. Not optimized for scanning.
 *
 *
 * @param <T>
 */
@Deprecated
public abstract class OperationWithKeys<T> extends BrowseOperation<T> {
    private static final Logger log = LoggerFactory.getLogger(OperationWithKeys.class);
	private final ImmutableList<String> keyProperties;
	/**
	 * This list is mutable and shared, so any change to it affects every user.
	 */
	public static final List<String> NO_KEYS = new ArrayList<String>() ;

	/**
	 * Just a constructor, without caring to set the paramClass to null
	 * @param name Name of the operation
	 * @param keyProperties Key properties
	 */
	public OperationWithKeys(String name, List<String> keyProperties) {
		super(name);
		this.keyProperties = normalizeKeys(name, keyProperties);
	}

	public OperationWithKeys(String name, String description, String dataSetOpertionClass, boolean hasResult, List<String> keyProperties) {
        // This calls BrowseOperation's constructor, which adds a default PresentationFeature. The
        // next line then replaces it, because features are keyed by class.
        super(name);
		addFeature(new PresentationFeature(description, dataSetOpertionClass, hasResult));
		this.keyProperties = normalizeKeys(name, keyProperties);
	}

	/**
	 * A null list gives an empty key list and a warning rather than an exception. Each key has
	 * leading and trailing dots removed, so ".a.b." becomes "a.b".
	 */
	private ImmutableList<String> normalizeKeys(String name, List<String> keyProperties) {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		if (keyProperties != null) {
      for (String key : keyProperties) {
        // Strip leading and trailing "."
        builder.add(StringUtils.strip(key, "."));
      }
		} else {
            log.warn("Initializing a " + name + " with a null list of key properties");
		}
		return builder.build();
	}

	@Override
	public DataObservable<T> browse() {
		throw new UnsupportedOperationException("Browse is not supported for " + getClass());
	}

	public ImmutableList<String> getKeyProperties() {
			return keyProperties;
	}
	
	/**
	 * Defined to allow optional parameters.
	 * 
	 * @param key - Key property from declaration of operation.
	 * @return true if key is required
	 */
	public boolean isKeyRequired(String key) {
    // No key is required by default. Subclasses override this to mark keys as mandatory.
    return false;
  }
}
