/*
 * Builds a SQL SELECT over the fact class of an IH configuration and returns it as a string. Each
 * dimension class that has at least one requested property is joined, and those properties are
 * selected; then every measurement, the outcome time and the fact ID are added. Each join matches
 * a fact column named after the dimension key to the dimension's pzID. The dimension's alias is
 * the text after the last hyphen of its class name. The query is rendered in the database dialect
 * that serves the fact class.
 */
package com.lanritec.decision.dsm.vbd;

import com.lanritec.decision.dsm.ih.IHConfig;
import com.lanritec.decision.dsm.util.PRDatabaseUtils;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClause;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;
import java.util.Set;

/**
 *
 *         The builder of SQL query to obtain VBD actuals.
 */
public final class ActualsQuery {

  public static final String COPYRIGHT =
      "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion
          .register("$Id: ActualsQuery.java 0 2019-10-10 14:59:40Z - $");

  /**
   * Upper bound on the length of a "dimension.property" alias; a longer alias is replaced by the
   * bare property name.
   */
  private static final int ALIAS_LENGTH_LIMIT = 30;

  /**
   * Creates a full SQL query to fetch all important actuals columns specified
   * in given IH configuration.
   * 
   * @param config
   *          IH configuration
   * 
   * @return full SQL query.
   */
  public static String fromIHConfiguration(IHConfig config) throws DatabaseException {

    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    SQLSelectQueryCreator sql =
        (SQLSelectQueryCreator) new SQLSelectQueryFactory()
            .createSQLSelectQuery();
    Map<String, String> dimensionClasses = config.getDimensionClasses();
    Map<String, Set<String>> dimensionProperties =
        config.getDimensionProperties();

    sql.addClass(config.getFactClass(), config.getFactAlias());

    // Numbers the extra literal columns added for long aliases, so they come out as $0, $1, and so
    // on in order.
    int longDimensionsCounter = 0;
    // One join clause object collects every dimension's join; it is handed to the query again
    // after each addition.
    JoinClauseImpl joinClause = JoinClauseImpl.getInstance();
    for (Map.Entry<String, String> entry : dimensionClasses.entrySet()) {
      Set<String> properties = dimensionProperties.get(entry.getKey());
      // A dimension with no properties, or with a null property set, gets no join and no columns.
      if (properties != null && !properties.isEmpty()) {

        // Example: "Data-Dim-Channel" gives "Channel". With no hyphen, lastIndexOf returns -1 and
        // substring(0) keeps the whole name.
        String dimension =
            entry.getValue().substring(
                entry.getValue().lastIndexOf('-') + 1 );
        JoinInfo joinInfo =
            new JoinInfoImpl(entry.getValue(), dimension, "JOIN");
        joinInfo.addJoinCondition(new FilterImpl("JoinFilter",
            new FieldInfoImpl(entry.getKey(), entry.getKey(), config
                .getFactAlias()), new FieldInfoImpl("pzID", "pzID", dimension),
            SQLConstants.FILTEROPERATORS.EQUAL));
        joinInfo.setFilterLogic("JoinFilter");
        ((JoinClause)joinClause).addJoinInfo(joinInfo);
        sql.setJoinClause((JoinClause)joinClause);

        for (String property : properties) {
          String alias = dimension + "." + property;
          // Example: "Channel" plus "." plus a 23-character property is 31 characters, which is
          // over 30. The alias falls back to the property, and the literal 'Channel' is first
          // added as column $0.
          if (alias.length() > ALIAS_LENGTH_LIMIT) {
            alias = property;
            sql.addField("'" +dimension +"'", "$" + longDimensionsCounter++, null);
          }

          sql.addField(property, alias, dimension);
        }
      }
    }

    for (String measurement : config.getMeasurements()) {
      sql.addField(measurement, measurement, config.getFactAlias());
    }

    // The fact's outcome time is exposed under the alias Timestamp.
    sql.addField("pxOutcomeTime", "Timestamp", config.getFactAlias());
    sql.addField("pxFactID", "pxFactID", config.getFactAlias());

    return sql.toStringForSQLCreatorObj(PRDatabaseUtils.getDialect(tools,config.getFactClass()),false);
  }

}
