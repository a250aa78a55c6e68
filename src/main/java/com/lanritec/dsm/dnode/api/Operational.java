package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;

/**
 * An interface for operations on a data node
 */
public interface Operational {

	public Operation<?>[] getSupportedOperations();

	/**
	 * Returns null for unknown names. The generic type is unchecked.
	 */
	public <T extends Operation<?>> T getOperationByName(String operationName);

	public boolean isSupported(String operationName);

}
