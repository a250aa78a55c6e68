/*
 * Contract for an in-memory store of conclusions of type T keyed by name. Besides get, put and
 * remove by name, it offers helpers that apply a ConclusionAction to each stored conclusion to
 * visit them, sum results or filter them.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Set;

interface ConclusionMemoryCache<T extends Conclusion> {
	String VERSION = ModuleVersion.register("$Id$");

	void forEachConclusion(ConclusionAction<Void,T> action);

	Integer sumReduce(ConclusionAction<Integer,T> action);

	T findFirst(ConclusionAction<Boolean,T> action);

	Set<T> findAll(ConclusionAction<Boolean,T> action);

	void clear();

	T get(String conclName);

	T put(String conclName, T conclusion);

	T remove(String conclName);

	int getConclusionCount();

	T peek(String conclName);

	void drain();

}
