package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class ExcelSecurityUtils {
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: ExcelSecurityUtils.java 0 2019-10-10 14:59:45Z - $");

  /* if starts with @, =, -, + or '=', '+' html encoded unicode for '=', '+'
   unless it is a valid numeric value, has to be a string -
  Otherwise this is a vulnerability (CSV injection)
*/
  private static final Pattern excelVulnerabilitiesIfStartsWith = Pattern.compile("^(@|=|-|\\+|&#61;|&#43;)");

  public static String cleanValueOfVulnerabilities(String value) {
    // A prefix of @, =, -, + or an HTML-encoded = or + is escaped with a leading quote unless the
    // whole value is a number. For example, "-5" is kept, while "=SUM(A1)" becomes "'=SUM(A1)".
    if (excelVulnerabilitiesIfStartsWith.matcher(value).lookingAt() && !NumberUtils.isCreatable(value)) {
      return '\'' + value;
    }
    return value;
  }

}
