package com.lanritec.belvarex.pub.presence;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Operator Type such as =,!=,IN,NOT IN,Contains and not Contains
 */
public enum OperationType
{
  /**
   * Each constant supplies two renderings of its right operand: a placeholder form for prepared
   * statements and a literal form with the value inlined.
   */
  EQUALS("=")
  {
    public String rhsFormat(String aRHS)
    {
      return "?";
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      // A null value stays null rather than becoming the text 'null'.
      return (aRHS == null ? null : "'" + escape(aRHS) + "'");
    }
  },
  NOT_EQUALS("!=")
  {
    public String rhsFormat(String aRHS)
    {
      return "?";
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      return (aRHS == null ? null : "'" + escape(aRHS) + "'");
    }
  },
  CONTAINS("LIKE")
  {
    public String rhsFormat(String aRHS)
    {
      return "?";
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      // The value is wrapped in % on both sides, so "ab" becomes '%ab%', a substring match; a null
      // value yields '%null%'.
      return new StringBuilder().append(SINGLEQUOTE).append(PERCENT).append(escape(aRHS)).append(PERCENT).append(SINGLEQUOTE).toString();
    }

    public String rhsValueForSqlQuery(String aRHS)
    {
      return new StringBuilder().append(PERCENT).append(aRHS).append(PERCENT).toString();
    }
  },
  NOT_CONTAINS("NOT LIKE")
  {
    public String rhsFormat(String aRHS)
    {
      return "?";
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      return new StringBuilder().append(SINGLEQUOTE).append(PERCENT).append(escape(aRHS)).append(PERCENT).append(SINGLEQUOTE).toString();
    }

    public String rhsValueForSqlQuery(String aRHS)
    {
      return new StringBuilder().append(PERCENT).append(aRHS).append(PERCENT).toString();
    }
  },
  IN("IN")
  {
    public String rhsFormat(String aRHS)
    {
      // Escaping happens before the split, so every value in the list has its quotes doubled.
      StringBuilder preparedQuery = formatINQuery(escape(aRHS), false);
      return preparedQuery.toString();
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      StringBuilder preparedQuery = formatINQuery(escape(aRHS), true);
      return preparedQuery.toString();
    }
  },
  NOT_IN("NOT IN")
  {
    public String rhsFormat(String aRHS)
    {
      StringBuilder preparedQuery = formatINQuery(escape(aRHS), false);
      return preparedQuery.toString();
    }

    public String rhsWithSubstitutedValue(String aRHS)
    {
      StringBuilder preparedQuery = formatINQuery(escape(aRHS), true);
      return preparedQuery.toString();
    }
  };

  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Co.";
  public static final String VERSION = ModuleVersion.register("$Id: OperationType.java 0 2019-10-10 14:59:55Z - $");

  /**
   * The SQL operator text, returned by getOperatorString.
   */
  String operation;

  public static final String SINGLEQUOTE = "'";
  public static final String PERCENT = "%";

  /**
   * @return right operand with prepared statement placeholder
   */
  public abstract String rhsFormat(String rhs);

  /**
   * @return right operand with the value substituted in
   */
  public abstract String rhsWithSubstitutedValue(String rhs);

  /**
   * @return the value to bind to the prepared statement's placeholder: the value itself (a list
   *         of values joined with "{}" for IN), or the LIKE pattern for the contains operators.
   *         Being bound as a parameter, it is not escaped.
   */
  public String rhsValueForSqlQuery(String rhs)
  {
    return rhs;
  }

  /**
   * Takes a string as input and returns the escaped string as output, i.e. every single quote is doubled:
   * Sample's will become Sample''s. Nothing else in the input is changed.
   * 
   * @param input
   *          the string to escape
   * @return escaped string, or null if the input is null
   */
  public String escape(String input)
  {
    if (input == null)
    {
      return null;
    }
    return input.replace("'", "''");
  }

  /**
   * Formats the in query.
   * 
   * @param aRHS
   *          the rhs
   * @param shouldSubstituteValues
   *          flag indicating whether values in IN clause need to be in quotes or not.
   * @return the string builder
   */
  StringBuilder formatINQuery(String aRHS, boolean shouldSubstituteValues)
  {
    // Values arrive joined with "{}", the same delimiter PresenceQueryClause uses, so the two must
    // stay in step.
    Splitter splitter = Splitter.on("{}");

    /*
     * first Split the input via {} and then add the quoted values or "?" to the preparedQuery.
     */
    Iterable<String> inQuery = splitter.split(aRHS);
    StringBuilder preparedQuery = new StringBuilder();
    preparedQuery.append("(");
    // "a{}b" yields ('a','b') when substituting, or (?,?) as placeholders; an empty input still
    // yields one item, ('') or (?).
    if (shouldSubstituteValues)
    {
      preparedQuery.append(Joiner.on(",").join(Iterables.transform(inQuery, new Function<String, String>(){
        @Override
        public String apply(String aInput)
        {
          return new StringBuilder(aInput.length() + 2).append(SINGLEQUOTE).append(aInput).append(SINGLEQUOTE).toString();
        }
      })));
    }
    else
    {
      preparedQuery.append(Joiner.on(",").join(Iterables.transform(inQuery, new Function<String, String>(){
        @Override
        public String apply(String aInput)
        {
          return "?";
        }
      })));
    }
    preparedQuery.append(")");

    return preparedQuery;
  }

  OperationType(String operation)
  {
    this.operation = operation;

  }

  public String getOperatorString()
  {
    return operation;
  }
}
