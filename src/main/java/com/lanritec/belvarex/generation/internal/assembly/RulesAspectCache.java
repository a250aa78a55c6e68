package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.DatabaseContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Helper class that caches and maintains Assembler Aspect definitions and choices.
 * Current Version will support both "Legacy" and "Rules" based definitions at the 
 * same time - beware of conficting definitions. The constructor selected will be
 * first "Rules" based, and then "Legacy" based.
 */
public class RulesAspectCache {
	/**
	 * Registered module version string.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: RulesAspectCache.java 128711 2015-03-19 11:10:40Z TimMiranda $");
	
	/**
	 * Pre-initialized Log object for Rules Generation
	 */
	@SuppressWarnings("static-access")
	private static final LogHelper oLog =
		new LogHelper(RulesAspectCache.class);

    /**
	 * The cached first use assembler generator constructors for the classes,
	 * as determined by the system constraints.
	 *
	 * The maps used are to class name (keys), which are themselves maps of aspect
	 * Name to generator classes.
	 */
	private static final Map<String, Map<String, RulesAspect>> oCtorMap;

	/**
	 * The aspects on classes
	 * 
	 * Maps class name (keys) to the sorted list of aspect names defined
	 * for that class.
	 */
	private static final Map<String, List<String>> oAspectListMap;

	/**
	 * The read/write semaphore object that coordinates access to the tables.
	 */
	private static final ReentrantReadWriteLock oCtorMapLock;

	/**
	 * Deprecated rule classes that are set with a Java generator class but
	 * without a corresponding class object; no warning is logged when their
	 * assembler cannot be found.
	 */
	private static final HashSet<String> deprecatedRuleClassExclusions = new HashSet<String>() { private static final long serialVersionUID = 1L;
	{
		add("Rule-Declare-Constraint");
		add("Rule-Declare-Expression");
	}};
	
	/**
	 * Fixed once at class load. Defining or removing Rule-Assembler-Aspect later has no effect
	 * until this class is reloaded.
	 */
	private static final boolean USE_RULE_ASPECTS;

	static {
		oCtorMap = new HashMap<String, Map<String, RulesAspect>>();
		oCtorMapLock = new ReentrantReadWriteLock();
		oAspectListMap = new ConcurrentHashMap<String, List<String>>();

		// Rule based aspects are used only when the Rule-Assembler-Aspect
		// class is defined.
		USE_RULE_ASPECTS = PREngineProvider.getData().getClass("Rule-Assembler-Aspect") != null;
		if (oLog.isDebugEnabled()) {
			oLog.debug(USE_RULE_ASPECTS ? "Rule based aspects are defined, using v6 behavior."
					: "Rule based aspects are NOT defined, using legacy aspect definitions.");
		}
	}

