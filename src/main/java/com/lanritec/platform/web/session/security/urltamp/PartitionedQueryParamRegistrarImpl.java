/*
 * Keeps one QueryParamRegistrar per partition name and answers whether a query-parameter map is
 * registered in any partition. Registration lazily creates the partition's registrar and delegates
 * to it, while lookups scan every partition and stop at the first match. A read-write lock
 * separates register from isRegistered, and transient collaborators are rebuilt after
 * deserialization, which copy relies on to produce an independent deep copy.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.google.gson.annotations.Expose;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p> This class holds the QueryParamRegistrarImpl and is responsable for associating the query params to feature key and register them at runtime
 * based on feature requestor and stream partitions </p>
 */
public class PartitionedQueryParamRegistrarImpl implements Serializable, PartitionedQueryParamRegistrar {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final long serialVersionUID = 1335361947946511517L;

  public static final LogHelper oLog = new LogHelper(PartitionedQueryParamRegistrar.class);

  @Expose
  private Map<String, QueryParamRegistrar> registeredQueryParams = new ConcurrentHashMap<>();

  private transient ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private transient QueryParamSecuredFeatures queryParamSecuredFeatures;

  @Inject
  public PartitionedQueryParamRegistrarImpl(QueryParamSecuredFeatures queryParamSecuredFeatures) {
    this.queryParamSecuredFeatures = queryParamSecuredFeatures;
  }

  @Override
  public void register(String partitionName, Map<String, String> queryParams) {
    readWriteLock.writeLock().lock();
    try{
    // computeIfAbsent creates the partition's registrar on first use, so registering into a new
    // partition needs no separate setup step.
    QueryParamRegistrar registrar =  registeredQueryParams.computeIfAbsent(partitionName, r-> getQueryParamRegistrar());
      registrar.register(queryParams);
    } finally {
      readWriteLock.writeLock().unlock();
    }
    
  }

  @Override
  public boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures){
    readWriteLock.readLock().lock();
    try{
      // anyMatch stops at the first accepting partition; since each QueryParamRegistrarImpl treats
      // a blank feature key as registered, such a map yields true whenever at least one partition
      // exists, and with no partitions the result is false.
      return registeredQueryParams.values().stream().anyMatch(r->r.isRegistered(queryParams, validateAllFeatures)); 
    } finally {
      readWriteLock.readLock().unlock();
    }
   
  }

  @Override
  public void clear(String partitionName) {
    // replace acts only on an existing partition, so clearing an unknown name creates nothing; an
    // existing registrar is swapped for an empty one.
    registeredQueryParams.replace(partitionName, getQueryParamRegistrar());
  }

  @Override
  public void clear() {
    registeredQueryParams.clear();
  }

  private QueryParamRegistrar getQueryParamRegistrar() {
    return new QueryParamRegistrarImpl(queryParamSecuredFeatures);
  }

  private void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException{
	  in.defaultReadObject();
	  // The lock and features source are transient, so they are null after default deserialization
	  // and must be recreated here before any method runs.
	  readWriteLock = new ReentrantReadWriteLock();
	  queryParamSecuredFeatures = QueryParamSecuredFeaturesImpl.getInstance();
  }
  
  @Override
  public String toString() {
    return registeredQueryParams.toString();
  }

  // Make a copy of this object by serializing/deserializing the feature
  // registry
  @Override
  public PartitionedQueryParamRegistrar copy() {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ObjectOutputStream outputStrm = new ObjectOutputStream(outputStream);
      outputStrm.writeObject(this);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
      ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
      return (PartitionedQueryParamRegistrar) objInputStream.readObject();
    } catch (IOException | ClassNotFoundException ex) {
      oLog.error("Exception cloning registrar ", ex);
    }
    // On a serialization failure the error is logged and this same instance is returned, so the
    // caller then shares state with it.
    return this;
  }
}
