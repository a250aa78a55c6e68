/*
 * Declares the assembly cache contract: setup from a class loader and initialization parameters,
 * lookup of generated Java for an executing frame, notices of rule changes, disabling and dropping
 * of entries, saving entries to the database, and pruning. Three noteChange overloads accept a
 * change in three forms: as a rule instance, as a class name with rule handle and keys, or as a
 * class definition with rule handle. Entries pass through the contract as RAEntryBase values.
 */
package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.Set;

public interface AssemblyCache
{
  static final String VERSION = ModuleVersion.register("$Id: AssemblyCache.java 67188 2013-08-29 07:33:18Z QuinnHarper $");

  /**
   * It is *highly* unlikely that this method is what you are looking for.
   */
  public void reloadCache( PRThread tls );

  /**
   *
   * Drops the passed-in entry from the cache
   *
   */
  boolean dropEntryFromCache( RAEntryBase entry, boolean forcePrune );

  void releaseTransientRules( String className );

  void initialize( PRClassLoader loader);

  void finishInit( InitializationParameters ip );

  /**
   * Get entry
   */
  GeneratedJava find( IExecutable frame, Assembler asmblr) throws FirstUseAssemblerException;


  boolean disableByName(String sAssembledClassNames);

  /**
   * This overload takes the changed rule as a Database instance with flags for checked-out and
   * deleted; the next two take names or a class definition instead.
   */
  void noteChange( Database rul, StringMap keys, boolean checkedOut,  boolean deleted );

  void noteChange( String className, String ruleHandle,
      StringMap keys, boolean delete, boolean partOfImport );

  /**
   * Only this overload declares checked exceptions, so its callers must handle
   * BadClassDefinitionException and BadInputException.
   */
  void noteChange( ClassDefinition ruleClass, String ruleHandle, boolean partOfImport)
  throws BadClassDefinitionException, BadInputException;

  /**
   * The snapshot maps each String key to an array of RAEntryBase entries rather than to a single
   * entry.
   */
  public Map<String,RAEntryBase[]> getEntryListSnapshot();

  boolean checkAccessAndPruneEntries(PRThread tls, String nodeName);

  Set<String> getListOfClassesToPreLoad( IPRThread tls );

  String getGeneratedJavaSourceCode(String assembledClassName);
  /**
   * Save all entries that may have changed in the cache
   */
  int saveAllOutstandingEntries();

  int saveDatabaseCandidates(Set oCandidateRules);

  /**
   * Takes the candidates as Set<Object>, while saveDatabaseCandidates takes a raw Set, and returns
   * a plain Object.
   */
  Object spawnChildRequestorForDBSaves(Set<Object> oCandidateRules, String classNamesProvided, PRThread tls );

  /** Enables or disables cache serialization to database */
  boolean setCacheSerializationToDatabaseEnabled(boolean bEnable);

  boolean isCacheSerializationToDatabaseEnabled();

  /*
   * Not intended for use outside APIs
   */
  void purgeDatabaseCache(PRThread tls) ;

  void drainAll();

  boolean isInlineExtensionRulesDisabled();

  void postPulseOperations();

  int getPruneThreshold();

  double getPruningMultiplier();
  public boolean areCandidatesCheckedoutByThisUser(ClassDefinition pCD, String pRuleName, PRThread pTls,
      StringMap pKeys);
}
