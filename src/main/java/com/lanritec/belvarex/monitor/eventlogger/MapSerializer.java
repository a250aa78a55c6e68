package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.SortedMap;

/**
 * Objects that wish to customize their JSON serialization can implement this interface. They will then be called by the
 * available serializer to be serialized as a map.
 */
public interface MapSerializer {

  String VERSION = ModuleVersion.register("$Id: MapSerializer.java 36953 2012-10-18 13:09:21Z developer@corp.example $");

  /**
   * A callback to the target object so that its values may be added to the output map. The output already holds the
   * "class" entry (and "version", if available) when this method is called.
   *
   * @param aOutput The object's output
   */
  void toMap(final SortedMap<String, Object> aOutput);
}
