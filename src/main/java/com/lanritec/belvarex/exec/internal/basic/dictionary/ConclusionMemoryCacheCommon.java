/*
 * Implements the ConclusionMemoryCache operations once, over whatever map a subclass returns from
 * getKeyMap, so each subclass only supplies that map. Every lookup, put, remove and iteration
 * helper goes straight to that map on each call, and nothing here copies or locks it.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class ConclusionMemoryCacheCommon<T extends Conclusion> implements ConclusionMemoryCache<T> {
	private static final String VERSION = ModuleVersion.register("$Id$");

	public void forEachConclusion(ConclusionAction<Void, T> action){
		Iterator<T> it = getKeyMap().values().iterator();
		while(it.hasNext()){
			action.action(it.next());
		}
	}

	public Integer sumReduce(ConclusionAction<Integer, T> action){
		int result = 0;
		Iterator<T> it = getKeyMap().values().iterator();
		while(it.hasNext()){
			// Each action result is unboxed and added, so a null return throws
			// NullPointerException, and the int sum wraps on overflow.
			result += action.action(it.next());
		}
		return Integer.valueOf(result);
	}

	public T findFirst(ConclusionAction<Boolean, T> action){
		Iterator<T> it = getKeyMap().values().iterator();
		while (it.hasNext()) {
			T value = it.next();
			if (action.action(value)) {
				return value;
			}
		}
		return null;
	}

	public Set<T> findAll(ConclusionAction<Boolean, T> action){
		Set<T> answer = null;
		Iterator<T> it = getKeyMap().values().iterator();
		while (it.hasNext()) {
			T item = it.next();
			if (action.action(item)) {
				// The set is created only on the first match. With no match, the immutable empty
				// set is returned, so callers must not add to the result.
				if (answer == null) {
					answer = new HashSet<>();
				}
				answer.add(item);
			}
		}
		if (answer == null) {
			return Collections.emptySet();
		}
		return answer;
	}

	abstract Map<String, T> getKeyMap();

	public int getConclusionCount() {
		return size(getKeyMap());
	}

	protected int size(Map<String, T> conclusionMap) {
		int count = 0;

		// A null map counts as zero conclusions.
		if(conclusionMap != null) {
			count = conclusionMap.size();
		}

		return count;
	}

	public T get(String conclName) {
		return getKeyMap().get(conclName);
	}

	public T put(String conclName, T conclusion) {
		return getKeyMap().put(conclName, conclusion);
	}

	public T remove(String conclName) {
		return getKeyMap().remove(conclName);
	}

}
