/*
 * Keeps descriptors in lists grouped by key: the jar name for ordinary entries, and the empty
 * string for every entry whose class name ends in .JAR in any case, so all JAR entries share one
 * list. put appends to the matching list, and get scans it in insertion order.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeInventoryImplList implements CodeInventory {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: CodeInventoryImplList.java 164046 2015-11-18 11:49:19Z jdoe $");

  private Map<String, List<CodeDescriptor>> codeInv = new HashMap<String, List<CodeDescriptor>>();

  @Override
  public CodeDescriptor get(String codeSet, String codeSetVersion, String className, String jarName, String packageName) {
    // All five arguments are required, even jarName and packageName in JAR lookups, where they are
    // never compared.
    if (codeSet == null) {
      throw (new IllegalStateException("codeSet cannot be null"));
    }
    if (codeSetVersion == null) {
      throw (new IllegalStateException("codeSetVersion cannot be null"));
    }
    if (className == null) {
      throw (new IllegalStateException("className cannot be null"));
    }
    if (jarName == null) {
      throw (new IllegalStateException("jarName cannot be null"));
    }
    if (packageName == null) {
      throw (new IllegalStateException("packageName cannot be null"));
    }

    boolean isJar = className.toUpperCase().endsWith(".JAR");
    // Use the jar name as a key - unless it's a JAR
    String pageName = isJar ? "" : jarName;

    List<CodeDescriptor> list = codeInv.get(pageName);

    if (list == null) {
      return (null);
    }

    for (int i = 0; i < list.size(); i++) {
      CodeDescriptor code = list.get(i);

      // Class name and codeset version must match exactly, the codeset ignoring case, and the jar
      // name only for non-JAR entries; the first match wins.
      if (className.equals(code.getClassName()) && codeSetVersion.equals(code.getCodesetVersion()) && (isJar || jarName.equals(code.getJar()))) {
        if (codeSet.equalsIgnoreCase(code.getCodeset())) {

          // Packages are compared after trimming and turning slashes into dots, so "com/a/b "
          // matches "com.a.b".
          if (!isJar && !MiscUtils.replaceSlashesWithDot(packageName.trim()).equals(MiscUtils.replaceSlashesWithDot(code.getPackage().trim()))) {
            // Not a match as package is different
            // Not applicable for JAR
            continue;
          }

          // We've got a match
          return (code);
        }
      }
    }

    return (null);
  } // get

  @Override
  public void put(CodeDescriptor descriptor) {
    boolean isJar = descriptor.getClassName().toUpperCase().endsWith(".JAR");
    // Use the jar name as a key - unless it's a JAR
    String pageName = isJar ? "" : descriptor.getJar();

    List<CodeDescriptor> list = codeInv.get(pageName);

    if (list == null) {
      list = new ArrayList<CodeDescriptor>();
      codeInv.put(pageName, list);
    }

    // Duplicates are not replaced, so get returns the one put first.
    list.add(descriptor);
  }

  @Override
  public boolean hasJar(String jarName) {
    // Tests the map key directly, so this is true for a jar with at least one stored class, and
    // true for the empty string once any JAR entry exists.
    return codeInv.containsKey(jarName);
  } // hasJar

}
