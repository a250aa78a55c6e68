package com.lanritec.belvarex.pub.presence;

/**
 * This enum lists the attribute names of the standard/default attribute category defined in Presence service.
 */
public enum PresenceStandardAttributes
{
  /**
   * The operatorId name is compared by PresenceQueryClause.Builder to decide whether values are
   * lowercased.
   */
  OPERATOR_ID("operatorId"), OPERATOR_NAME("operatorName"), STATE("state"), STATUS("status"), GEO_LOCATION("geoLocation");

  private String attributeName;

  PresenceStandardAttributes(String aAttributeName)
  {
    this.attributeName = aAttributeName;
  }

  /**
   * Returns the attribute name.
   * 
   * @return: the name of the standard attribute
   */
  public String getName()
  {
    return this.attributeName;
  }
}
