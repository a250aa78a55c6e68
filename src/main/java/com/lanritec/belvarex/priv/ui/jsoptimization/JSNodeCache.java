package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The JSNodeCache saves JSNodeItem (js file descriptions) for the specified JS test
 * and depedencies.
 *
 */
public class JSNodeCache
{
    /**
     * Registers this file's revision string with the module version registry when the class loads.
     */
    public final static String VERSION = ModuleVersion.register("$Id: JSNodeCache.java 0 2019-10-10 14:59:51Z - $");

    /** The log file for this module. */
    private static final LogHelper oLog = new LogHelper(JSNodeCache.class);

    private HashMap<String, JSNodeItem> nodeItemCache;
    private LinkedHashMap<String, DependencyObject> topLevelDependencies;
    private boolean hadACircularReference;
    private boolean hadAPrecendence;
    private boolean noForceToTop;
    private boolean hasOffline;
    private HashMap<String, Integer> noDepList;
    private LinkedList<String> missingDepList;
    private LinkedList<String> noClearList;
    private List<String> ruleSetList;

    /**
     * Constructor to create cache and intialize the node item cache
     */
  public JSNodeCache()
  {
    nodeItemCache = new HashMap<String, JSNodeItem>();
    topLevelDependencies = new LinkedHashMap<String, DependencyObject>();
    noDepList = new HashMap<String, Integer>();
    missingDepList = new LinkedList<String>();
    noClearList = new LinkedList<String>();
    ruleSetList = new ArrayList<String>();

    hadACircularReference = false;
    hadAPrecendence = false;
    noForceToTop = false;
    hasOffline = false;
  }

  /**
   * Get a java list of the JS Nodes in the cache.
   * @return Set of keys
   */
  public Set<String> getJSNodeList()
  {
      // This is the live key view. Adding or removing cache entries while iterating it throws
      // ConcurrentModificationException.
      return nodeItemCache.keySet();
  }

  /**
   * return a set of all JS nodes in the cache
   * @return Set<String>
   */
  @SuppressWarnings("unchecked")
  public Set<String> getJSNodeListClone()
  {
      // The keys come from a shallow copy of the map, so later puts and removes on the cache do
      // not change the returned set.
      HashMap<String, JSNodeItem> hm = (HashMap<String, JSNodeItem>) nodeItemCache.clone();
      return hm.keySet();
  }

  /**
   * return the count of JS nodes in the cache
   * @return count
   */
  public int getJSNodeCount()
  {
      return nodeItemCache.size();
  }

  /**
   * @return the bHasOffline
   */
  public boolean getHasOffline()
  {
      return hasOffline;
  }

  /**
   * @param bHasOffline the bHasOffline to set
   */
  public void setHasOffline(boolean bHasOffline)
  {
      this.hasOffline = bHasOffline;
  }

  /**
   * Test to determine if the requested item exists in the cache
   * @param sKey item key; "webwb!" and "!js" are added unless it is already formatted as "webwb!name!js"
   * @return true - item found / false - item not found in cache.
   */
  public boolean doesJSNodeItemExist(String sKey)
  {
      boolean bHasNodeItem = false;
      // Lookup is case-insensitive. Example: "Foo" becomes "webwb!foo!js", while "WEBWB!Foo!JS"
      // becomes "webwb!foo!js" unchanged.
      sKey = sKey.toLowerCase();

      // check key format to ensure it is properly formatted
      if (sKey.startsWith("webwb!") && sKey.endsWith("!js")) { /* no-op */ }
      else { sKey = "webwb!".concat(sKey).concat("!js"); }

      if (nodeItemCache.containsKey(sKey))
      {
          bHasNodeItem = true;
      }
      return bHasNodeItem;
  }

  /**
   * Return JSNodeItem for JS the named file defined for key.
   * @param sKey -- map key name of JS file (appname!name!js)
   * @return JSNodeItem - Items for JS file associated with key: dependencies, parents, and other definitions.
   */
  public JSNodeItem getJSNodeItem(String sKey)
  {
      // Uses the cache's own offline flag and no parent. For a key that is not cached, this builds
      // a node from the rule.
      return getJSNodeItem(sKey, null, false, hasOffline);
  }

