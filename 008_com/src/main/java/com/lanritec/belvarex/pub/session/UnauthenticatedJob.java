package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A job that runs Java code in a Pega environment without any authentication. 
 * 
 * @param <P> - Parameter object type
 * @param <R> - Return object type
 */
public interface UnauthenticatedJob<P extends Serializable, R extends Serializable> extends Job<P,R> {

  /**
   * Adds no methods; the separate type alone marks a job that runs without authentication.
   */
  public static final String VERSION = ModuleVersion.register("$Id: UnauthenticatedJob.java 192559 2016-05-12 12:32:40Z devuser7 $");
}
