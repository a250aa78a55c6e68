package com.lanritec.jtr;

/**
 * Each build method appends to the given builder rather than returning a string.
 */
public interface Type {

	public boolean isPrimitive();

	/**
	 * Provides the string representation originally provided
	 */
	public void buildSignature(StringBuilder builder);

	/**
	 * Provides the descriptor representation
	 */
	public void buildDescriptor(StringBuilder builder);

	/**
	 * Provides the fully-qualified representation
	 */
	public void buildQualified(StringBuilder builder);
}