  /**
   * Get JSNodeItem for JS file associated with key.  If the JSNodeItem already
   * exists, return it, otherwise create and return the JSNodeItem item.
   * @param sKey is unique appname!name!js of file to associate with node.
   * @param sParentKey parent node key (could be null)
   * @return JSNodeItem - instance of item
   */
  public JSNodeItem getJSNodeItem(String sKey, String sParentKey, boolean bIsTop, boolean bHasOffline)
  {
      JSNodeItem rftNode = null;
      boolean bHaveNodeWithDependencies = false;

      // Does the node exist in the cache
      if (nodeItemCache.containsKey(sKey))
      {
          // found node entry in cache, so return it
          rftNode = nodeItemCache.get(sKey);

          if (sParentKey != null && !sParentKey.equals(""))
          {
              rftNode.addParent(sParentKey);
          }

          // Have we added any dependencies to this node, or does the dependency have a dependency?
          if (rftNode.getDependenciesFound() == true)
          {
              bHaveNodeWithDependencies = true;
          }
          else
          {
              // Both branches set the flag, so a key already in the cache never reaches the
              // new-node branch. Only an absent key opens a rule and builds a node.
              bHaveNodeWithDependencies = true;
              // A cached node with both stacks empty has its top-level dependencies read again
              // from the rule. This assumes the rule still opens, because pg_rft is used without a
              // null check.
              if (rftNode.getDependencyStack().isEmpty() && rftNode.getTopLevelDependencyStack().isEmpty())
              {
                  HashStringMap rftKeys = createRFTKeyMap(sKey);
                  ClipboardPage pg_rft = getRFT(rftKeys);

                  LinkedList<String> depStack = getTopLevelDependencyList(pg_rft.getProperty("pyDependencies"), rftNode);
                  rftNode.mergeIntoDependencyStack(depStack);
              }

              // The key and its parent are queued for revalidateMissingDependenciesList and
              // protected from clearDependenciesNotAssociatedWithMissingDependencies. sParentKey
              // may be null here and is queued as null. The revalidation loop skips null keys.
              if (!missingDepList.contains(sKey))
              {
                  missingDepList.add(sKey);
                  noClearList.add(sKey);
              }

              if (!missingDepList.contains(sParentKey))
              {
                  missingDepList.add(sParentKey);
                  noClearList.add(sParentKey);
              }
          }
      }

      // exit the if node was previously found
      if (! bHaveNodeWithDependencies)
      {
          // No node entry in cache, need to create new node
          // open the rule and create node entry.
          HashStringMap rftKeys = createRFTKeyMap(sKey);
          ClipboardPage pg_rft = getRFT(rftKeys);

          // ensure we have a rule!
          if (pg_rft != null)
          {
              String applicationName = pg_rft.getString("pyApplicationName");
              String fileName = pg_rft.getString("pyFileName");
              String fileType = pg_rft.getString("pyFileType");
              boolean isTop = pg_rft.getBoolean("pyIncludeAtTop");
              boolean isOffline = pg_rft.getBoolean("pyOfflineOnly");
              boolean isMiddle = pg_rft.getBoolean ("pyIncludeAtMiddle");

              // value will be true if set from top, otherwise use the pyIncludeAtTop value
              if (bIsTop)
              {
                  // A caller forcing top overrides the rule's pyIncludeAtTop value.
                  isTop = true;
              }

              rftNode = new JSNodeItem(applicationName, fileName, fileType, isTop, isMiddle);
              // This runs after the node is built, so noForceToTop does not change the node's own
              // top flag. It only stops the top flag being pushed to its dependencies.
              if (noForceToTop)
              {
                  isTop = false;
              }

              // Get the JS file text.
              rftNode.setFileSource(pg_rft.getString("pyFileSource"));
              rftNode.setCompressedFileSource(pg_rft.getString("pyFileSourceCompact"));
              rftNode.setIsOfflineOnly(isOffline);
              rftNode.setPrecedence(pg_rft.getInteger("pyPrecedence"));
              rftNode.setIsCompacted(pg_rft.getBoolean("pyCompactJS"));
              rftNode.setRuleSet(pg_rft.getString("pyRuleSet"));
              rftNode.setFileChecksum(pg_rft.getString("pyFileChecksum"));
              // Each distinct rule set of a loaded node is recorded once, in first-seen order.
              this.addToRuleSetList(rftNode.getRuleSet());

              // check for precedence
              if (rftNode.hasPrecedence())
              {
                  hadAPrecendence = true;
              }

              if (sParentKey != null && !sParentKey.equals(""))
              {
                  rftNode.addParent(sParentKey);
              }

              // preload cache with JS node.
              nodeItemCache.put(sKey,  rftNode);

              // An offline-only rule in an online request is cached without any dependency walk,
              // so its dependency stack stays empty.
              if (isOffline && !bHasOffline)
              {
                  oLog.debug("online case and offline js, file:" + fileName);

              }
              else
              {
                  // get depenedency list for the node and test them for circular dependencies
                  LinkedList<String> depStack = getTopLevelDependencyList(pg_rft.getProperty("pyDependencies"), rftNode);

                  Iterator <String> itrChildDep = depStack.iterator();
                  // The walk runs over depStack while getDependencies edits and returns a separate
                  // copy. Iterating the list being changed would throw
                  // ConcurrentModificationException.
                  LinkedList<String> tempStack = (LinkedList<String>)depStack.clone();

                  while (itrChildDep.hasNext())
                  {
                      String childKey = itrChildDep.next();

                      // test for circular dependency
                      tempStack = getDependencies(childKey, sKey, tempStack, isTop, bHasOffline);
                  }

                  // Add the final merged dependency list into the node and return the node.
                  rftNode.mergeIntoDependencyStack(tempStack);

                  this.printList(tempStack, "\tfinal top level for " + sKey);
                  nodeItemCache.put(sKey,  rftNode);

                  // A cycle was broken somewhere during the walk. The node is dropped and built
                  // again from the rule, which re-enters the new-node branch below. The flag is
                  // cleared first so that rebuild does not loop.
                  if (hadACircularReference)
                  {
                      // reset the flag before reexecuting getJSNodeItem
                      hadACircularReference = false;

                      // now re-get(build) the node now that circular dependencies have been accounted
                      // each node in the circular dependency must now be reviewed to have
                      // the dependencies re-added.
                      nodeItemCache.remove(sKey);

                      // re-get the node for cache
                      rftNode = getJSNodeItem(sKey, sParentKey, bIsTop, bHasOffline);
                      // Once the node is rebuilt, parents of every node flagged as circular
                      // recompute their stacks.
                      adjustForCircularDependencies(bHasOffline);
                  }
              }
          }
          else
          {
              oLog.debug("Rule doesn't exist: " + sKey);
          }

      }

      return rftNode;
  }

