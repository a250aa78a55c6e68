/*
 * Steps through named drivers and the output pages of each one. addDriver registers a driver's
 * results as a property or as a page list, the hasNext and next methods move through drivers and
 * their outputs, reset goes back to the start, and getData exposes the stored results.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;

public interface DriverResultsIterator {

  String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

  String VERSION = ModuleVersion.register("$Id: DriverResultsIterator.java 0 2019-10-10 14:59:39Z - $");

  List<ClipboardPage> nextDriver();

  int getDriverIndex();

  String getDriverName();

  boolean hasNextDriver();

  boolean hasNextOutput();

  ClipboardPage nextDriverOutput();

  int getDriverOutputIndex();

  void reset();

  void addDriver(String driverName, ClipboardProperty results);

  void addDriver(String driverName, List<ClipboardPage> results);
  
  Map<String, ClipboardProperty> getData();

}
