/*
 * Calls JobSchedulerManagerImpl's five getters, its constructor and the inherited Object methods
 * through integer indices instead of reflection, following the cglib FastClass contract that Guice
 * uses. A caller first turns a method into an index with one of the getIndex overloads, which
 * return -1 when nothing matches, and then passes that index to invoke along with a target and an
 * argument array. Constructor lookup through getIndex(Class[]) pairs with newInstance in the same
 * way. Indices 0-4 are the getters and 5-13 the Object methods, so the numbering must stay
 * identical across getIndex, invoke and getMaxIndex.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;

import java.lang.reflect.InvocationTargetException;

/**
 * Extends $FastClass, whose constructor records the target class; this subclass declares no fields
 * of its own.
 */
public class JobSchedulerManagerImpl$$FastClassByGuice$$933272fc extends $FastClass
{
  
  public JobSchedulerManagerImpl$$FastClassByGuice$$933272fc(Class type)
  {
    super(type);
  }
  

  /**
   * Switches on the hash of the signature's string form, which is the name followed by the JVM
   * descriptor, to narrow the candidates, then confirms with equals because different strings can
   * share a hash. For example, "wait(J)V" resolves to 6 while "wait(JI)V" resolves to 5.
   */
  public int getIndex($Signature signature)
  {
    switch (signature.toString().hashCode())
    {
    case -1725733088: 
      if (signature.toString().equals("getClass()Ljava/lang/Class;")) {
        return 11;
      }
      break;
    case -1057136620: 
      if (signature.toString().equals("getJobSchedulerOperationService()Lcom/lanritec/platform/executor/jobscheduler/operations/JobSchedulerOperationService;")) {
        return 2;
      }
      
      break;
    case -1026001249: 
      if (signature.toString().equals("wait(JI)V")) {
        return 5;
      }
      break;
    case -970407065: 
      if (signature.toString().equals("getJobInformationProvider()Lcom/lanritec/platform/executor/jobscheduler/JobInformationProvider;")) {
        return 3;
      }
      
      break;
    case -816670137: 
      if (signature.toString().equals("getJobSchedulerAlertService()Lcom/lanritec/platform/executor/jobscheduler/JobSchedulerAlertService;")) {
        return 4;
      }
      
      break;
    case -213727993: 
      if (signature.toString().equals("getJobSchedulerLifeCycleManager()Lcom/lanritec/platform/executor/jobscheduler/JobSchedulerLifeCycleManager;")) {
        return 1;
      }
      break;
    case 243996900: 
      if (signature.toString().equals("wait(J)V")) {
        return 6;
      }
      break;
    case 676404972: 
      if (signature.toString().equals("getPulseEventDispatcherService()Lcom/lanritec/platform/executor/PulseListener;")) {
        return 0;
      }
      
      break;
    case 946854621: 
      if (signature.toString().equals("notifyAll()V")) {
        return 13;
      }
      break;
    case 1116248544: 
      if (signature.toString().equals("wait()V")) {
        return 7;
      }
      break;
    case 1826985398: 
      if (signature.toString().equals("equals(Ljava/lang/Object;)Z")) {
        return 8;
      }
      
      break;
    case 1902039948: 
      if (signature.toString().equals("notify()V")) {
        return 12;
      }
      break;
    case 1913648695: 
      if (signature.toString().equals("toString()Ljava/lang/String;")) {
        return 9;
      }
      
      break;
    case 1984935277: 
      if (signature.toString().equals("hashCode()I")) {
        return 10;
      }
      
      break;
    }
    
    // -1 means no match; invoke rejects such an index with IllegalArgumentException.
    return -1;
  }
  



  /**
   * Gives the same mapping keyed by name and parameter types: the name's hash picks the case,
   * equals confirms it, then the array length and each parameter's Class.getName select the
   * overload. Primitive parameters match by names such as "long" and "int", so wait(long,int)
   * gives 5, wait(long) gives 6 and wait() gives 7.
   */
  public int getIndex(String methodName, Class[] parameterTypes)
  {
    switch (methodName.hashCode())
    {
    case -1776922004: 
      if (methodName.equals("toString")) {
        // A matching name with the wrong parameter count breaks out of the case and ends at -1, as
        // toString with one parameter would.
        switch (parameterTypes.length)
        {
        case 0: 
          return 9;
        }
        
      }
      
      break;
    case -1295482945: 
      if (methodName.equals("equals")) {
        switch (parameterTypes.length)
        {
        case 1: 
          if (parameterTypes[0].getName().equals("java.lang.Object")) {
            return 8;
          }
          break;
        }
        
      }
      
      break;
    case -1215525022: 
      if (methodName.equals("getJobSchedulerOperationService")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 2;
        }
        
      }
      
      break;
    case -1039689911: 
      if (methodName.equals("notify")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 12;
        }
        
      }
      
