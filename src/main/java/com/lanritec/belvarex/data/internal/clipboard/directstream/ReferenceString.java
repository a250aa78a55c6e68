/*
 * Reusable cursor over a character array holding a dotted reference, yielding one element at a
 * time without creating strings. A caller passes the array and its used length to initialize, then
 * loops on hasNext() and next(). After each next() the element name and its optional parenthesised
 * subscript are described by offsets and lengths into the shared array, which hashCode, equals and
 * getSubscriptInInt read in place. The array is held, not copied, so it must not change while the
 * cursor walks it.
 */
package com.lanritec.belvarex.data.internal.clipboard.directstream;

public class ReferenceString {

   private char[] value;
   /**
    * Count of valid characters in value; scanning stops here rather than at the end of the array.
    */
   private int mOriginalLengh;

   /**
    * Index where the next call to next() starts scanning; reSetObjectForReuse leaves it untouched.
    */
   private int mPointer;
   private boolean mIsLast;
   
   private int mCurrentElementOffset;
   private int mCurrentElementLength;
   private boolean mHasSubscript;
   
   private int mHashCode;
   private int mSubscriptOffset;
   private int mSubscriptLength;
   private boolean mIsSymbolic;
   private boolean mIsIndex;


   /**
    * Wraps a known element span directly, without parsing, so its text can be hashed or compared.
    */
   public ReferenceString(char[] aRef, int aOffset, int aLength) {
       value = aRef;
       mCurrentElementOffset = aOffset;
       mCurrentElementLength = aLength;
   }
   
   public ReferenceString() {
     reSetObjectForReuse();
   }
   
   public void initialize(char[] aRef, int aLength){
     reSetObjectForReuse();
     value = aRef;
     mOriginalLengh = aLength;
   }
   
   public boolean hasNext() {
     return !mIsLast;
   }
   
   /**
    * Scans from the pointer to the next '.' or ')', counting name characters before '(' and
    * subscript characters after it. For "a(1).b" the first call gives name "a" with index
    * subscript "1" and stops just past ')'. The second call consumes only the '.' and yields an
    * empty element, for which isElementValid is false. The third call gives "b" and marks the
    * cursor last.
    */
   public void next(){
     reSetObjectForReuse();
     mCurrentElementOffset = mPointer;
     boolean isIndex =  true;
     char currentCharacter;
     for (int j = mPointer; j < mOriginalLengh; j++){
        mPointer++;
        currentCharacter = value[j];
        if (currentCharacter == '.' || currentCharacter == ')'){
          break;
        }else if(value[j] == '('){
          mHasSubscript = true;
          mSubscriptOffset = j + 1;
          // A subscript starting with '<' is symbolic, e.g. <append>
          if (j + 1 < mOriginalLengh && value[j + 1] == '<'){
             mIsSymbolic = true;
          }
        }else if(mHasSubscript){
          // This may be a subscript
          mSubscriptLength++;
          // A subscript counts as an index only if every character after '(' is a digit.
          if (isIndex &&!Character.isDigit(currentCharacter)){
            
            isIndex = false;
          }
        }else{
          mCurrentElementLength++;
        }
     }
     if (mPointer >= mOriginalLengh){
        mIsLast = true;
     }
     if(mHasSubscript){
       mIsIndex = isIndex;
     }
   }
   
   public void reSetObjectForReuse(){
     mCurrentElementOffset = 0;
     mCurrentElementLength = 0;

     mHashCode = 0;
     mSubscriptLength = 0;
     mSubscriptOffset = -1;
     mIsSymbolic = false;
     mIsIndex = false;
     
     mHasSubscript = false;
     mIsLast = false;
   }
   
   public boolean isElementValid(){
     return mCurrentElementLength > 0;
   }
   public boolean hasSubscript(){
     return mHasSubscript;
   }
   
   public boolean isIndex(){
     return mIsIndex;
   }
   
   public boolean isSymbolic(){
     return mIsSymbolic;
   }
   
