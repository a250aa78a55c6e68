/*
 * Gives fast, reflection-free access to RequestProcessorImpl by pairing each callable method with
 * a fixed integer index: the getIndex overloads turn a signature, or a name plus parameter types,
 * into that index, and invoke runs the method stored under it. The constructor has its own
 * numbering, which newInstance uses. Callers look up an index once and then pass it with a target
 * and an argument array. The numbers 0 to 12 are shared by both getIndex overloads, invoke and
 * getMaxIndex, so they must all agree. No state is kept beyond the Class passed to the superclass.
 */
package com.lanritec.platform.web.request.internal;

import com.google.inject.Provider;
import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.web.request.RequestHeaderProcessor;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

/**
 * Guice-generated fast reflection accessor for RequestProcessorImpl.
 */
public class RequestProcessorImpl$$FastClassByGuice$$24aed592 extends $FastClass
{
  public RequestProcessorImpl$$FastClassByGuice$$24aed592(Class type)
  {
    super(type);
  }

  /**
   * Switches on the hash of the signature's text form (method name plus JVM descriptor) and then
   * checks the full string with equals, because different strings can share a hash. For example,
   * "set(Ljava/util/Set;)V" gives 3, the case that calls set in invoke. Any signature that is not
   * listed gives -1.
   */
  public int getIndex($Signature signature) {
    String descriptor = signature.toString();
    switch (descriptor.hashCode())
    {
    case -910516125:
      if (descriptor.equals("performRedirectIfInvalidURL(Ljava/util/Map;Ljava/util/Map;)V")) return 2;
      break;
    case 1044383341:
      if (descriptor.equals("transformCookieUnsafe(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")) return 1;
      break;
    case 946854621:
      if (descriptor.equals("notifyAll()V")) return 12;
      break;
    case 1826985398:
      if (descriptor.equals("equals(Ljava/lang/Object;)Z")) return 7;
      break;
    case 1984935277:
      if (descriptor.equals("hashCode()I")) return 9;
      break;
    case 1116248544:
      if (descriptor.equals("wait()V")) return 6;
      break;
    case -1725733088:
      if (descriptor.equals("getClass()Ljava/lang/Class;")) return 10;
      break;
    case -393366900:
      if (descriptor.equals("set(Ljava/util/Set;)V")) return 3;
      break;
    case 1913648695:
      if (descriptor.equals("toString()Ljava/lang/String;")) return 8;
      break;
    case 2079354636:
      if (descriptor.equals("transformCookie(Ljava/lang/String;Ljava/lang/String;)Ljava/util/Optional;")) return 0;
      break;
    case -1026001249:
      if (descriptor.equals("wait(JI)V")) return 4;
      break;
    case 243996900:
      if (descriptor.equals("wait(J)V")) return 5;
      break;
    case 1902039948:
      if (descriptor.equals("notify()V")) return 11; break;
    }
    return -1;
  }

