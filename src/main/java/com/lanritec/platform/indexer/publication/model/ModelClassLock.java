package com.lanritec.platform.indexer.publication.model;

/**
 * A <b>ModelClassLock</b> implements a logic allowing to decide whether a
 * {@link PublishedClass published class} may be added to an instance of the
 * {@link PublishedDataModel} class.
 * 
 *
 */
public interface ModelClassLock
{
	/**
	 * @param publishedClass the class that a client wants to add to the model.
	 * @return true if the class is locked, false otherwise.
	 */
	boolean isLockedFor(PublishedClass publishedClass);

	/**
	 * @return a short description of the scope of this locking logic.
	 */
	String describeLock();
}
