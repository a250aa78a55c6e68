/*
 * Pairs each standard presence attribute name with its storage column name and converts state
 * names into the numbers they are stored as.
 */
package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;

import java.util.Arrays;

public enum PresenceStandardAttributes
{
  OPERATOR_ID("operatorId", "pyOperatorId"),
  OPERATOR_NAME("operatorName", "pyOperatorName"),
  STATE("state", "pxState"),
  TENANT_HASH("tenantHash", "pzTenantId"),
  STATUS("status", "pyStatus"),
  LOGGED_IN_TIME("loggedInTime", "pxCreateDateTime");

  private String attributeName;
  private String columnName;

  PresenceStandardAttributes(String attributeName, String columnName)
  {
    this.attributeName = attributeName;
    this.columnName = columnName;
  }

  public String getName()
  {
    return attributeName;
  }

  public String getColumnName(){ return columnName; }

  /**
   * Matches on the attribute name, ignoring case, not on the constant name; no match, including a
   * null name, throws PresenceRuntimeException.
   */
  public static PresenceStandardAttributes getEnum(final String name)
  {
    return Arrays.stream(PresenceStandardAttributes.values())
            .filter(v -> v.getName().equalsIgnoreCase(name))
            .findAny().orElseThrow(PresenceRuntimeException::new);
  }

  /**
   * Only the column name pxState triggers conversion, so passing "state" returns the values
   * unchanged; a null or empty array is also returned as given.
   */
  public static String[] getValidValue(final String attributeName, final String... attributeValues)
  {
    // State values are stored by their numeric value
    if ("pxState".equals(attributeName)
                && attributeValues != null
                && attributeValues.length > 0)
    {
      // For example ["active", "Away"] becomes ["20", "10"]; an unknown state name throws from
      // State.getEnum.
      return Arrays.stream(attributeValues)
              .map(s -> String.valueOf(PresenceRecord.State.getEnum(s).getValue()))
              .toArray(String[]::new);
    }
    return attributeValues;
  }
}
