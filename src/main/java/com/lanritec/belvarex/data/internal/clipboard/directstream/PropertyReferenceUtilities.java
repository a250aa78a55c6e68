/*
 * Static helpers that take apart dotted property references such as "a.b(3)". They test whether a
 * name is atomic, an all-digit index or a symbolic token, strip or extract the trailing subscript,
 * and split off the last property. Methods that build a substring pass the original text and
 * character bounds to DirectStreamEnvironmentAdapter.addStringToPool instead of calling substring,
 * so those results come from that pool. The ReferenceString overloads delegate to flags computed
 * by ReferenceString.next(), and no state is kept between calls.
 */
package com.lanritec.belvarex.data.internal.clipboard.directstream;

public final class PropertyReferenceUtilities {

  private static final String COPYRIGHT =
  "Copyright (c) 2011  Example Corp.";
private static final String VERSION =
  "$Id: PropertyReferenceUtilities.java 95219 2014-06-25 11:06:16Z jdoe $";

   /**
    *  The characters that introduce entry reference handles (symbolic name prefix).
    */
   public static final char ENTRY_HANDLE_INTRODUCER = '$';

   /**
    * Symbolic subscript tokens; isSymbolic recognizes any of them by the leading '<' alone.
    */
   public static final String sSymbolicPrepend = "<prepend>";
   
   public static final String sSymbolicAppend = "<append>";
   public static final String sSymbolicLast = "<last>";
   public static final String sSymbolicInsert = "<insert>";
   public static final String sSymbolicCurrent = "<current>";
   public static final String sSymbolicDelete = "<delete>";
   
   /**
    * Returns the bare name with trailing spaces trimmed and one leading period dropped. It returns
    * null when the text is null or empty, has a period past position 0, is subscripted, or
    * contains the handle introducer, since such references are parsed elsewhere. For example ".abc
    * " gives "abc", "." gives null, and "abc" is returned as the same instance.
    */
   public static final String getNameIfAtomic(String aName) {
      int nNameLength;
      if ((aName == null) || ((nNameLength = aName.length()) == 0)) {
         return null;
      } else {
         // Hopefully with subscripts, periods won't occur in strings names
         // But just in case, I will check for subscripted names.
         int pos = aName.lastIndexOf(".");
         if ((pos > 0) || (aName.indexOf('(') != -1) || (aName.indexOf(ENTRY_HANDLE_INTRODUCER) != -1))  {
            // Deal with reference names elsewhere.
            return null;
         } else {
            // Atomic name.
            int startAt = (pos == -1) ? 0 : 1;
            int endAt = nNameLength;
            while ((endAt > startAt) && (aName.charAt(endAt-1) == ' ')) {
               --endAt;
            }
            if (startAt == 0 && endAt == nNameLength) {
               return aName;
            } else if (startAt == 1 && endAt == 1) {
               return null;
            } else {
               return aName.substring(startAt,endAt);
            }
         }
      }
   }

   /**
    * Drops the text from the last '(' onward when the reference ends in ')', so "a.b(3)" becomes
    * "a.b"; any other reference comes back unchanged.
    */
   public static final String removeSubscript(String aReference, DirectStreamEnvironmentAdapter aEnv) {
      if (aReference.length() == 0) {
         return "";
      }
      String returnString = aReference;
      if (aReference.charAt(aReference.length()-1) == ')') {
         int openParen = aReference.lastIndexOf('(');
         if (openParen >= 0) {
            returnString = aEnv.addStringToPool(aReference, 0,openParen);  
         }
      }
      return returnString;
   }
   
   /**
    * True only for a non-empty run of decimal digits, so a sign makes "-1" a non-index.
    */
   public static final boolean isIndex(String aString) {
      if (aString == null || aString.length() == 0){
         return false;
      }else{
      	for( int i = 0; i < aString.length();i++){
      		if ( !Character.isDigit((aString.charAt(i)))) {
      			return false;
      		}
      	}
      	return true;
      }
   }
   