	/**
	 * Attempts to find the aspect for the requested aspect name (or the default
	 * if null) on the supplied class. If found, an instance is returned that can
	 * be coerced to create an instance of the underlying First Use Assembler's
	 * generator.
	 *
	 * @param aForClass
	 *            the class definition rules should drop out upon. A null value
	 *            is not allowed.
	 * @param aAspectName
	 *            the name of the aspect we are seeking. This is displayed on
	 *            rules to clients as "Aspects." If a null value is passed in,
	 *            the default (and only) entry will be used, if a single
	 *            definition or legacy single undefined definition exists. If no
	 *            such definition can be discerned, an exception will be thrown.

	 * @return a data block containing the information we are seeking.
	 *
	 * @throws FirstUseAssemblerException
	 *             if the assembler could not be found, or if an error occurred
	 *             tracing up the class structure to find the information.
	 */
	public static RulesAspect getAspect(
		PRThread aThread,
		ClassDefinition aForClass,
		String aAspectName)
		throws FirstUseAssemblerException {
		RulesAspect raRef;

		// Without an aspect name, infer the default from the aspects
		// defined on the class.
		if(aAspectName == null) {
			// The inferred name is then used for both the rule lookup and the legacy lookup.
			// Inference throws if zero or several aspects exist, so a null name never reaches
			// them.
			aAspectName = inferDefaultAspect(aThread, aForClass);
		}
		//Try to find something with the desired name
		ClipboardPage cpAsmDef = null;
		if(USE_RULE_ASPECTS) {
			final HashStringMap hsmKeys = new HashStringMap();
			hsmKeys.putString("pxObjClass", "Rule-Assembler-Aspect");
			hsmKeys.putString("pyClassName", aForClass.getName());
			hsmKeys.putString("pyPurpose", aAspectName);
			try {
				// All versions are read so that circumstanced variants are seen. Exactly one
				// candidate is accepted, and more than one is rejected below.
				Collection colCandidates = ((PegaDatabase) aThread.getDatabase()).openAllVersions(hsmKeys);
				if (colCandidates.size() == 1) {
					RuleCandidate rcRef = (RuleCandidate) colCandidates.toArray()[0];
					// A blocked candidate raises UnresolvedAssemblyError instead of falling back
					// to a legacy definition.
					if (rcRef.getAvailability().equals("Blocked")) {
						throw new UnresolvedAssemblyError(
								"FUAInstance-Blocked\t"
										+ rcRef.getHandle());
					}
					cpAsmDef = rcRef.getPage((EngineDatabase) aThread.getDatabase());
				} else if (colCandidates.size() > 1) {
					throw new FirstUseAssemblerException(
							"Implementation Error: This version of the engine does not allow for circumstancing of aspects");
				} /*
				 * No explicit else statement required, as cpAsmDef remains
				 * null
				 */
			} catch (DatabaseException dbEx) {
				throw new FirstUseAssemblerException(
						"Error attempting to read Rule-Assembler-Aspect definition for "
								+ aAspectName, dbEx);
			}
			if (cpAsmDef != null) {
				// A rule-based definition always wins over a legacy one of the same name. A fresh
				// RulesAspect is built on every call; it is not cached.
				return new RulesAspect(cpAsmDef);
			}
		}
		// Ok, aspect is not defined as a modern rule, so it must be a legacy
		// Aspect definition, stored on the class itself. use the "old" look
		// and load it if necessary.
		final Map<String, RulesAspect> mapLegacy = getLegacyClassDefinedAspects(aForClass);
		raRef = mapLegacy.get(aAspectName);
		if (raRef == null) {
			// The sole-entry fallback applies only when that entry is the unnamed "(undefined)"
			// one. A single named legacy aspect does not satisfy a different name.
			if (mapLegacy.size() == 1) {
				// okay, so we have a single one defined, ONLY if it is the
				// un-named one, which we should then return, otherwise we must
				// die
				final RulesAspect[] aaValues = mapLegacy.values().toArray(new RulesAspect[1]);
				if (aaValues[0].getAspectName().equals("(undefined)")) {
					return aaValues[0];
				}
			}
			final String sNotFoundMessage = StringUtils.concat(
					0,
					"Aspect ",
					aAspectName == null? "(undefined)" : aAspectName,
					" is not configured for class ",
					aForClass.getName());
			throw new FirstUseAssemblerException(sNotFoundMessage);
		}
		return raRef;
	}

