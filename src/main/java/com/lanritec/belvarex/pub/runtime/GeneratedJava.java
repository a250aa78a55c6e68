/*
 * Declares no methods; it carries only a VERSION constant from ModuleVersion.register.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface GeneratedJava
{
   static final String VERSION = ModuleVersion.register("$Id: GeneratedJava.java 69724 2013-09-24 19:19:02Z jdoe $"); 
}
