/*
 * Declares storage for page values that can be addressed by name or by index. Callers can resolve
 * a name once with indexOf and then read, test, write or remove by index, or use the by-name
 * forms; duplicate and clearCopy each return another storage.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

interface ClipboardStorage {

  public static final String VERSION = ModuleVersion
      .register("$Id: ClipboardStorage.java 209488 2016-10-11 15:26:27Z MariaSilva $");

  ClipboardStorage duplicate();

  Set<String> getNames();

  int indexOf(String key);

  boolean isNullByIndex(int storageIndex);

  boolean isNullByname(String elementName);

  Object getByIndex(int storageIndex);

  Object getByName(String key);

  Object removeByIndex(int storageIndex);

  Object removeByName(String elementName);

  void putByIndex(int storageIndex, Object value);

  void putByName(String elementName, Object value);

  void clear();

  ClipboardStorage clearCopy();

}
