package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.List;

import org.apache.logging.log4j.ThreadContext;

/**
 * Provide and implement the ability to maintain an an execution context in the current LogManager context.
 * This is backed by the log4j ThreadContext.
 */
public class LogContext
{
  /**
   * File version string
   */
  private static final String VERSION = ModuleVersion.register("$Id: LogContext.java 120266 2015-01-14 07:07:30Z DanaHayes $"); //$NON-NLS-1$

  /**
   * Correlation ID Tag
   */
  public static final String gCORRELATION_ID = "CorrelationId"; //$NON-NLS-1$
  /**
   * Reserved key holding the joined stack text. put and remove refuse it so that only
   * constructPrefix changes it.
   */
  private static final String STACK_TAG = "stack"; //$NON-NLS-1$
  
  
  private LogContext() {}

  /**
   * Save the value associated to a complex token for logging
   * @param aName
   * @param aValue
   */
  public static void put(String aName, String aValue)
  {
    // Writes to "stack" are dropped silently, because any other value would be overwritten at the
    // next push or pop.
    if (STACK_TAG.equals(aName)) return;
    ThreadContext.put(aName, aValue);
    
  }

  /**
   * Retrieve the string token. If the token is not present, null is returned.
   * @param aName
   * @return
   */
  public static String get(String aName)
  {
    return ThreadContext.get(aName);
  }

  /**
   * Invalidate the specified token (but leave the value on the stack)
   * @param aName
   */
  public static void remove(String aName)
  {
    // Protects the reserved key in the same way as put. A null aName fails on the first equals
    // call.
    if (aName.equals(STACK_TAG) || aName.equals(null)) return;
    ThreadContext.remove(aName);
  }

  /**
   * Add a message to the context stack
   * @param message
   */
  public static void push(String message)
  {
    ThreadContext.push(message);
    // Each change to the stack rebuilds the "stack" value so that log layouts read the current
    // prefix.
    constructPrefix();
  }

  /**
   * Remove and return the message from the context stack
   * @return
   */
  public static String pop()
  {
    // ThreadContext.pop on an empty stack returns an empty string rather than failing; the prefix
    // is rebuilt either way.
    String result = ThreadContext.pop();
    constructPrefix();
    return result;
  }

  /**
   * Clear both the explicit tokens and the stack
   */
  public static void clear()
  {
    ThreadContext.clearAll();
    // clearAll also removes "stack", so it is put back as an empty string.
    constructPrefix();
  }

  /**
   *  Construct the "stack" string from the current context stack. Then place it in the context to make it accessible outside.
   */
  private static void constructPrefix()
  {
    String logPrefix = ""; //$NON-NLS-1$
    ThreadContext.ContextStack contextStack = ThreadContext.getImmutableStack();
    List<String> list = contextStack.asList();
    int size = list.size();
    if (size==0) 
    {
      logPrefix = ""; //$NON-NLS-1$
    }
    else
    {
      // The messages are joined in stack order with '|' between them, e.g. "req", "flow", "step"
      // gives "req|flow|step".
      StringBuilder prefixBuffer = StringBuilderFactory.acquire(256);
      for (int index = 0; index < size; ++index)
      {
        prefixBuffer.append(list.get(index));
        if (index != list.size()-1)
        {
          prefixBuffer.append('|');
        }
      }
      // Returns the builder to its factory, so prefixBuffer must not be used after this line.
      logPrefix = StringBuilderFactory.exchangeForString(prefixBuffer);
    }
    ThreadContext.put(STACK_TAG,logPrefix);
  }

}
