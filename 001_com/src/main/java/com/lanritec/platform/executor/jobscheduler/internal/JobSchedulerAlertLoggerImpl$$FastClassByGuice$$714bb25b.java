/*
 * A Guice $FastClass for JobSchedulerAlertLoggerImpl that calls its methods and constructors
 * through integer indexes instead of reflection. The getIndex overloads turn a method signature
 * string, a method name with parameter classes, or a constructor's parameter classes into an
 * index. invoke and newInstance then switch on that same index to make a direct call. Nothing ties
 * the numbers returned by getIndex to the cases in invoke and newInstance except that they are
 * written the same, so both sides must change together; getMaxIndex reports the highest method
 * index.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.lang.reflect.InvocationTargetException;

public class JobSchedulerAlertLoggerImpl$$FastClassByGuice$$714bb25b
  extends $FastClass
{
  public JobSchedulerAlertLoggerImpl$$FastClassByGuice$$714bb25b(Class type)
  {
    super(type);
  }
  
  /**
   * Finds a method index from its JVM signature, such as "wait(J)V" for wait(long). The switch
   * runs on the string's hash code, and each case then compares the whole string, so another
   * signature with the same hash falls through to -1 instead of being taken.
   */
  public int getIndex($Signature signature)
  {
    String descriptor = signature.toString();
    switch (descriptor.hashCode())
    {
    case -1725733088: 
      if (descriptor.equals("getClass()Ljava/lang/Class;")) {
        return 8;
      }
      break;
    case -1026001249: 
      if (descriptor.equals("wait(JI)V")) {
        return 2;
      }
      break;
    case -753765051: 
      if (descriptor.equals("logRegistrationFailureAlert(Ljava/lang/String;Ljava/lang/Throwable;)V")) {
        return 1;
      }
      break;
    case 243996900: 
      if (descriptor.equals("wait(J)V")) {
        return 3;
      }
      break;
    case 946854621: 
      if (descriptor.equals("notifyAll()V")) {
        return 10;
      }
      break;
    case 1116248544: 
      if (descriptor.equals("wait()V")) {
        return 4;
      }
      break;
    case 1432271990: 
      if (descriptor.equals("logJobExecutionFailureAlert(Lcom/lanritec/platform/executor/jobscheduler/internal/config/JobScheduleConfig;Ljava/lang/Throwable;Lcom/lanritec/belvarex/pub/context/PRThread;)V")) {
        return 0;
      }
      break;
    case 1826985398: 
      if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
        return 5;
      }
      break;
    case 1902039948: 
      if (descriptor.equals("notify()V")) {
        return 9;
      }
      break;
    case 1913648695: 
      if (descriptor.equals("toString()Ljava/lang/String;")) {
        return 6;
      }
      break;
    case 1984935277: 
      if (descriptor.equals("hashCode()I")) {
        return 7;
      }
      break;
    }
    return -1;
  }
  
  /**
   * The same lookup keyed by name and parameter classes: the name's hash picks a case, equals
   * confirms the name, then the parameter count and each Class name must match. For example, wait
   * with [long.class] gives 3 and wait with [long.class, int.class] gives 2. Wait with
   * [Long.class] gives -1, because that class is named java.lang.Long, not long.
   */
  public int getIndex(String methodName, Class[] parameterTypes)
  {
    switch (methodName.hashCode())
    {
    case -1776922004: 
      if (methodName.equals("toString")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 6;
        }
      }
      break;
    case -1295482945: 
      if (methodName.equals("equals")) {
        switch (parameterTypes.length)
        {
        case 1: 
          if (parameterTypes[0].getName().equals("java.lang.Object")) {
            return 5;
          }
          break;
        }
      }
      break;
    case -1039689911: 
      if (methodName.equals("notify")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 9;
        }
      }
      break;
    case 3641717: 
      if (methodName.equals("wait")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 4;
        case 1: 
          if (parameterTypes[0].getName().equals("long")) {
            return 3;
          }
          break;
        case 2: 
          if ((parameterTypes[0].getName().equals("long")) && (parameterTypes[1].getName().equals("int"))) {
            return 2;
          }
          break;
        }
      }
      break;
    case 147696667: 
      if (methodName.equals("hashCode")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 7;
        }
      }
      break;
    case 649519313: 
      if (methodName.equals("logJobExecutionFailureAlert")) {
        switch (parameterTypes.length)
        {
        case 3: 
          if ((parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig")) && (parameterTypes[1].getName().equals("java.lang.Throwable")) && (parameterTypes[2].getName().equals("com.lanritec.belvarex.pub.context.PRThread"))) {
            return 0;
          }
          break;
        }
      }
      break;
    case 1158412463: 
      if (methodName.equals("logRegistrationFailureAlert")) {
        switch (parameterTypes.length)
        {
        case 2: 
          if ((parameterTypes[0].getName().equals("java.lang.String")) && (parameterTypes[1].getName().equals("java.lang.Throwable"))) {
            return 1;
          }
          break;
        }
      }
      break;
    case 1902066072: 
      if (methodName.equals("notifyAll")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 10;
        }
      }
      break;
    case 1950568386: 
      if (methodName.equals("getClass")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 8;
        }
      }
      break;
    }
    return -1;
  }
  
  /**
   * Matches constructors by parameter classes alone, numbered as in newInstance. One
   * PRSessionProviderForModules gives 1, and that type followed by LogHelper gives 0. Any other
   * list, including an empty one, gives -1.
   */
  public int getIndex(Class[] parameterTypes)
  {
    switch (parameterTypes.length)
    {
    case 1: 
      if (parameterTypes[0].getName().equals("com.lanritec.belvarex.session.external.PRSessionProviderForModules")) {
        return 1;
      }
      break;
    case 2: 
      if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.session.external.PRSessionProviderForModules")) && (parameterTypes[1].getName().equals("com.lanritec.belvarex.priv.LogHelper"))) {
        return 0;
      }
      break;
    }
    return -1;
  }
  
  /**
   * Calls the method at an index from getIndex on target, passing args in declaration order.
   */
  public Object invoke(int index, Object target, Object[] args)
    throws InvocationTargetException
  {
    // This cast is outside the try, so a target of another type throws ClassCastException directly
    // instead of InvocationTargetException.
    JobSchedulerAlertLoggerImpl logger = (JobSchedulerAlertLoggerImpl)target;
    try
    {
      switch (index)
      {
      case 0: 
        logger.logJobExecutionFailureAlert((JobScheduleConfig)args[0], (Throwable)args[1], (PRThread)args[2]);
        return null;
      case 1: 
        logger.logRegistrationFailureAlert((String)args[0], (Throwable)args[1]);
        return null;
      case 2: 
        // Primitive arguments arrive boxed, and reading them through Number accepts any numeric
        // box, so invoke(2, t, [500L, 0]) calls wait(500L, 0).
        logger.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        return null;
      case 3: 
        logger.wait(((Number)args[0]).longValue());
        return null;
      case 4: 
        logger.wait();
        return null;
      case 5: 
        boolean equal = logger.equals(args[0]);
        // invoke returns Object, so primitive results are boxed and void methods return null.
        return new Boolean(equal);
      case 6: 
        return logger.toString();
      case 7: 
        int hash = logger.hashCode();
        return new Integer(hash);
      case 8: 
        return logger.getClass();
      case 9: 
        logger.notify();
        return null;
      case 10: 
        logger.notifyAll();
        return null;
      }
    }
    catch (Throwable e)
    {
      // Everything thrown inside the try is wrapped so callers handle one checked exception type.
      // This includes a ClassCastException from a wrongly typed argument.
      throw new InvocationTargetException(e);
    }
    // Reached only when the index matched no case, for example -1 from a failed lookup, or 11.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Creates an instance with the constructor that getIndex(Class[]) numbered: index 0 casts
   * args[0] and args[1], index 1 casts args[0] only.
   */
  public Object newInstance(int index, Object[] args)
    throws InvocationTargetException
  {
    try
    {
      switch (index)
      {
      case 0: 
        return new JobSchedulerAlertLoggerImpl((PRSessionProviderForModules)args[0], (LogHelper)args[1]);
      case 1: 
        return new JobSchedulerAlertLoggerImpl((PRSessionProviderForModules)args[0]);
      }
    }
    catch (Throwable e)
    {
      throw new InvocationTargetException(e);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Highest index invoke accepts; since indexes start at 0, this covers eleven methods.
   */
  public int getMaxIndex()
  {
    return 10;
  }
}
