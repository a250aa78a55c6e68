/*
 * Holds one condition of a presence query: an identifier, the attribute's category and name, an
 * operation and a single value string. The value is normalized when the clause is built, with null
 * becoming empty and text optionally lower-cased. A list of values is packed into one string
 * joined by IN_CLAUSE_DELMITER. The getters then expose the stored fields unchanged.
 */
package com.lanritec.belvarex.pub.presence;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class PresenceQueryClause
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PresenceQueryClause.class);

  public static final String STANDARD_CATEGORY = "Standard";
  /**
   * Separator between the values of a list clause; for example ["A", null, "b"] with lower-casing
   * on is stored as "a{}{}b".
   */
  public static final String IN_CLAUSE_DELMITER = "{}";

  Character queryClauseIdentifier;
  String categoryOfAttribute;
  String attributeName;
  OperationType operation;
  String attributeValue;

  PresenceQueryClause(Character aQueryClauseIdentifier, String aCategoryOfAttribute,
                      String aAttributeName, OperationType aOperation,
                      String aAttributeValue, boolean aToLower)
  {
    queryClauseIdentifier = aQueryClauseIdentifier;
    categoryOfAttribute = aCategoryOfAttribute;
    attributeName = aAttributeName;
    operation = aOperation;
    attributeValue = getAttributeValue(aToLower, aAttributeValue);
  }

  /**
   * Both constructors go through this method, so a stored value is never null: null maps to an
   * empty string before any lower-casing is considered.
   */
  private String getAttributeValue(boolean aToLower, String aAttributeValue)
  {
    if(aAttributeValue == null)
    {
      return "";
    }
    if (aToLower)
    {
      return aAttributeValue.toLowerCase();
    }
    return aAttributeValue;
  }

  PresenceQueryClause(Character aQueryClauseIdentifier,
                      String aCategoryOfAttribute, String aAttributeName,
                      OperationType aOperation, List<String> aAttributeValues, boolean aToLower)
  {
    queryClauseIdentifier = aQueryClauseIdentifier;
    categoryOfAttribute = aCategoryOfAttribute;
    attributeName = aAttributeName;
    operation = aOperation;
    attributeValue = formInQueryValue(aToLower, aAttributeValues);
  }

  /**
   * The list itself must not be null, since its iterator is taken directly, and an empty list
   * yields an empty string. Null elements are already turned into empty strings by
   * getAttributeValue, so useForNull never sees them.
   */
  private String formInQueryValue(boolean aToLower, List<String> aAttributeValues)
  {
    Joiner joiner = Joiner.on(IN_CLAUSE_DELMITER).useForNull("");
    return joiner
            .join(Iterators.transform(aAttributeValues.iterator(),
	    	      new Function<String, String>()
	    	      {
		              public String apply(String aAttributeValue)
		              {
			            return  getAttributeValue(aToLower, aAttributeValue);
		              }
                  }));
  }

  public String getAttributeCategory()
  {
    return categoryOfAttribute;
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
}
