package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Operations on a property reference. These are also considered candidate source references in the property registry.
 * Viewed as a reference to context, these show you in which page context you might encounter that particular property
 * being changed.
 */

public interface AtomicChangeReference
{

  /**
   * The VERSION string is registered with ModuleVersion when the interface is initialized, so the
   * constant exists for that registration side effect rather than for callers to read.
   */
  static final String VERSION = ModuleVersion.register( "$Id: AtomicChangeReference.java 162559 2015-11-10 09:37:54Z DevOne $" );


  /**
   * Answer back the backing rule we are used in
   */
  BaseRule getRule();

  /**
   * Get a list of rules that qualify as matches in a forward chaining context.
   * @param rContext Current thread
   * @param page Current context page
   * @param changeContext Context of the change
   */
  List getMatchingForwardChainingRules(IPRThread rContext, ClipboardPage page, PropertyReference.I changeContext);

  /**
   * Check we hit an auto change/chain at this point
   * @param rContext Current thread
   * @param page Primary page
   * @param changeContext Context of the change
   */
  boolean validateAsAutoChainMatch(IPRThread rContext, ClipboardPage page, PropertyReference.I changeContext);

  /**
   * Check whether the given auto chain target is a final target in the context of the current page.
   */
  boolean validateAsExpressionTarget(IPRThread ownerThread, ClipboardPage page, PropertyReference.I wr);

  /**
   * Look back from current reference to see if we run into an expression target here. Return true if so.
   */
  boolean lookForExpressionTargetAtReference(IPRThread ownerThread, String origClassName, PropertyReference.I wr);

  /**
   * Get the mode used in this expression.
   */
  char getBackwardChainingInvocationMode();

  /** 
   * Get the change type of this reference
   */
  String getChangeType();

  /**
   * Return the initial base context for the changeContext reference for application of this rule
   */
  PropertyReference.I getBaseContext( PropertyReference.I wr );

  /**
   * Return true iff this reference applies ONLY in the case of add/delete of a page list element or page element, and
   * it is thus necessary to verify that the base context targeted by the reference *is* a page list member or a page.
   */
  boolean appliesOnlyToListOrPageElementAddsAndDels();

}
