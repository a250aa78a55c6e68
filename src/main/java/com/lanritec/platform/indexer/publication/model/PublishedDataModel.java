package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * The data model of an application edition, made of published classes.
 * <p/>
 *
 */
public class PublishedDataModel
		implements TrackingIdHolder
{
	private static final String VERSION =
			ModuleVersion.register("$Id: $");

	private String appName;

	private String appVersion;

	private String modelType;

	private Map<String,PublishedClass> publishedClasses = new LinkedHashMap<>();

	private final String trackingId;

	private final List<ModelClassLock> currentLocks = new ArrayList<>();

	public PublishedDataModel
			(String appName,String version,String trackingId)
	{
		this.appName = appName;
		this.appVersion = version;
		this.trackingId = trackingId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getModelType() {
		return modelType;
	}

	@Override
	public Optional<String> getTrackingId() {
		// The tracking id may be null at construction and is exposed as an empty Optional.
		return Optional.ofNullable(trackingId);
	}

	public PublishedDataModel
			setModelType(String tname) {
		this.modelType = tname; return this;
	}

	/**
	 * Adds a class to the data model and returns the enriched data model.
	 *
	 * @param publishedClass the class to add.
	 * @return the current data model
	 * @throws IllegalStateException if a lock forbids adding the class
	 */
	public PublishedDataModel addClass
			(PublishedClass publishedClass)
	{
		// Every registered lock is checked; the first lock that refuses aborts the addition and
		// the model is left unchanged.
		for (ModelClassLock lock:currentLocks) {
			if (lock.isLockedFor(publishedClass))
			throw new IllegalStateException("The data model is now locked for adding"
					+" class '"+publishedClass.getName()+"': "+lock.describeLock())
			;
		}
		// A class with an existing name replaces the earlier one, keeping its original position.
		publishedClasses.put(publishedClass.getClassName(),publishedClass);
		return this;
	}

	public PublishedDataModel replaceClasses(Map<String,PublishedClass> plenty) {

		// Replaces the whole map with a fresh copy, so later changes to the argument map do not
		// affect the model; locks are not checked here.
		this.publishedClasses = new LinkedHashMap<>(plenty.size());
		this.publishedClasses.putAll(plenty);
		return this;
	}

	/**
	 * Replaces the classes of the model with the given ones, in their order; locks are not checked
	 * here.
	 */
	public PublishedDataModel replaceClasses(Collection<PublishedClass> plenty) {
		Map<String,PublishedClass> byName = new LinkedHashMap<>(plenty.size());
		plenty.forEach(publishedClass -> byName.put(publishedClass.getClassName(), publishedClass));
		return replaceClasses(byName);
	}

	/**
	 * Removes a class from the data model.
	 *
	 * @param publishedClass the class to remove
	 * @throws NoSuchElementException if no class of that name is in the model
	 */
	public PublishedDataModel removeClass
			(PublishedClass publishedClass)
	{
		// Unlike PublishedClass.removeProperty, removing an unknown class throws.
		if (!publishedClasses.containsKey(publishedClass.getClassName())) {
			throw new NoSuchElementException
					("No such published class: '"+publishedClass.getClassName()+'\'');
		}
		this.publishedClasses.remove(publishedClass.getClassName());
		return this;
	}

	public boolean hasClass(String name) {
		return this.publishedClasses.containsKey(name);
	}

	public PublishedClass fetchClass(String name)
	{
		PublishedClass pcollector = this.publishedClasses.get(name);
		if (null == pcollector) {
			throw new NoSuchElementException("No such published class: '"+name+'\'');
		}
		return pcollector;
	}

	public PublishedProperty<?>
			propertyOf(String className,String propertyName)
	{
		PublishedClass parent = this.fetchClass(className);
		PublishedProperty<?> subject = parent.fetchProperty(propertyName);
		return subject;
	}

	public Collection<PublishedClass> getPublishedClasses() {
		// This is the live values view of the map, not a copy, so removals through it change the
		// model.
		return publishedClasses.values();
	}

	/**
	 * Adds a lock checked whenever a class is added to the data model.
	 *
	 * @param lock the lock to add
	 */
	public void lockClasses(ModelClassLock lock) {
		this.currentLocks.add(lock);
	}
}
