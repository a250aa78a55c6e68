/*
 * Maps method signatures of PrpcContextHelperImpl, and the Object methods it inherits, to fixed
 * integer indexes, then calls the method for a given index directly on a cast target. Callers
 * resolve a method once with getIndex and afterwards dispatch by number through invoke. Both
 * getIndex overloads and invoke share one numbering: 0 is executeInPrpcContext, 1 to 3 are the
 * wait overloads, and 4 to 9 are equals, toString, hashCode, getClass, notify and notifyAll.
 * newInstance has its own numbering, where 0 is the no-argument constructor.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.util.PrpcRunnable;

import java.lang.reflect.InvocationTargetException;

public class PrpcContextHelperImpl$$FastClassByGuice$$cdd8649f extends $FastClass {
  public PrpcContextHelperImpl$$FastClassByGuice$$cdd8649f(Class type) {
    super(type);
  }
  
  /**
   * Resolves a signature by its descriptor string, which is the name followed by the JVM parameter
   * and return descriptor. The switch on String.hashCode narrows the choice to one candidate. The
   * equals check then rejects other strings with the same hash, so an unknown or colliding
   * descriptor falls through to -1.
   */
  public int getIndex($Signature signature) {
    String descriptor = signature.toString();
    switch (descriptor.hashCode()) {
      case -1725733088:
        if (descriptor.equals("getClass()Ljava/lang/Class;"))
          return 7; 
        break;
      case -1026001249:
        if (descriptor.equals("wait(JI)V"))
          return 1; 
        break;
      case 243996900:
        if (descriptor.equals("wait(J)V"))
          return 2; 
        break;
      case 946854621:
        if (descriptor.equals("notifyAll()V"))
          return 9; 
        break;
      case 1001013761:
        if (descriptor.equals("executeInPrpcContext(Lcom/lanritec/dsm/dnode/util/PrpcRunnable;)Ljava/lang/Object;"))
          return 0; 
        break;
      case 1116248544:
        if (descriptor.equals("wait()V"))
          return 3; 
        break;
      case 1826985398:
        if (descriptor.equals("equals(Ljava/lang/Object;)Z"))
          return 4; 
        break;
      case 1902039948:
        if (descriptor.equals("notify()V"))
          return 8; 
        break;
      case 1913648695:
        if (descriptor.equals("toString()Ljava/lang/String;"))
          return 5; 
        break;
      case 1984935277:
        if (descriptor.equals("hashCode()I"))
          return 6; 
        break;
      default:
        break;
    } 
    return -1;
  }
  
  /**
   * Looks up the same indexes by name, then by parameter count, then by the class names of the
   * parameters; the return type is never consulted. For example, wait with one parameter whose
   * type name is "long" yields 2. A java.lang.Long parameter yields -1, because Class.getName of
   * the boxed type differs from "long".
   */
  public int getIndex(String methodName, Class[] parameterTypes) {
    switch (methodName.hashCode()) {
      case -1776922004:
        if (methodName.equals("toString")) {
          switch (parameterTypes.length) {
            case 0:
              return 5;
            default:
              break;
          }
        }
        break;
      case -1295482945:
        if (methodName.equals("equals")) {
          switch (parameterTypes.length) {
            case 1:
              if (parameterTypes[0].getName().equals("java.lang.Object"))
                return 4;
              break;
            default:
              break;
          }
        }
        break;
      case -1117754208:
        if (methodName.equals("executeInPrpcContext")) {
          switch (parameterTypes.length) {
            case 1:
              if (parameterTypes[0].getName().equals("com.lanritec.dsm.dnode.util.PrpcRunnable"))
                return 0;
              break;
            default:
              break;
          }
        }
        break;
      case -1039689911:
        if (methodName.equals("notify")) {
          switch (parameterTypes.length) {
            case 0:
              return 8;
            default:
              break;
          }
        }
        break;
      case 3641717:
        if (methodName.equals("wait")) {
          switch (parameterTypes.length) {
            case 0:
              return 3;
            case 1:
              if (parameterTypes[0].getName().equals("long"))
                return 2;
              break;
            case 2:
              if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int"))
                return 1;
              break;
            default:
              break;
          }
        }
        break;
      case 147696667:
        if (methodName.equals("hashCode")) {
          switch (parameterTypes.length) {
            case 0:
              return 6;
            default:
              break;
          }
        }
        break;
      case 1902066072:
        if (methodName.equals("notifyAll")) {
          switch (parameterTypes.length) {
            case 0:
              return 9;
            default:
              break;
          }
        }
        break;
      case 1950568386:
        if (methodName.equals("getClass")) {
          switch (parameterTypes.length) {
            case 0:
              return 7;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
    return -1;
  }
  
  /**
   * Constructor lookup: only an empty parameter list matches, giving index 0, which newInstance
   * maps to the no-argument constructor; any other arity gives -1.
   */
  public int getIndex(Class[] parameterTypes) {
    switch (parameterTypes.length) {
      case 0:
        return 0;
      default:
        return -1;
    } 
  }
  
  /**
   * The cast sits outside the try, so a target that is not a PrpcContextHelperImpl raises
   * ClassCastException unwrapped. Arguments must follow the signature of the index. Primitive
   * parameters arrive boxed as Number and are unboxed, primitive results are boxed, and void
   * methods return null.
   */
  public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
    PrpcContextHelperImpl helper = (PrpcContextHelperImpl)target;
    try {
      switch (index) {
        case 0:
          return helper.executeInPrpcContext((PrpcRunnable)args[0]);
        case 1:
          helper.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
          return null;
        case 2:
          helper.wait(((Number)args[0]).longValue());
          return null;
        case 3:
          helper.wait();
          return null;
        case 4:
          return new Boolean(helper.equals(args[0]));
        case 5:
          return helper.toString();
        case 6:
          return new Integer(helper.hashCode());
        case 7:
          return helper.getClass();
        case 8:
          helper.notify();
          return null;
        case 9:
          helper.notifyAll();
          return null;
        default:
          break;
      } 
    } catch (Throwable throwable) {
      throw new InvocationTargetException(throwable);
    } 
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Only index 0 creates an instance, and args is ignored.
   */
  public Object newInstance(int index, Object[] args) throws InvocationTargetException {
    try {
      switch (index) {
        case 0:
          return new PrpcContextHelperImpl();
        default:
          break;
      } 
    } catch (Throwable throwable) {
      throw new InvocationTargetException(throwable);
    } 
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Highest index that getIndex hands out and invoke accepts; constructor indexes are counted
   * separately.
   */
  public int getMaxIndex() {
    return 9;
  }
}
