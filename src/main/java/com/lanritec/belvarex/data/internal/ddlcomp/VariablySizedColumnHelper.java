package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class which interrogates a {@link DDLWrapper} and determines if the DDL statement considers a variably sized column.
 */
public class VariablySizedColumnHelper {
  private static final String VERSION = ModuleVersion.register("$Id: AddColHelper.java 189926 2016-04-29 02:17:50Z RobinHale $");

  /**
   * Group 1 is everything before the last "(" size, used as the column key; group 2 is the
   * precision, an optional word such as a unit is skipped, and group 4 is the optional scale. For
   * example, "ALTER TABLE FOO ADD Bar DECIMAL(6, 1)" gives key "ALTER TABLE FOO ADD Bar DECIMAL",
   * precision 6 and scale 1.
   */
  private static final Pattern ADD_COL_PATTERN = Pattern.compile("(.*)\\(\\s*(\\d+)\\s*\\w*\\s*(,\\s*(\\d+))?\\s*\\).*", Pattern.DOTALL);

  private DDLWrapper wrapper;
  private String sizeIndependentRepresentation;
  private int precision;
  private int scale;

  public VariablySizedColumnHelper(DDLWrapper wrapper) {
    this.wrapper = wrapper;
    Matcher m = ADD_COL_PATTERN.matcher(wrapper.getStatement());
    if(m.matches()) {
      sizeIndependentRepresentation = m.group(1).trim();
      // Digits that overflow int throw NumberFormatException.
      precision = Integer.parseInt(m.group(2));
      scale = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
    } else {
      throw new IllegalArgumentException("DDL didn't contain a valid ALTER TABLE / ADD COLUMN statement with a variable size: "
          + wrapper.getStatement());
    }
  }

  public DDLWrapper getWrapper() {
    return this.wrapper;
  }

  public String getSizeIndependentRepresentation() {
    return this.sizeIndependentRepresentation;
  }

  public int getPrecision() {
    return this.precision;
  }

  public int getScale() {
    return this.scale;
  }

  /**
   * The relative "size" required to store this data type
   * @return an integer representing the relative "size" of this variable-sized column
   */
  public int getRelativeSize() {
    // This is integer digits only. DECIMAL(6,1) gives 5 and DECIMAL(5,1) gives 4, and
    // NVARCHAR(100) gives 100; DECIMAL(6,2) and DECIMAL(5,1) tie at 4.
    return precision - scale;
  }
}
