package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Applied to trackable references such as
 * {@link AtomicChangeReference} and {@link RequiredRuleReference}.
 */
public interface ITrackableReference {

  /**
   * Each implementation is matched against AtomicChangeReference instances to decide whether its
   * rules must run after a change.
   */
  public static final String COPYRIGHT =
    "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: ITrackableReference.java,v 1.2 2007/04/30 16:07:27 devuser Exp $");

  /**
   * Compare this trackable reference to the input 
   * <code>AtomicChangeReference</code>, where we wish to know if the
   * change reference implies we should evaluate the reference's rules.
   * 
   * @param aNewChangeRef the already-initialized <code>AtomicChangeReference</code> 
   * to check.
   * @return <code>true</code> if the input <code>AtomicChangeReference</code> 
   * matches this reference, <code>false</code> o/w.
   * @see AtomicChangeReference#AtomicChangeReference
   */
  public boolean matches(AtomicChangeReference aNewChangeRef);
 
  /**
   * Determine whether auto chain matching should or should not be performed
   * for the input clipboard page.
   * 
   * @param aThread the currently-operating thread.
   * @param aNewClipboardPage the new clipboard page to be assessed.
   * @param aNewClipboardReference alternative property reference object
   * if the Clipboard Page being tested is new.
   */
  public boolean isAutoChainMatch(PRThreadImpl aThread, ClipboardPage aNewClipboardPage,
  PropertyReference aNewClipboardReference);
  
  /**
   * Obtain the forward chaining rules of this reference that match the
   * new or modified clipboard page.
   * 
   * @param aThread the currently-operating thread.
   * @param aNewClipboardPage the new clipboard page to be assessed.
   * @param aNewClipboardReference alternative property reference object
   * if the Clipboard Page being tested is new.
   */
  public List getMatchingForwardChaininingRules(PRThreadImpl aThread, ClipboardPage aNewClipboardPage,
    PropertyReference aNewClipboardReference);
  
  /**
   * Return the name of the last class specified in this trackable reference.
   * @return the class name.
   */
  public String getLeafChangeClass();
  
  /**
   * Return the name of the last property specified in this trackable reference.
   * @return the property name.
   */
  public String getLeafChangeProperty();
  
  /**
   * Obtain the change type for this trackable reference.
   * @return the type of change for this trackable reference.
   */
  public String getChangeType();
  
  /**
   * Retrieve all applicable rules.
   * @param aThread the currently active thread.
   * @param aSelectedPage the page against which rules will execute.
   * @param aPageRef the page reference against which rules will execute.
   * @return a <code>List</code> of the applicable rules.
   */
  public List getAllApplicableRules(PRThreadImpl aThread, ClipboardPage aSelectedPage,
    PropertyReference aPageRef);

  /**
   * Get the original reference for this trackable reference.
   * @return the original reference as a string.
   */
  public String getOriginalReference();

  /**
   * Get the string property reference for this trackable reference relative
   * to the GDC class.
   * @return the relative reference.
   */
  public String getRelativeQualifiedReference();
  
  /**
   * Obtain the <em>unmodified</em> string reference for this trackable
   * reference.
   * @return the unmodified string reference.
   */
  public String getUnmodifiedReference();
}
