/*
 * Gives index-based access to the methods and constructors of
 * LowLevelDatabaseAccess.AccessProvider, so callers can invoke them through a $FastClass instead
 * of java.lang.reflect. The getIndex overloads turn one of three inputs into an int: a method
 * signature, a method name with parameter types, or a constructor's parameter types. invoke and
 * newInstance then switch on that int to make the direct call. Method indexes run from 0 to 10 and
 * constructor indexes are 0 and 1. Every getIndex overload returns -1 when nothing matches.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.inject.Provider;

public class LowLevelDatabaseAccess$AccessProvider$$FastClassByGuice$$7deb7c48 extends $FastClass {

  public LowLevelDatabaseAccess$AccessProvider$$FastClassByGuice$$7deb7c48(Class type) {
    super(type);
  }

  public int getIndex($Signature methodSignature) {
    String signature = methodSignature.toString();
    // Matching on the hash only narrows the candidates; the equals check that follows is what
    // returns an index, because two different signature strings can share a hash code.
    switch(signature.hashCode()) {
      case -1725733088:
        if (signature.equals("getClass()Ljava/lang/Class;")) {
          return 8;
        }
        break;
      case -1574281728:
        // Index 1 is the get declared by AccessProvider with its concrete return type, while index
        // 0 is the Object-returning get required by Provider. In invoke, index 0 goes through the
        // Provider cast and index 1 calls the class method.
        if (signature.equals("get()Lcom/lanritec/platform/indexer/internal/infrastructure/facade/LowLevelDatabaseAccess;")) {
          return 1;
        }
        break;
      case -1026001249:
        if (signature.equals("wait(JI)V")) {
          return 2;
        }
        break;
      case 243996900:
        if (signature.equals("wait(J)V")) {
          return 3;
        }
        break;
      case 588430515:
        if (signature.equals("get()Ljava/lang/Object;")) {
          return 0;
        }
        break;
      case 946854621:
        if (signature.equals("notifyAll()V")) {
          return 10;
        }
        break;
      case 1116248544:
        if (signature.equals("wait()V")) {
          return 4;
        }
        break;
      case 1826985398:
        if (signature.equals("equals(Ljava/lang/Object;)Z")) {
          return 5;
        }
        break;
      case 1902039948:
        if (signature.equals("notify()V")) {
          return 9;
        }
        break;
      case 1913648695:
        if (signature.equals("toString()Ljava/lang/String;")) {
          return 6;
        }
        break;
      case 1984935277:
        if (signature.equals("hashCode()I")) {
          return 7;
        }
    }

    return -1;
  }

  public int getIndex(String methodName, Class[] parameterTypes) {
    switch(methodName.hashCode()) {
      case -1776922004:
        if (methodName.equals("toString")) {
          switch(parameterTypes.length) {
            case 0:
              return 6;
          }
        }
        break;
      case -1295482945:
        if (methodName.equals("equals")) {
          switch(parameterTypes.length) {
            case 1:
              if (parameterTypes[0].getName().equals("java.lang.Object")) {
                return 5;
              }
          }
        }
        break;
      case -1039689911:
        if (methodName.equals("notify")) {
          switch(parameterTypes.length) {
            case 0:
              return 9;
          }
        }
        break;
      case 102230:
        // Lookup by the name "get" returns -1 for any parameter count, so both get entries are
        // reached only through the signature overload.
        if (methodName.equals("get")) {
          switch(parameterTypes.length) {
          }
        }
        break;
      case 3641717:
        if (methodName.equals("wait")) {
          switch(parameterTypes.length) {
            case 0:
              return 4;
            case 1:
              // Parameter types are compared by Class.getName, so only the primitive long matches
              // here, not java.lang.Long.
              if (parameterTypes[0].getName().equals("long")) {
                return 3;
              }
              break;
            case 2:
              if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                return 2;
              }
          }
        }
        break;
      case 147696667:
        if (methodName.equals("hashCode")) {
          switch(parameterTypes.length) {
            case 0:
              return 7;
          }
        }
        break;
      case 1902066072:
        if (methodName.equals("notifyAll")) {
          switch(parameterTypes.length) {
            case 0:
              return 10;
          }
        }
        break;
      case 1950568386:
        if (methodName.equals("getClass")) {
          switch(parameterTypes.length) {
            case 0:
              return 8;
          }
        }
    }

    return -1;
  }

  /**
   * Constructor lookup: one PRDataProviderForModules argument selects the injected constructor
   * (0), and a provider plus a Supplier selects the two-argument constructor (1).
   */
  public int getIndex(Class[] parameterTypes) {
    switch(parameterTypes.length) {
      case 1:
        if (parameterTypes[0].getName().equals("com.lanritec.belvarex.data.external.PRDataProviderForModules")) {
          return 0;
        }
        break;
      case 2:
        if (parameterTypes[0].getName().equals("com.lanritec.belvarex.data.external.PRDataProviderForModules") && parameterTypes[1].getName().equals("java.util.function.Supplier")) {
          return 1;
        }
    }

    return -1;
  }

  public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
    // The cast happens outside the try block, so a target of another type throws
    // ClassCastException unwrapped rather than InvocationTargetException.
    LowLevelDatabaseAccess.AccessProvider provider = (LowLevelDatabaseAccess.AccessProvider) target;

    try {
      switch(index) {
        case 0:
          return ((Provider) provider).get();
        case 1:
          return provider.get();
        case 2:
          // Arguments arrive boxed; for example, a Long 500 and an Integer 0 become wait(500L, 0)
          // through the Number casts.
          provider.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
          return null;
        case 3:
          provider.wait(((Number)args[0]).longValue());
          return null;
        case 4:
          provider.wait();
          return null;
        case 5:
          boolean equals = provider.equals(args[0]);
          // Primitive results are boxed because invoke returns Object.
          return new Boolean(equals);
        case 6:
          return provider.toString();
        case 7:
          int hashCode = provider.hashCode();
          return new Integer(hashCode);
        case 8:
          return provider.getClass();
        case 9:
          provider.notify();
          return null;
        case 10:
          provider.notifyAll();
          return null;
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }

    // This is reached for an index outside 0 to 10, such as the -1 returned by a failed getIndex.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  public Object newInstance(int index, Object[] args) throws InvocationTargetException {
    try {
      switch(index) {
        case 0:
          // Argument casts are unchecked here; a wrong argument type raises ClassCastException
          // inside the try block and comes out wrapped.
          return new LowLevelDatabaseAccess.AccessProvider((PRDataProviderForModules)args[0]);
        case 1:
          return new LowLevelDatabaseAccess.AccessProvider((PRDataProviderForModules)args[0], (Supplier)args[1]);
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }

    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * This is the highest method index, not the number of methods; indexes 0 to 10 cover eleven
   * methods.
   */
  public int getMaxIndex() {
    return 10;
  }
}
