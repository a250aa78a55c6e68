package com.lanritec.belvarex.engine.infengine.cbi;

import java.util.List;

/**
 * An <code>ICacheClassDetails</code> implementation provides access to the
 * cached declarative details for a class.
 */
public interface ICacheClassDetails
{

	/**
	 * Return the associated class name.
	 * @return the class name associated with this details instance.
	 */
  public String getClassName();
  
	/**
	 * Determine the total number of rule entries associated with this
	 * ICacheClassDetails impl.
	 * @return the number of rule entries associated, or <tt>0</tt> for
	 * no rule entries.
	 */
  public int getRuleCount();
  
	/**
	 * Determine the total number of properties being watched by this
	 * ICacheClassDetails impl.
	 * @return the number of entries associated, or <tt>0</tt> for
	 * no watched properties.
	 */
  public int getPropertyCount();
  
	/**
	 * Determine the total number of required rule entries associated with
	 * this ICacheClassDetails impl.
	 * @return the number of entries associated, or <tt>0</tt> for
	 * no required rule entries.
	 */
  public int getRequiredRulesCount();
  
	/**
	 * Return a list of the rule keys defined for this ICacheClassDetails impl.
	 * @return the list; empty list if no rule keys present.
	 */
  public List getRuleKeys();
  
	/**
	 * Return a list of the properties being watched by this set of details
	 * @return the list; empty list if no properties being watched
	 */
  public List getWatchedProperties();
  
	/**
	 * Return a list of rule keys that are associated with the input watched property
	 * @return the list; empty list if no rules for this property.
	 */
  public List getRulesForWatchedProperty(String aPropertyName);
  
	/**
	 * Return a list of required rule entries registered for this class, instances
	 * of {@link RequiredRuleReference RequiredRuleReferences}.
	 * @return the list; empty list if no required rule entries present
	 */
  public List getRequiredRules();
}
