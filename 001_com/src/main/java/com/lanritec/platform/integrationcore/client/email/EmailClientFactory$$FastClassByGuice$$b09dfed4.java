/*
 * Gives Guice's fast-class mechanism index-based access to EmailClientFactory, so its methods and
 * its one constructor are called through a switch instead of reflection. A caller first resolves a
 * method to an index with one of the getIndex overloads, then passes that index to invoke along
 * with the target and arguments. Constructor indices from getIndex(Class[]) go to newInstance
 * instead. Indices 0 to 9 cover getEmailClient plus the nine public Object methods, and the
 * numbering must match between getIndex and invoke; no state is kept beyond the type handed to the
 * superclass.
 */
package com.lanritec.platform.integrationcore.client.email;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class EmailClientFactory$$FastClassByGuice$$b09dfed4
  extends $FastClass
{
  public EmailClientFactory$$FastClassByGuice$$b09dfed4(Class type)
  {
    super(type);
  }
  
  /**
   * Resolves a signature made of a name plus a descriptor to its index. The hash switch narrows
   * the candidates and the string compare confirms the match, because distinct strings can share a
   * hash; unknown signatures return -1.
   */
  public int getIndex($Signature signature)
  {
    String descriptor = signature.toString();
    switch (descriptor.hashCode())
    {
    case -1725733088: 
      if (descriptor.equals("getClass()Ljava/lang/Class;")) {
        return 7;
      }
      break;
    case -1026001249: 
      if (descriptor.equals("wait(JI)V")) {
        return 1;
      }
      break;
    case 243996900: 
      if (descriptor.equals("wait(J)V")) {
        return 2;
      }
      break;
    case 749364558: 
      if (descriptor.equals("getEmailClient(Lcom/lanritec/platform/integrationcore/client/email/IEmailProtocol;)Lcom/lanritec/platform/integrationcore/client/email/EmailClient;")) {
        return 0;
      }
      break;
    case 946854621: 
      if (descriptor.equals("notifyAll()V")) {
        return 9;
      }
      break;
    case 1116248544: 
      if (descriptor.equals("wait()V")) {
        return 3;
      }
      break;
    case 1826985398: 
      if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
        return 4;
      }
      break;
    case 1902039948: 
      if (descriptor.equals("notify()V")) {
        return 8;
      }
      break;
    case 1913648695: 
      if (descriptor.equals("toString()Ljava/lang/String;")) {
        return 5;
      }
      break;
    case 1984935277: 
      if (descriptor.equals("hashCode()I")) {
        return 6;
      }
      break; }
    return -1;
  }
  
  /**
   * Same lookup by method name and parameter classes: the name picks a branch, then the count and
   * each class name must match exactly, so wait with (long, int) gives 1, wait with (long) gives
   * 2, and anything else falls through to -1.
   */
  public int getIndex(String name, Class[] parameterTypes)
  {
    switch (name.hashCode())
    {
    case -1776922004: 
      if (name.equals("toString"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 5;
        }
      }
      break;
    case -1295482945: 
      if (name.equals("equals"))
      {
        switch (parameterTypes.length)
        {
        case 1: 
          if (parameterTypes[0].getName().equals("java.lang.Object")) {
            return 4;
          }
          break;
        }
      }
      break;
    case -1039689911: 
      if (name.equals("notify"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 8;
        }
      }
      break;
    case 3641717: 
      if (name.equals("wait"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 3;
        case 1: 
          if (parameterTypes[0].getName().equals("long")) {
            return 2;
          }
          break;
        case 2: 
          if ((parameterTypes[0].getName().equals("long")) && (parameterTypes[1].getName().equals("int"))) {
            return 1;
          }
          break;
        }
      }
      break;
    case 147696667: 
      if (name.equals("hashCode"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 6;
        }
      }
      break;
    case 775441745: 
      if (name.equals("getEmailClient"))
      {
        switch (parameterTypes.length)
        {
        case 1: 
          if (parameterTypes[0].getName().equals("com.lanritec.platform.integrationcore.client.email.IEmailProtocol")) {
            return 0;
          }
          break;
        }
      }
      break;
    case 1902066072: 
      if (name.equals("notifyAll"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 9;
        }
      }
      break;
    case 1950568386: 
      if (name.equals("getClass"))
      {
        switch (parameterTypes.length)
        {
        case 0: 
          return 7;
        }
      }
      break;
    }
    return -1;
  }
  
  /**
   * Only a single java.util.Map parameter is recognised, as constructor index 0, which is the
   * index newInstance expects.
   */
  public int getIndex(Class[] parameterTypes)
  {
    switch (parameterTypes.length)
    {
    case 1: 
      if (parameterTypes[0].getName().equals("java.util.Map")) {
        return 0;
      }
      break;
    }
    return -1;
  }
  
  /**
   * Performs the call for an index from getIndex. The wait and notify variants return null,
   * primitive results are boxed, and numeric arguments are unboxed via Number, so any Number
   * subclass is accepted.
   */
  public Object invoke(int index, Object target, Object[] args)
    throws InvocationTargetException
  {
    EmailClientFactory factory = (EmailClientFactory)target;
    try
    {
      switch (index)
      {
      case 0: 
        return factory.getEmailClient((IEmailProtocol)args[0]);
      case 1: 
        factory.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        return null;
      case 2: 
        factory.wait(((Number)args[0]).longValue());
        return null;
      case 3: 
        factory.wait();
        return null;
      case 4: 
      {
        boolean equals = factory.equals(args[0]);
        return new Boolean(equals);
      }
      case 5: 
        return factory.toString();
      case 6: 
      {
        int hashCode = factory.hashCode();
        return new Integer(hashCode);
      }
      case 7: 
        return factory.getClass();
      case 8: 
        factory.notify();
        return null;
      case 9: 
        factory.notifyAll();
        return null;
      }
    }
    catch (Throwable e)
    {
      // Any failure in the called method, including a ClassCastException from a wrong target or
      // argument, is wrapped so callers see one checked exception type.
      throw new InvocationTargetException(e);
    }
    // Reached only for an index outside 0 to 9.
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
        // The Map goes straight to the factory's injected constructor.
        return new EmailClientFactory((Map)args[0]);
      }
    }
    catch (Throwable e)
    {
      throw new InvocationTargetException(e);
    }
    throw new IllegalArgumentException("Cannot find matching method/constructor");
  }
  
  /**
   * Highest valid index, matching the last case in invoke.
   */
  public int getMaxIndex()
  {
    return 9;
  }
}
