/*
 * Runs the pzStartSubCases activity on the cover instances that can host each missing dependency
 * of a given class within the current top case. It first checks that the clipboard holds a top
 * case map flagged "HasTopCase" and a top case work page. It then runs the top case's default case
 * type rule to list the dependencies of the requested type. For each dependency not yet in the
 * map, it runs the rule again to list covers, brings each existing cover instance onto the
 * clipboard, locks it when needed, and runs the activity on it. Temporary pages are removed or
 * renamed back afterwards, and two platform calls go through lazily linked call sites cached in
 * Linkage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Function entry point: invoke unpacks the positional arguments and forwards them to the static
 * method.
 */
public class pzStartDependencies_080101__6115149260761837656 extends pega_processengine_workutilities implements com.lanritec.belvarex.pub.runtime.Function {
  private static final LogHelper oLog =
      new LogHelper(pega_processengine_workutilities.class);

  public pzStartDependencies_080101__6115149260761837656() {
  }

  /**
   * Expects args as (class name, dependency type, auto-start flag); a null third element fails on
   * unboxing with NullPointerException, and the result is always null.
   */
  public Object invoke(Object[] args) throws Exception {
    pzStartDependencies08_01_01(
      (String) args[0], (String) args[1], (Boolean) args[2]);
    return null;
  }

