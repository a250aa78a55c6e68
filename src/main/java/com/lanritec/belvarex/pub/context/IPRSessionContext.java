package com.lanritec.belvarex.pub.context;

/**
 * Only implemented within PRThread to return if the transaction management is
 * via declarative transactions or not.  This is typically overriden as
 * true for oracle if not BMT.
 */
public interface IPRSessionContext
{
    /**
     * True means the container manages the transaction, so the engine must not commit or roll back
     * on its own.
     */
    boolean isContainerProvidingOurTransaction();

}
