/*
 * Unchecked exception for failures in report query execution; each of its three constructors hands
 * its message, its cause, or both straight to PRRuntimeException and adds no fields or logic of
 * its own.
 */
package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This  exception is used for all unchecked exceptions related to report query execution
 */
public class ContentExecutionException extends PRRuntimeException
{
  private static final String VERSION =
      ModuleVersion.register("$Id: ContentExecutionException.java 88335 2014-05-02 06:08:57Z DeveloperOne $");

  static final long serialVersionUID = 1605070119251920000L;

  public ContentExecutionException(String msg)
  {
    super(msg);
  }

  public ContentExecutionException(Throwable t)
  {
    super(t);
  }

  public ContentExecutionException(String msg, Throwable t)
  {
    super(msg,t);
  }
}