  /**
   * Missing clipboard pages or map entries end the method or skip one item quietly rather than
   * raising an error.
   */
  public static final void pzStartDependencies08_01_01(String currentClassName,
                                                       String dependencyType,
                                                       boolean HasAutoStart) {
    // Resolved through the cached call site in cell 0; a null result ends the method with nothing
    // done.
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = lookupPublicAPI();
    if (tools == null) {
      return;
    }
    //    Only proceed when a top case map with a top case exists.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage topCaseMap = tools.findPage(
      "pyTopCaseMap");
    if (topCaseMap == null) {
      return;
    }
    // Any reference value other than exactly "HasTopCase" means there is no top case to attach
    // dependencies to.
    if (!topCaseMap.getString(
             "pyReference").equals(
           "HasTopCase")) {
      return;
    }
    com.lanritec.belvarex.pub.clipboard.ClipboardPage topCasePage = tools.findPage(
      "pyTopCaseWork");
    if (topCasePage == null) {
      return;
    }
    //    Key of the case type rule of the top case
    com.lanritec.belvarex.pub.util.StringMap casetype =
      new com.lanritec.belvarex.pub.util.HashStringMap();
    // The class comes from the top case work page, so every lookup below runs the top case's own
    // rule with purpose pyDefault.
    casetype.putString("pxObjClass",
                       "Rule-Obj-CaseType");
    casetype.putString("pyClassName",
                       topCasePage.getString(
                         "pxObjClass"));
    casetype.putString("pyPurpose",
                       "pyDefault");
    String dependencyPurpose = "";
    // Any type other than "Create" or "Status", including an empty one, is treated as a completion
    // lookup; for example "Create" selects GETCREATEDEPENDENCIES.
    if (dependencyType.equals("Create")) {
      dependencyPurpose = "GETCREATEDEPENDENCIES";
    } else
    if (dependencyType.equals("Status")) {
      dependencyPurpose = "GETSTATUSDEPENDENCIES";
    } else {
      dependencyPurpose = "GETCOMPLETEDEPENDENCIES";
    }
    //    Collect the dependencies of the current class into <class>_CreateDependencies
    com.lanritec.belvarex.pub.runtime.ParameterPage paramsPage =
      new com.lanritec.belvarex.pub.runtime.ParameterPage();
    paramsPage.putString("pyCaseTypePurpose",
                         dependencyPurpose);
    // The cleaned class name both feeds the rule and names its results page; a cleaned name X
    // gives the page X_CreateDependencies that is looked up below.
    String classNameClean =
      pzPageNameClean(tools, currentClassName);
    paramsPage.putString("ActivatorCaseTypeClass",
                         classNameClean);
    paramsPage.putString("pyPageName",
                         classNameClean + "_" +
                         "CreateDependencies");
    try {
      // The rule reports failure through ErrorMessage on the same parameter page; an abstract case
      // type or a missing rule calls backoutWorst on the step status and ends the method.
      tools.doAction(casetype, topCasePage, paramsPage);
      String errorMessage =
        paramsPage.getString("ErrorMessage");
      if ("CaseTypeIsAbstract".equals(errorMessage)) {
        tools.getStepStatus().backoutWorst();
        return;
      }
    } catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e) {
      //    Case type rule not found, so back out the failure
      tools.getStepStatus().backoutWorst();
      return;
    }
    // Page written by the rule run above under the name set in pyPageName; without it there is
    // nothing to process.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage createDependencies =
      tools.findPage(classNameClean +
                     "_" + "CreateDependencies");
    if (createDependencies == null) {
      return;
    }
    // The map's pxPages entries are looked up by dependency name and by cover name below.
    com.lanritec.belvarex.pub.clipboard.ClipboardProperty topCaseMapResults =
      topCaseMap.getProperty(
        "pxPages");
    com.lanritec.belvarex.pub.clipboard.ClipboardProperty createResults =
      createDependencies.getProperty(
        "pxResults");
    for (java.util.Iterator createIterator =
           createResults.iterator(); createIterator.hasNext(); ) {
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty dependencyProp =
        (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)
          createIterator.next();
      String dependencyName =
        dependencyProp.getStringValue(
          "DependentName");
      //    Already in the top case map, so this dependency is handled.
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty covered =
        null;
      // A dependency already present in the map is skipped; only missing ones get their covers
      // processed.
      covered =
          topCaseMapResults.
              getPageValue().getIfPresent(dependencyName);
      if (covered != null) {
        continue;
      }
      //    Collect the covers of this dependency into <dependency>_Covers
      paramsPage.putString("pyCaseTypePurpose",
                           "GETCASETYPECOVERS");
      // The same parameter page is reused, so purpose and page name are overwritten for each
      // dependency while ActivatorCaseTypeClass from the first call stays set.
      paramsPage.putString("DependentCaseTypeClass",
                           dependencyName);
      paramsPage.putString("pyPageName",
                           dependencyName +
                           "_" + "Covers");
      try {
        tools.doAction(casetype, topCasePage, paramsPage);
        String errorMessage =
          paramsPage.getString("ErrorMessage");
        // Failures here skip only this dependency, after backing out the step status, instead of
        // ending the whole run.
        if ("CaseTypeIsAbstract".equals(errorMessage)) {
          tools.getStepStatus().backoutWorst();
          continue;
        }
      } catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e) {
        //    Case type rule not found, so back out the failure
        tools.getStepStatus().backoutWorst();
        continue;
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardPage dependentCovers =
        tools.findPage(dependencyName +
                       "_" + "Covers");
      if (dependentCovers == null) {
        continue;
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty depCoverResults =
        dependentCovers.getProperty(
          "pxResults");
      //    Foreach cover (cover name)
      for (java.util.Iterator depCoverIterator =
             depCoverResults.iterator(); depCoverIterator.hasNext(); ) {
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty coverProp =
          (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)
            depCoverIterator.next();
        String coverName =
          coverProp.getStringValue(
            "CoverName");
        // Covers absent from the top case map have no created instances to start from and are
        // skipped.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty coverInMap =
          topCaseMapResults.
              getPageValue().getIfPresent(coverName);
          if (coverInMap == null) {
            continue;
          }
          // The cover's class and its pxResults list of created instances come from the map entry,
          // not from the database.
          String sClassName =
            coverInMap.getStringValue(
              "pyClassName");
          com.lanritec.belvarex.pub.clipboard.ClipboardProperty coverResults =
            coverInMap.getProperty("pxResults");
          //    Foreach created instance of this cover in the top case map
          for (java.util.Iterator coverIterator =
                 coverResults.iterator(); coverIterator.hasNext(); ) {
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty curCreatedCover =
              (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)
                coverIterator.next();
            String coverInsKey =
              curCreatedCover.getPageValue().getString(
                "pzInsKey");
            com.lanritec.belvarex.pub.clipboard.ClipboardPage tempCoverPage = null;
            // A bare page of the cover class carrying only the instance key, used just to ask
            // pzCoveredIsDependent; if that says yes and pzCanStart rejects the dependency, this
            // instance is skipped.
            tempCoverPage = tools.createPage(sClassName,
                                             "");
            tempCoverPage.putString("pzInsKey",
                                    coverInsKey);
            if (pzCoveredIsDependent(tempCoverPage,
                                     dependencyName)) {
              //    If dependent cannot be started, we don't want to cover it.
              if (!pzCanStart(dependencyName)) {
                continue;
              }
            }
            // Three cases follow: the instance is not on the clipboard; it sits under the name
            // pyTopCaseWork; or it is under another name, in which case it is used as is.
            com.lanritec.belvarex.pub.clipboard.ClipboardPage coverPage = tools.findPageByHandle(
              coverInsKey);
              boolean bHasCoverPage = true;
              String oldName = "";
              if (coverPage == null) {
                //    Not on the clipboard: open it as <dependency>_Cover and
                //    remove it again afterwards.
                bHasCoverPage = false;
                try {
                  coverPage =
                      tools.getDatabase().open(coverInsKey, true);
                  if (coverPage != null) {
                    coverPage.rename(dependencyName +
                                     "_Cover");
                  }
                }
                catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
                  oLog.error(e.getMessage());
                  continue;
                }
                if (coverPage == null) {
                  oLog.
                      error(
                        "Failed to open cover page " +
                        coverName);
                  continue;
                }
              } else
              if (coverPage.getName().equals(
                    "pyTopCaseWork")) {
                // A top case page lacking pyID is replaced by a copy opened from the database
                // under the same name.
                if (coverPage.getIfPresent(
                      "pyID") == null) {
                  try {
                    coverPage =
                        tools.getDatabase().open(coverInsKey, true);
                    if (coverPage != null) {
                      coverPage.rename("pyTopCaseWork");
                    }
                  }
                  catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
                    oLog.error(e.getMessage());
                    continue;
                  }
                  if (coverPage == null) {
                    oLog.
                        error(
                          "Failed to open cover page " +
                          coverName);
                    continue;
                  }
                } else
                if (coverPage.removeFromClipboard()) {
                  com.lanritec.belvarex.pub.clipboard.ClipboardPage tempPage = tools.findPageByHandle(
                    coverInsKey);
                  if (tempPage != null) {
                    oldName = tempPage.getName();
                    coverPage = tempPage;
                  }
                  coverPage.rename("pyTopCaseWork");
                }
              }
              //    If page is not locked, lock it
              try {
                // Lock failures are only logged; the activity still runs on the page.
                if (!isPageLocked(tools,
                                  coverPage)) {
                  tools.getDatabase().getLockManager().lock(
                    coverPage, true);
                }
              } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
                oLog.error(e.getMessage());
              }
              //    Run pzStartSubCases on the cover page
              com.lanritec.belvarex.pub.runtime.ParameterPage paramsForSSF =
                new com.lanritec.belvarex.pub.runtime.ParameterPage();
              // The flag is stored as the text "true" or "false" because the parameter page takes
              // strings here.
              paramsForSSF.putString("HasAutoStart",
                                     java.lang.Boolean.toString(
                                       HasAutoStart));
              paramsForSSF.putString("ChildClassName",
                                     dependencyName);
              com.lanritec.belvarex.pub.util.StringMap ssfParams =
                new com.lanritec.belvarex.pub.util.HashStringMap();
              ssfParams.
                  putString("pxObjClass",
                            "Rule-Obj-Activity");
              ssfParams.
                  putString("pyClassName",
                            coverPage.getString(
                              "pxObjClass"));
              ssfParams.
                  putString("pyActivityName",
                            "pzStartSubCases");
              // Covered counts are compared as raw strings around the activity; an unchanged count
              // only produces a debug message, so a dependent that did not start does not stop the
              // loop.
              String strCoveredCountBefore =
                coverPage.getString(
                  ".pxCoveredCount");
              String coverKey =
                coverPage.getString(
                  ".pzInsKey");
              tools.doActivity(ssfParams,
                               coverPage,
                               paramsForSSF);
              String strCoveredCountAfter =
                coverPage.getString(
                  ".pxCoveredCount");
              if (strCoveredCountBefore.equals(
                    strCoveredCountAfter)) {
                oLog.
                    debug(
                      "The dependent " +
                      dependencyName +
                      " for parent " +
                      coverKey +
                      " has not been created successfully");
              }
              //    If you loaded it, delete it.
              if (!bHasCoverPage) {
                coverPage.removeFromClipboard();
              } else if (!oldName.
                         equals(""))
                // The top case page was replaced, so restore its old name
                // and reopen the top case if it is gone
              {
                coverPage.rename(oldName);
                // If no pyTopCaseWork page remains after the rename, a copy is reopened from the
                // database by the same instance key; a failure there is only logged.
                if (tools.findPage(
                      "pyTopCaseWork") ==
                    null) {
                  try {
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage topCaseWorkPage =
                      null;
                    topCaseWorkPage =
                        tools.getDatabase().
                            open(
                              coverInsKey, true);
                    topCaseWorkPage.rename(
                      "pyTopCaseWork");
                  }
                  catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
                    oLog.error(e.getMessage());
                  }
                }
              }
          }
      }
      //    Remove the DependentCovers page from the clipboard.
      if (dependentCovers != null) {
        dependentCovers.removeFromClipboard();
      }
    }
    // Removes the X_CreateDependencies results page after all dependencies are handled.
    if (createDependencies != null) {
      createDependencies.removeFromClipboard();
    }
    //    After the create dependencies, handle the status dependencies
    if (dependencyType.equals("Create")) {
      pzStartDependencies(currentClassName,
                          "Status",
                          HasAutoStart);
    }
  }

  /**
   * Constant metadata: pzGetMetaData hands out this same array on every call, and
   * getRuleSetForUnqualifiedVersion builds a new two-element array from elements 4 and 2, in that
   * order.
   */
  private static final String[] pzMetadataString =
  { "pzStartDependencies",
    "RULE-UTILITY-FUNCTION WORKUTILITIES PZSTARTDEPENDENCIES #20180713T133140.787 GMT",
    "08-01-01", "20180713T133140.787 GMT", "Pega-ProcessEngine", "Final"};

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[]{pzMetadataString[ 4], pzMetadataString[2]};
  }

  /**
   * Lazily links cell 0: on first use the bootstrap handle builds a call site for getPublicAPI
   * with two extra string arguments, and the stored Linkage is reused afterwards. A linking
   * failure is stored too, so every later call rethrows the same LinkageError instead of retrying.
   */
  private static com.lanritec.belvarex.pub.runtime.PublicAPI lookupPublicAPI() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.store(0,
            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(),
                "getPublicAPI", publicApiType(), "pega_rules_utilities",
                 "getPublicAPI--()"), null);
      } catch (LinkageError error) {
        linked = Linkage.store(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact type ()PublicAPI, which Linkage.callSite already checked
      // against the target; the cast on the result is part of that exact match.
      return (com.lanritec.belvarex.pub.runtime.PublicAPI) ((CallSite)
          linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // rethrow never returns; the throw keyword only satisfies the compiler, and checked
      // throwables pass through unwrapped.
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 1 caches the static handle to linkFunction that both call sites use; lookup failures are
   * turned into a LinkageError and cached like the others.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.store(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,
                "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException error) {
         linked = Linkage.store(1, null,
            Linkage.toLinkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.store(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap shape: Lookup, name, MethodType and an Object array of extra arguments, returning a
   * CallSite.
   */
  private static java.lang.invoke.MethodType linkFunctionType() {
    java.lang.Class<?>[] parameters = { MethodHandles.Lookup.class,
        java.lang.String.class, MethodType.class, java.lang.Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType publicApiType() {
    java.lang.Class<?>[] parameters = { };
    return MethodType.methodType(com.lanritec.belvarex.pub.runtime.PublicAPI.class,
        parameters);
  }

  /**
   * Same lazy-link pattern as lookupPublicAPI, using cell 2 and a (PublicAPI, ClipboardPage) to
   * boolean target.
   */
  private static boolean isPageLocked(com.lanritec.belvarex.pub.runtime.PublicAPI
                                      publicApi,
                                      com.lanritec.belvarex.pub.clipboard.ClipboardPage
                                      page) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(2,
            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(),
                "isPageLocked", isPageLockedType(), "pega_rules_page",
                 "isPageLocked--(PublicAPI,ClipboardPage)"), null);
      } catch (LinkageError error) {
        linked = Linkage.store(2, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
          publicApi, page);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  private static java.lang.invoke.MethodType isPageLockedType() {
    java.lang.Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Per-slot link result holding either a value or the LinkageError that prevented it; a slot is
   * never replaced once set.
   */
  private static final class Linkage {
    /**
     * Three slots: 0 for getPublicAPI, 1 for the bootstrap handle and 2 for isPageLocked.
     */
    static final AtomicReferenceArray<Linkage> cells =
      new AtomicReferenceArray<Linkage>(3);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage store(int cell, Object value,
                         LinkageError error) {
      // compareAndSet keeps the first stored entry; a thread that loses the race gets the winner's
      // entry back, so all callers share one result per slot.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Arguments are (Lookup, name, MethodType, ...), and index 2 is compared with the target's
     * type; Errors pass unchanged, and other throwables become BootstrapMethodError.
     */
    static Object callSite(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (! (made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (! ((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first; the result goes
     * through an identity handle of the class in arguments[2], which casts or unboxes it to that
     * type.
     */
    static Object constantValue(MethodHandle bootstrap,
                                Object ... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) !=
            MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns a LinkageError cause as is; otherwise maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their matching errors and anything else to
     * IncompatibleClassChangeError, attaching the cause or the exception itself.
     */
    static LinkageError toLinkageError(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error =
        new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown while callers see only
     * RuntimeException.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
          throws T {
      throw (T) thrown;
    }
  }
}
