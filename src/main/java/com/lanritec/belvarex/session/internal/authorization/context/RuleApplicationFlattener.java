/*
 * Turns the built-on graph of one application into an ordered list of application pages. A
 * constructor gets the leaf definition, flattenAppStack checks whether each app has at most one
 * built-on, and buildAppTree reads every built-on through an AppReader into a tree of AppNode
 * objects that are also threaded into a preorder linked list and indexed by name. traverseTree
 * then replaces each duplicated app's subtree with a copy of its highest version. The tree is
 * listed in preorder and deduplicated by name, and getStack reads the pages for that list.
 * Instances made by getOrCreate sit in a static cache keyed by name, version and tenant, which
 * clearFlattenerCache and noteChange empty.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.CircularApplicationDependencyException;
import com.lanritec.belvarex.pub.context.InvalidApplicationReferenceException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Expects as input the Rule-Application instance considered to be the application stack's leaf, and provides
 * as output an ordered collection of Rule-Application instances representing the flattened application stack.
 * 
 * Loads the builton values for every app in stack and resolves duplicated apps to their most recent version.
 * 1. Creates the top-down built-on tree only once.
 * 2. Tree nodes have predecessor, successor, parent and child list attributes.
 * 3. A doubly linked list (in DFS order) is formed using the predecessor and successor attributes.
 * 4. When a subtree is replaced by a copy of a more recent version, the copy is linked into this list
 *    at the location of the old subtree.
 * 5. Dummy nodes are placed in the map view of all apps to keep the order of the app stack while
 *    the new subtree is inserted.
 */
