/*
 * Handles changes to declarative rules. It names the classes whose records generate declare
 * changes and responds to saves and deletes of expression pages through a DeferredOperations
 * instance. It also parses a declarative rule key into object class, key string, family and
 * applies-to class. Finally it builds DeclarativeReference objects, gathers them for a property,
 * and records pending changes for a page.
 */
package com.lanritec.belvarex.exec.external.declare;

import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Set;

public interface DeclareChangesHelper 
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclareChangesHelper.java 204910 2016-07-25 03:39:47Z SamLee $");
  
  Set getClassesThatGenerateDeclareChanges();
  boolean doesClassGenerateDeclareChanges(String className);  
  boolean initialize();
  boolean isEnabled();  
  /**
   * onSave takes a thread but onDelete does not. Both receive the DeferredOperations instance for
   * the operation and may throw DatabaseException.
   */
  void onSave(IPRThread oThread, ClipboardPage oExpressionPage, DeferredOperations oOperations) throws DatabaseException;  
  void onDelete(ClipboardPage oExpressionPage, DeferredOperations oOperations) throws DatabaseException;  
  /**
   * performDelete works on a single key and is given the table and engine database explicitly,
   * rather than a deferred batch.
   */
  void performDelete(String key, DatabaseTable itable, EngineDatabase edb) throws DatabaseException;  
  String getObjClassFromKey(IPRThread oThread, String declarativeRuleKey);  
  /**
   * The key-string and family parsers declare BadClassDefinitionException, while
   * getObjClassFromKey and getAppliesToClass declare no checked exception. So only the first two
   * force callers to handle a failure.
   */
  String getKeyStringFromKey(String declarativeRuleKey) throws BadClassDefinitionException;  
  String getFamilyFromKey(String declarativeRuleKey) throws BadClassDefinitionException;
  String getAppliesToClass(String declarativeRuleKey);  
  boolean isMarkedForDeletion(IPRThread oThread, String declarativeRuleKey);  
  DeclarativeReference buildDeclarativeReference(String appliesToClass, String family, StringBuilder keyXRef, String sVersion, boolean userRefresh);  
  /**
   * Arguments must be passed in exact order because several of them are Strings or booleans that
   * the compiler cannot tell apart.
   */
  List<DeclarativeReference> getDecRefs(String sPropClass, Dictionary oDictionary, String sFieldname, boolean userRefresh, int updatedIndex, String sApp, String _sTarget, boolean bFlag, String requestorID);  
  void addWillChange(List changes, ClipboardPage thePage, PRThread oPRThread);  
  void handleOneWhenDeclarativeReference(DeclarativeReference oDeclarativeReference, ClipboardProperty oLeaf, ClipboardPage leafParentPage, PRThread oPRThread);
}
