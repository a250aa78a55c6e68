/*
 * Compares two values given as strings under an operator given as a string. It branches on a data
 * type name: text and date values compare case-insensitively after unquoting, numbers compare as
 * doubles after commas are removed, and booleans allow only equality tests. An unknown data type
 * or operator, or a number that cannot be parsed, gives false and no exception. invoke adapts the
 * positional argument array to the static method and boxes its result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class EvaluateComparison_080101__6468360043590048596 extends
    pega_rules_decision implements Function {
    private static final LogHelper oLog = new LogHelper(pega_rules_decision.class);

    
    public Object invoke(Object[] aArgs) throws Exception {
        boolean pzReturnValue = false;
        pzReturnValue = EvaluateComparison08_01_01((String) aArgs[0], (String) aArgs[1], (String) aArgs[2], ( String ) aArgs[3]);
        // The primitive result is boxed so that it can be returned through the Object-typed
        // interface.
        return pzReturnValue ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public final static boolean  EvaluateComparison08_01_01(String lefthand, String operator, String righthand, String dataType)
    {
      // dataType is matched without regard to case and must not be null, since a method is called
      // on it. Dates take the same path as text, so they compare as strings, not as points in
      // time.
      if (dataType.equalsIgnoreCase("String") || dataType.equalsIgnoreCase("date")) {
        lefthand = pega_rules_default.unquote(lefthand);
        righthand = pega_rules_default.unquote(righthand);

        // The text order comes from compareToIgnoreCase: "apple" < "Banana" is true because case
        // is folded before the letters are compared.
        if (operator.equals("<")) {
          if (lefthand.compareToIgnoreCase(righthand) < 0) return true;
          return false;
        }

        if (operator.equals("<=")) {
          if  (lefthand.compareToIgnoreCase(righthand) <= 0) return true;
          return false;
        }

        if (operator.equals("=") || operator.equals("==")) {
          // Strings of different lengths are never equal, and strings of equal length match when
          // their characters agree without regard to case.
          if (lefthand.length() != righthand.length()) return false;
          if  (lefthand.compareToIgnoreCase(righthand) == 0) return true;
          return false;
        }

        if (operator.equals(">")) {
          if (lefthand.compareToIgnoreCase(righthand) > 0) return true;
          return false;
        }

        if (operator.equals(">=")) {
          if (lefthand.compareToIgnoreCase(righthand) >= 0) return true;
          return false;
        }

        // "!=", "<>" and "^=" are three spellings of the same not-equal test, and this holds in
        // every branch.
        if (operator.equals("!=") || operator.equals("<>") || operator.equals("^=")) {
          if (lefthand.compareToIgnoreCase(righthand) != 0) return true;
          return false;
        }

        // An unrecognised operator gives false here instead of an error.
        return false;
      }
      else if (dataType.equalsIgnoreCase("number")) {
        // Commas are stripped before parsing, so "1,000" > "999.5" compares 1000.0 with 999.5 and
        // returns true.
        lefthand = pega_rules_string.replaceAll(lefthand, ",", "");
        righthand = pega_rules_string.replaceAll(righthand, ",", "");
        double lefthandNum;
        double righthandNum;
        try {
          lefthandNum = Double.parseDouble(lefthand);
          righthandNum = Double.parseDouble(righthand);
        }
        catch (NumberFormatException E) {
          return false;
        }

        if (operator.equals("<")) {
          if (lefthandNum < righthandNum) return true;
          return false;
        }

        if (operator.equals("<=")) {
          if (lefthandNum <= righthandNum) return true;
          return false;
        }

          if (operator.equals("=") || operator.equals("==")) {
          // Exact double equality: values such as 0.1+0.2 and 0.3 written out in full can parse to
          // different doubles and compare unequal.
          if (lefthandNum == righthandNum) return true;
          return false;
        }

        if (operator.equals(">")) {
          if (lefthandNum > righthandNum) return true;
          return false;
        }

        if (operator.equals(">=")) {
          if (lefthandNum >= righthandNum) return true;
          return false;
        }

        if (operator.equals("!=") || operator.equals("<>") || operator.equals("^=")) {
          if (lefthandNum != righthandNum) return true;
          return false;
        }

        return false;
      }
      else if (dataType.equalsIgnoreCase("boolean")) {
        // new Boolean(s) is true only for "true" in any case, and any other text is false, so
        // "yes" = "no" returns true.
        boolean lefthandBool = new Boolean(lefthand).booleanValue();
        boolean righthandBool = new Boolean(righthand).booleanValue();

        // Only equality and inequality are handled for booleans; an ordering operator such as "<"
        // falls through to false.
        if (operator.equals("=") || operator.equals("==")) {
          if (lefthandBool == righthandBool) return true;
          return false;
        }

        if (operator.equals("!=") || operator.equals("<>") || operator.equals("^=")) {
          if (lefthandBool != righthandBool) return true;
          return false;
        }

        return false;
      }

      // A data type other than string, date, number or boolean always gives false.
      return false;
    }

    private final static String[] pzMetadataString = {"EvaluateComparison", "RULE-UTILITY-FUNCTION DECISION EVALUATECOMPARISON #20180713T131434.669 GMT", "08-01-01", "20180713T131434.669 GMT", "Pega-RULES", "Final"};

    public final String [] pzGetMetaData ()
    {
        // Returns the same static array on every call.
        return pzMetadataString;
    }

    public static String [] getRuleSetForUnqualifiedVersion ()
    {
        // Returns a new array made from the entries at index 4 and index 2.
        return new String [] { pzMetadataString [4], pzMetadataString [2] };
    }


}
