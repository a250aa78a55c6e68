/*
 * Offers static entry points that call engine code by name: each method builds a two-row
 * descriptor (a class name paired with BelvaRex.class, then a method name with its parameter
 * types) and passes it to AppServerBridgeToPega.invokeMethod. getEngine calls a fixed getInstance,
 * main runs another class's main, and invoke calls a named method taking one Object[].
 */
package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.pub.context.Engine;

public class BelvaRex
{
  private static final String VERSION = "$Id: BelvaRex.java 91647 2014-06-02 13:07:03Z DevOne $";
  
  private static final Object[][] gDescriptor =
  {
    {"com.lanritec.belvarex.session.internal.mgmt.EngineImpl", BelvaRex.class},
    {"getInstance", new Class[] {}}
  };

  public static Engine getEngine()
  {
    Engine engHandle = null;

    try
    {
      // Any Throwable here, including a failed cast to Engine, reaches the catch below.
      engHandle = (Engine) AppServerBridgeToPega.invokeMethod(BelvaRex.gDescriptor, 0, null, new Object[] {});
    }
    catch (Throwable ex)
    {
      // Every failure, checked or not, leaves as an unchecked RuntimeException with the original
      // as its cause.
      throw new RuntimeException("Unable to create engine instance - class path be wrong, or contain invalid contents", ex);
    }

    return engHandle;

  } // end getEngine

  /**
   * Quick way to start a rules engine process. Invokes the main method of a class with the remaining command line parameters.
   *
   * @param args
   *        the 0th element is a classname, the remaining elements are parameters.
   */
  public static void main(String[] args)
  {
    if (args == null || args.length == 0)
    {
      System.out.println("Usage: BelvaRex <class-to-invoke> <parameters-to-that-class>");
      return;
    }

    String className = args[0];

    // For {"a.B", "x", "y"} this copies {"x", "y"}; a single element yields an empty array.
    String[] remainingArgs = new String[args.length - 1];
    System.arraycopy(args, 1, remainingArgs, 0, args.length - 1);

    Object[][] descriptor =
    {
      {className, BelvaRex.class},
      {"main", new Class[] {String[].class}}
    };
    // remainingArgs is wrapped so the whole String[] is the one argument to main.
    AppServerBridgeToPega.invokeMethod(descriptor, 0, null, new Object[] {remainingArgs});
  } // end main

  public static void invoke(String aClassName, String aMethodName, Object[] args)
  {
    if (aClassName == null || aClassName.length() == 0)
    {
      throw new IllegalArgumentException("classname must be specified");
    }

    if (aMethodName == null || aMethodName.length() == 0)
    {
      throw new IllegalArgumentException("methodname must be specified");
    }

    // Null becomes an empty array so the target still receives its single Object[] argument.
    if (args == null)
    {
      args = new Object[] {};
    }

    Object[][] descriptor =
    {
      {aClassName, BelvaRex.class},
      {aMethodName, new Class[] {Object[].class}}
    };

    AppServerBridgeToPega.invokeMethod(descriptor, 0, null, new Object[] {args});

  } // end invoke

}
