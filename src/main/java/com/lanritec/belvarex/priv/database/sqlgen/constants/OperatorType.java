/*
 * Lists the comparison operators that generated SQL can use, each holding its exact SQL text;
 * asString hands that text out and enumOf maps text back to a constant.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

/**
 * The operator of a filter at run time, as it is written into the generated SQL: asString gives
 * the SQL text that stands between the column and its value(s).
 */
public enum OperatorType {
  EQ("="), NEQ("!="), GT(">"), GTE(">="), LT("<"), LTE("<="),
  LIKE("LIKE"), NOTLIKE("NOT LIKE"), IN("IN"), NOTIN("NOT IN"),
  BETWEEN("BETWEEN"), NOTBETWEEN("NOT BETWEEN"), ISNULL("IS NULL"), ISNOTNULL("IS NOT NULL"),
  EXISTS("EXISTS"), NOTEXISTS("NOT EXISTS"), ISTRUE("IS TRUE"), ISFALSE("IS FALSE");

  private final String type;

  OperatorType(String type) {
    this.type = type;
  }

  public String asString() {
    return type;
  }

  /**
   * Matches the SQL text, not the constant name, ignoring case: "NOT IN" gives NOTIN. Unknown text
   * throws IllegalArgumentException.
   */
  public static OperatorType enumOf(String operatorType) {
    // A linear scan of all constants with no trimming, so " IN " with spaces throws; null matches
    // nothing and throws too, since equalsIgnoreCase(null) is false.
    for (OperatorType o : values()) {
      if (o.type.equalsIgnoreCase(operatorType)) {
        return o;
      }
    }
    throw new IllegalArgumentException("Invalid operator type: " + operatorType);
  }
}
