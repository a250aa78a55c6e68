/*
 * Builds java.io.PrintWriter objects through one of two providers chosen when the factory is
 * constructed: a plain JDK constructor call, or, for Strategy.UNSAFE, a provider that allocates
 * the object through sun.misc.Unsafe and writes its out, lock and autoFlush fields directly. If
 * the Unsafe provider cannot be set up, the constructor falls back to the JDK provider. If a later
 * create through it throws, the factory switches to the JDK provider for all following calls.
 */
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
   * The checked ReflectiveOperationException lets the Unsafe path report a reflection failure to
   * create(), which then falls back; the JDK provider never throws it.
   */
  private interface Provider
  {
    PrintWriter create(Writer out, boolean autoFlush) throws ReflectiveOperationException;
  }
  public enum Strategy
  {
    JDK, UNSAFE;
  }

  /**
   * Stateless and shared by every factory, used both as the default and as the fallback.
   */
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
    // Any other value, including null, skips this block and ends with the JDK provider.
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

    // Still null when the strategy was not UNSAFE or when building the UnsafeProvider threw.
    if (null == provider)
    {
      provider = oJdkProvider;
    }
  }

  public PrintWriter create(Writer out)
  {
    // autoFlush false, as with new PrintWriter(Writer).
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
      // After one failure the Unsafe path is dropped for the rest of this factory's life.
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

  /**
   * Allocates the PrintWriter without running its constructor and sets its fields directly:
   * the constructor looks up the line separator through a privileged action on every call.
   */
  private static final class UnsafeProvider implements Provider
  {
    private final sun.misc.Unsafe unsafe;
    private final long outOffset;
    private final long lockOffset;
    private final long autoFlushOffset;

    UnsafeProvider() throws ReflectiveOperationException
    {
      // A missing field or denied access here throws a ReflectiveOperationException, which sends
      // the factory constructor to the JDK fallback.
      java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
      outOffset = unsafe.objectFieldOffset(PrintWriter.class.getDeclaredField("out"));
      // lock is declared on Writer, the superclass of PrintWriter, so its offset is looked up
      // there.
      lockOffset = unsafe.objectFieldOffset(Writer.class.getDeclaredField("lock"));
      autoFlushOffset = unsafe.objectFieldOffset(PrintWriter.class.getDeclaredField("autoFlush"));
    }

    public PrintWriter create(Writer out, boolean autoFlush) throws ReflectiveOperationException
    {
      // allocateInstance runs no constructor, so every field except the three written below keeps
      // its zero or null default.
      PrintWriter writer = (PrintWriter) unsafe.allocateInstance(PrintWriter.class);
      unsafe.putObject(writer, outOffset, out);
      // As PrintWriter(Writer, boolean) does: the writer locks on the writer it wraps
      unsafe.putObject(writer, lockOffset, out);
      unsafe.putBoolean(writer, autoFlushOffset, autoFlush);
      return writer;
    }
  }
}
