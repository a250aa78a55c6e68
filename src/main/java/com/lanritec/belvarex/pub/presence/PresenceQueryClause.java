package com.lanritec.belvarex.pub.presence;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The class PresenceQueryClause.
 */
public class PresenceQueryClause
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Co.";
  public static final String VERSION = ModuleVersion.register("$Id: PresenceQueryClause.java 0 2019-10-10 14:59:55Z - $");

  private static final LogHelper oLog = new LogHelper(PresenceQueryClause.class);

  public static final String STANDARD_CATEGORY = "Standard";
  /**
   * Must match the splitter in OperationType.formatINQuery, or the values will not be recovered
   * from the joined string.
   */
  public static final String IN_CLAUSE_DELMITER = "{}";

  /* Member Variables */
  Character queryClauseIdentifier;
  String categoryOfAttribute;
  String attributeName;
  OperationType operation;
  String attributeValue;

  /**
   * Single-value form, used for equals and contains clauses; the value is stored in its final,
   * possibly lowercased, form.
   */
  PresenceQueryClause(Character aQueryClauseIdentifier, String aCategoryOfAttribute, String aAttributeName,
      OperationType aOperation, String aAttributeValue, boolean aToLower)
  {
    this.queryClauseIdentifier = aQueryClauseIdentifier;
    this.categoryOfAttribute = aCategoryOfAttribute;
    this.attributeName = aAttributeName;
    this.operation = aOperation;
    this.attributeValue = getAttributeValue(aToLower, aAttributeValue);
  }

  /**
   * @param aToLower
   *          whether to convert the value to lowercase
   * @param aAttributeValue
   *          the attribute value
   * @return the value, or an empty string for null
   */
  private String getAttributeValue(boolean aToLower, String aAttributeValue)
  {
    // Null becomes "", so EQUALS renders '' instead of null and CONTAINS renders '%%', which
    // matches any value.
    if(aAttributeValue == null)
    {
      return "";
    }
    return aToLower ? aAttributeValue.toLowerCase() : aAttributeValue;
  }

  /**
   * List form, used for IN clauses; the list is flattened into one delimited string.
   */
  PresenceQueryClause(Character aQueryClauseIdentifier, String aCategoryOfAttribute, String aAttributeName,
      OperationType aOperation, List<String> aAttributeValues, boolean aToLower)
  {
    this.queryClauseIdentifier = aQueryClauseIdentifier;
    this.categoryOfAttribute = aCategoryOfAttribute;
    this.attributeName = aAttributeName;
    this.operation = aOperation;
    this.attributeValue = formInQueryValue(aToLower, aAttributeValues);
  }

  /**
   * @param aToLower
   *          whether to convert the values to lowercase
   * @param aAttributeValues
   *          the attribute values
   * @return the values joined by the IN clause delimiter, with nulls as empty strings
   */
  private String formInQueryValue(final boolean aToLower, List<String> aAttributeValues)
  {
    // For example ["A", null, "B"] with lowercasing becomes "a{}{}b"; a value that itself contains
    // "{}" would be split apart later.
    Joiner joiner = Joiner.on(IN_CLAUSE_DELMITER).useForNull("");
    return joiner.join(Iterators.transform(aAttributeValues.iterator(), new Function<String, String>(){
      @Override
      public String apply(String aInput)
      {
        // Nulls pass through here and are turned into "" by the joiner.
        return aInput == null || !aToLower ? aInput : aInput.toLowerCase();
      }
    }));
  }

  public String getAttributeCategory()
  {
    return this.categoryOfAttribute;
  }
  
  public Character getQueryClauseIdentifier()
  {
    return queryClauseIdentifier;
  }

  public String getAttributeName()
  {
    return attributeName;
  }

  public OperationType getOperation()
  {
    return operation;
  }

  public String getAttributeValue()
  {
    return attributeValue;
  }

  /**
   * Factory methods; they reject null identifiers, categories and names, and lowercase values only
   * for the standard operatorId attribute.
   */
  public static class Builder
  {
    /**
     * Creates the in clause for query. Note: for standard "operatorId" attribute, the values are converted to lowercase.
     * 
     * @param queryClauseIdentifier
     *          the query clause identifier
     * @param categoryOfAttribute
     *          the category of attribute
     * @param attributeName
     *          the attribute name
     * @param attributeValues
     *          the attribute values
     * @param isNegationOfOperation
     *          the is negation of operation
     * @return the presence query clause
     */
    public static PresenceQueryClause createInClause(Character queryClauseIdentifier, String categoryOfAttribute,
        String attributeName, List<String> attributeValues, boolean isNegationOfOperation)
    {
      validateInputs(queryClauseIdentifier, categoryOfAttribute, attributeName);

      // An empty list is accepted and gives an IN list holding a single empty value.
      if (attributeValues == null)
      {
        throw new IllegalArgumentException("cannot pass null as value");
      }

      OperationType operation = null;
      if (isNegationOfOperation)
      {
        operation = OperationType.NOT_IN;
      }
      else
      {
        operation = OperationType.IN;
      }

      // if standard "operator" id is there, we will convert it to lowercase
      if(attributeName.equals(PresenceStandardAttributes.OPERATOR_ID.getName()))  
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValues, true);
      }
      else 
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValues, false);
      }
    }

    /**
     * Creates the equals clause.
     * 
     * @param queryClauseIdentifier
     *          the query clause identifier
     * @param categoryOfAttribute
     *          the category of attribute
     * @param attributeName
     *          the attribute name
     * @param attributeValue
     *          the attribute value
     * @param isNegationOfOperation
     *          the is negation of operation
     * @return the presence query clause
     */
    public static PresenceQueryClause createEqualsClause(Character queryClauseIdentifier, String categoryOfAttribute,
        String attributeName, String attributeValue, boolean isNegationOfOperation)
    {
      validateInputs(queryClauseIdentifier, categoryOfAttribute, attributeName);
      OperationType operation = null;

      if (isNegationOfOperation)
      {
        operation = OperationType.NOT_EQUALS;
      }
      else
      {
        operation = OperationType.EQUALS;
      }

      // if standard "operator" id is there, we will convert it to lowercase
      if(attributeName.equals(PresenceStandardAttributes.OPERATOR_ID.getName()))  
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValue, true);
      }
      else 
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValue, false);
      }
    }

    /**
     * Checked first, because the attributeName.equals calls below would otherwise throw a
     * NullPointerException.
     */
    private static void validateInputs(Character aQueryClauseIdentifier, String aCategoryOfAttribute,
        String aAttributeName)
    {
      if(aQueryClauseIdentifier == null || aCategoryOfAttribute == null || aAttributeName == null)
      {
        throw new IllegalArgumentException("cannot pass null as parameter");
      }
    }

    /**
     * Creates the contains clause.
     * 
     * @param queryClauseIdentifier
     *          the query clause identifier
     * @param categoryOfAttribute
     *          the category of attribute
     * @param attributeName
     *          the attribute name
     * @param attributeValue
     *          the attribute value
     * @param isNegationOfOperation
     *          the is negation of operation
     * @return the presence query clause
     */
    public static PresenceQueryClause createContainsClause(Character queryClauseIdentifier, String categoryOfAttribute,
        String attributeName, String attributeValue, boolean isNegationOfOperation)
    {
      validateInputs(queryClauseIdentifier, categoryOfAttribute, attributeName);
      OperationType operation = null;

      if (isNegationOfOperation)
      {
        operation = OperationType.NOT_CONTAINS;
      }
      else
      {
        operation = OperationType.CONTAINS;
      }

      // if standard "operator" id is there, we will convert it to lowercase
      if(attributeName.equals(PresenceStandardAttributes.OPERATOR_ID.getName()))  
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValue, true);
      }
      else 
      {
        return new PresenceQueryClause(queryClauseIdentifier, categoryOfAttribute, attributeName, operation, attributeValue, false);
      }
    }
  }

}
