/*
 * Holds the comparison operators a listing condition can use, each paired with the text form it is
 * written and parsed as.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A condition for a property to use when listing. This condition typically 
 * corresponds to a condition in a report or a query.
 * 
 * @see ListSpecification#addCondition(ListCondition)
 * 
 */
public interface ListCondition {
  static final String VERSION = ModuleVersion.register("$Id: ListCondition.java 48810 2013-03-12 18:09:46Z MorganPike $");

  public static enum Operator {
    EQUALS("="), LESS_THAN("<"), LESS_THAN_OR_EQUAL_TO("<="), LESS_THAN_OR_EQUAL_TO_OR_NULL("<=?"), LESS_THAN_OR_EQUAL_TO_OR_STARTS_WITH("<=+"), 
    GREATER_THAN(">"), GREATER_THAN_OR_EQUAL_TO(">="), LIKE("like"), NOT_LIKE("notLike"), IN("in"), EMPTY("empty"), NOT_EQUAL("<>");
     
    private String mTextRepresentation;
    
    private static Map<String, Operator> gOperationMap;
    
    private Operator(String aTextRepresentation) {
      mTextRepresentation = aTextRepresentation;
    }
    
    /**
     * The lookup map is built on the first call and reused afterwards. Unknown text gets null
     * rather than an exception, so callers must check the result.
     */
    public static Operator parse(String aOperation) {
      if(gOperationMap == null) { 
          gOperationMap = new HashMap<>();
          EnumSet<Operator> theSet = EnumSet.allOf(Operator.class);
          for(Operator op : theSet) { 
              // The map is keyed by toString, which returns the text form, so parse("<=?") gives
              // LESS_THAN_OR_EQUAL_TO_OR_NULL but parse("EQUALS") gives null.
              gOperationMap.put(op.toString(), op);
          }
      }
        
      return gOperationMap.get(aOperation);
    }
    
    @Override
    public String toString() {
        return mTextRepresentation;
    }
  
  };
}
