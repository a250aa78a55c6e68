package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A wrapper for the result object from each node. It will set an
 * {@link ResultFromOneNode.Status} to the output.
 * 
 */
public class ResultFromOneNode<S extends Serializable> {

	/**
	 * Registers this file's revision string with ModuleVersion when the class loads; the field
	 * itself is never read here.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: ResultFromOneNode.java 207090 2016-08-05 11:05:21Z JaneDoe $");

	public static enum Status {
		SUCCESS, FAIL
	}

	private S mResultObject;
	private Status mStatus;

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ResultFromOneNode<?> that = (ResultFromOneNode<?>) o;

		// A null payload equals only another null payload, so two failed results with no payload
		// and the same status compare equal.
		if (mResultObject != null ? !mResultObject.equals(that.mResultObject) : that.mResultObject != null) {
			return false;
		}
		return mStatus == that.mStatus;

	}

	@Override
	public int hashCode() {
		// Null fields count as 0 so hashCode stays consistent with equals for results with a null
		// payload or status.
		int result = mResultObject != null ? mResultObject.hashCode() : 0;
		result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
		return result;
	}

	/**
	 * @param aResultObject - payload in the result object
	 * @param aStatus - {@link Status} to show weather it was a successful run
	 */
	public ResultFromOneNode(final S aResultObject, final Status aStatus) {
		mResultObject = aResultObject;
		mStatus = aStatus;
	}

	/**
	 * @return payload of result object
	 */
	S getResultObject() {
		return mResultObject;
	}

	/**
	 * @return {@link Status} of operation
	 */
	Status getStatus() {
		return mStatus;
	}

	/**
	 * @return if operation was success or not
	 */
	boolean isOperationSuccess() {
		// Comparing from the SUCCESS constant keeps a null status from throwing; a null status
		// reads as not successful.
		return Status.SUCCESS.equals(getStatus());
	}

	@Override
	public String toString() {
		// omitNullValues drops a null payload or status from the text.
		return MoreObjects.toStringHelper(this).omitNullValues().add("result", mResultObject).add("status", mStatus).toString();
	}
}