	/**
	 * Returns the sorted names of all aspects, rule based and legacy, defined
	 * for the supplied class. The result is cached per class.
	 *
	 * @param aForClass
	 *            the class definition rules should drop out upon. A null value
	 *            is not allowed.
	 * @return an unmodifiable list of aspect names.
	 *
	 * @throws FirstUseAssemblerException
	 *             if the aspect definitions could not be read, or if an error
	 *             occurred tracing up the class structure.
	 */
	public static List<String> getAspectsForClass(
			PRThread aThread,
			ClassDefinition aForClass)
			throws FirstUseAssemblerException {
		List<String> alResults;
		// Cache hit path. Two threads may both miss and build the list; the last put wins, and
		// both lists have the same content.
		alResults = oAspectListMap.get(aForClass.getName());
		if (alResults != null) {
			return alResults;
		}
		alResults = new ArrayList<String>();
		if(USE_RULE_ASPECTS) {
			final ClipboardPage cpResults = ClipboardPageFactory.acquire();
				cpResults.putString("pxObjClass", "Code-Pega-List");
				cpResults.putString("pyObjClass", "Rule-Assembler-Aspect");
				cpResults.putString("pyRuleResolveResults", "true");
				cpResults.putString("pyResolveOnClass", aForClass.getName());
			final ClipboardPage cpListDef = ClipboardPageFactory.acquire();
				cpListDef.putString("pxObjClass", "Rule-Obj-List");
				final ClipboardPage cpListLineEntry = ClipboardPageFactory.acquire();
					cpListLineEntry.putString("pxObjClass", "Embed-ListFields");
					cpListLineEntry.putString("pyLinesFieldName", "pyPurpose");
				cpListDef.getProperty("pyLines").add(cpListLineEntry);
			cpResults.getProperty("pyListDef").setValue(cpListDef);
			// A null thread falls back to the container's database, so this overload tolerates
			// calls outside a thread context.
			final Database database = aThread == null ? DatabaseContainer.get() : aThread.getDatabase();
			try {
				database.list(cpResults, false);
			} catch (DatabaseException dbEx) {
				throw new FirstUseAssemblerException(
						"Error attempting to read Rule-Assembler-Aspect definitions for "
								+ aForClass.getName(), dbEx);
			}
			ClipboardProperty propResults = cpResults.getProperty(".pxResults");
			for (int i = 0; i < propResults.size(); i++) {
				// Clipboard list indices are 1-based, hence i + 1.
				ClipboardPage cpEntry = propResults.getPageValue(i + 1);
				try {
					// Each result is reopened by its key to read pyPurpose. Any read failure
					// aborts the whole listing rather than skipping the entry.
					cpEntry = database.open(cpEntry.getString(".pzInsKey"), false);
				} catch (DatabaseException dbEx) {
					throw new FirstUseAssemblerException(
							"Error attempting to read Rule-Assembler-Aspect definition: "
									+ cpEntry.getString(".pzInsKey"), dbEx);
				}
				alResults.add(cpEntry.getString(".pyPurpose"));
			}
		}
		//Legacy Assemblers
		final Map<String, RulesAspect> mapLegacyDefs = getLegacyClassDefinedAspects(aForClass);
		for (Iterator<String> iterAspects = mapLegacyDefs.keySet().iterator(); iterAspects.hasNext();) {
			final String sAspectName = iterAspects.next();
			// Rule-based and legacy aspects may share a name; each name appears only once.
			if (!alResults.contains(sAspectName)) {
				alResults.add(sAspectName);
			}
		}
		// Sorting keeps the cached list, and the error text in inferDefaultAspect, in a stable
		// order regardless of source order.
		Collections.sort(alResults);
		// The cached list is shared across callers, so it is published read-only.
		alResults = Collections.unmodifiableList(alResults);
		oAspectListMap.put(aForClass.getName(), alResults);
		return alResults;
	}

	/**
	 * Infers the (potentially) default aspect reference.
	 * An aspect may be selected when only one explicit entry exists.
	 *
	 * @param aThread The context the database execution should use.
	 * @param aForClass The class whose default aspect we are looking for.
	 *
	 * @return the default aspect to use
	 *
	 * @exception FirstUseAssemblerException
	 * if the aspects could not be read, or if none or more than one
	 * aspect is defined.
	 */
	private static String inferDefaultAspect(
		PRThread aThread,
		ClassDefinition aForClass
	) throws FirstUseAssemblerException {
		//Just call get all aspect definitions available on the context
		//class and returns the default if and only if we have exactly
		//one defined.
		final List<String> lstResults = getAspectsForClass(aThread, aForClass);
		if (lstResults.size() == 1) {
			return lstResults.get(0);
		}
		if (lstResults.size() == 0) {
			throw new FirstUseAssemblerException(
				"No aspects defined for class " + aForClass.getName());
		}
		throw new FirstUseAssemblerException(
			"Ambiguous default aspect reference for class "
				+ aForClass.getName()
				+ ", multiple aspects defined: "
				+ lstResults.toString());
	}

	/**
	 * Dumps a map of classes to name/value pairs of aspect name to FUA class
	 * name. Returns an empty (but non-null) map if there are no aspects loaded.
	 * 
	 * @return the map of class names to aspect name / assembler class name maps.
	 */
	public static Map<String, Map<String, String>> dumpOldStyleAspectDefs() {
		final Map<String, Map<String, String>> mapRetVal;
		mapRetVal = new HashMap<String, Map<String,String>>();
		// Held for the whole copy so the walk never overlaps a writer. The returned maps are new,
		// detached from the cache.
		RulesAspectCache.oCtorMapLock.readLock().lock();
		try {
			for (
					Iterator<Map.Entry<String, Map<String, RulesAspect>>> iterClassToAspects
					= RulesAspectCache.oCtorMap.entrySet().iterator();
					iterClassToAspects.hasNext(); ) {
				Map.Entry<String, Map<String, RulesAspect>> meClassToAspects
					= iterClassToAspects.next();
				String sClassName = meClassToAspects.getKey();
				Map<String, RulesAspect> mapAspectsAndCtors
					= meClassToAspects.getValue();
				Map<String, String> mapEntriesForClass = new HashMap<String, String>();
				for (
						Iterator<Map.Entry<String, RulesAspect>> iterAspectsToInfo
						= mapAspectsAndCtors.entrySet().iterator();
						iterAspectsToInfo.hasNext(); ) {
					Map.Entry<String, RulesAspect> mePair
						= iterAspectsToInfo.next();
					String sAspectName = mePair.getKey();
					RulesAspect raInfo = mePair.getValue();
					// Records the class declaring the assembler constructor, keyed by aspect name.
					mapEntriesForClass.put(
							sAspectName,
							raInfo.getConstructor().getDeclaringClass().getName());
				}
				mapRetVal.put(sClassName, mapEntriesForClass);
			}
		} finally {
			RulesAspectCache.oCtorMapLock.readLock().unlock();
		}
		return mapRetVal;
	}