  /**
   * Finds cached nodes, not yet queued, whose dependency stack names a queued key. Those nodes are
   * queued as well, so their stacks get rebuilt too.
   */
  private void checkAdditonalMissingDependenciesList()
  {
      // If we have a node that contains a dependency
      // on one of the missing dependencies, then
      // the node needs to be adjusted and maintained
      // with the original missing dep
      LinkedList<String> additionalMissing = new LinkedList<String>();

      // run through all nodes that exist and collect the ones that
      // have missing dependencies ... they will need to be revisited
      // when all missing dependencies have been revisited.
      Iterator<String> nodeItr = getJSNodeList().iterator();
      while (nodeItr.hasNext())
      {
          // Check to see if the key is already in the missing list
          String nodeKey = nodeItr.next();

          // If the nodeKey is NOT in the missingDepList, test it
          // ... otherwise, no need to process
          if (!missingDepList.contains(nodeKey))
          {
              JSNodeItem node = getJSNodeItem(nodeKey);
              LinkedList<String> depStack = node.getDependencyStack();
              Iterator<String> depItr = depStack.iterator();
              while (depItr.hasNext())
              {
                  String depKey = depItr.next();
                  if (missingDepList.contains(depKey))
                  {
                      additionalMissing.add(nodeKey);
                      break;
                  }
              }
          }
      }

      // now add back into the working missing dependencies list
      // any nodes collected because their dependencies have
      // missing dependencies
      if (additionalMissing.size() > 0)
      {
          Iterator<String> addlItr = additionalMissing.iterator();
          while (addlItr.hasNext())
          {
              String addlKey = addlItr.next();
              if (!missingDepList.contains(addlKey))
              {
                  // These nodes go to the front of the queue, ahead of the missing dependencies
                  // already there.
                  missingDepList.addFirst(addlKey);
                  noClearList.add(addlKey);
              }
          }
      }
  }

