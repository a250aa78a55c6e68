package com.lanritec.belvarex.data.internal.clipboard.mapping;

/**
 * Supported values for the property Append and Map To.
 * <p>
 * <li><b>MAP_TO_OBJECTS</b><br>
 * The embedded list(s) are treated as pageListGroups or arrayListGroups: the embedded lists are mapped as objects.</li>
 * <br>
 * <li><b>MAP_TO_SCALARS</b><br>
 * Each element in the embedded list is mapped to a scalar list (e.g., <code>pxResults(1).Scalar</code>)</li><br>
 * <li><b>MAP_TO_ARRAYS</b><br>
 * Each element in the embedded list is mapped to an array list (e.g., <code>pxResults(2,3).Array</code>)</li>
 * <br>
 * <li><b>MAP_TO_PAGEGROUP</b><br>
 * The embedded list is mapped to the given page group (e.g., <code>myMapToPageGroup("Element1","Element2")</code>)</li>
 *
 */
public enum AppendAndMapToOption {

   /** The embedded list(s) are treated as pageListGroups or arrayListGroups: the embedded lists are mapped as objects. */
   MAP_TO_OBJECTS(""),
   
   /** Each element in the embedded list is mapped to a scalar list (e.g., <code>pxResults(1).Scalar</code>) */
   MAP_TO_SCALARS("SCALARS"),
   
   /** Each element in the embedded list is mapped to an array list (e.g., <code>pxResults(2,3).Array</code>) */
   MAP_TO_ARRAYS("ARRAYS"),
   
   /** The embedded list is mapped to the given page group (e.g., <code>myMapToPageGroup("Element1","Element2")</code>) */
   MAP_TO_PAGEGROUP("PAGEGROUPS");

   private final String option;

   private AppendAndMapToOption(String option) {
      this.option = option;
   }

   public String getOption() {
      return option;
   }

   @Override
   public String toString() {
      return getOption();
   }

   /**
    * Matching ignores case. The empty string maps to MAP_TO_OBJECTS, and null or an unknown value
    * throws an exception.
    */
   public static AppendAndMapToOption toEnum(String value) {
      if (value == null) {
         throw new IllegalArgumentException("Null value specified, not an accepted value for this enum.");
      }

      for (AppendAndMapToOption option : AppendAndMapToOption.values()) {
         if (value.equalsIgnoreCase(option.getOption())) {
            return option;
         }
      }

      throw new IllegalArgumentException("Specified value '" + value + "' did not match any enum entry.");
   }

}