   public static final boolean isIndex(ReferenceString aString) {
      return aString.isIndex();
   }

   public static final boolean isSymbolic(String aString){
   	if (aString == null || aString.length() == 0){
         return false;
      }else{
         if (aString.charAt(0) == '<')
            return true;
         return false;
      }
   }
  
   public static final boolean isSymbolic(ReferenceString aString){
      return aString.isSymbolic();
   }
  
   /**
    * Returns everything before the last period, but only when the reference has at least two
    * periods: "a.b.c" gives "a.b", while "a.b", "abc" and null give the empty string.
    */
   public static final String removeLastProperty(String aReference, DirectStreamEnvironmentAdapter aEnv) {
      if (aReference == null) {
         return "";
      }
      int lastPeriodPos = aReference.lastIndexOf('.');
      if (lastPeriodPos < 0) {
         return "";
      }
      if (aReference.lastIndexOf('.', (lastPeriodPos-1)) < 0) {
         return "";
      }
      
      return aEnv.addStringToPool(aReference, 0,lastPeriodPos);
   }
   
   /**
    * Finds the segment after the last period and returns it whole, cut at its '(' ("a.b(5)" gives
    * "b"), or as the text between its parentheses ("5"), depending on the flags. Trailing spaces
    * are trimmed in each case, and truncation wins when both flags are set.
    */
   public static final String getLastProperty(String aReference, boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty, DirectStreamEnvironmentAdapter aEnv) throws BadReferenceException {
      // Input string is a stream element, so elements of aReference are property names or embedded refs.
      // There's no indirection.
      if (aReference == null || aReference.length() == 0) {
         return "";
      }
       
      if (aTruncateSubscript == true) {
         // Cannot perform both.
         aReturnSubscriptAsProperty = false;
      }
      
      int startAt = aReference.lastIndexOf('.');
      if (startAt < 0 ) {
         startAt = 0;
      } else {
         startAt++;
      }
      int endAt = -1;
      if (aReturnSubscriptAsProperty) {
         int openParen = aReference.indexOf('(',startAt);
         if (openParen > 0) {
            startAt = openParen+1;
            int closeParen = aReference.indexOf(')', startAt);
            // An unclosed subscript is detected only in subscript-as-property mode; truncation
            // just cuts at the '('.
            if (closeParen < 0 ) {
               throw new BadReferenceException(aReference,"missing close paren for last subscript");
            }
            endAt = closeParen;
         }
      } 
      
      if (endAt < 0) {
         if (aTruncateSubscript) {
            endAt = aReference.indexOf('(', startAt);
         } 
         if (endAt < 0) {
            endAt = aReference.length();
         }
      }
      
      while ((endAt > startAt) && (aReference.charAt(endAt-1) == ' ')) {
         --endAt;
      }
      // The unmodified input is returned as is, without going through the pool.
      if (startAt == 0 && endAt == aReference.length()) {
         return aReference;
      } else {
         return aEnv.addStringToPool(aReference, startAt,endAt);
      }
   }
   
   /**
    * Ignores trailing spaces, then requires a closing ')' and returns the text after the last '('
    * up to it, so "a.b(12)  " gives "12". Returns null when there is no such subscript.
    */
   public static final String getSubscriptOfLastProperty(String aReference, DirectStreamEnvironmentAdapter aEnv) {
      int end = aReference.length()-1;
      while ((end >= 0) && (aReference.charAt(end) == ' ')) {
         --end;
      }
      if (aReference.charAt(end) != ')') {
         return null;
      }
      int start = aReference.lastIndexOf('(');
      if (start < 0) {
         return null;
      }
      start++;
      return aEnv.addStringToPool(aReference, start, end);
   }
   
   /**
    * Default form: the last property name without its subscript.
    */
   public static final String getLastProperty(String aReference, DirectStreamEnvironmentAdapter aEnv) throws BadReferenceException {
      return getLastProperty(aReference, true, false, aEnv);
   }
}
