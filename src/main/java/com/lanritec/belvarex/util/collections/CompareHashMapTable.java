/*
 * Times lookups of the same ten thousand string keys in a java.util.HashMap and in a
 * HashtableOfString, then prints both elapsed times in milliseconds. The static block fills both
 * tables before main runs, so test times only get calls. Each table gets 10000 passes over all
 * 10000 keys with 20 gets per key, which is two billion lookups apiece, and the two tables are
 * timed one after the other with System.currentTimeMillis.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

public class CompareHashMapTable
{
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: CompareHashMapTable.java,v 1.3 2006/06/06 20:49:35 user1 Exp $");
  
  private static HashMap one = new HashMap(10000);
  private static HashtableOfString two = new HashtableOfString(10000);
  private static String[] key = new String[10000];
  
  static {
    for(int i=0; i<10000; i++) {
      // Keys are distinct; for example, i = 7 gives "7 is the value of this key7.". Values are
      // empty strings because only lookup cost is measured.
      key[i] = "" + i + " is the value of this key" + i + ".";
      one.put(key[i], "");
      two.put(key[i], "");
    }
  }

  public static void main(String[] args) {
    CompareHashMapTable t = new CompareHashMapTable();
    t.test(args);
  }

  public void test(String[] args) {
    long start = System.currentTimeMillis();

    // The results of get are discarded; only the elapsed time matters.
    for(int j=0; j<10000; j++) {
      for(int i=0; i<10000; i++) {
        one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);
        one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);
        one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);
        one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);one.get(key[i]);
      }
    }
    
    long stop = System.currentTimeMillis();
    long diff0 = stop - start;
    start = System.currentTimeMillis();
    
    for(int j=0; j<10000; j++) {
      for(int i=0; i<10000; i++) {
        two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);
        two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);
        two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);
        two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);two.get(key[i]);
      }
    }
    
    stop = System.currentTimeMillis();
    long diff1 = stop - start;
    
    System.out.println("HashMap: " + diff0 + ", HashtableOfString: " +  diff1);
  }
}