   public int getOffset(boolean aIsSubscript){
     if (aIsSubscript){
       return mSubscriptOffset;
     }else{
       return mCurrentElementOffset;
     }
   }
   
   /**
    * The offset is absolute into the array, not relative to the element; pair it with getOffset.
    */
   public char charAt(int aOffset) {
      return value[aOffset];
  }
  
  /**
   * Uses the same formula as String.hashCode over the element characters, so it matches the hash
   * of the equal String. The result is cached until the next reset.
   */
  @Override
  public int hashCode() {
      int h = mHashCode;
      if (h == 0 && mCurrentElementLength > 0) {
          char val[] = value;
          int i = mCurrentElementOffset;
          int len = mCurrentElementLength;

          for (int c = 0;c < len;c++) {
              h = 31*h + val[i++];
          }
          mHashCode = h;
      }
      return h;
  }
  
  /**
   * String-style hash of the subscript text, recomputed on every call.
   */
  public int hashCodeForSubscript() {
      int h = 0;

      if (mSubscriptLength > 0) {
          char val[] = value;
          int i = mSubscriptOffset;
          int len = mSubscriptLength;

          for (int c = 0;c < len;c++) {
              h = 31*h + val[i++];
          }
          mHashCode = h;
      }
      return h;
  }
  
  public int length(boolean aIsSubscript) {
    if (aIsSubscript){
      return mSubscriptLength;
    }else{
      return mCurrentElementLength;
    }
  }
    public boolean equals(String aRef, boolean aIsSubscript) {
         return equals(aRef, aIsSubscript, false); 
    }
    
    public boolean equalsIgnoreCase(String aRef, boolean aIsSubscript) {
        return equals(aRef, aIsSubscript, true); 
   }
    
   /**
    * After a length check, compares the element or the subscript with aRef character by character.
    * In case-insensitive mode a pair matches if it agrees after upper-casing or after
    * lower-casing.
    */
   public boolean equals(String aRef, boolean aIsSubscript, boolean aIgnoreCase) {
       char ta[] = value;
       int len = mCurrentElementLength;
       int to = mCurrentElementOffset;
       
       if (aIsSubscript){
         to = mSubscriptOffset;
         len = mSubscriptLength;
       }
       char pa[] = aRef.toCharArray();
       if (pa.length != len) {
           return false;
       }
       int po = 0;

       while (len-- > 0) {
           char c1 = ta[to++];
           char c2 = pa[po++];
           if (c1 != c2) {
             if (aIgnoreCase == false){
               return false;
             }else{
               if (c1 != c2) {
                     c1 = Character.toUpperCase(c1);
                     c2 = Character.toUpperCase(c2);
                     if (c1 != c2) {
                         c1 = Character.toLowerCase(c1);
                         c2 = Character.toLowerCase(c2);
                         if (c1 != c2) {
                             return false;
                         }
                     }
                 }
             }
           }
      }
      return true;
   }
   
   /**
    * Parses the subscript as a signed decimal, accumulating negatively as Integer.parseInt does.
    * For "-12" the result goes to -1 and then -12 and is returned as is, while "34" builds -34 and
    * is negated to 34. A first character below '0' is taken as a sign and skipped.
    */
   public int getSubscriptInInt(){
     
	    int radix= 10;
	    int result = 0;
	    boolean negative = false;
	    int i = mSubscriptOffset;
        int len = mSubscriptLength;
	    int digit;

	    if (len > 0) {
	        char firstChar = value[i];
	        if (firstChar < '0') { // Possible leading "+" or "-"
	            if (firstChar == '-') {
	                negative = true;
	            }
	            i++;
	        }
	        while (i-mSubscriptOffset < len) {
	            // Accumulating negatively avoids surprises near MAX_VALUE
	            digit = Character.digit(value[i++],radix);
	            result *= radix;
	            result -= digit;
	        }
	    }
	    return (negative) ? result : -result;
   }
  
}
