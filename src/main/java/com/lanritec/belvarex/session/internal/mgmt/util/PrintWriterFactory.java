package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The purpose of this class is to provide a level of indirection for building a java.io.PrintWriter
 * via a configurable strategy.
 *
 */
public class PrintWriterFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: PrintWriterFactory.java 211208 2017-03-05 00:08:43Z AuthorB $");

  static final LogHelper oLog = new LogHelper(PrintWriterFactory.class);

  /**
   * Creation may throw a reflection error only for the Unsafe path; the JDK provider never does.
   */
  private interface Provider
  {
    PrintWriter create(Writer out, boolean autoFlush) throws ReflectiveOperationException;
  }
  public enum Strategy
  {
    JDK, UNSAFE;
  }

  private static final Provider oJdkProvider = new Provider()
  {
    public PrintWriter create(Writer out, boolean autoFlush)
    {
      return new PrintWriter(out, autoFlush);
    }
  };

  private Provider provider;

  public PrintWriterFactory(Strategy strategy)
  {
    // A failed Unsafe setup is logged and the JDK provider is used instead, so the provider is
    // never null after construction.
    if (Strategy.UNSAFE == strategy)
    {
      try
      {
        provider = new UnsafeProvider();
        oLog.infoForced("java.io.PrintWriter is being constructed via sun.misc.Unsafe in order to improve performance");
      }
      catch (ReflectiveOperationException e)
      {
        oLog.error("Unable to allocate an Unsafe provider. Falling back to JDK.", e);
      }
    }

    if (null == provider)
    {
      provider = oJdkProvider;
    }
  }

  public PrintWriter create(Writer out)
  {
    return create(out, false);
  }

  public PrintWriter create(Writer out, boolean autoFlush)
  {
    try
    {
      return provider.create(out, autoFlush);
    }
    catch (ReflectiveOperationException e)
    {
      oLog.infoForced("Unable to allocate a PrintWriter via Unsafe. Falling back to JDK.");
      // After one failure the factory switches to the JDK provider for good, so later calls never
      // try Unsafe again.
      provider = oJdkProvider;
      try
      {
        return oJdkProvider.create(out, autoFlush);
      }
      catch (ReflectiveOperationException e1)
      {
        throw new IllegalStateException(e1); // surely jdk creation couldn't fail!
      }
    }
  }
}