  /**
   * Matches the name by hash and equals, then the parameter count, then each parameter's
   * Class.getName(). Generic types are erased, so set(Set<CookieConverter>) matches plain
   * "java.util.Set", and primitives match by keyword; for example, "wait" with [long, int] gives
   * 4. A break inside the inner switch leads to -1.
   */
  public int getIndex(String methodName, Class[] parameterTypes) {
    switch (methodName.hashCode())
    {
    case -1706038286:
      if (methodName.equals("performRedirectIfInvalidURL"))
        switch (parameterTypes.length) {
        case 2:
          if (!parameterTypes[0].getName().equals("java.util.Map")) break;
          if (!parameterTypes[1].getName().equals("java.util.Map")) break;
          return 2; } break;
    case -44600650:
      if (methodName.equals("transformCookieUnsafe"))
        switch (parameterTypes.length) {
        case 2:
          if (!parameterTypes[0].getName().equals("java.lang.String")) break;
          if (!parameterTypes[1].getName().equals("java.lang.String")) break;
          return 1; } break;
    case 1902066072:
      if (methodName.equals("notifyAll"))
        switch (parameterTypes.length) {
        case 0:
          return 12; } break;
    case -1295482945:
      if (methodName.equals("equals"))
        switch (parameterTypes.length) {
        case 1:
          if (!parameterTypes[0].getName().equals("java.lang.Object")) break;
          return 7; } break;
    case 147696667:
      if (methodName.equals("hashCode"))
        switch (parameterTypes.length) {
        case 0:
          return 9; } break;
    case 113762:
      if (methodName.equals("set"))
        switch (parameterTypes.length) {
        case 1:
          if (!parameterTypes[0].getName().equals("java.util.Set")) break;
          return 3; } break;
    case 1950568386:
      if (methodName.equals("getClass"))
        switch (parameterTypes.length) {
        case 0:
          return 10; } break;
    case -1776922004:
      if (methodName.equals("toString"))
        switch (parameterTypes.length) {
        case 0:
          return 8; } break;
    case -1039689911:
      if (methodName.equals("notify"))
        switch (parameterTypes.length) {
        case 0:
          return 11; } break;
    case -1127735056:
      if (methodName.equals("transformCookie"))
        switch (parameterTypes.length) {
        case 2:
          if (!parameterTypes[0].getName().equals("java.lang.String")) break;
          if (!parameterTypes[1].getName().equals("java.lang.String")) break;
          return 0; } break;
    case 3641717:
      if (methodName.equals("wait")) {
        switch (parameterTypes.length) {
        case 1:
          if (!parameterTypes[0].getName().equals("long")) break;
          return 5;
        case 2:
          if (!parameterTypes[0].getName().equals("long")) break;
          if (!parameterTypes[1].getName().equals("int")) break;
          return 4;
        case 0:
          return 6; }
      }
      break;
    }
    return -1;
  }

  /**
   * Only the two-argument constructor (RequestHeaderProcessor, Provider) is known, and it has
   * index 0. Any other parameter list gives -1.
   */
  public int getIndex(Class[] parameterTypes) {
    switch (parameterTypes.length) {
    case 2:
      if (parameterTypes[0].getName().equals("com.lanritec.platform.web.request.RequestHeaderProcessor")
          && parameterTypes[1].getName().equals("com.google.inject.Provider")) return 0;
      break;
    }
    return -1;
  }

  /**
   * The target cast sits outside the try, so a target of the wrong type throws ClassCastException
   * directly. A failure when casting an argument is wrapped instead. The wait arguments may be any
   * Number and are unboxed with longValue and intValue, while the results of equals and hashCode
   * are boxed.
   */
  public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
    RequestProcessorImpl processor = (RequestProcessorImpl)target;
    try {
      switch (index) {
      case 0:
        return processor.transformCookie((String)args[0], (String)args[1]);
      case 1:
        return processor.transformCookieUnsafe((String)args[0], (String)args[1]);
      case 2:
        processor.performRedirectIfInvalidURL((Map)args[0], (Map)args[1]);
        return null;
      case 3:
        processor.set((Set)args[0]);
        return null;
      case 4:
        processor.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        return null;
      case 5:
        processor.wait(((Number)args[0]).longValue());
        return null;
      case 6:
        processor.wait();
        return null;
      case 7:
        return new Boolean(processor.equals(args[0]));
      case 8:
        return processor.toString();
      case 9:
        return new Integer(processor.hashCode());
      case 10:
        return processor.getClass();
      case 11:
        processor.notify();
        return null;
      case 12:
        processor.notifyAll();
        return null; }
    } catch (Throwable e) {
      // Any Throwable from the call, including a bad argument cast, reaches the caller wrapped,
      // and the original is its cause.
      throw new InvocationTargetException(e);
    }

    // Reached only when index is outside 0 to 12.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * Index 0 comes from getIndex(Class[]). It casts the first two arguments and passes them to the
   * constructor.
   */
  public Object newInstance(int index, Object[] args) throws InvocationTargetException {
    try {
      switch (index) {
      case 0:
        return new RequestProcessorImpl((RequestHeaderProcessor)args[0], (Provider)args[1]);
      }
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }

    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }

  /**
   * The highest index that invoke handles. It must grow if an index is added.
   */
  public int getMaxIndex() {
    return 12;
  }
}
