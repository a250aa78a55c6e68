/*
 * Maps CompletionFutureFactory's public methods and its one constructor to fixed integer indexes,
 * then calls them by index through switch statements instead of through java.lang.reflect.Method,
 * in the manner of cglib's FastClass. The three getIndex overloads resolve an index from one of
 * three inputs: a descriptor signature, a name with parameter types, or constructor parameter
 * types. invoke and newInstance take that index and run the matching call. The indexes must agree
 * everywhere: 0 is getFutures, 1 is getOrCreate, 2 to 10 are the Object methods, and constructor
 * index 0 takes a RuntimeDataPersistence.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class CompletionFutureFactory$$FastClassByGuice$$93a6f720 extends $FastClass {

  public CompletionFutureFactory$$FastClassByGuice$$93a6f720(Class type) {
    super(type);
  }

  /**
   * Switches on the hashCode of the descriptor string, then compares the whole string, so two
   * descriptors that share a hash cannot be confused. An unknown signature falls through to -1.
   * For example, "wait(J)V" (wait with one long) gives 3.
   */
  public int getIndex($Signature signature) {
    String s = signature.toString();
    switch (s.hashCode()) {
    case -1725733088:
      if (s.equals("getClass()Ljava/lang/Class;")) {
        return 8;
      }
      break;
    case -1656077827:
      if (s.equals("getFutures()Ljava/util/concurrent/ConcurrentMap;")) {
        return 0;
      }
      break;
    case -1026001249:
      if (s.equals("wait(JI)V")) {
        return 2;
      }
      break;
    case -288510608:
      if (s.equals("getOrCreate(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/google/common/util/concurrent/ListenableFuture;")) {
        return 1;
      }
      break;
    case 243996900:
      if (s.equals("wait(J)V")) {
        return 3;
      }
      break;
    case 946854621:
      if (s.equals("notifyAll()V")) {
        return 10;
      }
      break;
    case 1116248544:
      if (s.equals("wait()V")) {
        return 4;
      }
      break;
    case 1826985398:
      if (s.equals("equals(Ljava/lang/Object;)Z")) {
        return 5;
      }
      break;
    case 1902039948:
      if (s.equals("notify()V")) {
        return 9;
      }
      break;
    case 1913648695:
      if (s.equals("toString()Ljava/lang/String;")) {
        return 6;
      }
      break;
    case 1984935277:
      if (s.equals("hashCode()I")) {
        return 7;
      }
      break;
    default:
      break;
    }
    return -1;
  }

  /**
   * Resolves first by method name, then by parameter count, then by each parameter's class name,
   * where primitives match names such as long and int. A matching name with the wrong count or
   * types breaks out of the inner switch and returns -1.
   */
  public int getIndex(
  String methodName, Class[] parameterTypes
  ) {
    String s = methodName;
    switch (s.hashCode()) {
    case -1915903435:
      if (s.equals("getOrCreate")) {
        switch (parameterTypes.length) {
          case 2:
            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) {
              if (parameterTypes[1].getName().equals("java.lang.String")) {
                return 1;
              }
            }
            break;
          default: break;
        }
      }
      break;
    case -1776922004:
      if (s.equals("toString")) {
        switch (parameterTypes.length) {
          case 0:
            return 6;
          default: break;
        }
      }
      break;
    case -1295482945:
      if (s.equals("equals")) {
        switch (parameterTypes.length) {
          case 1:
            if (parameterTypes[0].getName().equals("java.lang.Object")) {
              return 5;
            }
            break;
          default: break;
        }
      }
      break;
    case -1039689911:
      if (s.equals("notify")) {
        switch (parameterTypes.length) {
          case 0:
            return 9;
          default: break;
        }
      }
      break;
    case 3641717:
      if (s.equals("wait")) {
        switch (parameterTypes.length) {
          case 0:
            return 4;
          case 1:
            if (parameterTypes[0].getName().equals("long")) {
              return 3;
            }
            break;
          case 2:
            if (parameterTypes[0].getName().equals("long")) {
              if (parameterTypes[1].getName().equals("int")) {
                return 2;
              }
            }
            break;
          default: break;
        }
      }
      break;
    case 147696667:
      if (s.equals("hashCode")) {
        switch (parameterTypes.length) {
          case 0:
            return 7;
          default: break;
        }
      }
      break;
    case 533292762:
      if (s.equals("getFutures")) {
        switch (parameterTypes.length) {
          case 0:
            return 0;
          default: break;
        }
      }
      break;
    case 1902066072:
      if (s.equals("notifyAll")) {
        switch (parameterTypes.length) {
          case 0:
            return 10;
          default: break;
        }
      }
      break;
    case 1950568386:
      if (s.equals("getClass")) {
        switch (parameterTypes.length) {
          case 0:
            return 8;
          default: break;
        }
      }
      break;
    default:
      break;
    }
    return -1;
  }

  /**
   * Constructor lookup: a single parameter whose class name is RuntimeDataPersistence yields index
   * 0, and anything else yields -1.
   */
  public int getIndex(
  Class[] parameterTypes
  ) {
    switch (parameterTypes.length) {
      case 1:
        if (parameterTypes[0].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence")) {
          return 0;
        }
        break;
      default: break;
    }
    return -1;
  }

  public Object invoke(
  int index, Object target, Object[] args
  ) throws 
    InvocationTargetException {
    // The cast happens before the try, so a target of another type throws ClassCastException
    // directly instead of having it wrapped in InvocationTargetException.
    CompletionFutureFactory coerced = (CompletionFutureFactory)target;
    try {
      switch (index) {
        case 0:
          return coerced.getFutures();
        case 1:
          return coerced.getOrCreate((PublicAPI)args[0], ((String)args[1]));
        case 2:
          // Arguments are unboxed through Number, so any Number subclass is accepted for the
          // timeout and the nanos.
          coerced.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
          return null;
        case 3:
          coerced.wait(((Number)args[0]).longValue());
          return null;
        case 4:
          coerced.wait();
          return null;
        case 5:
          // Primitive results are boxed because invoke returns Object, and void methods return
          // null.
          boolean b = coerced.equals(args[0]);
          return new Boolean(b);
        case 6:
          return coerced.toString();
        case 7:
          int i = coerced.hashCode();
          return new Integer(i);
        case 8:
          return coerced.getClass();
        case 9:
          coerced.notify();
          return null;
        case 10:
          coerced.notifyAll();
          return null;
        // An index outside 0 to 10 leaves the switch and reaches the IllegalArgumentException
        // below. That exception is outside the try, so it is not wrapped.
        default: break;
      }
    }
    catch (Throwable t) {
      // Any exception thrown by the called method is wrapped, keeping the original as its cause.
      throw new InvocationTargetException(t);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  public Object newInstance(
  int index, Object[] args
  ) throws 
    InvocationTargetException {
    try {
      switch (index) {
        case 0:
          return new CompletionFutureFactory((RuntimeDataPersistence)args[0]);
        default: break;
      }
    }
    catch (Throwable t) {
      throw new InvocationTargetException(t);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * Highest valid method index, which is notifyAll's. Valid indexes run from 0 up to this value.
   */
  public int getMaxIndex() {
    return 10;
  }
}
