package com.lanritec.dsm.dnode.api.prpc.service;

/**
 * Measures memory in three ways: an object alone, its child count, and deep size including
 * referenced objects.
 */
interface DsmMemoryMeter {
  long measure(Object object);
  
  long countChildren(Object object);
  
  public long measureDeep(Object object);

}