  /**
   * Rerun through the missing dependencies nodes to ensure that all dependencies
   * come along that are needed by the missing dependencies.
   */
  public void revalidateMissingDependenciesList(boolean bHasOffline)
  {
      // The queue is widened first, so dependents of missing nodes are rebuilt in the same pass.
      this.checkAdditonalMissingDependenciesList();
      // run through the missing missing dependencies list building each dependency again
      // and then put back in the node item into the cache.
      if (!missingDepList.isEmpty())
      {
          int itmdl = 0;
          while (itmdl < missingDepList.size())
          {
              String key = missingDepList.get(itmdl++);

              if (key != null)
              {
                  JSNodeItem rftNode = getJSNodeItem(key); //  retrieve node

                  // The stack is rebuilt only from the saved top-level list. Whatever was merged
                  // in earlier is discarded.
                  rftNode.clearDependencyStack();

                  LinkedList<String> depStack = rftNode.getTopLevelDependencyStack(); //  retrieve the saved top level dependency list

                  // run through the top level dependency list adding new dependencies as they arrive
                  Iterator <String> itrChildDep = depStack.iterator();
                  LinkedList<String> tempStack = (LinkedList<String>)depStack.clone();
                  while (itrChildDep.hasNext())
                  {
                      String childKey = itrChildDep.next();

                      // check if top
                      boolean isOnTop = rftNode.getIsTop();
                      // Checked on every pass, but this depends only on the node and the flag, so
                      // every child gets the same value.
                      if (noForceToTop)
                      {
                          isOnTop = false;
                      }

                      // test for circular dependency
                      tempStack = getDependencies(childKey, key, tempStack, isOnTop, bHasOffline);
                  }

                  // Add the final merged dependency list into the node and return the node.
                  rftNode.mergeIntoDependencyStack(tempStack);
                  LinkedList<String> currentDepStack = rftNode.getDependencyStack();
                  Iterator<String> cdsItr = currentDepStack.iterator();
                  String depKey;
                  while (cdsItr.hasNext())
                  {
                      depKey = cdsItr.next();
                      // Every resulting dependency is protected from the clear step, so a rebuilt
                      // node never refers to an evicted entry.
                      noClearList.add(depKey);
                  }
                  nodeItemCache.put(key, rftNode);
              }
          }
      }
  }

  /**
   * Run through the nodeItemList and remove all entries except those with missing dependencies
   */
  public void clearDependenciesNotAssociatedWithMissingDependencies()
  {
      // Keeps only keys in noClearList, meaning queued missing-dependency nodes and their rebuilt
      // dependencies. The removal goes through the iterator, so the map is not changed while being
      // walked directly.
      Iterator<String> cacheItr = nodeItemCache.keySet().iterator();
      while (cacheItr.hasNext())
      {
          String key = cacheItr.next();
          if (!noClearList.contains(key))
          {
              cacheItr.remove();
          }
      }
  }

  /**
   * return the top level dependency list
   */
  public Collection<DependencyObject> getTopLevelDependenencyList()
  {
      return topLevelDependencies.values();
  }

