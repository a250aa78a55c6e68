/*
 * Gives each thread its own map of values keyed by PerThreadLocal instances, so a single shared
 * ThreadLocal serves every subclass instance. A thread's map is made on its first use and added to
 * a shared list, which lets clearAllThreadData empty every thread's values at once. get fills a
 * missing entry from initialValue and stores it through set.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PerThreadLocal {
   public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: PerThreadLocal.java,v 1.2 2006/04/26 21:05:59 jdoe Exp $");

   static final List gAllThreads = new ArrayList(50);
   
   private final static ThreadLocal gPerThread = new ThreadLocal(){
      protected Object initialValue(){
         Map map;
         synchronized(gAllThreads){
            map = new HashMap();
            gAllThreads.add(map);
         }
         return map;
      }
   };
   
   public static final void clearAllThreadData(){
      synchronized(gAllThreads){
         Iterator itr = gAllThreads.iterator();
         while(itr.hasNext()){
            Map map = (Map)itr.next();
            map.clear();
         }
      }
   }
   
   protected Object   initialValue(){
      return null;
   }
   
   public Object   get(){
      Map map = (Map)gPerThread.get();
      Object value = map.get(this);
      // A stored null still counts as set, so initialValue runs at most once per thread until
      // remove drops the entry.
      if(value == null && !map.containsKey(this)){
         value = initialValue();
         set(value);
      }
      return value;
   }
   
   public void set(Object value){
      Map map = (Map)gPerThread.get();
      map.put(this, value);
   }
   
   public void remove(){
      Map map = (Map)gPerThread.get();
      map.remove(this);
   }
}
