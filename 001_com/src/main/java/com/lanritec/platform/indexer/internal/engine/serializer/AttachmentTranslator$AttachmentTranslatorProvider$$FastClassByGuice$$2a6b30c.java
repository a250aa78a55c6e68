/*
 * Gives Guice's cglib fast-class mechanism index-based access to the members of
 * AttachmentTranslator.AttachmentTranslatorProvider. This lets its two constructors and eleven
 * public methods be called through a switch instead of Java reflection. A caller first turns a
 * signature, or a name plus parameter types, into an index with a getIndex overload, then passes
 * that index to invoke with a target and an argument array. Constructor parameter types resolve
 * through getIndex(Class[]) to an index for newInstance. Each number must mean the same member in
 * the lookups and in the dispatch.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.inject.Provider;

public class AttachmentTranslator$AttachmentTranslatorProvider$$FastClassByGuice$$2a6b30c extends $FastClass
{
  public AttachmentTranslator$AttachmentTranslatorProvider$$FastClassByGuice$$2a6b30c(Class type)
  {
    super(type);
  }
  
  /**
   * Resolves a signature, written as its name followed by its JVM descriptor, to an index. The
   * string's hash picks one case, and equals then rules out another signature with the same hash.
   * For example, "wait(J)V", the wait that takes one long, yields 3, and any unlisted signature
   * yields -1.
   */
  public int getIndex($Signature signature)
  {
    String description = signature.toString();
    
    switch (description.hashCode())
    {
    case -1725733088: 
      if (description.equals("getClass()Ljava/lang/Class;")) {
        return 8;
      }
      break;
    // There are two get entries. This one has the AttachmentTranslator return type and gets index
    // 1, while the Provider interface form returning Object gets index 0. Both reach the same get
    // method at runtime.
    case -1495210165: 
      if (description.equals("get()Lcom/lanritec/platform/indexer/internal/engine/serializer/AttachmentTranslator;")) {
        return 1;
      }
      break;
    case -1026001249: 
      if (description.equals("wait(JI)V")) {
        return 2;
      }
      break;
    case 243996900: 
      if (description.equals("wait(J)V")) {
        return 3;
      }
      break;
    case 588430515: 
      if (description.equals("get()Ljava/lang/Object;")) {
        return 0;
      }
      break;
    case 946854621: 
      if (description.equals("notifyAll()V")) {
        return 10;
      }
      break;
    case 1116248544: 
      if (description.equals("wait()V")) {
        return 4;
      }
      break;
    case 1826985398: 
      if (description.equals("equals(Ljava/lang/Object;)Z")) {
        return 5;
      }
      break;
    case 1902039948: 
      if (description.equals("notify()V")) {
        return 9;
      }
      break;
    case 1913648695: 
      if (description.equals("toString()Ljava/lang/String;")) {
        return 6;
      }
      break;
    case 1984935277: 
      if (description.equals("hashCode()I")) {
        return 7;
      }
      break;
    default:
      break;
    }
    return -1;
  }
  
  /**
   * Resolves by method name and parameter classes rather than by descriptor. The name's hash
   * selects the method, then the parameter count and each parameter's class name select the
   * overload. For wait, one long gives 3 and long followed by int gives 2, with primitives matched
   * by names such as "long" and "int".
   */
  public int getIndex(String methodName, Class[] parameterTypes)
  {
    switch (methodName.hashCode())
    {
    case -1776922004: 
      if (methodName.equals("toString"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 6;
        default:
          break;
        }
      }
      break;
    case -1295482945: 
      if (methodName.equals("equals"))
      {
        switch (parameterTypes.length)
        {
        case 1: 
          if (parameterTypes[0].getName().equals("java.lang.Object")) {
            return 5;
          }
          break;
        default:
          break;
        }
      }
      break;
    case -1039689911: 
      if (methodName.equals("notify"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 9;
        default:
          break;
        }
      }
      break;
    case 102230: 
      if (methodName.equals("get"))
      {
        switch (parameterTypes.length)
        {
        default:
          break;
        }
      }
      break;
    case 3641717: 
      if (methodName.equals("wait"))
      {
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
        default:
          break;
        }
      }
      break;
    case 147696667: 
      if (methodName.equals("hashCode"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 7;
        default:
          break;
        }
      }
      break;
    case 1902066072: 
      if (methodName.equals("notifyAll"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 10;
        default:
          break;
        }
      }
      break;
    case 1950568386: 
      if (methodName.equals("getClass"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 8;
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
   * Maps constructor parameter types to an index for newInstance. AttachmentContentParser followed
   * by IndexerSettings gives 0, and those two followed by Supplier give 1. Any other count or
   * order gives -1, and only raw class names are compared, so Supplier's type argument plays no
   * part.
   */
  public int getIndex(Class[] parameterTypes)
  {
    switch (parameterTypes.length)
    {
    case 2: 
      if ((parameterTypes[0].getName().equals("com.lanritec.platform.indexer.internal.engine.serializer.AttachmentContentParser")) && (parameterTypes[1].getName().equals("com.lanritec.platform.indexer.engine.configuration.IndexerSettings"))) {
        return 0;
      }
      break;
    case 3: 
      if ((parameterTypes[0].getName().equals("com.lanritec.platform.indexer.internal.engine.serializer.AttachmentContentParser")) && (parameterTypes[1].getName().equals("com.lanritec.platform.indexer.engine.configuration.IndexerSettings")) && (parameterTypes[2].getName().equals("java.util.function.Supplier"))) {
        return 1;
      }
      break;
    default:
      break;
    }
    return -1;
  }
  
  public Object invoke(int index, Object target, Object[] args)
    throws InvocationTargetException
  {
    // The cast sits outside the try, so a target of another class fails with ClassCastException
    // rather than InvocationTargetException.
    AttachmentTranslator.AttachmentTranslatorProvider provider = (AttachmentTranslator.AttachmentTranslatorProvider)target;
    try
    {
      switch (index)
      {
      case 0: 
        return ((Provider)provider).get();
      case 1: 
        return provider.get();
      case 2: 
        // Arguments arrive boxed, so primitive parameters are unboxed through Number before the
        // call.
        provider.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        return null;
      case 3: 
        provider.wait(((Number)args[0]).longValue());
        return null;
      case 4: 
        provider.wait();
        return null;
      case 5: 
      {
        boolean equals = provider.equals(args[0]);
        return new Boolean(equals);
      }
      case 6: 
        return provider.toString();
      case 7: 
      {
        int hashCode = provider.hashCode();
        return new Integer(hashCode);
      }
      case 8: 
        return provider.getClass();
      case 9: 
        provider.notify();
        return null;
      case 10: 
        provider.notifyAll();
        return null;
      default:
        break;
      }
    }
    catch (Throwable e)
    {
      // Anything thrown by the target, or by an argument cast, is wrapped so callers see one
      // checked exception type.
      throw new InvocationTargetException(e);
    }
    // This is reached only when no case matched, for example for the -1 returned by a failed
    // lookup.
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  public Object newInstance(int index, Object[] args)
    throws InvocationTargetException
  {
    try
    {
      switch (index)
      {
      case 0: 
        // Index 0 uses the two-argument constructor, the one marked for injection.
        return new AttachmentTranslator.AttachmentTranslatorProvider((AttachmentContentParser)args[0], (IndexerSettings)args[1]);
      case 1: 
        return new AttachmentTranslator.AttachmentTranslatorProvider((AttachmentContentParser)args[0], (IndexerSettings)args[1], (Supplier)args[2]);
      default:
        break;
      }
    }
    catch (Throwable e)
    {
      throw new InvocationTargetException(e);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  public int getMaxIndex()
  {
    // Returns the highest index handled by invoke, which covers 0 through 10.
    return 10;
  }
}