      break;
    case -721749194: 
      if (methodName.equals("getJobInformationProvider")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 3;
        }
        
      }
      
      break;
    case -464152627: 
      if (methodName.equals("getJobSchedulerAlertService")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 4;
        }
        
      }
      
      break;
    case -9244585: 
      if (methodName.equals("getPulseEventDispatcherService")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 0;
        }
        
      }
      
      break;
    case 3641717: 
      if (methodName.equals("wait")) {
        switch (parameterTypes.length)
        {
        case 2: 
          if ((parameterTypes[0].getName().equals("long")) && (parameterTypes[1].getName().equals("int"))) {
            return 5;
          }
          break;
        case 1: 
          if (parameterTypes[0].getName().equals("long")) {
            return 6;
          }
          break;
        case 0: 
          return 7;
        }
        
      }
      
      break;
    case 46686487: 
      if (methodName.equals("getJobSchedulerLifeCycleManager")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 1;
        }
        
      }
      
      break;
    case 147696667: 
      if (methodName.equals("hashCode")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 10;
        }
        
      }
      
      break;
    case 1902066072: 
      if (methodName.equals("notifyAll")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 13;
        }
        
      }
      
      break;
    case 1950568386: 
      if (methodName.equals("getClass")) {
        switch (parameterTypes.length)
        {
        case 0: 
          return 11;
        }
        
      }
      
      break;
    }
    
    return -1;
  }
  



  /**
   * Only the five-argument constructor is known, at index 0. It matches only when the types appear
   * in exactly the constructor's order by fully qualified name, so a subclass or implementation
   * type in any slot does not match.
   */
  public int getIndex(Class[] parameterTypes)
  {
    switch (parameterTypes.length)
    {
    case 5: 
      if ((parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager")) && (parameterTypes[1].getName().equals("com.lanritec.platform.executor.PulseListener")) && (parameterTypes[2].getName().equals("com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService")) && (parameterTypes[3].getName().equals("com.lanritec.platform.executor.jobscheduler.JobInformationProvider")) && (parameterTypes[4].getName().equals("com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService"))) {
        return 0;
      }
      break;
    }
    
    return -1;
  }
  
  /**
   * The target is cast before the try block, so a target of another type fails with
   * ClassCastException and is not wrapped. Any throwable raised inside the call, including a
   * failed argument cast, comes back wrapped in InvocationTargetException.
   */
  public Object invoke(int index, Object obj, Object[] args)
    throws InvocationTargetException
  {
    JobSchedulerManagerImpl impl = (JobSchedulerManagerImpl)obj;
    try
    {
      switch (index)
      {
      case 0: 
        return impl.getPulseEventDispatcherService();
      case 1: 
        return impl.getJobSchedulerLifeCycleManager();
      case 2: 
        return impl.getJobSchedulerOperationService();
      case 3: 
        return impl.getJobInformationProvider();
      case 4: 
        return impl.getJobSchedulerAlertService();
      case 5: 
        // Arguments arrive boxed; casting to Number before unboxing lets any numeric wrapper
        // supply the timeouts, so an Integer 500 becomes 500L.
        impl.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        return null;
      case 6: 
        impl.wait(((Number)args[0]).longValue());
        return null;
      case 7: 
        impl.wait();
        return null;
      case 8: 
        // Boolean and int results are reboxed because invoke returns Object, while the void
        // methods return null.
        boolean result = impl.equals(args[0]);
        return new Boolean(result);
      case 9: 
        return impl.toString();
      case 10: 
        int hashCode = impl.hashCode();
        return new Integer(hashCode);
      case 11: 
        return impl.getClass();
      case 12: 
        impl.notify();
        return null;
      case 13: 
        impl.notifyAll();
        return null;
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }
    
    // Reached only for indices outside 0-13, such as the -1 that a failed getIndex returns.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  





  /**
   * Index 0 is the only constructor, and args must follow the order that getIndex(Class[]) checks.
   * A wrongly typed argument raises ClassCastException inside the try and surfaces as
   * InvocationTargetException.
   */
  public Object newInstance(int index, Object[] args)
    throws InvocationTargetException
  {
    try
    {
      switch (index)
      {
      case 0: 
        return new JobSchedulerManagerImpl((JobSchedulerLifeCycleManager)args[0], (PulseListener)args[1], (JobSchedulerOperationService)args[2], (JobInformationProvider)args[3], (JobSchedulerAlertService)args[4]);
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }
    
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Highest valid method index, matching notifyAll as the last case in invoke.
   */
  public int getMaxIndex()
  {
    return 13;
  }
}
