/*
 * Both static methods return defaultName unchanged and ignore hashedName; run just delegates to
 * execute.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public class NodeNameGenerator
{
   private static final String VERSION = ModuleVersion.register("$Id: NodeNameGenerator.java 10898 2011-05-19 20:02:45Z fbrown $"); 

   public static String execute(String defaultName, String hashedName)
   {
      // Example: execute("node", "abc") returns "node".
      return defaultName;
   }

   public static String run(String defaultName, String hashedName)
   {
      return execute(defaultName, hashedName);
   }

}
