/*
 * Prints a diagnostic report of the running JVM to a given stream: all system properties sorted by
 * key, the class names of the system and current-thread context class loaders, and the installed
 * security manager or "none", with 80-dash separator lines between sections.
 */
package com.lanritec.belvarex.interim;

import java.io.PrintStream;
import java.text.Collator;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class JVMExplorer
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: JVMExplorer.java,v 1.5 2006/04/26 21:10:43 jdoe Exp $");

  PrintStream mOut;

  JVMExplorer(PrintStream aOut) {
    mOut = aOut;
  }

  void printSystemProps() {
    // Only this heading goes to System.out while the entries go to mOut, so they share one stream
    // only when mOut is System.out, as in main.
    System.out.println("System properties:\n");
    Properties sysProps = System.getProperties();
    // Use a TreeMap to sort the keys
    TreeMap tm = new TreeMap(Collator.getInstance());
    // Keys are ordered by the default-locale Collator rather than by raw character codes.
    tm.putAll(sysProps);
    Set s = tm.entrySet();
    Iterator i = s.iterator();
    Map.Entry entry;
    while (i.hasNext()) {
      entry = (Map.Entry)i.next();
      mOut.println(((String)entry.getKey()) + " = " + ((String)entry.getValue()));
    }
  }

  void printSysClassLoader() {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    mOut.println("System class loader = " + cl.getClass().getName());
  }

  void printThreadClassLoader() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    mOut.println("Thread class loader = " + cl.getClass().getName());
  }

  void printSecurityManager() {
    SecurityManager sm = System.getSecurityManager();
    mOut.print("System security manager: ");
    // A null result means no security manager is installed.
    if (sm != null) {
      mOut.println(sm.toString());
    } else {
      mOut.println("none");
    }
  }

  void explore() {
    printSystemProps();
    printSectionSeparator();

    printSysClassLoader();
    printSectionSeparator();

    printThreadClassLoader();
    printSectionSeparator();

    printSecurityManager();
  }

  void printSectionSeparator() {
    int i;
    mOut.print("\n");
    for (i = 0; i < 80; ++i) {
      mOut.print("-");
    }
    mOut.print("\n");
  }

  public static void main(String[] args) {
    JVMExplorer jvme = new JVMExplorer(System.out);
    jvme.explore();
  }
}
