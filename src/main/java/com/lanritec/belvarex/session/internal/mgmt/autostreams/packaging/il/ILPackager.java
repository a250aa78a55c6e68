/*
 * Base for packagers of rules the client runs from IL, driven in two steps. canProcess opens the
 * rule page from its class and name keys and keeps it. packageComponent then generates the rule's
 * IL, turns it into JSON with the context's code generator and appends it to the root offline
 * package, preceded in delta sync by a remove item for the same key. It then hands each referenced
 * rule to the package runtime. The rule page is the state shared between the two calls and is
 * removed from the clipboard at the end.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackagingException;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.RuleReference;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Packages a rule that the client runs from its IL: the rule is read by its keys, its IL is
 * generated for the packager's aspect and written as JSON into an offline item, and the rules it
 * calls are queued for packaging in turn (their static page reads are collected on the way).
 * Subclasses name the rule type, the key property and the aspect.
 */
public abstract class ILPackager extends BaseComponentPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected final String ruleName;
  protected final String className;
  protected final ILPackagingContext ilPackagingContext;
  /**
   * Set only by canProcess, so packageComponent needs canProcess to have returned true first.
   */
  private ClipboardPage rulePage;

  protected ILPackager(String ruleName, String className, ILPackagingContext ilPackagingContext)
  {
    this.ruleName = ruleName;
    this.className = className;
    this.ilPackagingContext = ilPackagingContext;
  }

  protected ILPackager(IPRThread thread, String ruleName, String className, ILPackagingContext ilPackagingContext)
  {
    super(thread);
    this.ruleName = ruleName;
    this.className = className;
    this.ilPackagingContext = ilPackagingContext;
  }

  protected abstract Aspect getAspect();

  protected abstract String getDBKeyName();

  protected abstract String getPxObjClassName();

  protected String getCategory()
  {
    return getPxObjClassName().toUpperCase();
  }

  @Override
  public String getKey()
  {
    // Joins the upper-cased class and rule name with "!", so class MyApp-Work and rule IsReady
    // give MYAPP-WORK!ISREADY. The remove and add items carry this same key.
    return (this.className + "!" + this.ruleName).toUpperCase();
  }

  @Override
  public String getKeyWithCategory()
  {
    // Prefixes the key with the upper-cased rule class: with pxObjClass Rule-Obj-When the example
    // above becomes RULE-OBJ-WHEN!MYAPP-WORK!ISREADY.
    return getCategory() + "!" + getKey();
  }

  @Override
  public boolean canProcess()
  {
    // A page already opened short-circuits the check, so repeated calls reach the database only
    // once.
    if (rulePage != null)
    {
      return true;
    }
    // Blank keys are refused and logged before any database call.
    if (StringUtils.isBlank(ruleName) || StringUtils.isBlank(className))
    {
      oLog.error(ENGINE_API + "Keys for opening " + getPxObjClassName() + " invalid[" + ruleName + COMMA + className + CLOSE_SQUARE);
      return false;
    }
    StringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJCLASS, getPxObjClassName());
    keyMap.putString(PY_CLASSNAME, className);
    keyMap.putString(getDBKeyName(), ruleName);
    try
    {
      // Opened by pxObjClass, pyClassName and the subclass's key property. A null result, like a
      // DatabaseException, makes the rule unprocessable.
      rulePage = getTools().getDatabase().open(keyMap, false);
    }
    catch (DatabaseException e)
    {
      oLog.error(getPxObjClassName() + " not found[" + ruleName + COMMA + className + CLOSE_SQUARE);
      return false;
    }
    return rulePage != null;
  }

  @Override
  public void packageComponent()
  {
    ILUnit il;
    try
    {
      // The rule page is adapted to a platform page with messages and error reporting before IL is
      // generated. Any failure in these two steps is rethrown as a PackagingException naming the
      // rule.
      Page page = PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory().acquirePageUsingLegacyPage(
          rulePage, false, false, Feature.MESSAGES, Feature.ERROR_REPORTING);
      il = PRModulesProvider.get().getCodeGeneration().getFixedPipelines().generateIL(page, getAspect());
    }
    catch (Exception e)
    {
      throw new PackagingException("Cannot generate IL of " + getKeyWithCategory(), e);
    }
    // JSON generation sits outside the try, so its failures are not wrapped in PackagingException.
    String json = ilPackagingContext.getCodeGenerator().generateCode(il);

    // Items are appended to the root offline package page, which must already be on the clipboard.
    ClipboardPage offlinePackage = getTools().findPage(ROOT_OFFLINEPACKAGE);
    // In delta sync the client's old copy is removed before the new one is added.
    if (getPackageRuntime().isDeltaSync())
    {
      ClipboardPage removeItem = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
      removeItem.putString(PY_CATEGORY, getCategory());
      removeItem.putString(PY_KEY, getKey());
      removeItem.putString(PY_OPERATION, OPR_REMOVE);
      offlinePackage.putPage(PY_OFFLINEITEMS_APPEND, removeItem);
    }
    ClipboardPage item = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
    item.putString(PY_CATEGORY, getCategory());
    item.putString(PY_KEY, getKey());
    item.putString(PY_OPERATION, OPR_ADD);
    item.putString(PY_CLASSNAME, className);
    packageData(item, json);
    offlinePackage.putPage(PY_OFFLINEITEMS_APPEND, item);

    // Each rule that the generated IL references is dispatched by its type through
    // packageReference.
    for (RuleReference reference : ilPackagingContext.getRuleReferenceResolver().getRuleReferences(il))
    {
      packageReference(reference);
    }
    // The opened rule page is dropped from the clipboard only after the item and its references
    // have been handled.
    rulePage.removeFromClipboard();
  }

  /**
   * Queues a called rule by its type; a reference without a class is looked up in this rule's
   * class. Rule types the client does not run from IL are left out.
   */
  private void packageReference(RuleReference reference)
  {
    IPackageRuntime runtime = getPackageRuntime();
    // A reference without a class is looked up in this rule's class: a reference to IsReady with
    // no class, found in a rule of class MyApp-Work, is queued as IsReady in MyApp-Work.
    String refClass = reference.getClassName() != null ? reference.getClassName() : className;
    String refType = reference.getRuleObjClass();
    // Rule types are compared ignoring case, and each is sent to the runtime's matching package
    // method.
    if (WhenRulePackager.PX_OBJCLASS_WHEN.equalsIgnoreCase(refType))
    {
      runtime.packageWhenRule(reference.getRuleName(), refClass);
    }
    else if (DecisionTableRulePackager.PX_OBJCLASS_DECISIONTABLE.equalsIgnoreCase(refType))
    {
      runtime.packageDecisionTable(reference.getRuleName(), refClass);
    }
    else if (DecisionTreeRulePackager.PX_OBJCLASS_DECISIONTREE.equalsIgnoreCase(refType))
    {
      runtime.packageDecisionTree(reference.getRuleName(), refClass);
    }
    else if ("Rule-Obj-Validate".equalsIgnoreCase(refType))
    {
      runtime.packageValidate(reference.getRuleName(), refClass);
    }
    else if ("Rule-Obj-Model".equalsIgnoreCase(refType))
    {
      // Argument order differs here: packageDataTransform takes the class first, while the other
      // calls take the rule name first.
      runtime.packageDataTransform(refClass, reference.getRuleName());
    }
    else
    {
      // Unhandled types are only logged at debug level, so skipping them raises no error.
      oLog.debug(ENGINE_API + "Not packaging referenced rule " + reference);
    }
  }
}
