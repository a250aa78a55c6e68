package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Controls behavior of Automap when JSON has null or default option cases.
 * @see ClipboardEntity
 *
 */
public enum EmptyMappingOption
{
   /**
    * The null value is mapped to JSON as null.
    */
   NULL("NULL"),
   /**
    * The JSON is skipped and properties are not mapped.
    */
   SKIP("SKIP"),
   /**
    * The default mode is applied, based on deserialization versus serialization.
    */
   DEFAULT("");

   private final String value;

   /**
    * Default constructor.
    *
    * @param aValue
    *           Set aValue as {@link #getValue() value}.
    */
   private EmptyMappingOption(String aValue)
   {
      // DEFAULT stores the empty string, so its value and toString() are both "".
      value = aValue;
   }

   /**
    * @return The string value of empty mapping option.
    */
   public String getValue()
   {
      return value;
   }

   @Override
   public String toString()
   {
      // toString returns the stored value, not the constant name, so DEFAULT prints as an empty
      // string.
      return getValue();
   }

   /**
    * Transforms the specified string to its corresponding enum.
    *
    * @param aOptionName
    *            The value to transform.
    * @return The enum corresponding to aOptionName.
    * @throws IllegalArgumentException
    *             If aOptionName is null or does not match any enum.
    */
   public static EmptyMappingOption toEnum(String aOptionName)
   {
       // A null argument is rejected so that equalsIgnoreCase below is never called on null.
       if(aOptionName == null)
    {
       throw new IllegalArgumentException("Null value specified, not an accepted value");
    }

    for(EmptyMappingOption lOption : EmptyMappingOption.values())
    {
       // The match ignores case, and an empty string matches DEFAULT because DEFAULT's value is
       // "".
       if(aOptionName.equalsIgnoreCase(lOption.getValue()))
       {
          return lOption;
       }
    }

    // Any other input, including blank text such as " ", fails here.
    throw new IllegalArgumentException("Specified value '" + aOptionName + "' is invalid");
   }

}