	/**
	 * Retrieves the "legacy" x-directed aspect list actions for the given
	 * object class.
	 * 
	 * @param aForClass
	 *            the class to obtain aspects for.
	 *            
	 * @return the Map of legacy aspects.
	 * 
	 * @throws FirstUseAssemblerException
	 *             if an error occurrs.
	 */
	private static final Map<String, RulesAspect> getLegacyClassDefinedAspects(
			ClassDefinition aForClass)
			throws FirstUseAssemblerException {
		/*
		 * This entire operation is locked, as we are potentially going to create
		 * and reconcile pointer links during the methods operation.
		 */
		RulesAspectCache.oCtorMapLock.readLock().lock();
		// Fast path under the read lock. A read lock cannot be upgraded, so it is released before
		// the write lock is taken. Another thread may fill the entry in between, which the map
		// lookups in the loop below pick up.
		try {
			final Map mapConstructorsForClass
				= RulesAspectCache.oCtorMap.get(aForClass.getName());
			if (mapConstructorsForClass != null) {
				return mapConstructorsForClass;
			}
		} finally {
			RulesAspectCache.oCtorMapLock.readLock().unlock();
		}
		RulesAspectCache.oCtorMapLock.writeLock().lock();
			ClassDefinition cdCheck = aForClass;
			try {
				while (cdCheck != null) {
					// Rule- itself is never consulted for generators; the walk continues to its
					// parent.
					if (cdCheck.getName().equals("Rule-")) {
						// Rule- is skipped; keep walking up the hierarchy
						cdCheck = cdCheck.getDirectedParent();
						continue;
						}
					Map<String, RulesAspect> mapConstructorsForClass
						= RulesAspectCache.oCtorMap.get(cdCheck.getName());
					if (mapConstructorsForClass != null) {
						// The subclass is aliased to the ancestor's same map instance.
						// noteClassChange relies on this identity to drop aliases together.
						if (cdCheck != aForClass) {
							RulesAspectCache.oCtorMap.put(aForClass.getName(), mapConstructorsForClass);
							}
						return mapConstructorsForClass;
						}
					final Map<String, String[]> mapDefinedConstructors
						= ((EngineClassDefinition.I) cdCheck).getClassBasedJavaGenerators();
					if (mapDefinedConstructors != null && mapDefinedConstructors.size() > 0) {
						mapConstructorsForClass = new HashMap<String, RulesAspect>();
						// Registered before being filled. The write lock keeps readers from seeing
						// it while partly built.
						RulesAspectCache.oCtorMap.put(cdCheck.getName(), mapConstructorsForClass);
						for (
							Iterator<Map.Entry<String,String[]>> iterConstructors = mapDefinedConstructors.entrySet().iterator();
							iterConstructors.hasNext(); ) {
							final Map.Entry<String, String[]> meEntry = iterConstructors.next();
							String sAspectName = meEntry.getKey();
							// A null aspect key is stored as "(undefined)", the name getAspect
							// falls back to.
							if (sAspectName == null) {
								sAspectName = "(undefined)";
							}
							final String[] sConstructorClass = meEntry.getValue();
							final RulesAspect raAspectInfo;
							try {
								raAspectInfo = new RulesAspect(
										cdCheck.getName(),
										sAspectName,
										sConstructorClass[0],
										sConstructorClass[1]);
								mapConstructorsForClass.put(
										sAspectName,
										raAspectInfo);
							} catch (FirstUseAssemblerException fuaEx) {
								// Only a missing assembler class is tolerated. The entry is
								// skipped with a warning, and every other failure propagates.
								// Skipped entries leave the map smaller, or even empty.
								if (fuaEx.getCause().getClass().getName().equals(ClassNotFoundException.class.getName())) {
									// ClassNotFound summary, detailed data provided at RulesAspect object creation.
									if(!deprecatedRuleClassExclusions.contains(cdCheck.getName())) {
										// The warning text distinguishes assemblers by package
										// prefix only.
										if (sConstructorClass[0].startsWith("com.lanritec")) {
											oLog.warnForced("Assembler was unable to be found for %s.\n" +
													"Pega-supplied assembler '%s' could not be located for aspect %s.\n" +
													"Did you forget to import a jar file?",
													cdCheck.getName(), sConstructorClass[0], sAspectName);
										} else {
											oLog.warnForced("Assembler was unable to be found for %s.\n" +
													"Customer-supplied assembler '%s' could not be located for aspect %s.\n" +
													"Did you forget to import a jar file?",
													cdCheck.getName(), sConstructorClass[0], sAspectName );
										}
									}// else no message thrown if known deprecated rule class
									continue;
								} else {
									throw fuaEx;
								}
							}
						}
						if (aForClass != cdCheck) {
							RulesAspectCache.oCtorMap.put(aForClass.getName(), mapConstructorsForClass);
						}
						return mapConstructorsForClass;
					}
					cdCheck = cdCheck.getDirectedParent();
				}
			// The negative result is cached so the hierarchy is not walked again. Every such class
			// shares the one EMPTY_MAP instance.
			RulesAspectCache.oCtorMap.put(aForClass.getName(), Collections.EMPTY_MAP);
			return Collections.EMPTY_MAP;
			} finally {
				RulesAspectCache.oCtorMapLock.writeLock().unlock();
		}
	}
	