  /**
   * return the page name built from the rule keys (appname_filename_filetype)
   */
  public String rftMapToClipboardPageName(HashStringMap rftKeys)
  {
      String pageName = "";
      // Example: application "App", file "main", type "js" gives "App_main_js". Case is kept,
      // unlike makeKey.
      pageName = pageName.concat(rftKeys.getString("pyApplicationName")).concat("_")
              .concat(rftKeys.getString("pyFileName")).concat("_").concat(rftKeys.getString("pyFileType"));
      return pageName;
  }

  private boolean hasCircularDependency(String sKey, LinkedList<String> d_depStack)
  {
      return d_depStack.contains(sKey);
  }

  /**
   * Open the Rule-File-Text rule for the keys passed and
   * return its clipboard page.
   *
   * @param rftKeys
   * @return ClipboardPage  Rule Object
   */
    protected ClipboardPage getRFT(HashStringMap rftKeys)
    {
        // With no PRThread bound to the current thread, tools stays null.
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
        {
            tools = thisThread.getPublicAPI();
        }

        ClipboardPage pg_rft = null ;

        try
        {
            pg_rft = tools.getDatabase().open(rftKeys, false);
        }
        catch(DatabaseException e)
        {
            // A DatabaseException is only printed, and null is returned. Callers treat null as
            // "rule doesn't exist".
            e.printStackTrace();
        }
        return pg_rft;
    }

    /**
   * Find and return the list of all nodes with parentKey as a parent
   *
   * @param parentKey parent node key
   * @return LinkedList<String> nodekeys for children with parentKey as a parent.
   */
    public LinkedList<String> getAllChildrenOfParent(String parentKey)
    {
        Iterator<JSNodeItem> childItr = nodeItemCache.values().iterator();
        LinkedList<String> childList = new LinkedList<String>();
        while (childItr.hasNext())
        {
            JSNodeItem childNode = childItr.next();
            if (childNode.getParents().contains(parentKey))
            {
                childList.add(childNode.getKey());
            }
        }
        return childList;
    }

    /**
   * get all dependencies for the key provided
   * @param sKey
   * @return LinkedList<String> List of all dependencies keys.
   */
    public LinkedList<String> getDependencies(String sKey, boolean bHasOffline)
    {
        LinkedList<String> depStack = new LinkedList<String>();
        // With a null parent, sKey can never equal the parent, so the node is always resolved. Top
        // is not forced.
        return getDependencies(sKey, null, depStack, false, bHasOffline);
    }

