/*
 * Contract for an in-memory, string-keyed store of one kind of conclusion. It covers key lookup,
 * insertion and removal, plus traversal helpers that apply a ConclusionAction whose first type
 * argument is the action's result type. ConclusionMemoryCacheCommon implements everything except
 * clear, peek and drain.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Set;

interface ConclusionMemoryCache<T extends Conclusion>
{
  static final String VERSION = ModuleVersion.register("$Id: ConclusionMemoryCache.java 0 2019-10-10 14:58:59Z - $");
  
  public void forEachConclusion(ConclusionAction<Void,T> aAction);
  
  public Integer sumReduce(ConclusionAction<Integer,T> aAction);
  
  public T findFirst(ConclusionAction<Boolean,T> aPredicate);
  
  public Set<T> findAll(ConclusionAction<Boolean,T> aPredicate);
  
  public void clear();
  
  public T get(String aKey);
  
  public T put(String aKey, T aConclusion);
  
  public T remove(String aKey);
  
  public int getConclusionCount();
  
  public T peek(String aKey);
  
  public void drain();
}
