package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Interface between various hooks driven on account of property changes and the internal transformation
 */

public interface ProcessingSupport
{
  /**
   * getPropertyCandidates and getAutoChainCandidates both return AtomicChangeReference lists,
   * while getUnqualifiedTriggers and getIndexDefinitionsForClass return raw lists that callers
   * have to cast.
   */
  static final String VERSION = ModuleVersion.register( "$Id: ProcessingSupport.java 28680 2012-06-04 11:39:03Z DevTwo $" );

  /**
   * Return candidates as Atomic property changes
   */
  List<AtomicChangeReference> getPropertyCandidates( IPRThread rContext, String instanceClassName, String propertyName );

  /**
   * Return the unqualified triggers for the given input.
   */
  List getUnqualifiedTriggers( IPRThread rContext, String inputName, String fromFieldValue );

  /**
   * Get the list of index definitions that need to be used on account of the change specified to the page
   * 
   * @param instanceClassName Class of the instance in question
   * @param change Change performed on the clipboard
   */
  List<IndexDefinition> getIndexDefinitionsForChange( IPRThread rContext, String instanceClassName, VariableChange change );

  /**
   * Get the list of index definitions that need to be used on account of the class specified
   * 
   */
  List getIndexDefinitionsForClass( IPRThread rContext, String instanceClassName );

  /**
   * Return candidates as Auto Chain candidates
   */
  List<AtomicChangeReference> getAutoChainCandidates( IPRThread rContext, String propClassName, String propName );

  /* Check for any declaratives in the context of the given class.
   * It only return true if it finds any declaratives in the given class.
   */
  boolean hasDeclaratives( IPRThread rContext, String propClassName );
}
