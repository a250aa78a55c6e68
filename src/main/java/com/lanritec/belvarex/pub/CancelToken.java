package com.lanritec.belvarex.pub;

import java.util.concurrent.TimeUnit;

/**
 * Implemented by the cancelable task types that poll in PollForUpdate; cancel runs on the caller's
 * side and cancelFinished runs on the canceled Thread, so implementations must allow both to run
 * concurrently and cancel to be called more than once.
 */
public interface CancelToken {

    /**
     * Interrupt the executing Thread and wait until it has finished.<br/>
     * This method is usually called by the external environment that called
     * the {@link Task#poll()} and wants to either interrupt
     * the processing or has already timed out.<br/>
     * For details on the execution before the Thread is interrupted and after it is finished, {@link #cancelFinished()}
     * <br/>
     * Returning from this method only indicates that the canceled Thread has finished.
     * It might have completed the {@link Task#poll()} despite being canceled.<br/>
     * This method might be called from several Threads at once. 
     * 
     * @param expired point in time at which the {@link Task} execution has exceeded its time.
     * @param unit of the expired parameter
     * 
     * @throws InterruptedException when the waiting caller gets interrupted while waiting.<br/> 
     */
    void cancel(long expired, TimeUnit unit) throws InterruptedException;
    
    /**
     * Do everything necessary that a canceled Thread has finished
     * 
     * This method is usually called by the Thread that is being canceled.<br/>
     * Like the {@link #cancel(long, TimeUnit)} method, it does not 
     * guarantee that all activities are actually stopped.<br/>
     */
    void cancelFinished();

}
