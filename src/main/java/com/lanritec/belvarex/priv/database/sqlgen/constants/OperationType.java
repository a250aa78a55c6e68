/*
 * Comparison operations a filter can name, each with display text used for lookup. enumOf turns
 * display text into a constant, and getRuntimePrefixSuffixAndOperation turns a constant into an
 * OperatorType plus wildcard text to place around the compared value. Pattern operations such as
 * StartsWith thereby become OperatorType LIKE or NOTLIKE.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum OperationType
{
  EQ("="), NEQ("!="), GT(">"), GTE(">="), LT("<"), LTE("<="), LIKE("Like"), NOTLIKE("Not Like"), ISNULL("IS NULL"), ISNOTNULL(
      "IS NOT NULL"), STARTSWITH("StartsWith"), NOTSTARTSWITH("NotStartsWith"), ENDSWITH("EndsWith"), NOTENDSWITH(
      "NotEndsWith"), CONTAINS("Contains"), NOTCONTAINS("NotContain"), ISTRUE("IsTrue"), ISFALSE("IsFalse");

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: OperationType.java 0 2019-10-10 14:59:42Z - $");

  private final String type;

  OperationType(String type)
  {
    this.type = type;
  }

  public String asString()
  {
    return type;
  }

  
  /**
   * Matches display text case-insensitively, not constant names: "=" and "not like" resolve, but
   * "EQ" throws IllegalArgumentException, and NOTCONTAINS needs "NotContain". A null argument
   * matches nothing and also throws.
   */
  public static OperationType enumOf(String operationType)
  {
	for (OperationType o : OperationType.values()) 
	{
		if (o.type.equalsIgnoreCase(operationType))
		{
			return o;
		}
	}
    throw new IllegalArgumentException("Invalid operation type: " + operationType);
  }
  
  
  /**
   * Returns a three-element array with the OperatorType at index 0, the prefix at 1 and the suffix
   * at 2, so callers cast by position. CONTAINS gives {LIKE, "%", "%"}, turning abc into %abc%;
   * non-pattern operations leave both strings empty.
   */
  public Object[] getRuntimePrefixSuffixAndOperation()
  {
    String prefix = "";
    String suffix = "";
    OperatorType runtimeType = null;
    switch (this)
    {
      case STARTSWITH :
        runtimeType = OperatorType.LIKE;
        suffix = "%";
        break;
      case NOTSTARTSWITH :
        runtimeType = OperatorType.NOTLIKE;
        suffix = "%";
        break;
      case ENDSWITH :
        runtimeType = OperatorType.LIKE;
        prefix = "%";
        break;
      case NOTENDSWITH :
        runtimeType = OperatorType.NOTLIKE;
        prefix = "%";
        break;
      case CONTAINS :
        runtimeType = OperatorType.LIKE;
        prefix = "%";
        suffix = "%";
        break;
      case NOTCONTAINS :
        runtimeType = OperatorType.NOTLIKE;
        prefix = "%";
        suffix = "%";
        break;
      case LIKE :
        runtimeType = OperatorType.LIKE;
        break;
      case NOTLIKE :
        runtimeType = OperatorType.NOTLIKE;
        break;
      case ISNULL :
        runtimeType = OperatorType.ISNULL;
        break;
      case ISNOTNULL :
        runtimeType = OperatorType.ISNOTNULL;
        break;
      case EQ :
        runtimeType = OperatorType.EQ;
        break;
      case NEQ :
        runtimeType = OperatorType.NEQ;
        break;
      case GT :
        runtimeType = OperatorType.GT;
        break;
      case GTE :
        runtimeType = OperatorType.GTE;
        break;
      case LT :
        runtimeType = OperatorType.LT;
        break;
      case LTE :
        runtimeType = OperatorType.LTE;
        break;
      case ISTRUE :
        runtimeType = OperatorType.ISTRUE;
        break;
      case ISFALSE :
        runtimeType = OperatorType.ISFALSE;
        break;
      // Every current constant has its own case, so this branch applies only to a constant added
      // without one.
      default :
        // no matching operation, falling back to equality.
        runtimeType = OperatorType.EQ;
        break;
    }
    return new Object[] {runtimeType, prefix, suffix};
  }
}