	/**
	 * This method is called whenever a class has changed in the system;
	 * it drops the cached Assembler Aspect entries for the class, and for
	 * every class sharing the same cached definitions.
	 * 
	 * @param aObjClass The object class whose aspect definition(s) have been
	 * changed. 
	 */
	public static void noteClassChange(String aObjClass) {
		oCtorMapLock.writeLock().lock();
		try {
			// Entries are matched by reference, so every class aliased to the removed map is
			// dropped too. For an empty-map class, this drops all classes cached as empty.
			Object perClass = oCtorMap.remove(aObjClass);
			// The aspect-name list is derived from this cache, so it is dropped alongside it.
			oAspectListMap.remove(aObjClass);
			if (perClass != null) {
				Iterator iter = oCtorMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					if (entry.getValue() == perClass) {
						oAspectListMap.remove(entry.getKey());
						iter.remove();
					}
				}
			}
		} finally {
			oCtorMapLock.writeLock().unlock();
		}
	}
	
	/**
	 * Gets the aspects defined on the specified class.
	 * 
	 * @param aThread The thread of execution use for Rules Data access.
	 * @param aForClass The class for which aspects are desired.
	 * 
	 * @return A list (possibly empty) containing all aspects of the class. 
	 */
	public static List<String> getAspectsForClass(
			PRThread aThread,
			String aForClass) {
		List<String> results = new ArrayList<String>();
		Map<String, RulesAspect> aspects = null;
		oCtorMapLock.readLock().lock();
		try {
			// This overload reads only what is already cached and never loads legacy definitions.
			// An uncached class yields an empty list.
			if (oCtorMap.size()>0) {
				aspects = oCtorMap.get(aForClass);
				// An empty cached map triggers a full rule-based lookup. Errors are logged and
				// yield an empty result instead of throwing.
				if (aspects!=null && aspects.size()==0) {
					try {
						results = getAspectsForClass(aThread, PREngineProvider
								.getData().getClassMap().getDef(aForClass));
					} catch (BadClassDefinitionException e) {
						oLog.error(e);
					} catch (FirstUseAssemblerException e) {
						oLog.error(e);
					}
				}
				// Falls back to the cached legacy names when the full lookup found nothing or was
				// not attempted.
				if (results.size()==0 && aspects!=null) {
					for(RulesAspect ra : aspects.values()) {
						results.add(ra.getAspectName());
					}
				}
			}
		} finally {
			oCtorMapLock.readLock().unlock();
		}
		return results;
	}
	
	
}
