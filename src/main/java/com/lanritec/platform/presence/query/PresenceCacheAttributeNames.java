/*
 * Lists the standard presence attributes, each wrapping a PresenceStandardAttributes constant and
 * a flag for whether queries may filter on it. The name, the lookup and toString all defer to the
 * wrapped attribute's name, so the constant names themselves never reach callers.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;

/**
 * The standard attributes a presence record holds, by the names presence query clauses of the
 * "Standard" category use, and whether a query may filter on them. The log-in time is reported
 * with a record but is no query criterion.
 */
public enum PresenceCacheAttributeNames {
  OPERATOR_ID(PresenceStandardAttributes.OPERATOR_ID, true),
  OPERATOR_NAME(PresenceStandardAttributes.OPERATOR_NAME, true),
  STATE(PresenceStandardAttributes.STATE, true),
  TENANT_HASH(PresenceStandardAttributes.TENANT_HASH, true),
  STATUS(PresenceStandardAttributes.STATUS, true),
  /**
   * The only attribute flagged as not queriable.
   */
  LOGGED_IN_TIME(PresenceStandardAttributes.LOGGED_IN_TIME, false);

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PresenceStandardAttributes mAttribute;

  private final boolean mQueriable;

  PresenceCacheAttributeNames(PresenceStandardAttributes aAttribute, boolean aQueriable) {
    mAttribute = aAttribute;
    mQueriable = aQueriable;
  }

  public String getName() {
    return mAttribute.getName();
  }

  public boolean isQueriable() {
    return mQueriable;
  }

  /**
   * Matches the attribute name ignoring case.
   *
   * @return the attribute, or null for a name that is no standard attribute
   */
  public static PresenceCacheAttributeNames getEnum(String aName) {
    // Linear scan over all constants. A null name matches none, since equalsIgnoreCase(null) is
    // false, and so yields null.
    for (PresenceCacheAttributeNames value : values()) {
      if (value.getName().equalsIgnoreCase(aName)) {
        return value;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // Returns the attribute name rather than the constant name, so concatenation and logging show
    // the name that queries use.
    return getName();
  }
}
