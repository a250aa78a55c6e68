package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Provides a SQL based implementation for reading values from PVStream columns.
 * 
 * This implementation is SQL specific.
 */
public class SqlStreamAccessGenerator implements StreamAccessGenerator {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SqlStreamAccessGenerator.java 161649 2015-11-04 14:37:55Z dev_gamma $");

  static final LogHelper oLog = new LogHelper(SqlStreamAccessGenerator.class);

  /**
   * The schema is prefixed without quoting while the alias is quoted. The property name is written
   * with a leading dot inside a single-quoted literal.
   */
  @Override
  public String getSQL(final String alias, final String propertyName,
                       final PropertyType propertyType, final String schema, final boolean encrypted) {

    final String sModifiedAlias = StringUtils.quote(alias);

    // Encrypted fields always use the generic read function
    String function = "pr_read_from_stream";
    // Typed readers are chosen only for unencrypted INTEGER, DECIMAL or DOUBLE properties.
    if (!encrypted) {
      if (propertyType == PropertyType.INTEGER) {
        function = "pr_read_int_from_stream";
      }
      if (propertyType == PropertyType.DECIMAL || propertyType == PropertyType.DOUBLE) {
        function = "pr_read_decimal_from_stream";
      }
    }

    // Build the string expression; use the property column store
    final StringBuilder stream = new StringBuilder();
    stream.append(schema).append(".");
    stream.append(function);
    stream.append("('.").append(propertyName).append("', ").append(sModifiedAlias).append(
        ".pzInsKey, ");
    stream.append(sModifiedAlias).append(".pzPVStream)");
    return stream.toString();
  }
}