@SuppressWarnings("squid:S1192")
public class RuleApplicationFlattener
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleApplicationFlattener.java 188023 2016-04-17 21:00:39Z devuser $");

  protected static final LogHelper oLog = new LogHelper(RuleApplicationFlattener.class);

  /**
   * Read once when the class loads from the setting appfltnr/disableFlattenerCache, default false;
   * when true, getOrCreate builds a new flattener on each call and noteChange does nothing.
   */
  protected static boolean disableFlattenerCache = PREngineProvider.getExec().getSettings().getAsBoolean("appfltnr/disableFlattenerCache" ,false);

  /**
   * Starts true and is switched off by AppNode's constructor the first time a version fails to
   * parse as an NPM semantic version; flattenAppStack reads it after the tree is built to choose
   * between semantic and text comparison.
   */
  boolean mUseSemver = true;
  /**
   * App name to every node with that exact name, in the preorder in which buildAppTree met them;
   * updateBuiltOn swaps replaced nodes for mDummyNode and fills those slots with the copies. Used
   * only during construction and cleared at the end of flattenAppStack.
   */
  private Map<String, List<AppNode>> mAllApps = new HashMap<>();
  /**
   * App name to the distinct version strings seen in the tree; traverseTree resolves an app only
   * when this set holds more than one version.
   */
  private Map<String, Set<String>> mAllAppUniqueVersions = new HashMap<>();
  /**
   * One shared placeholder stored in mAllApps lists where an old subtree's nodes were taken out,
   * so insertAfterPredecessor can put each copy node back at the same position; traverseTree's
   * per-node loop skips it by identity.
   */
  AppNode mDummyNode = new AppNode("X", "0.0.0", null);
  /**
   * Set only in edit mode; getStack returns this in-memory page as the first entry instead of
   * reading the leaf through the reader, and its pyDependsOnList carries the duplicate-version
   * guardrail.
   */
  private final ClipboardPage mEditTimeAppPageForValidation;
  /**
   * In edit mode doCircularCheck flags same-name, different-version ancestors for a guardrail, and
   * traverseTree collects apps present in more than one version.
   */
  private boolean mIsEdit = false;
  /**
   * Together with edit mode, makes flattenAppStack report the collected duplicate-version app
   * names as the pzMBODiffVersionSameApp guardrail.
   */
  private boolean mShowError = false;
  /**
   * Result of flattenAppStack: root first, then built-ons in preorder, deduplicated by name when
   * some app has more than one built-on.
   */
  private List<AppNode> mFlattenedList = new ArrayList<>();
  /**
   * Chosen after the tree is built, from mUseSemver; traverseTree uses it for its max and
   * replacement decisions.
   */
  Comparator<AppNode> mAppVersionComparator = null;

  /**
   * Uses the default database reader and the shared cache, so the returned instance may have been
   * built for an earlier caller with the same name, version and tenant.
   */
  public static RuleApplicationFlattener get(String aApplicationName, String aApplicationVersion, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    return getOrCreate(null, aApplicationName, aApplicationVersion, aThread, false);
  }

  /**
   * To be used for Edit time validation of the Application
   */
  public static RuleApplicationFlattener getFlattenerForEditTimeAppValidation(ClipboardPage aTempApplicationPage, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    // Bypasses the cache, so every call reads the built-on graph again; the leaf is taken from the
    // given page rather than read through the reader.
    return new RuleApplicationFlattener(null, aTempApplicationPage, aThread, true);
  }

  /**
   * Same as the two-argument form but reads built-ons through rdr; a null rdr falls back to
   * DbAppReader.
   */
  public static RuleApplicationFlattener getFlattenerForEditTimeAppValidation(ClipboardPage aTempApplicationPage, PRThread aThread, AppReader rdr)
      throws DatabaseException, InvalidConfigurationException
  {
    return new RuleApplicationFlattener(rdr, aTempApplicationPage, aThread, true);
  }

  /**
   * Also sets mShowError, so apps present in more than one version are added as a guardrail
   * message on the page's pyDependsOnList.
   */
  public static RuleApplicationFlattener getFlattenerForEditTimeAppValidationWithError(ClipboardPage aTempApplicationPage, PRThread aThread,
      AppReader rdr) throws DatabaseException, InvalidConfigurationException
  {
    return new RuleApplicationFlattener(rdr, aTempApplicationPage, aThread, true, true);
  }

  /**
   * The reader is used only when no cached instance exists for the key; since the key holds no
   * reader, a cached flattener keeps whichever reader built it.
   */
  protected static RuleApplicationFlattener get(AppReader rdr, String aApplicationName, String aApplicationVersion, PRThread aThread)
      throws DatabaseException, InvalidConfigurationException
  {
    return getOrCreate(rdr, aApplicationName, aApplicationVersion, aThread, false);
  }

  /**
   * Rejects a null thread, name or version before any lookup. aIsEditingApp is passed into the key
   * but FlattenerKey ignores it, so lookups with either flag share entries.
   */
  private static RuleApplicationFlattener getOrCreate(AppReader rdr, String aApplicationName, String aApplicationVersion, PRThread aThread,
      boolean aIsEditingApp) throws DatabaseException, InvalidConfigurationException
  {
    if (aThread == null)
    {
      throw new InvalidConfigurationException("The thread was null while getting the flattener instance of " + aApplicationName + ":" + aApplicationVersion + " application");
    }
    else if ((aApplicationName == null) || (aApplicationVersion == null))
    {
      throw new InvalidConfigurationException("App Name & Version cannot be null " +aApplicationName+":"+aApplicationVersion);
    }
    // With the cache disabled no key is built, so the requestor's tenant name is not read.
    if(disableFlattenerCache) {
      return new RuleApplicationFlattener(rdr, aApplicationName, aApplicationVersion, aThread);
    }else {
      // The tenant comes from the thread's requestor cast to IPRRequestor; FlattenerKey
      // upper-cases name, version and tenant, so lookups ignore case.
      FlattenerKey key = new FlattenerKey(aApplicationName, aApplicationVersion, ((IPRRequestor) aThread.getRequestor()).getTenantName(),
          aIsEditingApp);


      // Returns an existing holder or one just stored; it stays empty until the first caller
      // builds and stores the flattener.
      FlattenerPlaceHolder holder = getFlattenerFromCache(key);
      boolean foundInCache = true;
      RuleApplicationFlattener flattener = holder.getFlattener();
      if(flattener==null) {
        foundInCache = false;
        // The whole tree is read and flattened in the constructor before the holder is filled.
        flattener = new RuleApplicationFlattener(rdr, aApplicationName, aApplicationVersion, aThread);
        holder.setFlattener(flattener);
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("getOrCreate for App Name %s, Version %s %s", aApplicationName, aApplicationVersion, foundInCache ? "found flattener in cache." : "was not in cache; new flattener created");
        oLog.debug("The flattener key is " +key.toString());
        // getStack here reads every page of the stack again through the reader, so debug logging
        // costs extra reads.
        oLog.debug("The flattener appStack is " + getFlattenedAppStackToString(flattener.getStack(aThread)));
      }

      return flattener;
    }
  }
  public static void clearFlattenerCache()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Flattener Cache cleared");
    }
    // Flatteners already returned to callers stay as they are; only the cache entries are dropped.
    mFlattenerInstances.clear();
  }

  private RuleApplicationFlattener(ClipboardPage aApplicationPage, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    rdr = new DbAppReader();
    mEditTimeAppPageForValidation = null;
    flattenAppStack(aApplicationPage, aThread);
  }

  protected RuleApplicationFlattener(AppReader aRdr, String aApplicationName, String aApplicationVersion, PRThread aThread)
      throws DatabaseException, InvalidConfigurationException
  {
    rdr = aRdr == null ? new DbAppReader() : aRdr;
    mEditTimeAppPageForValidation = null;
    // DbAppReader throws InvalidApplicationReferenceException here when the leaf app does not
    // exist; a reader that returns null makes flattenAppStack throw IllegalArgumentException.
    ClipboardPage aApplicationDefiniton = rdr.toClipboardPage(aApplicationName, aApplicationVersion, aThread);
    flattenAppStack(aApplicationDefiniton, aThread);
  }

  protected RuleApplicationFlattener(AppReader rdr, ClipboardPage aApplicationDefiniton, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    this.rdr = rdr == null ? new DbAppReader() : rdr;
    mEditTimeAppPageForValidation = null;
    flattenAppStack(aApplicationDefiniton, aThread);
  }

  protected RuleApplicationFlattener(AppReader rdr, ClipboardPage aApplicationDefiniton, PRThread aThread, boolean aIsEdit)
      throws DatabaseException, InvalidConfigurationException
  {
    this(rdr, aApplicationDefiniton, aThread, aIsEdit, false);
  }
  /**
   * The flags must be set before flattenAppStack, because doCircularCheck and traverseTree read
   * mIsEdit and flattenAppStack reads mShowError.
   */
  protected RuleApplicationFlattener(AppReader rdr, ClipboardPage aApplicationDefiniton, PRThread aThread, boolean aIsEdit, boolean showError)
      throws DatabaseException, InvalidConfigurationException
  {
    mIsEdit = aIsEdit;
    mShowError = showError;
    mEditTimeAppPageForValidation = aIsEdit ? aApplicationDefiniton : null;
    this.rdr = rdr == null ? new DbAppReader() : rdr;
    flattenAppStack(aApplicationDefiniton, aThread);
  }

  /**
   * True when every app along the chain has at most one built-on. It selects the cycle rule in
   * doCircularCheck and whether traverseTree and dedupApps run.
   */
  private boolean mIsSingleBuiltOn;
  /**
   * Read once at class load; in a multi-tenant environment any same-name ancestor counts as a
   * cycle, even in a single built-on chain.
   */
  private static boolean isMTEnabled = PREngineProvider.getData().isMultiTenantEnvironment();

  private boolean isSingleBuiltOn(ClipboardPage aApplicationDefinition, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    return isSingleBuiltOn(aApplicationDefinition, aThread, new HashSet<String>());
  }

  /**
   * Follows the single built-on of each app downward and returns false as soon as an app lists two
   * or more entries in pyDependsOnList; an empty pyDependsOnList falls back to the pyDependsOnName
   * and pyDependsOnVersion fields. Example: L built on [M], M built on [N, P] gives false at M.
   */
  private boolean isSingleBuiltOn(ClipboardPage aApplicationDefinition, PRThread aThread, Set<String> aVisited)
      throws DatabaseException, InvalidConfigurationException
  {
    if (aApplicationDefinition == null)
    {
      throw new IllegalArgumentException("Input ApplicationDefiniton cannot be null");
    }
    // A repeated app ends the walk; buildAppTree reports the cycle.
    if (!aVisited.add(aApplicationDefinition.getString("pyProductName") + ":" + aApplicationDefinition.getString("pyProductVersion")))
    {
      return true;
    }

    boolean useDependsOnList;
    if ((useDependsOnList = aApplicationDefinition.containsKey("pyDependsOnList")))
    { // following new guidelines
      ClipboardProperty builtOnList = aApplicationDefinition.getProperty("pyDependsOnList");
      switch (builtOnList.size())
      {
      case 0:
        useDependsOnList = false;
        break;
      case 1:
        // Clipboard lists are indexed from 1, so this is the only entry.
        ClipboardPage builtOnAppSpec = builtOnList.getPageValue(1);
        builtOnAppSpec = rdr.toClipboardPage(builtOnAppSpec.getString("pyAppName"), builtOnAppSpec.getString("pyAppVersion"),
            aThread);
        if (builtOnAppSpec != null)
        {
          return isSingleBuiltOn(builtOnAppSpec, aThread, aVisited);
        }
        // A built-on the reader returns as null ends the walk: nothing below it can add a second
        // built-on.
        return true;
      default:
        return false;
      }
    }
    if (!useDependsOnList)
    {
      String applicationName = aApplicationDefinition.getString("pyDependsOnName");
      if ((applicationName != null) && (!applicationName.trim().isEmpty()))
      {
        String applicationVersion = aApplicationDefinition.getString("pyDependsOnVersion");
        ClipboardPage builtOnAppSpec = rdr.toClipboardPage(applicationName, applicationVersion, aThread);
        if (builtOnAppSpec != null)
        {
          return isSingleBuiltOn(builtOnAppSpec, aThread, aVisited);
        }
        return true;
      }
    }
    return true;

  }

  private void flattenAppStack(ClipboardPage aApplicationDefinition, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    if (aApplicationDefinition == null)
    {
      throw new IllegalArgumentException("Input ApplicationDefinition cannot be null");
    }
    long start = 0;
    if (oLog.isWarnEnabled())
    {
      start = System.nanoTime();
    }
    IPRThread pThread = (IPRThread) aThread;
    boolean bAutoChain = pThread.getDisableAutoChaining();
    boolean bChangeTracking = pThread.getChangeTrackingEnabled();
    try
    {
      // Auto-chaining stays off, and change tracking too while importing, for all reads of the
      // tree; the thread's previous values are restored in finally, also when a read throws.
      pThread.setDisableAutoChaining(true);
      DeclarativeContext dclCtxt = pThread.getDeclarativeContext();
      if (dclCtxt != null && dclCtxt.getAppCtxforABVRulesetforImport() != null)
      {
        pThread.setChangeTrackingEnabled(false);
      }
      // Must run before buildAppTree, whose circular check depends on mIsSingleBuiltOn.
      mIsSingleBuiltOn = isSingleBuiltOn(aApplicationDefinition, aThread);
      mRootNode = buildAppTree(aApplicationDefinition, aThread);
    }
    finally
    {
      pThread.setDisableAutoChaining(bAutoChain);
      pThread.setChangeTrackingEnabled(bChangeTracking);
    }

    // Counting set: an app name stays "contained" while it has been added more often than removed
    Set<String> seen = new Set<String>()
    {
      // Name to count; contains is true only while the count is above zero, so traverseTree can
      // un-see the names of a subtree it replaces and see those of the new one. size counts every
      // name ever added, including those back at zero.
      private Map<String, Integer> data = new HashMap<>();

      @Override
      public boolean add(String e)
      {
        if (data.containsKey(e))
        {
          data.put(e, data.get(e) + 1);
        }
        else
        {
          data.put(e, 1);
        }
        return true;
      }

      @Override
      public boolean remove(Object o)
      {
        if (data.containsKey(o))
        {
          data.put((String) o, data.get(o) - 1);
        }
        return false;
      }

      @Override
      public boolean contains(Object o)
      {
        return data.containsKey(o) && data.get(o) > 0;
      }

      @Override
      public boolean addAll(Collection<? extends String> c)
      {
        return false;
      }

      @Override
      public boolean retainAll(Collection<?> c)
      {
        return false;
      }

      @Override
      public boolean removeAll(Collection<?> c)
      {
        return false;
      }

      @Override
      public int size()
      {
        return data.size();
      }

      @Override
      public boolean isEmpty()
      {
        return data.isEmpty();
      }

      @Override
      public Iterator<String> iterator()
      {
        return null;
      }

      @Override
      public Object[] toArray()
      {
        return null;
      }

      @Override
      public <T> T[] toArray(T[] a)
      {
        return null;
      }

      @Override
      public boolean containsAll(Collection<?> c)
      {
        return false;
      }

      @Override
      public void clear()
      {
        data.clear();
      }
    };

    if (!mUseSemver)
    {
      // Without semver, the version strings (zero-padded, as 01.02.03) are compared as text.
      mAppVersionComparator = new Comparator<AppNode>()
      {
        @Override
        public int compare(AppNode o1, AppNode o2)
        {
          return o1.getAppVersion().compareTo(o2.getAppVersion());
        }
      };
    }
    else
    {
      // Semantic comparison orders numeric parts by value: 1.10.0 is above 1.9.0, whereas text
      // comparison would rank 1.9.0 higher.
      mAppVersionComparator = new Comparator<AppNode>()
      {
        @Override
        public int compare(AppNode o1, AppNode o2)
        {
          return o1.getAppSemanticVersion().compareTo(o2.getAppSemanticVersion());
        }
      };
    }

    // In a single built-on chain no subtree is replaced, so any same-name, different-version
    // entries that doCircularCheck allowed stay in the list.
    if (!mIsSingleBuiltOn)
    {
      Set<String> duplicatedAppsWithDiffVersion = new HashSet<>();
      traverseTree(mRootNode, seen, duplicatedAppsWithDiffVersion);
      // The set is filled only when mIsEdit, which also sets mEditTimeAppPageForValidation, so the
      // page is non-null when the message is added.
      if (mShowError && !duplicatedAppsWithDiffVersion.isEmpty())
      {
        HashStringMap msgParams = new HashStringMap();
        String appNames = "[" + duplicatedAppsWithDiffVersion.stream().collect(Collectors.joining(", ")) + "]";
        msgParams.put("appName", appNames);
        PREngineProvider.getExec().addGuardrailMessage(mEditTimeAppPageForValidation.getProperty("pyDependsOnList"), "pzMBODiffVersionSameApp", msgParams,
            null);
      }
    }

    if (oLog.isDebugEnabled())
    {
      debugTraversedTree(mRootNode);
    }

    // Preorder lists the root first and each app before its built-ons, in their listed order.
    mRootNode.preorder(mFlattenedList);

    if (!mIsSingleBuiltOn)
    {
      // Keeps each name at its last preorder position, so an app shared by several branches lands
      // after every app that builds on it.
      mFlattenedList = dedupApps(mFlattenedList);
    }

    // Release memory as these are no longer required
    mAllApps.clear();
    // The name index is needed only while resolving duplicates; getStack and getTopLevelChildren
    // use only mFlattenedList and mRootNode.
    mAllAppUniqueVersions.clear();
    // start stays 0 when warn logging is off, and the time is logged only under the same
    // condition.
    if (oLog.isWarnEnabled())
    {
      oLog.warn("Total Time for Flattener method is: " + (float) (System.nanoTime() - start) / 1000000 + " millis");
    }
  }

  private AppNode buildAppTree(ClipboardPage aPage, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    if (aPage == null)
    {
      throw new IllegalArgumentException("Input aApplicationDefiniton cannot be null");
    }
    // The root has no parent and traverseTree only marks it seen, so it is never replaced by
    // updateBuiltOn.
    AppNode node = new AppNode(aPage.getString("pyProductName"), aPage.getString("pyProductVersion"), null);
    // A fresh ancestor stack per build; mPrevious is null in a new instance, so the root gets no
    // predecessor.
    buildAppTree(node, aPage, aThread, new Stack<AppNode>());
    return node;
  }

  /**
   * Cursor for threading nodes into the preorder linked list; buildAppTree advances it and
   * getLastNodeInDFS resets it before relinking a copied subtree.
   */
  private AppNode mPrevious = null;
  private AppNode mSuccessor = null;

  private void buildAppTree(AppNode aNode, ClipboardPage aPage, PRThread aThread, Stack<AppNode> ancestors) throws DatabaseException, InvalidConfigurationException
  {
    if (aPage == null)
    {
      throw new IllegalArgumentException("Input aApplicationDefiniton cannot be null");
    }
    // Nodes are linked in the order they are created, which is preorder, so during the build
    // mPredecessor points at the node visited just before.
    aNode.mPredecessor = mPrevious;
    if (mPrevious != null)
    {
      mPrevious.mSuccessor = aNode;
    }
    mPrevious = aNode;

    // The stack holds the path from the root to this node for doCircularCheck; it is popped on
    // return so siblings do not see each other.
    ancestors.push(aNode);

    // Keys are exact names, while doCircularCheck and dedupApps compare names ignoring case.
    if (!mAllApps.containsKey(aNode.getAppName()))
    {
      List<AppNode> node = new ArrayList<>();
      node.add(aNode);
      mAllApps.put(aNode.getAppName(), node);
    }
    else
    {
      List<AppNode> appNodes = mAllApps.get(aNode.getAppName());
      if (!appNodes.contains(aNode))
      {
        appNodes.add(aNode);
      }
    }

    if (!mAllAppUniqueVersions.containsKey(aNode.getAppName()))
    {
      Set<String> appVersionSet = new HashSet<>();
      appVersionSet.add(aNode.getAppVersion());
      mAllAppUniqueVersions.put(aNode.getAppName(), appVersionSet);
    }
    else
    {
      Set<String> appVersionSet = mAllAppUniqueVersions.get(aNode.getAppName());
      appVersionSet.add(aNode.getAppVersion());
    }

    boolean useDependsOnList;
    ClipboardPage builtOnAppSpec;
    // pyDependsOnList takes precedence when present and non-empty; otherwise the single
    // pyDependsOnName and pyDependsOnVersion pair is used.
    if ((useDependsOnList = aPage.containsKey("pyDependsOnList")))
    { // following new guidelines
      ClipboardProperty builtOnList = aPage.getProperty("pyDependsOnList");
      if (builtOnList.size() == 0)
      {
        useDependsOnList = false;
      }
      else
      {
        for (int builtOnAppIndex = 1; builtOnAppIndex <= builtOnList.size(); builtOnAppIndex++)
        {
          builtOnAppSpec = builtOnList.getPageValue(builtOnAppIndex);
          String appName = builtOnAppSpec.getString("pyAppName");
          String appVersion = builtOnAppSpec.getString("pyAppVersion");

          // Checked before the page is read, so a repeated app is caught before it is loaded
          // again.
          doCircularCheck(appName, appVersion, ancestors);

          builtOnAppSpec = rdr.toClipboardPage(appName, appVersion, aThread);

          // guard against nonexistent RuleApplicationInstances
          if (builtOnAppSpec != null)
          {
            // List entries take the node's name and version from the loaded page, while the
            // pyDependsOnName path below uses the requested strings.
            AppNode node = new AppNode(builtOnAppSpec.getString("pyProductName"), builtOnAppSpec.getString("pyProductVersion"), aNode);
            aNode.getBuiltOns().add(node);
            buildAppTree(node, builtOnAppSpec, aThread, ancestors);
          }
        }
      }
    }
    if (!useDependsOnList)
    {
      String applicationName = aPage.getString("pyDependsOnName");
      if ((applicationName != null) && (!applicationName.trim().isEmpty()))
      {
        String applicationVersion = aPage.getString("pyDependsOnVersion");

        doCircularCheck(applicationName, applicationVersion, ancestors);
        builtOnAppSpec = rdr.toClipboardPage(applicationName, applicationVersion, aThread);

        // guard against nonexistent RuleApplicationInstances
        if (builtOnAppSpec != null)
        {
          AppNode node = new AppNode(applicationName, applicationVersion, aNode);
          aNode.getBuiltOns().add(node);
          buildAppTree(node, builtOnAppSpec, aThread, ancestors);
        }
      }
    }

    ancestors.pop();
  }

  /**
   * Scans every ancestor on the current path for the same name, ignoring case. In a single
   * built-on chain outside multi-tenancy only the same exact version throws; a different version
   * is allowed, and in edit mode flags that ancestor so getStack adds the
   * pzMBOCircularAppValidation guardrail. Otherwise any same-name ancestor throws. Example: A:1
   * built on B:1 built on A:2 passes in a single chain but throws once some app has two built-ons.
   */
  private void doCircularCheck(String aName, String aVersion, Stack<AppNode> ancestors) throws CircularApplicationDependencyException
  {
    for (AppNode n : ancestors)
    {
      if (aName.equalsIgnoreCase(n.getAppName()))
      {
        if (mIsSingleBuiltOn && !isMTEnabled)
        {
          // Versions are compared exactly, including case.
          if (aVersion.equals(n.getAppVersion()))
          {
            throw new CircularApplicationDependencyException("Circular dependency detected: <" + n.getAppName() + ":" + n.getAppVersion()
                    + "> - Applications cannot be built on themselves.");
          }
          else
          {
            if (mIsEdit)
            {
              HashStringMap msgParams = new HashStringMap();
              msgParams.put("appName", n.getAppName());
              n.mIsCircularGuardrailSet  = true;
            }
          }
        }
        else
        {
          throw new CircularApplicationDependencyException("Circular dependency detected: " + n.getAppName() + ":" + n.getAppVersion() + " is built on " + aName + ":" + aVersion
                  + " - this is not supported for applications with more than one built on application.");
        }
      }
    }
  }

  /**
   * Walks the tree in preorder with seen holding the names met so far. When a non-root node's name
   * was seen and the app has several versions, the earlier nodes of that name decide: a higher
   * earlier node replaces the current subtree with its copy, and a lower one is itself replaced by
   * a copy of the current subtree. Example: R built on [A, B], A on C:1.0.0, B on C:2.0.0; at
   * C:2.0.0 the earlier C:1.0.0 is lower, so A's child becomes a copy of C:2.0.0.
   */
  private void traverseTree(AppNode aNode, Set<String> seen, Set<String> duplicatedAppsWithDiffVersion)
  {
    // Keep root as first inseretd node.
    if (aNode == mRootNode)
    {
      seen.add(aNode.getAppName());
    }
    else
    {
      if (seen.contains(aNode.getAppName()))
      {
        // If it's same app and same version then keep first inserted as duplicate
        Set<String> appVersions = mAllAppUniqueVersions.get(aNode.getAppName());
        if (appVersions.size() > 1)
        {
          // Stays -1 when the node is not in its name's list, in which case every listed node is
          // compared.
          int chopList = -1;
          List<AppNode> dupNodes = mAllApps.get(aNode.getAppName());
          // Only consider the nodes inserted before the current one.
          for (int i = 0; i < dupNodes.size(); i++)
          {
            AppNode dupNode = dupNodes.get(i);
            if (dupNode == aNode)
            {
              chopList = i;
              break;
            }
          }
          if (chopList >= 0)
          {
            dupNodes = dupNodes.subList(0, chopList);
          }
          // Collect apps that appear with different versions for the edit time message
          if (!dupNodes.isEmpty() && mIsEdit)
          {
            boolean isDifferentVersion = false;
            for (AppNode n : dupNodes)
            {
              if (n.getAppName().equals(aNode.getAppName()) && mAppVersionComparator.compare(n, aNode) != 0)
              {
                isDifferentVersion = true;
                break;
              }
            }
            if (isDifferentVersion)
            {
              duplicatedAppsWithDiffVersion.add(aNode.getAppName());
            }
          }
          // Find max version for the App.
          AppNode maxAppVersionNode = null;
          // With one earlier node the loop below does the comparison alone; max is taken only over
          // two or more.
          if (dupNodes.size() > 1)
          {
            maxAppVersionNode = Collections.max(dupNodes, mAppVersionComparator);
          }
          // Compare current single node with the max version node
          if (maxAppVersionNode != null && (mAppVersionComparator.compare(maxAppVersionNode, aNode) > 0))
          {
            // aNode now refers to the copy, so the later comparisons and the recursion below
            // continue in the new subtree.
            aNode = updateBuiltOn(aNode, maxAppVersionNode);
          }
          // Compare current single node with each of the duplicate nodes
          if (!dupNodes.isEmpty())
          {
            for (AppNode dupNode : dupNodes)
            {
              // Placeholder slots left by an earlier replacement are not real nodes.
              if (dupNode == mDummyNode)
              {
                continue;
              }
              // if Previous one is latest then replace current one with previous one
              if (mAppVersionComparator.compare(dupNode, aNode) > 0)
              {
                aNode = updateBuiltOn(aNode, dupNode);
              }
              else if (mAppVersionComparator.compare(dupNode, aNode) < 0)
              {
                // If greater then delete older one and add this one
                for(AppNode n: dupNode.toList()) {
                  // The old subtree's names are counted down and the new subtree's counted up, so
                  // apps that existed only under the older version count as unseen again.
                  seen.remove(n.getAppName());
                }
                for(AppNode n: aNode.toList()) {
                  seen.add(n.getAppName());
                }
                // The return value is not kept: aNode stays the current subtree, and the earlier
                // location now holds its copy.
                updateBuiltOn(dupNode, aNode);
              }
            }
          }
        }
      }
      // Counted after resolution so later nodes of this name find it seen.
      seen.add(aNode.getAppName());
    }

    // Recursion follows the possibly replaced children, so built-ons inside a copied subtree are
    // checked too.
    for (AppNode builtOn : aNode.getBuiltOns())
    {
      traverseTree(builtOn, seen, duplicatedAppsWithDiffVersion);
    }
  }

  /**
   * Walks the list backwards keeping the first occurrence of each lower-cased name, then reverses,
   * so each app stays at its last preorder position. Example: [R, A, C, B, C] gives [R, A, B, C].
   */
  private List<AppNode> dedupApps(List<AppNode> flattenedList)
  {
    List<AppNode> temp = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    String lowerCaseName = null;
    for (int i = flattenedList.size() - 1; i >= 0; i--)
    {
      AppNode n = flattenedList.get(i);
      lowerCaseName = n.getAppName().toLowerCase();
      if (!seen.contains(lowerCaseName))
      {
        seen.add(lowerCaseName);
        temp.add(n);
      }
    }
    Collections.reverse(temp);
    return temp;
  }

  private void debugTraversedTree(AppNode parentNode)
  {
    oLog.debug(" app : %s : %s", parentNode.getAppName(), parentNode.getAppVersion());
    for (AppNode builtOn : parentNode.getBuiltOns())
    {
      debugTraversedTree(builtOn);
    }
  }

  /**
   * Replaces updateTo, in its parent's built-on list and in the preorder linked list, with a deep
   * copy of updateFrom's subtree, then moves the mAllApps entries: the old subtree's slots become
   * mDummyNode and the copy's nodes fill them. Requires updateTo to have a parent and a
   * predecessor, which every non-root node has. Returns the copy.
   */
  private AppNode updateBuiltOn(AppNode updateTo, AppNode updateFrom)
  {
    // Get parent of the insertion location and the position of that node in the parent child list
    AppNode targetLocation = updateTo.getParent();
    int index = updateTo.getParent().getBuiltOns().indexOf(updateTo);

    // Create copy of the update from node with the updated target location for the parent
    AppNode copy = updateFrom.copy(targetLocation);
    
    // The copy takes over the old subtree's place right after its predecessor.
    copy.mPredecessor = updateTo.mPredecessor;
    updateTo.mPredecessor.mSuccessor=copy;

    // replace the child list values
    targetLocation.getBuiltOns().set(index, copy);

    // update pointers
    AppNode lastNodeInDfsOfOldSubTree = getLastNodeInDFS(updateTo, false);
    // The node that followed the old subtree in preorder; null when the old subtree ended the
    // list.
    AppNode successor = lastNodeInDfsOfOldSubTree.mSuccessor;

    if (successor != null)
    {
      // Relinking the copy's nodes resets mPrevious, which sets copy.mPredecessor to null; the
      // next line restores it.
      AppNode lastNodeInDfsOfNewSubTree = getLastNodeInDFS(copy, true);

      copy.mPredecessor = updateTo.mPredecessor;
      successor.mPredecessor = lastNodeInDfsOfNewSubTree;

      lastNodeInDfsOfNewSubTree.mSuccessor = successor;
    }

    // replace the child list values
    targetLocation.getBuiltOns().set(index, copy);
    // Must come before the rebuild, because the copy's nodes are placed into the dummy slots this
    // call creates.
    populateDummyNodesIntoMapView(updateTo);
    selectiveRebuildOfViewMapWithNewSubTree(copy);
    return copy;
  }

  /**
   * Returns the last node of aNode's subtree in preorder, the top of the stack. With
   * aUpdatePredecessors it also relinks the subtree's nodes to each other, starting from a null
   * predecessor.
   */
  private AppNode getLastNodeInDFS(AppNode aNode,boolean aUpdatePredecessors)
  {
    mPrevious = null;
    mSuccessor = null;
    Stack<AppNode> dfsStack = new Stack<>();
    buildDFS(aNode, dfsStack, aUpdatePredecessors);
    return dfsStack.peek();
  }

  private void buildDFS(AppNode aNode, Stack<AppNode> aStack, boolean updatePredecessors)
  {
    if (updatePredecessors)
    {
      aNode.mPredecessor = mPrevious;
      if (mPrevious != null)
      {
        mPrevious.mSuccessor = aNode;
      }
      mPrevious = aNode;
    }
    aStack.push(aNode);

    for (AppNode buildOnNode : aNode.getBuiltOns())
    {
      buildDFS(buildOnNode, aStack, updatePredecessors);
    }
  }

  /**
   * Replaces every node of updateTo's subtree in mAllApps with mDummyNode: each child directly,
   * deeper levels through recursion. Each of those nodes must be in its name's list; a missing one
   * gives index -1 and set throws.
   */
  private void populateDummyNodesIntoMapView(AppNode updateTo)
  {
    // populateDummyNodesIntoMapView for child nodes
    for (AppNode node : updateTo.getBuiltOns())
    {
      // Call recursively for child builton nodes
      for (AppNode n : node.getBuiltOns())
      {
        populateDummyNodesIntoMapView(n);
      }

      // get all values for a particular node in map view.
      List<AppNode> allAppNodes = mAllApps.get(node.getAppName());

      // set it Dummy so that other app's Map values can be insert after this Dummy values while preserving the order.
      allAppNodes.set(findIndexByNode(node, allAppNodes), mDummyNode);
    }

    List<AppNode> allAppNodes = mAllApps.get(updateTo.getAppName());
    allAppNodes.set(findIndexByNode(updateTo, allAppNodes), mDummyNode);
  }

  private int findIndexByNode(AppNode node, List<AppNode> allAppNodes)
  {
    return allAppNodes.indexOf(node);
  }

  /**
   * Mirrors populateDummyNodesIntoMapView over the new subtree, inserting each parent before its
   * children.
   */
  private void selectiveRebuildOfViewMapWithNewSubTree(AppNode targetLocation)
  {
    // Rebuild Map Data structure for new subtree.
    insertAfterPredecessor(targetLocation);

    for (AppNode node : targetLocation.getBuiltOns())
    {
      insertAfterPredecessor(node);

      for (AppNode n : node.getBuiltOns())
      {
        selectiveRebuildOfViewMapWithNewSubTree(n);
      }
    }
  }

  /**
   * Puts a copy node into its name's list: into the first dummy slot of that list if there is one,
   * else right after the nearest earlier node in the linked list with the same exact name, else at
   * the front.
   */
  private void insertAfterPredecessor(AppNode targetLocation)
  {
    List<AppNode> allAppNodes = mAllApps.get(targetLocation.getAppName());
    // indexOf compares by identity, since AppNode does not override equals, so this finds the
    // shared placeholder.
    int dummyPosition = findIndexByNode(mDummyNode, allAppNodes);
    if (dummyPosition != -1)
    {
      allAppNodes.set(dummyPosition, targetLocation);
    }
    else
    {
      AppNode possibleMatchingPredecessor = targetLocation.mPredecessor;
      while ((possibleMatchingPredecessor != null) && !possibleMatchingPredecessor.getAppName().equals(targetLocation.getAppName()))
      {
        possibleMatchingPredecessor = possibleMatchingPredecessor.mPredecessor;
      }

      if (possibleMatchingPredecessor == null)
      {
        allAppNodes.add(0, targetLocation);
      }
      else
      {
        int index = findIndexByNode(possibleMatchingPredecessor, allAppNodes);
        if (index == -1)
        {
          throw new PRRuntimeException("Should not have this state of index -1");
        }

        allAppNodes.add(index + 1, targetLocation);
        mAllApps.put(targetLocation.getAppName(), allAppNodes);
      }
    }
  }

  /**
   * Reads one page per flattened node through the reader on each call. In edit mode the first
   * entry is the in-memory page. Nodes flagged by doCircularCheck add the
   * pzMBOCircularAppValidation guardrail to that page's pyDependsOnList.
   */
  public List<ClipboardPage> getStack(PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    List<ClipboardPage> appList = new ArrayList<>();
    // flattened stack doesn't have dummy nodes now
    for (int i = 0; i < mFlattenedList.size(); i++)
    {
      ClipboardPage appPage = null;
      // If its a app open then first node should be the one opened it self
      // else odd behaviour may occur for multiple inheritence
      if (i == 0 && mEditTimeAppPageForValidation != null)
      {
        appPage = mEditTimeAppPageForValidation;
      }
      else
      {
        appPage = rdr.toClipboardPage(mFlattenedList.get(i).getAppName(), mFlattenedList.get(i).getAppVersion(), aThread);
      }
      if(mFlattenedList.get(i).mIsCircularGuardrailSet) {
        HashStringMap msgParams = new HashStringMap();
        msgParams.put("appName", mFlattenedList.get(i).getAppName());
        PREngineProvider.getExec().addGuardrailMessage(appPage.getProperty("pyDependsOnList"), "pzMBOCircularAppValidation", msgParams, null);

      }
      appList.add(appPage);
    }
    return appList;
  }
  public List<ClipboardPage> getTopLevelChildren(PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    List<ClipboardPage> appChildren = new ArrayList<>();
    // The root's direct built-ons after traverseTree, so a replaced child comes back at its
    // resolved version; pages the reader returns as null are skipped.
    List<AppNode> childrens = mRootNode.getBuiltOns();
    for (AppNode app : childrens)
    {
      ClipboardPageAPI appChild = rdr.toClipboardPage(app.getAppName(), app.getAppVersion(), aThread);
      if (appChild != null)
      {
        appChildren.add(appChild);
      }
    }
    return appChildren;
  }

  /**
   * Returns the flattened app stack as a readable string.
   */
  private static String getFlattenedAppStackToString(List<ClipboardPage> appStackPages)
  {
    // Each entry is appended as name:version followed by " ," and the final character is trimmed,
    // so pages A:1.0.0 and B:2.0.0 give "A:1.0.0 ,B:2.0.0 ".
    StringBuilder flattenedAppStack = StringBuilderFactory.acquire(256);
    for (ClipboardPage appPage : appStackPages)
    {
      flattenedAppStack.append(appPage.getString("pyProductName")).append(":").append(appPage.getString("pyProductVersion")).append(" ,");
    }
    if (flattenedAppStack.length() > 0)
    {
      flattenedAppStack.setLength(flattenedAppStack.length() - 1);
    }
    return flattenedAppStack.toString();
  }

  private AppNode mRootNode;
  private AppReader rdr;

  /**
   * Opens Rule-Application instances from the thread's database by name and version.
   */
  static final class DbAppReader implements AppReader
  {
    /**
     * When true a missing app returns null rather than throwing; the no-argument constructor sets
     * false.
     */
    private boolean ignoreNonExistentApps;

    public DbAppReader()
    {
      this(false);
    }

    public DbAppReader(boolean ignoreNonExistentApps)
    {
      this.ignoreNonExistentApps = ignoreNonExistentApps;
    }

    @Override
    public ClipboardPageAPI toClipboardPage(String appName, String appVersion, PRThread aThread) throws DatabaseException, InvalidConfigurationException
    {
      // Used only in the error message; a null version shows as empty text.
      String sCurrentKey = appName + ':' + (appVersion == null ? "" : appVersion);
      StringMap hsmKeys = HashStringMapFactory.acquire();
      try
      {
        hsmKeys.putString("pxObjClass", "Rule-Application");
        hsmKeys.putString("pyProductName", appName);
        hsmKeys.putString("pyProductVersion", appVersion);

        ClipboardPageAPI cpAppPage = null;
        IPRThread pThread = (IPRThread) aThread;
        boolean bAutoChain = pThread.getDisableAutoChaining();
        // Saved so the thread's auto-chaining and change-tracking settings can be restored after
        // the open.
        boolean hack = pThread.getChangeTrackingEnabled();
        try
        {
          pThread.setDisableAutoChaining(true);
          pThread.setChangeTrackingEnabled(false);
          cpAppPage = (ClipboardPageAPI) aThread.getDatabase().open(hsmKeys, false);
        }
        finally
        {
          pThread.setDisableAutoChaining(bAutoChain);
          pThread.setChangeTrackingEnabled(hack);
        }

        // A missing app throws an exception carrying its name and version, which stops the tree
        // build there.
        if (cpAppPage == null && !ignoreNonExistentApps)
        {
          InvalidApplicationReferenceException invalidReference = new InvalidApplicationReferenceException("No such Rule-Application instance: " + sCurrentKey);
          invalidReference.setAppName(appName);
          invalidReference.setAppVersion(appVersion);
          throw invalidReference;
        }

        return cpAppPage;
      }
      finally
      {
        // The key map goes back to its factory even when the open or the error path throws.
        HashStringMapFactory.release(hsmKeys);
      }
    }
  }
  private static final String VALUE_RULEAPPLICATION = "Rule-Application";
  private static final String VALUE_OPERATOR_ACCESSGROUP = "Data-Admin-Operator-AccessGroup";


  // Cache of all flattener instances
  private static final ConcurrentMostRecentlyUsedMap<FlattenerKey, FlattenerPlaceHolder> mFlattenerInstances = new ConcurrentMostRecentlyUsedMap<>();

  /**
   * A change to a Rule-Application or Data-Admin-Operator-AccessGroup instance, compared ignoring
   * case, empties the whole cache rather than the affected keys; other classes are ignored.
   */
  public static void noteChange(String aObjClass)
  {
    if (!disableFlattenerCache)
    {
      if (VALUE_RULEAPPLICATION.equalsIgnoreCase(aObjClass) || VALUE_OPERATOR_ACCESSGROUP.equalsIgnoreCase(aObjClass))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("received noteChange event for %s; invalidating cache", aObjClass);
        }
        mFlattenerInstances.clear();
      }
    }
  }

  /**
   * Two callers on a new key may both create holders, but putIfAbsent keeps the first and the
   * other adopts it, so both end up sharing one holder per key.
   */
  private static FlattenerPlaceHolder getFlattenerFromCache(FlattenerKey key)
  {

    FlattenerPlaceHolder tempHolder = mFlattenerInstances.get(key);
    if(tempHolder==null) {
      tempHolder = new FlattenerPlaceHolder();
      FlattenerPlaceHolder prior = mFlattenerInstances.putIfAbsent(key, tempHolder);
      if(prior != null) {
        tempHolder = prior;
      }
    }
    return tempHolder;
  }

  /**
   * Cache key of application name, version and tenant, all upper-cased, so keys differing only in
   * case are equal; hashCode and equals use exactly these three fields.
   */
  static class FlattenerKey
  {
    String mAppName;
    String mAppVersion;
    String mTenantId;
    // aIsEdit is not part of the key
    FlattenerKey(String aAppName, String aAppVersion, String aTenantId, boolean aIsEdit)
    {
      if (aAppName == null)
      {
        throw new IllegalArgumentException("Input appName cannot be null");
      }

      if (aAppVersion == null)
      {
        throw new IllegalArgumentException("Input appVersion cannot be null");
      }

      mAppName = StringUtils.toUpperCase(null, aAppName);
      mAppVersion = StringUtils.toUpperCase(null, aAppVersion);
      mTenantId = StringUtils.toUpperCase(null, aTenantId);
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mAppName == null) ? 0 : mAppName.hashCode());
      result = prime * result + ((mAppVersion == null) ? 0 : mAppVersion.hashCode());
      result = prime * result + ((mTenantId == null) ? 0 : mTenantId.hashCode());

      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (!(obj instanceof FlattenerKey))
      {
        return false;
      }
      FlattenerKey other = (FlattenerKey) obj;
      if (mAppName == null)
      {
        if (other.mAppName != null)
        {
          return false;
        }
      }
      else if (!mAppName.equals(other.mAppName))
      {
        return false;
      }
      if (mAppVersion == null)
      {
        if (other.mAppVersion != null)
        {
          return false;
        }
      }
      else if (!mAppVersion.equals(other.mAppVersion))
      {
        return false;
      }
      if (mTenantId == null)
      {
        if (other.mTenantId != null)
        {
          return false;
        }
      }
      else if (!mTenantId.equals(other.mTenantId))
      {
        return false;
      }

      return true;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FlattenerKey [mAppName=").append(mAppName).append(", mAppVersion=").append(mAppVersion)
      .append(", mTenantId=").append(mTenantId).append("]");
      return builder.toString();
    }
  }

  /**
   * Gives package code access to the static cache.
   */
  static ConcurrentMostRecentlyUsedMap<FlattenerKey, FlattenerPlaceHolder> getCache(){
      return mFlattenerInstances;
  }
  /* A placeholder that holds the Flattener apart from
   *  'last used time' checking for LRU eviction from the cache.
   */
  static class FlattenerPlaceHolder implements SequencedEntry
  {
    /**
     * Set by touch and read through getAccessedTime; volatile so a time written by one thread is
     * visible to others.
     */
    private volatile long mLastUse;
    RuleApplicationFlattener flattener =null;

    public FlattenerPlaceHolder()
    {

    }

    public RuleApplicationFlattener getFlattener() {
      return flattener;
    }

    public void setFlattener(RuleApplicationFlattener flattener) {
      this.flattener = flattener;
    }

    @Override
    public void touch()
    {
      mLastUse = System.currentTimeMillis();

    }

    @Override
    public long getAccessedTime()
    {
      return mLastUse;
    }

    @Override
    public boolean dropEntry()
    {
      return true;
    }
  }

  /** Node of the application built-on tree. **/
  private class AppNode
  {
    /**
     * Links of the preorder list; buildAppTree sets them while building, and updateBuiltOn and
     * buildDFS rewrite them when a subtree is copied.
     */
    public AppNode mSuccessor;
    public AppNode mPredecessor;

    private String mAppName;
    private String mAppVersion;

    /**
     * Null when mUseSemver was already off at construction or the version failed to parse.
     */
    private Semver mAppSemanticVersion;

    private AppNode mParent;
    
    /**
     * Set by doCircularCheck on an ancestor in edit mode; getStack turns it into a guardrail
     * message. copy does not carry it over.
     */
    public boolean mIsCircularGuardrailSet;

    private List<AppNode> mBuiltOns;

    public AppNode(String aAppName, String aAppVersion, AppNode aParent)
    {
      mAppName = aAppName;
      mAppVersion = aAppVersion;
      // AppNode is an inner class, so this reads, and can clear, the enclosing flattener's
      // mUseSemver.
      mAppSemanticVersion = mUseSemver ? convertAppVersionToSemantic(aAppVersion) : null;
      mParent = aParent;
      mBuiltOns = new ArrayList<>();
    }

    private Semver convertAppVersionToSemantic(String version)
    {
      try
      {
        Semver ver = new Semver(version, Semver.SemverType.NPM);
        return ver;
      }
      catch (SemverException parseEx)
      {
        // One unparsable version switches the whole flattener to text comparison, since the
        // comparator is chosen after the tree is built.
        mUseSemver = false;
        if (oLog.isWarnEnabled())
        {
          oLog.warn("Application version is not a Semantic value. Application name = %s Version = %s , ", mAppName, version);
        }
        return null;
      }
    }

    public String getAppName()
    {
      return mAppName;
    }

    public String getAppVersion()
    {
      return mAppVersion;
    }

    public Semver getAppSemanticVersion()
    {
      return mAppSemanticVersion;
    }

    public AppNode getParent()
    {
      return mParent;
    }

    public List<AppNode> getBuiltOns()
    {
      return mBuiltOns;
    }

    /**
     * Preorder list of this node and its subtree; traverseTree uses it to adjust seen counts.
     */
    public List<AppNode> toList()
    {
      List<AppNode> list = new ArrayList<>();
      preorder(this, list);
      return list;
    }

    public void preorder(List<AppNode> list)
    {
      preorder(this, list);
    }

    private void preorder(AppNode node, List<AppNode> list)
    {
      list.add(node);
      for (AppNode n : node.getBuiltOns())
      {
        preorder(n, list);
      }
    }

    /**
     * Deep copy of name, version and built-ons with new parent links; predecessor and successor
     * links start null for updateBuiltOn to set.
     */
    public AppNode copy(AppNode parent)
    {
      AppNode copy = new AppNode(mAppName, mAppVersion, parent);
      // Add copy into parent node
      for (AppNode n : mBuiltOns)
      {
        copy.getBuiltOns().add(n.copy(copy));
      }
      return copy;
    }
  }

  /**
   * An AppReader is a class that is able to resolve, given the name and
   * version of an Application instance, its Application Definition (a.k.a.
   * RuleApplication-instance).
   */
  public interface AppReader
  {

    /**
     * Callers here treat a null result as a missing app: the tree build and getTopLevelChildren
     * skip it, and isSingleBuiltOn ends its walk.
     */
    ClipboardPageAPI toClipboardPage(String appName, String appVersion, PRThread aThread) throws DatabaseException, InvalidConfigurationException;
  }

}
