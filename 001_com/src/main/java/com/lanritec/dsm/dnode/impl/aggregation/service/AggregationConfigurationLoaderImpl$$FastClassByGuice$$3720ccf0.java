/*
 * Lets callers run the loader's methods by integer index instead of through reflection. A method
 * is first resolved to an index, either from its signature string or from its name plus parameter
 * types. That index is then passed to invoke, which casts the target and arguments and calls the
 * matching method directly. Indices 0 and 1 are the two loader lookups, 2 to 10 are the Object
 * methods, and newInstance index 0 is the no-argument constructor. The lookup methods and the
 * invoke switch must agree on every index.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class AggregationConfigurationLoaderImpl$$FastClassByGuice$$3720ccf0 extends $FastClass {
   public AggregationConfigurationLoaderImpl$$FastClassByGuice$$3720ccf0(Class type) {
      super(type);
   }

   /**
    * Resolves a full signature, a name plus its JVM descriptor such as "wait(J)V", to an index.
    * Switching on the string's hash narrows the choice, and the equals check rules out other
    * strings that share the hash. Any signature not listed gives -1.
    */
   public int getIndex($Signature signature) {
      String description;
      switch((description = signature.toString()).hashCode()) {
      case -1908383621:
         if(description.equals("getAggregationConfigurations(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;)Ljava/util/List;")) {
            return 0;
         }
         break;
      case -1725733088:
         if(description.equals("getClass()Ljava/lang/Class;")) {
            return 8;
         }
         break;
      case -1026001249:
         if(description.equals("wait(JI)V")) {
            return 2;
         }
         break;
      case 243996900:
         if(description.equals("wait(J)V")) {
            return 3;
         }
         break;
      case 946854621:
         if(description.equals("notifyAll()V")) {
            return 10;
         }
         break;
      case 1116248544:
         if(description.equals("wait()V")) {
            return 4;
         }
         break;
      case 1666482322:
         if(description.equals("getAggregationConfiguration(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/aggregation/service/internal/AggregationConfiguration;")) {
            return 1;
         }
         break;
      case 1826985398:
         if(description.equals("equals(Ljava/lang/Object;)Z")) {
            return 5;
         }
         break;
      case 1902039948:
         if(description.equals("notify()V")) {
            return 9;
         }
         break;
      case 1913648695:
         if(description.equals("toString()Ljava/lang/String;")) {
            return 6;
         }
         break;
      case 1984935277:
         if(description.equals("hashCode()I")) {
            return 7;
         }
      }

      return -1;
   }

   /**
    * Same mapping keyed by name and parameter types, which are compared through Class.getName, so
    * "long" matches only the primitive type and not java.lang.Long. An unknown name or a wrong
    * parameter list gives -1.
    */
   public int getIndex(String methodName, Class[] parameterTypes) {
      String name;
      switch((name = methodName).hashCode()) {
      case -1776922004:
         if(name.equals("toString") && parameterTypes.length == 0) {
            return 6;
         }
         break;
      case -1740616022:
         if(name.equals("getAggregationConfiguration") && parameterTypes.length == 2 && parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("java.lang.String")) {
            return 1;
         }
         break;
      case -1295482945:
         if(name.equals("equals") && parameterTypes.length == 1 && parameterTypes[0].getName().equals("java.lang.Object")) {
            return 5;
         }
         break;
      case -1039689911:
         if(name.equals("notify") && parameterTypes.length == 0) {
            return 9;
         }
         break;
      case 3641717:
         // wait is the only overloaded name, so this branch tells the overloads apart by parameter
         // count: zero, one or two parameters give 4, 3 or 2.
         if(name.equals("wait")) {
            switch(parameterTypes.length) {
            case 0:
               return 4;
            case 1:
               if(parameterTypes[0].getName().equals("long")) {
                  return 3;
               }
               break;
            case 2:
               if(parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                  return 2;
               }
            }
         }
         break;
      case 147696667:
         if(name.equals("hashCode") && parameterTypes.length == 0) {
            return 7;
         }
         break;
      case 1875478281:
         if(name.equals("getAggregationConfigurations") && parameterTypes.length == 1 && parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) {
            return 0;
         }
         break;
      case 1902066072:
         if(name.equals("notifyAll") && parameterTypes.length == 0) {
            return 10;
         }
         break;
      case 1950568386:
         if(name.equals("getClass") && parameterTypes.length == 0) {
            return 8;
         }
      }

      return -1;
   }

   /**
    * Constructor lookup: only the no-argument constructor is known, so an empty parameter array
    * maps to 0 and any other length maps to -1.
    */
   public int getIndex(Class[] parameterTypes) {
      switch(parameterTypes.length) {
      case 0:
         return 0;
      default:
         return -1;
      }
   }

   public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
      // This cast is outside the try, so a target of the wrong type throws ClassCastException
      // directly rather than InvocationTargetException.
      AggregationConfigurationLoaderImpl loader = (AggregationConfigurationLoaderImpl)target;

      // Anything thrown inside, including a bad cast of an argument or an exception from the
      // called method, is wrapped in InvocationTargetException. An index with no case falls
      // through to the IllegalArgumentException below.
      try {
         switch(index) {
         case 0:
            return loader.getAggregationConfigurations((PublicAPI)args[0]);
         case 1:
            return loader.getAggregationConfiguration((PublicAPI)args[0], (String)args[1]);
         case 2:
            // Arguments are unboxed through Number, so any numeric wrapper is accepted; for
            // example, an Integer 500 becomes the long 500.
            loader.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
            return null;
         case 3:
            loader.wait(((Number)args[0]).longValue());
            return null;
         case 4:
            loader.wait();
            return null;
         case 5:
            // Primitive results are boxed because invoke returns Object, while void methods such
            // as wait and notify return null.
            return new Boolean(loader.equals(args[0]));
         case 6:
            return loader.toString();
         case 7:
            return new Integer(loader.hashCode());
         case 8:
            return loader.getClass();
         case 9:
            loader.notify();
            return null;
         case 10:
            loader.notifyAll();
            return null;
         }
      } catch (Throwable e) {
         throw new InvocationTargetException(e);
      }

      throw new IllegalArgumentException("Cannot find matching method/constructor");
   }

   /**
    * Index 0 builds a new loader with its no-argument constructor, and any other index raises
    * IllegalArgumentException.
    */
   public Object newInstance(int index, Object[] args) throws InvocationTargetException {
      try {
         switch(index) {
         case 0:
            return new AggregationConfigurationLoaderImpl();
         }
      } catch (Throwable e) {
         throw new InvocationTargetException(e);
      }

      throw new IllegalArgumentException("Cannot find matching method/constructor");
   }

   /**
    * Highest valid method index, equal to the last case handled by invoke.
    */
   public int getMaxIndex() {
      return 10;
   }
}