    /**
   * Get the recursive list of dependencies if they exist.  If sKey & sParentKey
   * are the same, the stack is returned unchanged.
   *
   * @param sKey Node being tested for dependencies.
   * @param sParentKey The parent node for the node being tested.
   * @param d_depStack List of dependencies for sParentKey
   * @return List of dependencies for sKey
   */
    public LinkedList<String> getDependencies(String sKey, String sParentKey, LinkedList<String> d_depStack, boolean isOnTop, boolean bHasOffline)
    {
        // if key same as parentKey ... there is no dependency test to be executed
        if (!sKey.equals(sParentKey))
        {
            //get dependency from map
            JSNodeItem depNode = getJSNodeItem(sKey, sParentKey, isOnTop, bHasOffline);

            // does the dependency node have any dependencies?
            // if null, return the current stack, no need for further tests
            if (depNode == null)  { return d_depStack; }

            // if the node is offline only and this is not an offline request, remove the
            // node from objects needing loading (d_depstack handled by recursion)
            if (!bHasOffline && depNode.getIsOfflineOnly())
            {
                // An offline-only file is dropped from an online load, including any earlier entry
                // for it in the caller's stack.
                if(d_depStack.contains(sKey)) { d_depStack.remove(sKey); }
                return d_depStack;
            }

            // get dependency stack
            // run through each of the items in the stack and test for circular dependency,
            // or dependency between nodes
            LinkedList<String> depNodeStack = depNode.getDependencyStack();

            // check for circular dependencies!
            if (this.hasCircularDependency(sKey, depNodeStack))
            {
                // The node lists itself among its own dependencies. The self-reference is removed,
                // the stack is rebuilt from scratch and merged in, and the node is flagged. The
                // flag is used by adjustForCircularDependencies and by printCache's "(circ)"
                // marker.
                oLog.debug("************* Circular Dependency found for:" + sKey);
                // now remove node from it's stack
                depNodeStack.remove(sKey);

                // redo dependencies on the node with circular references removed
                LinkedList<String> newList = new LinkedList<String>();
                newList = getDependencies(sKey,  sParentKey, newList, isOnTop, bHasOffline);
                depNode.mergeIntoDependencyStack(newList);
                depNode.setIsACircularDependency(true);
            }

            // Use a local dep list for this node, since the circular dependencies are
            // broken for this node
            LinkedList<String> localDepNodeStack = (LinkedList <String>) depNodeStack.clone();

            // check if node being tested already exists in depstack
            if (d_depStack.contains(sKey) && depNode.getDependenciesFound())
            {
                // keep dependencies together.
                localDepNodeStack.add(0, sKey);
            }

            // if the node is contained in the stack already
            // and dependencies haven't been discovered, need to
            // remove and add to the end of the depStack node
            else if (d_depStack.contains(sKey) && !depNode.getDependenciesFound())
            {
                // An unresolved node already in the list is dropped. Its parent is queued to be
                // rebuilt once more dependencies are known.
                d_depStack.remove(sKey);
                // add to missing dependencies list for recheck later
                if (!missingDepList.contains(sParentKey))
                {
                    missingDepList.add(sParentKey);
                    noClearList.add(sParentKey);
                }
            }

            // merge dependencies into the stack
            // d_depStack contains the top level dependencies.  Iterate through to find
            // any sibling dependencies and then move
            d_depStack = mergeToMainList(d_depStack, localDepNodeStack, isOnTop);
        }

        return d_depStack;
    }

    /**
   * Iterate through the subList and move (or add items) to the mainList.
   * If an item in the subList exists in the mainList, remove the item from
   * the list and move to the end.  This can leave items out of order,
   * but the dependency list will still work.
   *
   * @param mainList
   * @param subList
   */
    public LinkedList<String> mergeToMainList(LinkedList<String> mainList, LinkedList<String> subList, boolean isOnTop)
    {
        // Example: main [a, b, c] merged with sub [b, d] gives [a, c, b, d]. An existing entry
        // moves to the end, and new ones are appended.
        Iterator<String> subItr = subList.iterator();
        while (subItr.hasNext())
        {
            String subKey = subItr.next();

            // if forcing to top, update the object.  In any case, move existing item to end.
            if (isOnTop) {JSNodeItem subNode = getJSNodeItem(subKey); if (subNode != null) {subNode.setIsTop(isOnTop);}}
            if(mainList.contains(subKey))
            {
                mainList.remove(subKey);
                mainList.add(subKey);
            }
            else
            {
                mainList.add(subKey);
            }
        }
        return mainList;
    }

    /**
   * Browse the Jsarray for pages with tag type of js.  For each
   * js dependency, add the object to the returned list
   *
   * @param pyDependencies Property being iterated.
   * @param jsNode JSNodeItem object
   * @return Linked list of top level dependent files
   */
    private LinkedList<String> getTopLevelDependencyList(ClipboardProperty pyDependencies, JSNodeItem jsNode)
    {

        DependencyObject depObj = createDependencyObject(jsNode);

        // Each element is expected to hold a page. A dependency is kept only if its name, type and
        // application are all non-empty, its type is "js" in any case, and it is not conditional.
        Iterator itrDep = pyDependencies.iterator();
        LinkedList<String> topLevelList = new LinkedList<String>();

        //loop through jsreport node
        while (itrDep.hasNext())
        {
            ClipboardProperty cp_dependencies = (ClipboardProperty) itrDep.next();
            ClipboardPage depPage = cp_dependencies.getPageValue();
            String fileName = depPage.getString("pyFileName");
            String fileType = depPage.getString("pyFileType");
            String appName = depPage.getString("pyApplicationName");
            boolean notRequired = depPage.getBoolean("pyConditionalReferenceDependency");

            // add all real js nodes to the dependency stack.
            if (!"".equals(fileName) && !"".equals(fileType) && !"".equals(appName))
            {

                // skip non-js files and conditional dependencies
                if (fileType.equalsIgnoreCase("js") && !notRequired)
                {
                    // Keys are lower-cased, matching the cache keys built by makeKey.
                    String depKey = makeKey(appName, fileName, fileType);
                    jsNode.addDependencyToTopLevelStack(depKey);
                    topLevelList.add(depKey);
                    depObj.addDependency(appName, fileName, fileType);
                }
            }
        }

        // The entry is registered even when no dependency qualified, so every walked node appears
        // in the top-level collection.
        this.addToTopLevelDependencyList(depObj);
        return topLevelList;
    }

