/*
 * Builds clipboard pages that describe the declarative dependency networks held by
 * DeclarativeCacheManager, showing which rules compute or use a property.
 * describeDeclarativeNetworks first gathers the classes whose networks may involve a property. It
 * then builds a tree in which variable nodes from createVariableNode and rule nodes from
 * createRuleNode call each other recursively. Both append to a shared StringBuffer signature,
 * which is used to drop duplicate trees. applyVariableNodePathInfo rewrites a variable node's
 * display paths from the references held by the linking rule. The other public methods list
 * networks per class, find the expression rule that sets a target property, count tracked
 * properties, or pass cache queries straight through to DeclarativeCacheManager.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DescribeUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  /**
   * Evaluated once at class initialization: the constant holds whatever ModuleVersion.register
   * returns for this file's revision string.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DescribeUtils.java,v 1.11.2.4 2007/05/21 19:43:03 devuser Exp $");

  /**
   * Shared static logger; each debug message below is built only after isDebugEnabled is checked,
   * so the string building costs nothing when debug logging is off.
   */
  private static final LogHelper oLog = new LogHelper(DescribeUtils.class);


  /**
   * Returns a map from class name to legacy dependency network for the given class, its ancestors
   * and its descendants. A class is kept only if the requestor's ruleset list contains its ruleset
   * and its runtime declarative class reports hasRulesDefinedOn(0). A null class name, or one
   * without a class definition, gives an empty map, and a later put for the same name replaces the
   * earlier entry.
   */
  public static Map getExpressionNetworksByClass(String aTopLevelClass, PRThreadImpl aThread)
  {
    HashMap hmResults = new HashMap();

    if (aTopLevelClass == null)
    {
      return hmResults;
    }

    Database dbRef = aThread.getDatabase();
    ClassDefinition cdStartingClass = dbRef.getClassDef(aTopLevelClass);
    // The starting class is examined first by the do-while; the ancestor iterator supplies the
    // classes that come after it.
    ClassDefinition cdCurrentClass = cdStartingClass;

    if (cdCurrentClass == null)
    {
      return hmResults;
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug(new StringBuffer().append("DescribeUtils.getNetworksByClass(): Searching dependency network cache for class: ").append(aTopLevelClass).toString());
    }

    Iterator iterClasses = cdStartingClass.getAncestorIter();

    // Every path through the body must advance cdCurrentClass before it ends: in a do-while,
    // continue jumps to the while test, so a skip path that did not advance would loop on the same
    // class forever.
    do
    {
      // Consider this class.
      String sRuleSetName = cdCurrentClass.getRuleSetName();

      // TODO Look to optimize this; why re-instantiate every time?
      RulesetList rslUser = ((PRRequestorImpl) aThread.getRequestor()).getRulesetList();

      // indexOfAnyVersion is negative when no version of the class's ruleset is in the requestor's
      // list; such a class is left out of the map, but the walk still moves past it.
      if (rslUser.indexOfAnyVersion(sRuleSetName) < 0)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug(new StringBuffer().append("DescribeUtils.getNetworksByClass(): User cannot access ruleset ").append(sRuleSetName).append("; skipping inclusion in network display.").toString());
        }

        // User cannot access ruleset of this class, skip it.

        cdCurrentClass = iterClasses.hasNext() ? (ClassDefinition) iterClasses.next() : null;
        continue;
      }

      // Determine if the runtime class for this class exists
      RuntimeDeclarativeClass rdcCandidate = DeclarativeCacheManager.getRuntimeClass(aThread, (cdCurrentClass.getName()));

      // If there are rules defined on this class for the default purpose,
      // then build a dummy clipboard page on that class and ask the cache
      // manager for the network.

      if (rdcCandidate != null && rdcCandidate.hasRulesDefinedOn(0))
      {
        // A throwaway page of the class exists only to give getLegacyNetwork an instance to
        // resolve against; the network, not the page, is stored under the class name.
        ClipboardPage cpSourcePage = aThread.createPage(cdCurrentClass.getName(), null);
        hmResults.put(cdCurrentClass.getName(), DeclarativeCacheManager.getLegacyNetwork(aThread, 1, cpSourcePage));
      }

      cdCurrentClass = iterClasses.hasNext() ? (ClassDefinition) iterClasses.next() : null;
    }
    while (cdCurrentClass != null);

    // The descendant pass reuses cdCurrentClass. The starting class was already handled above, so
    // this pass begins at the first descendant and is skipped entirely when there are none.
    iterClasses = cdStartingClass.getDescendantIter();

    if (iterClasses.hasNext())
    {
      cdCurrentClass = (ClassDefinition) iterClasses.next();

      do
      {
        // Consider this class.
        String sRuleSetName = cdCurrentClass.getRuleSetName();

        // TODO Look to optimize this; why re-instantiate every time?
        RulesetList rslUser = ((PRRequestorImpl) aThread.getRequestor()).getRulesetList();

        if (rslUser.indexOfAnyVersion(sRuleSetName) < 0)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug(new StringBuffer().append("DescribeUtils.getNetworksByClass(): User cannot access ruleset ").append(sRuleSetName).append("; skipping inclusion in network display.").toString());
          }

          // User cannot access ruleset of this class, skip it.

          cdCurrentClass = iterClasses.hasNext() ? (ClassDefinition) iterClasses.next() : null;
          continue;
        }

        // Determine if the runtime class for this class exists
        RuntimeDeclarativeClass rdcCandidate = DeclarativeCacheManager.getRuntimeClass(aThread, (cdCurrentClass.getName()));

        if (rdcCandidate != null && rdcCandidate.hasRulesDefinedOn(0))
        {
          ClipboardPage cpSourcePage = aThread.createPage(cdCurrentClass.getName(), null);
          hmResults.put(cdCurrentClass.getName(), DeclarativeCacheManager.getLegacyNetwork(aThread, 1, cpSourcePage));
        }

        cdCurrentClass = iterClasses.hasNext() ? (ClassDefinition) iterClasses.next() : null;
      }
      while (cdCurrentClass != null);
    }

    return hmResults;
  }


  /**
   * Fills aTracePage.pxStartNodes with one start node per distinct network tree for the property
   * at aPropertyReference on aClassName. A forward trace follows the rules that use each value,
   * and a backward trace follows the rules that compute it. A loop found while building a tree is
   * not thrown to the caller; it is added to aMessageSet as tab-separated text. If nothing is
   * found, a single stub property node is added, so pxStartNodes is not left empty by this method.
   */
  public static void describeDeclarativeNetworks
    (
      PRThreadImpl aThread,
      Set aMessageSet,
      ClipboardPage aTracePage,
      String aClassName,
      String aPropertyReference,
      boolean aForward
    )
  {
    // Normalizes the reference to begin with a dot, so that "Total" and ".Total" give the same
    // PropertyReference and the same stub node name.
    if (!aPropertyReference.startsWith("."))
    {
      aPropertyReference = new StringBuffer().append(".").append(aPropertyReference).toString();
    }

    aTracePage.putString("pyClassName", aClassName);
    aTracePage.putString("pxCreateDateTime", aThread.getDateTimeUtils().getCurrentTimeStamp());
    aTracePage.putString("pxDirection", aForward ? "forward" : "backward");

    ClipboardProperty propStartNode = aTracePage.getProperty("pxStartNodes");

    ClipboardPage cpDummyLookup = aThread.createPage(aClassName, null);

    PropertyReference prFullRef = PropertyReferencePool.get(aPropertyReference, true);

    String sLeafClass = ReferenceEmitter.getClassByWalking(aThread, cpDummyLookup, prFullRef, true);

    // Ordered list of classes whose networks are searched; the contains checks before each add
    // keep every class name in it once.
    ArrayList alWorkOnClasses = new ArrayList();

    // A null leaf class leaves alWorkOnClasses empty, so only the stub node can come out of this
    // call.
    if (sLeafClass != null)
    {
      // Consider all the candidate rules that could affect that property
      List lstCandidates = ProcessingSupport.getPropertyCandidates(aThread, sLeafClass, prFullRef.getNodeName(prFullRef.size() - 1));

      if (lstCandidates != null && lstCandidates.size() != 0)
      {
        // Iterate the candidates

        for (int i = 0; i < lstCandidates.size(); i++)
        {
          // Each candidate pairs a rule with a change to the leaf property. A declarative rule
          // contributes its own applies-to class, a decision rule contributes the classes of the
          // declarative rules that depend on it, and any other rule type ends the whole
          // description with IllegalStateException.
          AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);
          BaseRule brSource = acrEntry.getRule();

          if (brSource instanceof DeclarativeRule)
          {
            if (!alWorkOnClasses.contains(brSource.getAppliesTo()))
            {
              alWorkOnClasses.add(brSource.getAppliesTo());
            }
          }
          else if (brSource instanceof DecisionRule)
          {
            RuntimeDeclarativeClass rdcEntry = DeclarativeCacheManager.getRuntimeClass(aThread, brSource.getAppliesTo());

            if (rdcEntry != null)
            {
              // Seed onto alternate list.
              List lstRequiredRuleRefs = rdcEntry.getRulesThatRequire(aThread, brSource.getObjClass(), ((DecisionRule) brSource).getPurpose());

              if (lstRequiredRuleRefs != null && lstRequiredRuleRefs.size() > 0)
              {
                // Breadth-first walk over the rules that require the decision rule: references are
                // taken from the front of alConsiderPool, and chained decision rules append their
                // own requiring references to the back. alConsidered holds the instance keys
                // already handled, so a rule reached twice, or through a cycle of decision rules,
                // is processed once and the loop ends.
                ArrayList alConsiderPool = new ArrayList(lstRequiredRuleRefs);
                ArrayList alConsidered = new ArrayList();

                while (alConsiderPool.size() != 0)
                {
                  RequiredRuleReference rrrEntry = (RequiredRuleReference) alConsiderPool.remove(0);
                  BaseRule brRequired = DeclarativeCacheManager.getRule(rrrEntry.getSourceRuleInsKey());

                  // Skip rules that have already been considered.
                  if (alConsidered.contains(brRequired.getInsKey()))
                  {
                    continue;
                  }

                  if (brRequired instanceof DeclarativeRule)
                  {
                    if (!alWorkOnClasses.contains(brRequired.getAppliesTo()))
                    {
                      alWorkOnClasses.add(brRequired.getAppliesTo());
                    }
                  }
                  else if (brRequired instanceof DecisionRule)
                  {
                    RuntimeDeclarativeClass rdcRequired = DeclarativeCacheManager.getRuntimeClass(aThread, brRequired.getAppliesTo());

                    if (rdcRequired != null)
                    {
                      // Seed onto alternate list.
                      List lstChainedRuleRefs = rdcRequired.getRulesThatRequire(aThread, brRequired.getObjClass(), ((DecisionRule) brRequired).getPurpose());

                      if (lstChainedRuleRefs != null && lstChainedRuleRefs.size() > 0)
                      {
                        alConsiderPool.addAll(lstChainedRuleRefs);
                      }
                    }
                  }
                  else
                  {
                    throw new IllegalStateException("Unhandled rule type from required rule reference");
                  }

                  // The key is recorded only after the rule is handled, so a rule queued several
                  // times before its first removal is still processed just once.
                  alConsidered.add(brRequired.getInsKey());
                }
              }
            }
          }
          else
          {
            throw new IllegalStateException("Unhandled rule type");
          }
        }
      }
    }

    // Holds the signatures of start nodes already added; two classes can yield the same tree for a
    // property, and only the first copy is kept.
    Set networkSignatures = new HashSet();

    // Classes are consumed from the front, so they are searched in the order in which they were
    // found above.
    while (alWorkOnClasses.size() != 0)
    {
      String sCheckClass = (String) alWorkOnClasses.remove(0);
      cpDummyLookup = aThread.createPage(sCheckClass, null);

      // Uses the same throwaway-page pattern as getExpressionNetworksByClass; a network whose
      // designation map is null contributes nothing.
      LegacyNetwork lnSource = DeclarativeCacheManager.getLegacyNetwork(aThread, 1, cpDummyLookup);

      // Query the svd list for the last term of the property reference.

      Map mapVarDesigs = lnSource.getVariableDesignations();

      if (mapVarDesigs == null)
      {
        continue;
      }

      // Iterate all elements in this dependency network

      Iterator iterEntries = mapVarDesigs.entrySet().iterator();

      while (iterEntries.hasNext())
      {
        Map.Entry meMapping = (Map.Entry) iterEntries.next();

        String sSVDKey = (String) meMapping.getKey();
        // Designations are matched on the last node name only, not the full path. A request for
        // ".Total" therefore matches both ".Total" and ".Order.Total" in the network, and each
        // match becomes its own start node.
        PropertyReference prCheck = PropertyReferencePool.get(sSVDKey, true);

        // Check to see if the leaf elements of the property match

        if (prCheck.getNodeName(prCheck.size() - 1).equals(prFullRef.getNodeName(prFullRef.size() - 1)))
        {
          // TODO Look to avoid this cast...hurts encapsulation
          SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) meMapping.getValue();

          // Only display variables that compute at least one value.
          if (svdEntry.getRulesThatCompute().size() > 0)
          {
            // Variables that no rule computes are skipped, even in a forward trace. A
            // DeclarativeInfinineLoopException abandons only this variable: it is reported to
            // aMessageSet as "DeclarativeLoop", the reference and the exception message, separated
            // by tabs, and the search goes on.
            try
            {
              // The whole recursive build fills this buffer. Each variable node appends its rule
              // key and unmodified path and each rule node its rule key, in visiting order, so
              // equal trees give equal strings.
              StringBuffer networkSignature = StringBufferFactory.acquire();

              // Passing true asks createVariableNode to copy path details from the first linked
              // rule onto the start node.
              ClipboardPage cpStartNode = createVariableNode(aThread, svdEntry, aForward, true, networkSignature);

              // Check for cross-compat

              String sClassOfProperty = cpStartNode.getString("pyClassName");

              // pyRefClasses lists the property's class plus every descendant whose ruleset the
              // requestor can reach. It then adds the same for the applies-to class of each input
              // rule that is not already listed.
              ClassDefinition cdStartNodeClass = aThread.getDatabase().getClassDef(sClassOfProperty);

              if (cdStartNodeClass != null)
              {
                ClipboardProperty cpRefClasses = cpStartNode.getProperty("pyRefClasses");
                // The list is cleared so that the property's own class becomes its first entry.
                cpRefClasses.clearValue();

                cpRefClasses.add(cdStartNodeClass.getName());

                // Query the list of descendents of these classes

                RulesetList rslUser = ((PRRequestorImpl) aThread.getRequestor()).getRulesetList();

                Iterator iterDescendents = cdStartNodeClass.getDescendantIter();

                ClassDefinition cdDescendent;

                // Filter the set to those the user can access.

                while (iterDescendents.hasNext())
                {
                  cdDescendent = (ClassDefinition) iterDescendents.next();

                  if (rslUser.indexOfAnyVersion(cdDescendent.getRuleSetName()) != -1)
                  {
                    cpRefClasses.add(cdDescendent.getName());
                  }
                }

                ClipboardProperty propRules = cpStartNode.getProperty("pxInputNodes");

                // createVariableNode fills pxInputNodes only for a backward trace, so in a forward
                // trace this loop finds no rules. Entries are read with index i + 1 because
                // clipboard list values here are addressed from 1.
                for (int i = 0; i < propRules.size(); i++)
                {
                  String sRuleKey = propRules.getPageValue(i + 1).getString("pxRuleKey");

                  if (!sRuleKey.equals(""))
                  {
                    BaseRule brCheck = DeclarativeCacheManager.getRule(sRuleKey);

                    if (brCheck != null)
                    {
                      String sRuleAppliesTo = brCheck.getAppliesTo();
                      boolean bDoNotAdd = false;

                      // The comparison ignores case, so a rule applying to "Data-Order" counts as
                      // already covered when "data-order" is listed.
                      for (int j = 0; j < cpRefClasses.size() && !bDoNotAdd; j++)
                      {
                        if (cpRefClasses.getStringValue(j + 1).equalsIgnoreCase(sRuleAppliesTo))
                        {
                          bDoNotAdd = true;
                        }
                      }

                      if (!bDoNotAdd)
                      {
                        cdStartNodeClass = aThread.getDatabase().getClassDef(sRuleAppliesTo);
                        cpRefClasses.add(cdStartNodeClass.getName());

                        iterDescendents = cdStartNodeClass.getDescendantIter();

                        // Filter the set to those the user can access.

                        while (iterDescendents.hasNext())
                        {
                          cdDescendent = (ClassDefinition) iterDescendents.next();

                          if (rslUser.indexOfAnyVersion(cdDescendent.getRuleSetName()) != -1)
                          {
                            cpRefClasses.add(cdDescendent.getName());
                          }
                        }
                      }
                    }
                  }
                }
              }

              // The set compares by equals, so a tree identical to one already added from another
              // class is dropped here.
              String netSig = StringBufferFactory.exchangeForString(networkSignature).intern();

              if (!networkSignatures.contains(netSig))
              {
                networkSignatures.add(netSig);
                propStartNode.add(cpStartNode);
              }
            }

            catch (DeclarativeInfinineLoopException dilEx)
            {
              // Tag broken

              aMessageSet.add(new StringBuffer().append("DeclarativeLoop\t").append(aPropertyReference).append("\t").append(dilEx.getMessage()).toString());
            }
          }
        }
      }
    }

    // If no network was found, add a stub node for the property itself.

    if (propStartNode.size() == 0)
    {
      // The stub is built from the dictionary rather than a network, so the caller still gets a
      // node for a property that no declarative rule computes.
      ClipboardPage cpPropertyStub = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");

      cpPropertyStub.putString("pyClassName", aClassName);
      cpPropertyStub.putString("pyPropertyName", aPropertyReference);
      // aPropertyReference already starts with a dot at this point, so the node name equals the
      // reference.
      cpPropertyStub.putString("pxNodeName", (aPropertyReference.startsWith(".") ? aPropertyReference : new StringBuffer().append(".").append(aPropertyReference).toString()));

      cpPropertyStub.getProperty(".pyRefClasses(1)");

      // Look up rule key

      String sInsKey = ((DictionaryImpl) aThread.getDictionary()).getInstanceKey(aClassName, aPropertyReference);

      // The rule key and label are written only when the dictionary returns a non-empty instance
      // key.
      if (sInsKey.length() > 0)
      {
        cpPropertyStub.putString("pxRuleKey", sInsKey);
        cpPropertyStub.putString("pyLabel", ((DictionaryImpl) aThread.getDictionary()).getLabel(aClassName, aPropertyReference));
      }

      propStartNode.add(cpPropertyStub);
    }
  }

  /**
   * Builds a property node for one variable designation and, recursively through createRuleNode,
   * the rules linked to it. In a forward trace, the rules that use the variable go under
   * pxOutputNodes; in a backward trace, the rules that compute it go under pxInputNodes. No set of
   * visited nodes is kept across levels here; the recursion ends where a variable has no linked
   * rules or a rule node carries messages.
   */
  private static ClipboardPage createVariableNode(PRThreadImpl aThread, SyncVariableDesignationImpl aVarDesig, boolean aIsForward, boolean aGetPathInfoFromRule, StringBuffer aNetworkSignature)
  {

    ClipboardPage cpVariableNode = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");

    String sPropertyClass = aVarDesig.getClassName();
    String sPropertyName = aVarDesig.getPropertyName();

    cpVariableNode.putString("pxUnmodifiedPath", aVarDesig.getPropertyPath());
    cpVariableNode.putString("pxFullNodeName", aVarDesig.getPropertyPath());
    cpVariableNode.putString("pyPropertyName", sPropertyName);
    cpVariableNode.putString("pxNodeName", aVarDesig.getPropertyPath());
    // pyClassName is the class the dictionary gives for the property, not the designation's own
    // class name; the designation class is still used below for the key and label lookups.
    cpVariableNode.putString("pyClassName", ((DictionaryImpl) aThread.getDictionary()).getPropertyClass(sPropertyClass, sPropertyName));

    // Retrieve the instance key of the property

    String sInsKey = ((DictionaryImpl) aThread.getDictionary()).getInstanceKey(sPropertyClass, sPropertyName);

    // The label is looked up only when a property rule key exists, and each value is written only
    // when non-empty, so the fields stay unset otherwise.
    if (sInsKey != null && sInsKey.length() > 0)
    {
      cpVariableNode.putString("pxRuleKey", sInsKey);

      // Look up label.

      String sLabel = ((DictionaryImpl) aThread.getDictionary()).getLabel(sPropertyClass, sPropertyName);

      if (sLabel != null && sLabel.length() > 0)
      {
        cpVariableNode.putString("pyLabel", sLabel);
      }
    }

    if (aNetworkSignature != null)
    {
      // Signature order follows the recursion, so two trees with the same nodes in a different
      // order give different signatures.
      aNetworkSignature.append(cpVariableNode.getString("pxRuleKey")).append(cpVariableNode.getString("pxUnmodifiedPath"));
    }

    // The first linked rule in list order supplies the path details for this node when
    // aGetPathInfoFromRule is set.
    ChainingRuleDesignation crdRelativeNodeInfoSource = null;

    if (aIsForward)
    {
      ListOfObject looOutputs = aVarDesig.getRulesThatUse();

      // ListOfObject is walked through its elementSize and valueTable fields directly; only the
      // first elementSize slots of the table hold entries.
      for (int i = 0; i < looOutputs.elementSize; i++)
      {
        ChainingRuleDesignation crdEntry = (ChainingRuleDesignation) looOutputs.valueTable[i];

        if (crdRelativeNodeInfoSource == null)
        {
          crdRelativeNodeInfoSource = crdEntry;
        }

        ClipboardPage cpRuleNode = createRuleNode(aThread, crdEntry, aIsForward, aNetworkSignature);
        cpVariableNode.getProperty("pxOutputNodes").add(cpRuleNode);

        // A rule node with messages ends this variable at once: later rules are not added and the
        // path details below are not applied.
        if (cpRuleNode.hasMessages())
        {
          return cpVariableNode;
        }
      }
    }
    else
    {
      ListOfObject looInputs = aVarDesig.getRulesThatCompute();

      for (int i = 0; i < looInputs.elementSize; i++)
      {
        ChainingRuleDesignation crdEntry = (ChainingRuleDesignation) looInputs.valueTable[i];

        if (crdRelativeNodeInfoSource == null)
        {
          crdRelativeNodeInfoSource = crdEntry;
        }

        ClipboardPage cpRuleNode = createRuleNode(aThread, crdEntry, aIsForward, aNetworkSignature);
        cpVariableNode.getProperty("pxInputNodes").add(cpRuleNode);

        if (cpRuleNode.hasMessages())
        {
          return cpVariableNode;
        }
      }
    }

    if (aGetPathInfoFromRule && crdRelativeNodeInfoSource != null)
    {
      // Passing false makes applyVariableNodePathInfo search the rule's target references. For a
      // rule that is not an ExpressionRule, it finds no list and leaves the node unchanged.
      applyVariableNodePathInfo(aThread, cpVariableNode, crdRelativeNodeInfoSource.getSourceRule(), aVarDesig, false);
    }

    return cpVariableNode;
  }

  /**
   * Rewrites the display fields pyPropertyName, pxFullNodeName and pxUnmodifiedPath of a variable
   * node from the reference in aSource that names the variable. With aIsInput true, it searches
   * the rule's watch references and, if none fits, the decision rules that the rule references.
   * With aIsInput false, it searches only the target references of an ExpressionRule. The first
   * fitting reference wins; if none fits, the node keeps the values set by createVariableNode.
   */
  private static void applyVariableNodePathInfo(PRThreadImpl aThread, ClipboardPage aVariablePageTarget, DeclarativeRule aSource, SyncVariableDesignationImpl aVarDesig, boolean aIsInput)
  {
    List lstRefList = aIsInput ? aSource.getWatchReferences() : aSource instanceof ExpressionRule ? ((ExpressionRule) aSource).getTargetReferences() : null;

    boolean bFoundMatch = false;

    if (lstRefList != null)
    {
      for (int i = 0; i < lstRefList.size() && !bFoundMatch; i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstRefList.get(i);

        // A bound reference must equal the designation's full path. It then supplies its relative
        // qualified and unmodified forms directly.
        if (itrEntry instanceof BoundReference)
        {
          String sOrigRef = itrEntry.getOriginalReference();
          PropertyReference prOrigRef = PropertyReferencePool.get(sOrigRef, true);

          if (prOrigRef.equals(aVarDesig.getPropertyPathReference()))
          {
            // This is the strongest match among the list of ref
            // collectors.
            // No need for a search strategy.

            bFoundMatch = true;

            // Apply refs directly.

            String sFullRef = itrEntry.getRelativeQualifiedReference();
            String sUnmodifiedRef = itrEntry.getUnmodifiedReference();

            // Fallback chain: the unmodified form falls back to the full form, which falls back to
            // the original reference, each applied when the value is null or empty.
            if (sFullRef == null || sFullRef.equals(""))
            {
              sFullRef = sOrigRef;
            }

            if (sUnmodifiedRef == null || sUnmodifiedRef.equals(""))
            {
              sUnmodifiedRef = sFullRef;
            }

            // Render the leaf property name, blanking a wildcard subscript

            PropertyReference prRefForDisplay = PropertyReferencePool.get(sUnmodifiedRef, true);
            String sPropertyNameRendered = prRefForDisplay.getNodeName(prRefForDisplay.size() - 1);

            // The displayed name is the last node plus its subscript in parentheses, with a
            // wildcard shown empty: Items(*) becomes Items(), while Items(3) stays Items(3).
            if (prRefForDisplay.hasSubscript(prRefForDisplay.size() - 1))
            {
              Object objSubscript = prRefForDisplay.getSubscript(prRefForDisplay.size() - 1);

              if (objSubscript.equals("*"))
              {
                objSubscript = "";
              }

              sPropertyNameRendered = new StringBuffer().append(sPropertyNameRendered).append("(").append(objSubscript).append(")").toString();
            }

            aVariablePageTarget.putString("pyPropertyName", sPropertyNameRendered);
            aVariablePageTarget.putString("pxFullNodeName", sFullRef);
            aVariablePageTarget.putString("pxUnmodifiedPath", sUnmodifiedRef);
          }
        }
        else if (itrEntry instanceof FlexibleReference)
        {
          // A flexible reference matches when the designation path ends with it. The designation
          // path's unmatched leading nodes become a load context placed before the full node name.
          String sOrigRef = itrEntry.getOriginalReference();
          PropertyReference prOrigRef = PropertyReferencePool.get(sOrigRef, true);
          PropertyReference prVarDeisgRef = aVarDesig.getPropertyPathReference();

          if (prVarDeisgRef.endsWith(prOrigRef, false))
          {
            // This is a candidate match.

            bFoundMatch = true;

            // Apply refs directly.

            String sFullRef = itrEntry.getRelativeQualifiedReference();
            String sUnmodifiedRef = itrEntry.getUnmodifiedReference();

            if (sFullRef == null || sFullRef.equals(""))
            {
              sFullRef = sOrigRef;
            }

            if (sUnmodifiedRef == null || sUnmodifiedRef.equals(""))
            {
              sUnmodifiedRef = sFullRef;
            }

            // Render the leaf property name, blanking a wildcard subscript

            PropertyReference prRefForDisplay = PropertyReferencePool.get(sUnmodifiedRef, true);
            String sPropertyNameRendered = prRefForDisplay.getNodeName(prRefForDisplay.size() - 1);

            if (prRefForDisplay.hasSubscript(prRefForDisplay.size() - 1))
            {
              Object objSubscript = prRefForDisplay.getSubscript(prRefForDisplay.size() - 1);

              if (objSubscript.equals("*"))
              {
                objSubscript = "";
              }

              sPropertyNameRendered = new StringBuffer().append(sPropertyNameRendered).append("(").append(objSubscript).append(")").toString();
            }

            aVariablePageTarget.putString("pyPropertyName", sPropertyNameRendered);

            // subReference keeps the first size minus prOrigRef.size() nodes. For a three-node
            // designation path matched by a one-node reference, the first two nodes form the
            // context that prefixes sFullRef.
            String sLoadContext = prVarDeisgRef.subReference(0, prVarDeisgRef.size() - prOrigRef.size()).toString();

            aVariablePageTarget.putString("pxFullNodeName", new StringBuffer().append(sLoadContext).append(sFullRef).toString());
            aVariablePageTarget.putString("pxUnmodifiedPath", sUnmodifiedRef);
          }
        }
      }
    }

    // Fallback for inputs only: the rule's referenced rules are resolved to decision rules on the
    // rule's own applies-to class and searched breadth-first. Each decision rule that gives no
    // match adds its own references to the queue, until a walking reference fits or the queue is
    // empty.
    if (!bFoundMatch && aIsInput)
    {
      List lstReferencedRules = aSource.getRuleReferences();

      if (lstReferencedRules != null && lstReferencedRules.size() > 0)
      {
        RuntimeDeclarativeClass rdcSource = DeclarativeCacheManager.getRuntimeClass(aThread, aSource.getAppliesTo());

        if (rdcSource != null)
        {
          ArrayList alProcessThese = new ArrayList(lstReferencedRules);

          while (!bFoundMatch && alProcessThese.size() != 0)
          {
            ReferencedRule rrEntry = (ReferencedRule) alProcessThese.remove(0);
            // A reference that resolves to no decision rule is dropped without queuing anything
            // further.
            DecisionRule drMatch = rdcSource.getDecisionRule(rrEntry.getObjClass(), rrEntry.getPurpose());

            if (drMatch != null)
            {
              List lstWatchRefs = drMatch.getWatchReferences();

              if (lstWatchRefs != null && lstWatchRefs.size() > 0)
              {
                // This loop checks the decision rule's watch references for a walking reference
                // that matches the variable path.
                for (int i = 0; i < lstWatchRefs.size() && !bFoundMatch; i++)
                {
                  ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);

                  if (itrEntry instanceof WalkingReference)
                  {
                    // The result of applying the subsequent collectors
                    // should be included in the output.

                    String sOrigRef = itrEntry.getRelativeQualifiedReference();
                    // Unlike the bound and flexible cases, matching here uses the relative
                    // qualified reference, and pxFullNodeName becomes the designation's leading
                    // nodes followed by that reference; pyPropertyName keeps the value
                    // createVariableNode set.
                    PropertyReference prOrigRef = PropertyReferencePool.get(sOrigRef, true);
                    PropertyReference prVarDeisgRef = aVarDesig.getPropertyPathReference();

                    if (prVarDeisgRef.endsWith(prOrigRef, false))
                    {
                      bFoundMatch = true;
                      aVariablePageTarget.putString("pxFullNodeName", new StringBuffer().append(prVarDeisgRef.subReference(0, prVarDeisgRef.size() - prOrigRef.size()).toString()).append(prOrigRef.toString()).toString());
                      aVariablePageTarget.putString("pxUnmodifiedPath", itrEntry.getUnmodifiedReference());
                    }
                  }
                }
              }

              if (!bFoundMatch)
              {
                List lstMoreRuleRefs = drMatch.getRuleReferences();

                if (lstMoreRuleRefs != null && lstMoreRuleRefs.size() > 0)
                {
                  alProcessThese.addAll(lstMoreRuleRefs);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds a rule node with the designation's key, its purpose as node name, and its page context.
   * It then copies the default expression and condition list from the rule instance opened from
   * the database. The rule's variables form the next layer: outputs in a forward trace, inputs in
   * a backward trace. Each becomes a variable node through createVariableNode and then gets path
   * details from this rule. A DatabaseException while opening the rule is rethrown as
   * ChainingException carrying the original message.
   */
  private static ClipboardPage createRuleNode(PRThreadImpl aThread, ChainingRuleDesignation aRule, boolean aIsForward, StringBuffer aNetworkSignature)
  {
    ClipboardPage cpRuleNode = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Rule", "");

    cpRuleNode.putString("pxRuleKey", aRule.getRuleKey());
    cpRuleNode.putString("pxNodeName", aRule.getRulePurpose());

    // Take page context directly from the original rule instead of
    // looking it up.

    String sPageContext = aRule.getPageContext();

    if (sPageContext != null)
    {
      cpRuleNode.putString("pxPageContext", sPageContext);
    }

    // An empty rule key skips the database open, so the node gets no expression or conditions.
    if (aRule.getRuleKey().length() > 0)
    {
      Database dbRef = aThread.getDatabase();
      ClipboardPage cpRuleDef = null;

      try
      {
        // A null result from open, without an exception, also leaves the expression and conditions
        // unset.
        cpRuleDef = dbRef.open(aRule.getRuleKey(), true);
      }
      catch (DatabaseException de)
      {
        throw new ChainingException(new StringBuffer().append("Unable to open: ").append(aRule.getRuleKey()).toString(), null, null, de.getMessage());
      }

      if (cpRuleDef != null)
      {
        // Get the expression value
        ClipboardPage cpTargetPage = cpRuleNode.getPage(".pyDefaultExpression");
        ClipboardPage cpSourcePage = cpRuleDef.getPage(".pyDefaultExpression");

        // Only pyExpression of the default expression page is copied, into the node's own
        // pyDefaultExpression page.
        cpTargetPage.put(cpSourcePage.getProperty(".pyExpression"));

        // Get the list of conditions.
        Iterator iterConditions = cpRuleDef.getProperty(".pyConditionList").iterator();
        ClipboardProperty propTarget = cpRuleNode.getProperty(".pyConditionList");

        while (iterConditions.hasNext())
        {
          cpSourcePage = ((ClipboardProperty) iterConditions.next()).getPageValue();

          // Each condition becomes a new page of the source entry's class that holds just pyWhen
          // and pyExpression.
          ClipboardPage cpConditionEntry = aThread.createPage(cpSourcePage.getClassName(), "");
          cpConditionEntry.put(cpSourcePage.getProperty("pyWhen"));
          cpConditionEntry.put(cpSourcePage.getProperty("pyExpression"));

          propTarget.add(cpConditionEntry);
        }
      }
    }

    if (aNetworkSignature != null)
    {
      // The rule key is appended after the page is filled but before its variables, so the
      // signature reads the rule key first and then its child variables.
      aNetworkSignature.append(cpRuleNode.getString("pxRuleKey"));
    }

    // Emit next layer.
    Set processedVarDesigs = new HashSet();

    // processedVarDesigs holds each designation's toString form, so a variable listed twice for
    // this rule gets one node. The set is local to this rule node, so the same variable can still
    // appear under other rules.
    if (aIsForward)
    {
      ListOfObject looOutputs = aRule.getOutputVariables();

      for (int i = 0; i < looOutputs.elementSize; i++)
      {
        SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) looOutputs.valueTable[i];

        String key = svdEntry.toString().intern();

        if (!processedVarDesigs.contains(key))
        {
          processedVarDesigs.add(key);
          // Passing false keeps createVariableNode from applying path details from its own first
          // rule. The details come instead from this rule just below, with aIsInput false in a
          // forward trace.
          ClipboardPage cpVarNode = createVariableNode(aThread, svdEntry, aIsForward, false, aNetworkSignature);

          // Apply path information. The source rule in this case
          // is actually the target.

          applyVariableNodePathInfo(aThread, cpVarNode, aRule.getSourceRule(), svdEntry, !aIsForward);
          cpRuleNode.getProperty("pxOutputNodes").add(cpVarNode);
        }
      }
    }
    else
    {
      // Do initial construction over a temporary list.
      ArrayList allInputVariables = new ArrayList();

      ListOfObject looInputs = aRule.getInputVariables();

      for (int i = 0; i < looInputs.elementSize; i++)
      {
        // Input variables go through two passes: the first drops designations whose terminal
        // property info is null or of page, page list or page group mode, and the second removes
        // duplicates. When the rule's class is unknown to the dictionary, the first pass drops
        // nothing.
        SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) looInputs.valueTable[i];

        // Since gathering all input variables (including those on embedded pages)
        // we must distiguish between the two. We want to exclude references to
        // page properties (as these are jsut the page in some shape or form) but
        // include references to their subsequent child properties.
        // e.g. If, a rule blah references .Page.Prop1.Prop2 we want to
        // mark Prop2 as an input but not Prop1 (since it is effectively the page itself)
        ClassInfo ciRuleClass = aThread.getDictionary().getClassInfo(aRule.getRuleClassName());

        // If we cannot resolve rule class (for some reason), then include
        // all variables in the list.
        if (ciRuleClass == null)
        {
          allInputVariables.add(svdEntry);
        }
        else
        {
          // A null info is also excluded, so an input whose path cannot be resolved on the rule's
          // class gets no node.
          ImmutablePropertyInfo ipi = ((ClassInfoImpl) ciRuleClass).getImmutableTerminalPropertyInfo(svdEntry.getPropertyPath(), true);

          // Exclude variable nodes that represent pages, pagelists as well as pagegroups.
          if (ipi == null || ipi.isModePageList() || ipi.isModePageGroup() || ipi.isModePage())
          {
            continue;
          }

          allInputVariables.add(svdEntry);
        }

      }

      // Add only distinct variable designations to the page list.
      Iterator iterVarDesigToProcess = allInputVariables.iterator();

      while (iterVarDesigToProcess.hasNext())
      {
        SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) iterVarDesigToProcess.next();

        String key = svdEntry.toString().intern();

        if (processedVarDesigs.contains(key))
        {
          continue;
        }

        processedVarDesigs.add(key);
        // Here aIsInput is true, so path details come from the rule's watch references or, failing
        // those, from the decision rules it references.
        ClipboardPage cpVarNode = createVariableNode(aThread, svdEntry, aIsForward, false, aNetworkSignature);

        // Apply path information.
        applyVariableNodePathInfo(aThread, cpVarNode, aRule.getSourceRule(), svdEntry, !aIsForward);
        cpRuleNode.getProperty("pxInputNodes").add(cpVarNode);
      }

    }

    return cpRuleNode;
  }

  /**
   * Returns the instance key of the expression rule that the runtime class of aDefinedOnClass
   * holds for aTargetProperty in aPageContextPath. It returns null when either the class or the
   * expression is not found.
   */
  public static String getExpressionKey(PRThreadImpl aThread, String aDefinedOnClass, String aTargetProperty, String aPageContextPath)
  {
    RuntimeDeclarativeClass rdcForClass = DeclarativeCacheManager.getRuntimeClass(aThread, aDefinedOnClass);

    if (rdcForClass == null)
    {
      return null;
    }

    ExpressionRule erMatch = rdcForClass.getExpression(aTargetProperty, aPageContextPath);

    if (erMatch != null)
    {
      return erMatch.getInsKey();
    }

    return null;
  }


  /**
   * Builds a property node describing the expression rule that sets aPropertyName on
   * aPropertyClass for a page tree rooted at aTopLevelClassName. It returns null when no rule
   * fits, no target reference is found, or the property definition lookup throws.
   */
  public static ClipboardPage getTrackingInfoForTargetProperty(PRThreadImpl aThread, String aTopLevelClassName, String aPropertyClass, String aPropertyName)
  {
    RuntimeDeclarativeClass rdcEntry = DeclarativeCacheManager.getRuntimeClass(aThread, aPropertyClass);

    if (rdcEntry == null)
    {
      return null;
    }

    List lstChangeRefs = rdcEntry.getChangeRefsForProperty(aThread, aPropertyName);

    ExpressionRule erBestMatch = null;
    AtomicChangeReference acrMatch = null;

    if (lstChangeRefs != null)
    {
      for (int i = 0; i < lstChangeRefs.size(); i++)
      {
        // Only change references of type "Will" count, and each one's rule is cast to
        // ExpressionRule.
        AtomicChangeReference acrEntry = (AtomicChangeReference) lstChangeRefs.get(i);

        // Only consider references for rules that will change the property.
        if (!acrEntry.getChangeType().equals("Will"))
        {
          continue;
        }

        // Check to see if this expression is defined on the class, or an ancestor class of the page.

        ExpressionRule erTargetRule = (ExpressionRule) acrEntry.getRule();

        // A rule with Bound context behavior wins outright when it applies to the top-level class
        // or an ancestor of it. Setting i to the list size ends the loop, so any earlier best
        // match is replaced and later candidates are not examined.
        if (erTargetRule.getContextBehavior().equals("Bound"))
        {
          ClassInfo ciAppliesTo = aThread.getDictionary().getClassInfo(erTargetRule.getAppliesTo());

          if (ciAppliesTo.getClassName().equals(aTopLevelClassName) || ciAppliesTo.isAncestorOf(aTopLevelClassName))
          {
            erBestMatch = erTargetRule;
            acrMatch = acrEntry;

            // By definition...the answer we want has to be defined on the top level class.

            // Done.
            i = lstChangeRefs.size();
          }
        }
        else
        {
          // Other rules must pass isCompatibleWithTopLevelPageClass. Among these, the longer
          // target property wins, and a tie goes to the later rule because the test uses <=; for
          // example, ".Total" (6 characters) loses to ".Order.Total" (12).
          if (!erTargetRule.isCompatibleWithTopLevelPageClass(aThread, aTopLevelClassName))
          {
            continue;
          }

          // We have a match. Prefer the candidate with the longer target property.

          if (erBestMatch == null)
          {
            erBestMatch = erTargetRule;
            acrMatch = acrEntry;
          }
          else if (erBestMatch.getTargetProperty().length() <= erTargetRule.getTargetProperty().length())
          {
            erBestMatch = erTargetRule;
            acrMatch = acrEntry;
          }
        }
      }
    }

    ClipboardPage cpTargetPropertyPage = null;

    ITrackableReference itrMatch = null;

    if (erBestMatch != null)
    {
      // The target reference is taken from the winning rule for the change reference that selected
      // it.
      itrMatch = erBestMatch.getTargetReference(acrMatch);
    }

    if (itrMatch != null)
    {
      cpTargetPropertyPage = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");

      cpTargetPropertyPage.putString("pyClassName", acrMatch.getChangeClass());
      cpTargetPropertyPage.putString("pyPropertyName", acrMatch.getChangeProperty());
      cpTargetPropertyPage.putString("pxNodeName", itrMatch.getOriginalReference());

      // Look up the property rule key.

      try
      {
        // The property definition is opened by object class, class name and property name, using
        // aPropertyClass while the node's pyClassName comes from the change reference. A missing
        // definition adds an "UnknownProperty" tab-separated message to the node; a database error
        // is logged and makes the method return null.
        HashStringMap hsmPropertyKeys = new HashStringMap();
        hsmPropertyKeys.putString("pxObjClass", "Rule-Obj-Property");
        hsmPropertyKeys.putString("pyClassName", aPropertyClass);
        hsmPropertyKeys.putString("pyPropertyName", acrMatch.getChangeProperty());

        ClipboardPage cpPropDef = aThread.getDatabase().open(hsmPropertyKeys, false);

        if (cpPropDef == null)
        {
          cpTargetPropertyPage.addMessage(new StringBuffer().append("UnknownProperty\t").append(aPropertyClass).append(".").append(acrMatch.getChangeProperty()).toString());
        }
        else
        {
          cpTargetPropertyPage.putString("pyLabel", cpPropDef.getString("pyLabel"));
          cpTargetPropertyPage.putString("pxRuleKey", cpPropDef.getString("pzInsKey"));
        }
      }
      catch (DatabaseException dbEx)
      {
        oLog.error(new StringBuffer().append("Error locating property definition: ").append(aPropertyClass).append(".").append(acrMatch.getChangeProperty()).toString(), dbEx);
        cpTargetPropertyPage = null;
      }
    }

    return cpTargetPropertyPage;
  }


  /**
   * Examines the network of aTopLevelClassName and counts the variable designations that at least
   * one rule uses (aTrackable true) or computes (aTrackable false); the count goes into
   * pxResultCount of aResultPage. When the network has no designation map, an "UnknownClass"
   * tab-separated message is added instead and no count is written.
   */
  public static void getPropertiesForExpressions(PRThreadImpl aThread, ClipboardPage aResultPage, String aTopLevelClassName, boolean aTrackable)
  {
    // Create a dummy page to help us pull up the network (the network needs an instance).

    ClipboardPage cpDummy = aThread.createPage(aTopLevelClassName, null);

    LegacyNetwork lnRef = DeclarativeCacheManager.getLegacyNetwork(aThread, 1, cpDummy);

    Map mapAllDesigs = lnRef.getVariableDesignations();

    if (mapAllDesigs == null)
    {
      aResultPage.addMessage(new StringBuffer().append("UnknownClass\t").append(aTopLevelClassName).toString());
    }
    else
    {
      // Filter those which have rules that use or compute them.

      ArrayList alTrackThese = new ArrayList();

      Iterator iterVarDesigs = mapAllDesigs.values().iterator();

      while (iterVarDesigs.hasNext())
      {
        SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) iterVarDesigs.next();

        if (aTrackable)
        {
          if (svdEntry.getRulesThatUse().size() > 0)
          {
            alTrackThese.add(svdEntry);
          }
        }
        else if (svdEntry.getRulesThatCompute().size() > 0)
        {
          alTrackThese.add(svdEntry);
        }
      }

      // Marshall the result

      for (int i = 0; i < alTrackThese.size(); i++)
      {
        SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) alTrackThese.get(i);

        // For each selected designation, a property page is built with its class, name and path,
        // plus the label and rule key from the property definition; lookup outcomes are handled as
        // in getTrackingInfoForTargetProperty.
        ClipboardPage cpPropertyEntry = aThread.createPage("Code-Pega-DeclarativeNetworkNode-Property", "");

        cpPropertyEntry.putString("pyClassName", svdEntry.getClassName());
        cpPropertyEntry.putString("pyPropertyName", svdEntry.getPropertyName());
        cpPropertyEntry.putString("pxNodeName", svdEntry.getPropertyPath());

        try
        {
          HashStringMap hsmPropertyKeys = new HashStringMap();
          hsmPropertyKeys.putString("pxObjClass", "Rule-Obj-Property");
          hsmPropertyKeys.putString("pyClassName", svdEntry.getClassName());
          hsmPropertyKeys.putString("pyPropertyName", svdEntry.getPropertyName());

          ClipboardPage cpPropDef = aThread.getDatabase().open(hsmPropertyKeys, false);

          if (cpPropDef == null)
          {
            cpPropertyEntry.addMessage(new StringBuffer().append("UnknownProperty\t").append(svdEntry.getClassName()).append(".").append(svdEntry.getPropertyName()).toString());
          }
          else
          {
            cpPropertyEntry.putString("pyLabel", cpPropDef.getString("pyLabel"));
            cpPropertyEntry.putString("pxRuleKey", cpPropDef.getString("pzInsKey"));
          }
        }
        catch (DatabaseException dbEx)
        {
          oLog.error(new StringBuffer().append("Error locating property definition: ").append(svdEntry.getClassName()).append(".").append(svdEntry.getPropertyName()).toString(), dbEx);
          cpPropertyEntry = null;
        }
      }

      ClipboardProperty propTotal = aResultPage.getProperty("pxResultCount");
      // The count is the number of filtered designations, whatever the property lookups returned.
      propTotal.setValue(alTrackThese.size());
    }
  }

  /**
   * Provides a description of the declarative network starting at the given property. The trace
   * data is encoded in the page passed in.
   *
   * @param aTracePage page that receives the trace data
   */

  public static void describeDeclarativeNetworks_Deprecated(PRThreadImpl aThread, ClipboardPage aTracePage, String aClassName, String aStartReference, boolean aForward)
  {
    // Unlike describeDeclarativeNetworks, this looks the designation up by exact path in the
    // network of aClassName alone and builds a single tree without a signature, stored under
    // pxStartNode. An unknown path adds an "UnknownProperty" message and returns before
    // pxDirection is written.
    if (!aStartReference.startsWith("."))
    {
      aStartReference = new StringBuffer().append(".").append(aStartReference).toString();
    }

    // Get the class network for the class in question.

    ClipboardPage cpDummyLookup = aThread.createPage(aClassName, null);

    LegacyNetwork lnSource = DeclarativeCacheManager.getLegacyNetwork(aThread, 1, cpDummyLookup);

    aTracePage.putString("pyClassName", aClassName);
    aTracePage.putString("pxCreateDateTime", aThread.getDateTimeUtils().getCurrentTimeStamp());

    SyncVariableDesignationImpl svdEntry = null;

    svdEntry = (SyncVariableDesignationImpl) lnSource.getVariableDesignation(aStartReference);

    if (svdEntry == null)
    {
      aTracePage.addMessage(new StringBuffer().append("UnknownProperty\t").append(aStartReference).toString());
      return;
    }

    aTracePage.putString("pxDirection", aForward ? "forward" : "backward");

    ClipboardPage cpStartNode = createVariableNode(aThread, svdEntry, aForward, true, null);

    // Finish up
    aTracePage.getProperty("pxStartNode").setValue(cpStartNode);
  }

  /**
   * Collects the cache descriptions that DeclarativeCacheManager lists into a new list; the three
   * accessors below pass their arguments straight through.
   */
  public static List listCaches()
  {
    ArrayList alResults = new ArrayList();
    DeclarativeCacheManager.listCaches(alResults);
    return alResults;
  }

  public static CacheDetail getCacheDetail(String aCacheKey)
  {
    return DeclarativeCacheManager.getCacheDetail(aCacheKey);
  }


  public static CacheClassDetail getCacheClassDetail(String aCacheKey, String aClassName)
  {
    return DeclarativeCacheManager.getCacheClassDetail(aCacheKey, aClassName);
  }


  public static BaseRule getRule(String aInsKey)
  {
    return DeclarativeCacheManager.getRule(aInsKey);
  }


  /**
   * Returns the instance key of the expression rule found by getExpressionRuleForTargetReference,
   * or null when none is found.
   */
  public static String getMatchingTargetInsKey(PRThreadImpl aThread, String aTopLevelPageClass, String aPropertyReference)
  {
    ExpressionRule erMatch = getExpressionRuleForTargetReference(aThread, aTopLevelPageClass, aPropertyReference);

    if (erMatch == null)
    {
      return null;
    }

    return erMatch.getInsKey();
  }


  /**
   * Splits aPropertyReference, starting from aTopLevelPageClass, into reference parts and takes
   * the leaf class and property of the last part. It returns the rule of the first "Will"
   * candidate whose target DeclarativeSupport.doesTargetMatchReference accepts for that page
   * class. A DatabaseException is logged and gives null, as does finding no match.
   */
  public static ExpressionRule getExpressionRuleForTargetReference(PRThreadImpl aThread, String aTopLevelPageClass, String aPropertyReference)
  {
    try
    {
      ReferenceEmitter reCollector = new ReferenceEmitter(null, aTopLevelPageClass, "", aTopLevelPageClass, aPropertyReference, null);

      List lstParts = reCollector.getReferenceParts();

      String sLeafClass = ((ReferencePart) lstParts.get(lstParts.size() - 1)).getLeafClass();
      // substring(1) drops the first character of the leaf property before the candidate lookup.
      String sLeafProp = ((ReferencePart) lstParts.get(lstParts.size() - 1)).getLeafProperty().substring(1);

      List lstRefs = ProcessingSupport.getPropertyCandidates(aThread, sLeafClass, sLeafProp);

      if (lstRefs != null)
      {
        for (int i = 0; i < lstRefs.size(); i++)
        {
          AtomicChangeReference acrEntry = (AtomicChangeReference) lstRefs.get(i);

          if (acrEntry.getChangeType().equals("Will") && DeclarativeSupport.doesTargetMatchReference(aThread, aTopLevelPageClass, aPropertyReference, acrEntry))
          {
            // Yes it does!
            return (ExpressionRule) acrEntry.getRule();
          }
        }
      }
    }
    catch (DatabaseException dbEx)
    {
      DescribeUtils.oLog.error("An error occurred while examining reference", dbEx);
    }

    return null;
  }
}
