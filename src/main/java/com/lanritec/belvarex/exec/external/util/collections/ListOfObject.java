package com.lanritec.belvarex.exec.external.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

/**
 * Index-based list of Objects with explicit lifecycle (initialize, destroy) and a configurable
 * element size, separate from java.util.List.
 */
public interface ListOfObject
{
	/**
	 * Registered at load time so the module version registry records this interface.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ListOfObject.java 28680 2012-06-04 11:39:03Z AlexMorgan $");


/**
 * Get object at specified index
 * @param index index
 * @return the object
 */
    public Object get(int index);

/**
 * Remove an object from the collection.
 * @param object the object to remove
 */
    public void remove(Object object);

/**
 * Initialize the collection.
 * @param capacity capacity of the collection
 */
    public void initialize(int capacity);

/**
 * Destroy the collection.
 */
    public void destroy();

/**
 * Get the index of a specified object.
 * @param object the object whose index is requested
 * @return the index if found, else -1
 */
    public int indexOf(Object object);

/**
 * Get a clone of the collection
 * @return the cloned collection
 * @throws CloneNotSupportedException if the collection cannot be cloned
 */
    public Object clone() throws CloneNotSupportedException;

/**
 * Add an object at a specific index.
 * @param index index at which the object should be added
 * @param object the object to add
 * @return true if the object was added, else false
 */
    public boolean add(int index, Object object);

/**
 * Replace the object at the specified index.
 * @param index index of object that needs replacing
 * @param object the object to replace
 */
    public void replace(int index, Object object);

/**
 * Add an object to the collection.
 * @param object the object to add
 * @return true if the object was added, else false
 */
    public boolean add(Object object);

/**
 * Add all objects in {@code object} to current collection.
 * @param object objects to add.
 * @return true if addAll was successful, else false
 */
    public boolean addAll(ListOfObject object);

/**
 * Add all objects in {@code object} to current collection at specified index.
 * @param index index at which objects should be added
 * @param object objects to add.
 * @return true if addAll was successful, else false.
 */
    public boolean addAll(int index, ListOfObject object);

/**
 * Ensure the collection is at least as big as specified number
 * @param capacity the minimum capacity
 */
    public void ensureCapacity(int capacity);

/**
 * Get the size.
 * @return size of the collection
 */
    public int size();

/**
 * Clear all entries in the collection.
 */
    public void clear();

/**
 * Get a string representation of the collection.
 * @return String
 */
    @Override
    public String toString();

/**
 * Add all objects in collection to current collection.
 * @param collection objects to add
 * @return true if addAll was successful, else false
 */
    public boolean addAll(Collection collection);

/**
 * Replace all contents with the ones provided.
 * @param listofobject the new contents
 */
    public void replaceContentsWith(ListOfObject listofobject);

/**
 * Set the element size
 * @param elementSize the element size
 */
    public void setElementSize(int elementSize);

/**
 * Get the element size
 * @return element size
 */
    public int getElementSize();


}