    private DependencyObject createDependencyObject(JSNodeItem jsNode)
    {
        return new DependencyObject (jsNode.getApplicationName(),
                                     jsNode.getFileName(),
                                     jsNode.getFileType());
    }

    private void addToTopLevelDependencyList(DependencyObject depObj)
    {
        String insName = depObj.getPxInsName();
        // The first DependencyObject for an instance name wins. The LinkedHashMap keeps the order
        // in which names were first seen.
        if(!topLevelDependencies.containsKey(insName))
        {
            topLevelDependencies.put(insName, depObj);
        }
    }

    /**
   * Create a standard key naming format (appname!filename!filetype, lower case)
   * @param appName
   * @param fileName
   * @param fileType
   * @return
   */
    public String makeKey(String appName, String fileName, String fileType)
    {
        String mapKeyName = "";
        // Example: "App", "Main", "JS" gives "app!main!js".
        mapKeyName = mapKeyName.concat(appName).concat("!").concat(fileName).concat("!").concat(fileType);
        mapKeyName = mapKeyName.toLowerCase();
        return mapKeyName;
    }

    /**
   * Print the contect of a linked list
   *
   * @param myStack
   * @param prefix Prefix message for output
   */
    public void printList(LinkedList<String> myStack, String prefix)
    {
        Iterator<String> itr = myStack.iterator();
        String printList = "";

        while (itr.hasNext())
        {
            printList = printList.concat(itr.next());
            if (itr.hasNext())
            {
                printList = printList.concat(", ");
            }
        }
        oLog.debug("\t\t\t" + prefix + ": " + printList);
    }

    /**
   * Print out the entire cache to a log file
   */
    public void printCache()
    {
        // debug all the JS Nodes in the destination cache
        Iterator<String> itrCache = nodeItemCache.keySet().iterator();
        JSNodeItem jsNode;
        String key, sDepList;

        oLog.debug("********** JS Node Cache Begin **********");
        while (itrCache.hasNext())
        {
            key = itrCache.next();
            sDepList = key;
            jsNode = nodeItemCache.get(key);

            if (jsNode.getIsACircularDependency())
            {
                sDepList = sDepList.concat(" (circ)");
            }
            sDepList = sDepList.concat(" --> ");

            Iterator<String> itrNode = jsNode.getDependencyStack().iterator();
            while (itrNode.hasNext())
            {
                sDepList = sDepList.concat(itrNode.next());
                if (itrNode.hasNext())
                {
                    sDepList = sDepList.concat(", ");
                }
            }
            oLog.debug(sDepList);
        }
        oLog.debug("********** JS Node Cache End ********");
    }

    public void setNoForceToTop(boolean bNoForceToTop)
    {
        noForceToTop = bNoForceToTop;
    }

    /**
     * method to reset cache
     * clear out the entire cache as required
     */
    public void clearCache()
    {
    	// Only the node map is replaced. The missing and no-clear lists, the top-level
    	// dependencies, the rule-set list and the flags all survive.
    	nodeItemCache = new HashMap<String, JSNodeItem>();
    }

    public boolean precendenceExists()
    {
        return hadAPrecendence;
    }

