/*
 * Turns a cast into an Optional: a null instance, or one that is not of the class, yields empty
 * instead of throwing ClassCastException.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

class SafeCast<T>
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   private final Class<T> clazz;

   static <T> SafeCast<T> on(Class<T> clazz){
      return new SafeCast<>(clazz);
   }

   private SafeCast(Class<T> clazz)
   {
      this.clazz = clazz;
   }

   Optional<T> cast(Object instance)
   {
      // isInstance is false for null, and ofNullable already handles null before it.
      return Optional.ofNullable(instance)
                     .filter(clazz::isInstance)
                     .map(clazz::cast);
   }

}
