package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A generated type that also exposes metadata as an untyped map.
 */
public interface MetadataAvail
 extends GeneratedJava
{
   static final String VERSION = ModuleVersion.register("$Id: MetadataAvail.java 69724 2013-09-24 19:19:02Z jdoe $"); 

   /**
    * Extra metadata about this Rule.
    * @return the metadata for this rule.
    */
   public Map  getMetadata();
}
