package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class loader operations by class name: load, peek, invalidate and touch.
 */

public interface IPRClassLoader
{
   String VERSION = ModuleVersion.register("$Id: IPRClassLoader.java 184393 2016-03-29 19:37:08Z DrewHollis $");

   /**
    * Methods take a class name. loadClass signals a failure with ClassNotFoundException, while
    * peekClass is a separate lookup that declares no checked exception.
    */
   boolean invalidate(String aClassName);
   
   Class loadClass(String aClassName) throws ClassNotFoundException;
   
   Class peekClass(String aClassName);

   void doTouch(String aClassName);

}