    /**
     * return all the names of dependents for a parent rule
     * @param parentKey
     * @return List<String>: key list of all JS nodes having parentKey as a parent
     */
    public List<String> getKidsOfParent(String parentKey)
    {
        ArrayList<String> kidList = new ArrayList<String>();
        JSNodeItem nodeItem;
        Iterator<String> nodeItr = nodeItemCache.keySet().iterator();
        while (nodeItr.hasNext())
        {
            String nodeKey = nodeItr.next();
            nodeItem = getJSNodeItem(nodeKey);
            // getJSNodeItem on a cached key only looks it up, so the cache is not modified during
            // this iteration.
            if (nodeItem.hasParent(parentKey))
            {
                kidList.add(nodeKey);
            }
        }
        return kidList;
    }

    /**
     * Private method to create the rule keys map
     * @param sApplication
     * @param sJSFile
     * @param sFileType
     * @return
     */
    private HashStringMap createRFTKeyMap(String sApplication, String sJSFile, String sFileType)
    {
        HashStringMap hashMap = new HashStringMap();
        hashMap.putString("pxObjClass", "Rule-File-Text");
        hashMap.putString("pyApplicationName", sApplication);
        hashMap.putString("pyFileName", sJSFile);
        hashMap.putString("pyFileType", sFileType);
        return hashMap;
    }

    /**
     * Private method to create the rule keys map -- overloaded version
     * @param sKey node key (appname!filename!filetype)
     * @return
     */
    private HashStringMap createRFTKeyMap(String sKey)
    {
        // The key must have at least three "!"-separated parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException.
        String arKeys[] = sKey.split("!");
        return createRFTKeyMap(arKeys[0], arKeys[1], arKeys[2]);
    }

    /**
     * Return a list of the cached nodes flagged as part of a circular dependency.
     *
     * @return
     */
    private LinkedList <String> getListOfCircularDependencyNodes()
    {
        String key;
        JSNodeItem jsNodeItem;
        LinkedList <String> circDepList = new LinkedList<String>();
        Iterator<String> itr = nodeItemCache.keySet().iterator();
        while (itr.hasNext())
        {
            key = itr.next();
            jsNodeItem = nodeItemCache.get(key);
            if (jsNodeItem.getIsACircularDependency() == true)
            {
                circDepList.add(key);
            }
        }
        return circDepList;
    }

    /**
     * update all the circular dependencies to reset them to correctly covered dependencies
     * @param bHasOffline
     */
    private void adjustForCircularDependencies(boolean bHasOffline)
    {
        LinkedList <String> circularDependencies = getListOfCircularDependencyNodes();

        Iterator <String> circularItr = circularDependencies.iterator();
        while (circularItr.hasNext())
        {
            String key = circularItr.next();

            JSNodeItem circularNode = getJSNodeItem(key);
            List<String> parentList = circularNode.getParents();
            Iterator<String> parentItr = parentList.iterator();

            // set the boolean iscircular to false now before going through each parent
            // so that the adjustment is only done for the first circular passed
            // the other parents will have the circular dep included.
            circularNode.setIsACircularDependency(false);

            while (parentItr.hasNext())
            {
                String parentKey = parentItr.next();
                JSNodeItem parentNode = getJSNodeItem(parentKey);
                // Each parent's full stack is recomputed from scratch and merged back into the
                // parent.
                LinkedList<String> depStack = getDependencies(parentKey, bHasOffline);
                parentNode.mergeIntoDependencyStack(depStack);
            }
        }
    }

    private void addToRuleSetList(String ruleSet)
    {
        if (!ruleSetList.contains(ruleSet))
        {
            ruleSetList.add(ruleSet);
        }
    }

    public List<String> getRuleSetList()
    {
        return ruleSetList;
    }

    public String getRuleSetListString()
    {
        String strRuleSetList = "";
        Iterator<String> rsItr = ruleSetList.iterator();
        while (rsItr.hasNext())
        {
            strRuleSetList = strRuleSetList.concat(rsItr.next());
            if (rsItr.hasNext())
            {
                strRuleSetList = strRuleSetList.concat(", ");
            }
        }
        return strRuleSetList;
    }

}
