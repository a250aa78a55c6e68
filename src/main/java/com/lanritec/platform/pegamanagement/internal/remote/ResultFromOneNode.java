package com.lanritec.platform.pegamanagement.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Holds result of task execution on node in the cluster and the status of the execution.
 *
 */
public class ResultFromOneNode<S extends Serializable>
{
  /**
   * Equality uses both result and status, so a null result with FAIL differs from a null result
   * with SUCCESS.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ResultFromOneNode.java 207090 2016-08-05 11:05:21Z devuser $");

  /**
   * Outcome of the execution on one node.
   */
  public enum Status
  {
    SUCCESS,
    FAIL
  }

  private S mResultObject;
  private Status mStatus;

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ResultFromOneNode<?> that = (ResultFromOneNode<?>)o;

    if (mResultObject != null ? !mResultObject.equals(that.mResultObject) : that.mResultObject != null) return false;
    return mStatus == that.mStatus;

  }

  @Override
  public int hashCode()
  {
    // Hash follows equals: a null result contributes 0, e.g. null with a null status hashes to 0.
    int result = mResultObject != null ? mResultObject.hashCode() : 0;
    result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
    return result;
  }


  public ResultFromOneNode(S aResultObject, Status aStatus)
  {
    mResultObject = aResultObject;
    mStatus = aStatus;
  }

  public S getResultObject()
  {
    return mResultObject;
  }

  public Status getStatus()
  {
    return mStatus;
  }

  /**
   * Helper method to check if the remote operation execution was successful.
   * @return the true if the status of the operation was SUCCESS, false otherwise
   */
  public boolean isOperationSuccess()
  {
    // A null status counts as not successful.
    return Status.SUCCESS.equals(getStatus());
  }
}
