/*
 * Turns a list of operations plus fixed and call-time parameters into a reference string, and can
 * fetch that reference's entry from a pool. create returns a StaticReferenceProvider when there
 * are no dynamic parameter indices. That subclass builds the string and the pool entry once and
 * caches them behind a synchronized double check. Otherwise each call copies the fixed parameters,
 * overlays the call arguments at the dynamic indices, and walks the operations to build the
 * string.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * Provides string reference for a path based on operations and parameters
 * 
 */
public class PropertyReferenceProvider {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final PropertyReferencePool.StaticI referencePool;
	private final List<Operation> operations;
	/**
	 * Positions in parameters that are replaced by call-time arguments; an empty array means the
	 * reference never varies.
	 */
	private final int[] dynamicParameterIndices;
	private final Object[] parameters;
	private final boolean isAtomicReference;

	public static final String DELIMITER = ".";

	private PropertyReferenceProvider(PropertyReferencePool.StaticI referencePool,
									  List<Operation> operations, Object[] parameters, int[] dynamicParameterIndices) {
		this.referencePool = referencePool;
		this.operations = operations;
		this.dynamicParameterIndices = dynamicParameterIndices;
		this.parameters = parameters;
		// Has no dynamic parameters and when the pieces are joined together should be parseable as atomic pattern
		this.isAtomicReference = dynamicParameterIndices.length == 0 && 
				(operations.size() == 1 && operations.get(operations.size()-1).isAtomicOperation());  
	}	

	/**
	 * With dynamic indices the fixed array is copied before the call arguments are written in, so
	 * the shared parameters stay unchanged between calls. Without them the shared array itself is
	 * returned and the call arguments are ignored.
	 */
	private final Object[] getParameters(final Object[] dynamicParams) {
		Object[] arguments = parameters;
		if (dynamicParameterIndices.length > 0) {
			arguments = new Object[parameters.length]; 
			System.arraycopy(parameters, 0, arguments, 0, parameters.length);
			QueryFunctionGenerator.setDynamicParameters(arguments, dynamicParams, dynamicParameterIndices);
		}
		return arguments;
	}

	public boolean isAtomicReference() {
		return isAtomicReference;
	}

	/**
	 * Each operation consumes parameters in order. For operations [s, g] with parameters ["Items",
	 * 2] this yields ".Items(2)", and an 'l' operation with ["List", 3] yields ".List(3)". Other
	 * type codes append nothing and consume no parameter, and too few parameters raise
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getReference(Object...params) {
		params = getParameters(params);
		String start = "(", end = ")";
		StringBuilder builder = new StringBuilder();
		int idx = -1;
		for(Operation operation: operations) {
			switch(operation.type()) {
			case 'G':
			case 'g':
				builder.append(start).append(params[++idx]).append(end);
				break;
			case 'L':
			case 'l':
				builder.append(DELIMITER).append(params[++idx]);
				builder.append(start).append(params[++idx]).append(end);
				break;
			case 'S':
			case 's':
				builder.append(DELIMITER).append(params[++idx]);
				break;
			default:
			}
		}
		return builder.toString();
	}

	/**
	 * Pairs the built string with its pool entry, so callers get both from one parameter merge.
	 */
	public Map.Entry<String, PropertyReference.I> getPropertyReference(Object...args) {
		String reference = getReference(args);
		return new AbstractMap.SimpleImmutableEntry<>(reference, getPropertyReference(reference));
	}

	/**
	 * Fails with IllegalStateException when the provider was created without a pool, instead of
	 * passing null through.
	 */
	private final PropertyReference.I getPropertyReference(String reference) {
		if (null == referencePool) {
			throw new IllegalStateException("Reference pool is not available");
		}
		return referencePool.get(reference);
	}

	public static PropertyReferenceProvider create(PropertyReferencePool.StaticI referencePool, 
			List<Operation>operations, Object[] parameters, int [] dynamicParameterIndices) {
		// Picks the caching subclass only when no parameter can vary, since only then is one
		// reference valid for every call.
		if ( dynamicParameterIndices.length == 0) {
			return new StaticReferenceProvider(referencePool, operations, parameters, dynamicParameterIndices);
		}
		return new PropertyReferenceProvider(referencePool, operations, parameters, dynamicParameterIndices);
	}

	private static class StaticReferenceProvider extends PropertyReferenceProvider {
		private String reference;
		private Map.Entry<String,PropertyReference.I> propertyReference;

		private StaticReferenceProvider(PropertyReferencePool.StaticI referencePool, 
				List<Operation>operations, Object[] parameters, int [] dynamicParameterIndices) {
			super(referencePool, operations, parameters, dynamicParameterIndices);
		}

		@Override
		public String getReference(Object...args) {
			if(null == reference) {
				synchronized(this) {
					if(null == reference) {
						reference = super.getReference();
					}
				}
				
			}
			return reference;
		}

		@Override
		public Map.Entry getPropertyReference(Object...args) {
			if(null == propertyReference) {
				synchronized(this) {
					if(null == propertyReference) {
						propertyReference = super.getPropertyReference(args);
					}
				}
			}
			return propertyReference;
		}
	}
}
