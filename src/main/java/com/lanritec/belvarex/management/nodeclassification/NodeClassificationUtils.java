package com.lanritec.belvarex.management.nodeclassification;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Interface to initialize utility methods for node classification.
 */
public interface NodeClassificationUtils {

  /**
   * Operations used to tie agents to node types through dynamic access list pages.
   */
  String VERSION = ModuleVersion.register("$Id$");

  /**
   * Populates the agent and activity names based on rulesetname and ruleset version.
   *
   * @param aActiveThread                    Current active thread.
   * @param aExistingAssociatedAgentsPropRef is of existing associated agents.
   * @throws DatabaseException
   */
  void populateAgentAndRulesetNames(PRThread aActiveThread, ClipboardProperty aExistingAssociatedAgentsPropRef) throws
          DatabaseException;

  /**
   * Adds new node type-name-agent associations for the selected agents to the dynamic access list
   * page.
   *
   * @param aActiveThread                    Current active thread.
   * @param aExistingAssociatedAgentsPropRef is of existing associated agents.
   * @throws DatabaseException
   */
  void addNodeTypeAssociationsForAgents(PRThread aActiveThread,
                                        ClipboardProperty aExistingAssociatedAgentsPropRef)
          throws DatabaseException;

  /**
   * Creates the dynamic access list page for the given node type name.
   *
   * @param aActiveThread Current active thread.
   * @param aDAListPage   Dynamic access list page object.
   * @param aNodeTypeName Node type name.
   * @return Dynamic access list page object.
   */
  ClipboardPage createDAQForNodeType(PRThread aActiveThread, ClipboardPage aDAListPage,
                                     String aNodeTypeName);

  /**
   * Associates all the given agents to nodetype in a new daq page.
   *
   * @param aActiveThread    Current active thread.
   * @param aClipboardPage   clipboard page object.
   * @param aPropertyRef     is agents associated or not.
   * @param existingNodeType is existing nodetype or not.
   * @return DA list clipboard page.
   */
  ClipboardPage associateAgentToNodeType(PRThread aActiveThread, ClipboardPage aClipboardPage,
                                         String aPropertyRef, String existingNodeType);
}
