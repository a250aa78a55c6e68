/*
 * Maps each method of RegisteredJobs to a fixed integer index from 0 to 13, and then calls the
 * method for a given index directly on a RegisteredJobs target. A caller first resolves an index
 * with one of the getIndex overloads, either by signature text or by name plus parameter types,
 * and then passes that index, the target and the arguments to invoke. Constructor lookup works the
 * same way through getIndex(Class[]) and newInstance, where only the no-argument constructor
 * exists, at index 0. getIndex(Signature), getIndex(String, Class[]) and invoke share one index
 * numbering, so their switches must stay in step, and getMaxIndex reports the highest index.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.lang.reflect.InvocationTargetException;

// Guice fast-class accessor: dispatches calls on RegisteredJobs by method index.
public class RegisteredJobs$$FastClassByGuice$$d131676b extends $FastClass {
  /**
   * The type is handed to the $FastClass base, but invoke and newInstance work only on
   * RegisteredJobs, whatever type is passed here.
   */
  public RegisteredJobs$$FastClassByGuice$$d131676b(Class type) {
    super(type);
  }

  /**
   * Resolves a signature to the index that invoke uses, where the signature text is the name
   * followed by the JVM descriptor. For example, "wait(J)V" gives 9 and
   * "store(Ljava/lang/String;L...JobScheduleConfig;)V" gives 7. An unknown signature returns -1.
   */
  public int getIndex($Signature signature) {
    String descriptor = signature.toString();
    byte index = -1;
    // Switching on the string's hashCode narrows the text to one candidate, and the equals check
    // rules out a different string with the same hash. Such a string leaves index at -1.
    switch(descriptor.hashCode()) {
      case -1725733088:
        if (descriptor.equals("getClass()Ljava/lang/Class;")) {
          index = 11;
        }
        break;
      case -1026001249:
        if (descriptor.equals("wait(JI)V")) {
          index = 8;
        }
        break;
      case -828847129:
        if (descriptor.equals("store(Ljava/lang/String;Lcom/lanritec/platform/executor/jobscheduler/internal/config/JobScheduleConfig;)V")) {
          index = 7;
        }
        break;
      case -417566237:
        if (descriptor.equals("findAllRegisterJobs()Ljava/util/Set;")) {
          index = 2;
        }
        break;
      case 84739273:
        if (descriptor.equals("removeRegisterJob(Ljava/lang/String;)V")) {
          index = 0;
        }
        break;
      case 243996900:
        if (descriptor.equals("wait(J)V")) {
          index = 9;
        }
        break;
      case 946854621:
        if (descriptor.equals("notifyAll()V")) {
          index = 13;
        }
        break;
      case 1116248544:
        if (descriptor.equals("wait()V")) {
          index = 10;
        }
        break;
      case 1295827312:
        if (descriptor.equals("getRegisterJob(Ljava/lang/String;)Lcom/lanritec/platform/executor/jobscheduler/internal/config/JobScheduleConfig;")) {
          index = 3;
        }
        break;
      case 1471908099:
        if (descriptor.equals("getAllResolvedJobsInfo()Ljava/util/Map;")) {
          index = 1;
        }
        break;
      case 1826985398:
        if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
          index = 4;
        }
        break;
      case 1902039948:
        if (descriptor.equals("notify()V")) {
          index = 12;
        }
        break;
      case 1913648695:
        if (descriptor.equals("toString()Ljava/lang/String;")) {
          index = 5;
        }
        break;
      case 1984935277:
        if (descriptor.equals("hashCode()I")) {
          index = 6;
        }
    }

    // This second switch maps the intermediate value to the returned index, and here the two
    // numberings are identical. Any value outside 0..13, including -1, falls to the default and
    // returns -1.
    switch(index) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      case 6:
        return 6;
      case 7:
        return 7;
      case 8:
        return 8;
      case 9:
        return 9;
      case 10:
        return 10;
      case 11:
        return 11;
      case 12:
        return 12;
      case 13:
        return 13;
      default:
        return -1;
    }
  }

  /**
   * nameIndex is a per-name code, not the invoke index. The second switch picks the overload by
   * parameter count and parameter type names. For example, "wait" with [long.class, int.class]
   * gives nameIndex 6, then length 2, both names match, and the method returns 8, which invoke
   * runs as wait(long, int).
   */
  public int getIndex(String name, Class[] parameterTypes) {
    byte nameIndex = -1;
    switch(name.hashCode()) {
      case -1776922004:
        if (name.equals("toString")) {
          nameIndex = 11;
        }
        break;
      case -1587709241:
        if (name.equals("getAllResolvedJobsInfo")) {
          nameIndex = 14;
        }
        break;
      case -1295482945:
        if (name.equals("equals")) {
          nameIndex = 5;
        }
        break;
      case -1254403359:
        if (name.equals("findAllRegisterJobs")) {
          nameIndex = 12;
        }
        break;
      case -1039689911:
        if (name.equals("notify")) {
          nameIndex = 0;
        }
        break;
      case -108707082:
        if (name.equals("removeRegisterJob")) {
          nameIndex = 3;
        }
        break;
      case 3641717:
        if (name.equals("wait")) {
          nameIndex = 6;
        }
        break;
      case 109770977:
        if (name.equals("store")) {
          nameIndex = 4;
        }
        break;
      case 147696667:
        if (name.equals("hashCode")) {
          nameIndex = 13;
        }
        break;
      case 1521390820:
        if (name.equals("getRegisterJob")) {
          nameIndex = 1;
        }
        break;
      case 1902066072:
        if (name.equals("notifyAll")) {
          nameIndex = 2;
        }
        break;
      case 1950568386:
        if (name.equals("getClass")) {
          nameIndex = 8;
        }
    }

    switch(nameIndex) {
      case 0:
        switch(parameterTypes.length) {
          case 0:
            return 12;
          default:
            return -1;
        }
      case 1:
        switch(parameterTypes.length) {
          case 1:
            // Parameter types are compared by Class.getName, so only the exact class
            // "java.lang.String" matches, and a subclass or any other type yields -1.
            if (parameterTypes[0].getName().equals("java.lang.String")) {
              return 3;
            }

            return -1;
          default:
            return -1;
        }
      case 2:
        switch(parameterTypes.length) {
          case 0:
            return 13;
          default:
            return -1;
        }
      case 3:
        switch(parameterTypes.length) {
          case 1:
            if (parameterTypes[0].getName().equals("java.lang.String")) {
              return 0;
            }

            return -1;
          default:
            return -1;
        }
      case 4:
        switch(parameterTypes.length) {
          case 2:
            // Both the count and the order must match exactly: String first, then
            // JobScheduleConfig. Swapped or extra parameters give -1.
            if (parameterTypes[0].getName().equals("java.lang.String") && parameterTypes[1].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig")) {
              return 7;
            }

            return -1;
          default:
            return -1;
        }
      case 5:
        switch(parameterTypes.length) {
          case 1:
            if (parameterTypes[0].getName().equals("java.lang.Object")) {
              return 4;
            }

            return -1;
          default:
            return -1;
        }
      case 6:
        switch(parameterTypes.length) {
          case 0:
            return 10;
          case 1:
            // getName returns "long" for the primitive type, so a boxed Long.class does not match
            // wait(long).
            if (parameterTypes[0].getName().equals("long")) {
              return 9;
            }

            return -1;
          case 2:
            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
              return 8;
            }

            return -1;
          default:
            return -1;
        }
      // The values 7, 9 and 10 are never assigned above, so they return -1 together with -1 from
      // an unknown name.
      case 7:
      case 9:
      case 10:
      default:
        return -1;
      case 8:
        switch(parameterTypes.length) {
          case 0:
            return 11;
          default:
            return -1;
        }
      case 11:
        switch(parameterTypes.length) {
          case 0:
            return 5;
          default:
            return -1;
        }
      case 12:
        switch(parameterTypes.length) {
          case 0:
            return 2;
          default:
            return -1;
        }
      case 13:
        switch(parameterTypes.length) {
          case 0:
            return 6;
          default:
            return -1;
        }
      case 14:
        switch(parameterTypes.length) {
          case 0:
            return 1;
          default:
            return -1;
        }
    }
  }

  /**
   * Constructor lookup by parameter types: only an empty array matches, and it gives index 0 for
   * the no-argument constructor that newInstance builds.
   */
  public int getIndex(Class[] parameterTypes) {
    switch(parameterTypes.length) {
      case 0:
        return 0;
      default:
        return -1;
    }
  }

  /**
   * Unpacks args by position for the chosen method. Void methods return null and primitive results
   * are boxed. The cast of target happens before the try, so a target that is not a RegisteredJobs
   * throws ClassCastException unwrapped.
   */
  public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
    RegisteredJobs jobs = (RegisteredJobs)target;
    int methodIndex = index;

    try {
      switch(methodIndex) {
        case 0:
          jobs.removeRegisterJob((String)args[0]);
          return null;
        case 1:
          return jobs.getAllResolvedJobsInfo();
        case 2:
          return jobs.findAllRegisterJobs();
        case 3:
          return jobs.getRegisterJob((String)args[0]);
        case 4:
          boolean equals = jobs.equals(args[0]);
          return new Boolean(equals);
        case 5:
          return jobs.toString();
        case 6:
          int hashCode = jobs.hashCode();
          return new Integer(hashCode);
        case 7:
          jobs.store((String)args[0], (JobScheduleConfig)args[1]);
          return null;
        case 8:
          // The wait arguments may be any Number and are narrowed with longValue and intValue, so
          // a boxed Integer timeout works as well as a Long.
          jobs.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
          return null;
        case 9:
          jobs.wait(((Number)args[0]).longValue());
          return null;
        case 10:
          jobs.wait();
          return null;
        case 11:
          return jobs.getClass();
        case 12:
          jobs.notify();
          return null;
        case 13:
          jobs.notifyAll();
          return null;
      }
    } catch (Throwable e) {
      // Wraps any Throwable in InvocationTargetException, including one from a bad argument cast
      // or a too-short args array as well as one thrown by the called method, so callers handle a
      // single checked type.
      throw new InvocationTargetException(e);
    }

    // Reached only when the index matches no case, for example -1 or 14.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * Index 0 builds a RegisteredJobs with its no-argument constructor and ignores args, and any
   * other index falls through to the IllegalArgumentException.
   */
  public Object newInstance(int index, Object[] args) throws InvocationTargetException {
    try {
      switch(index) {
        case 0:
          return new RegisteredJobs();
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }

    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * Equals the last case handled by invoke. With indexes 0..13 there are fourteen callable
   * methods.
   */
  public int getMaxIndex() {
    return 13;
  }
}
