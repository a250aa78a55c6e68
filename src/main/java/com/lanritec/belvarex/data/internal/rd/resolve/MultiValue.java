/*
 * Detects filter values that list several double-quoted items separated by commas and turns them
 * into multi-value runtime conditions on the filter. parse splits the text outside quotes at
 * commas and returns a sorted set of the unquoted items, or null when the value is not
 * multi-valued. resolve then picks a runtime operator from the filter's operation type and adds
 * one or more runtime values, registering each as a prepared value in the report content.
 * Comparison operators use one bound of the set, EQ and NEQ build IN and NOT IN lists, and the
 * pattern operators build LIKE or NOT LIKE values.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MultiValue {

  private static final String VERSION = ModuleVersion.register("$Id: MultiValue.java 189607 2016-04-27 11:37:07Z DevUser $"); //$NON-NLS-1$
  static final LogHelper oLog = new LogHelper(MultiValue.class);

  /**
   * Returns false without changing the filter when the value is not multi-valued, so the caller
   * can treat it as a single value instead.
   */
  public boolean resolve(String value, Filter filter, ReportContent content, boolean isJoin, PRThread thread) {
    SortedSet<String> filterValues = parse(value, filter.isCaseInsensitive());
    if (filterValues == null) {
      return false;
    }
    resolve(filterValues, filter, content, isJoin, thread);
    return true;
  }

  public SortedSet<String> parse(String value, boolean ignoreCase) {
    List<String> tokens = new ArrayList<String>();
    boolean inQuotes = false;
    int begin = 0;

    // A double quote toggles the in-quotes state, so commas inside quotes do not split. The last
    // character always closes the final token, even when it is a comma.
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '"') {
        inQuotes = !inQuotes;
      }

      if (i == value.length() - 1) {
        tokens.add(value.substring(begin).trim());
      } else if (value.charAt(i) == ',' && !inQuotes) {
        tokens.add(value.substring(begin, i).trim());
        begin = i + 1;
      }
    }

    SortedSet<String> processedTokens = new TreeSet<String>();

    //if there's only a single token, don't treat it as multivalue!! 
    //If the filter value is empty, there are no tokens. return null
    if (tokens.size() > 1) {
      // For example, "a","b,c" gives tokens "a" and "b,c", which become the set {a, b,c}. An
      // escaped quote inside an item becomes a plain quote, and with ignoreCase the items are
      // upper-cased, so "a" and "A" merge into one.
      for (String token : tokens) {
        if (token.startsWith("\"") && token.endsWith("\"")) {
          String escapedValue = token.substring(1,token.length() - 1).replace("\\\"","\"");
          escapedValue = ignoreCase ? escapedValue.toUpperCase() : escapedValue;
          processedTokens.add(escapedValue);
        } else {
          return null; //if any token doesn't have starting and ending quotes, it's not a valid multivaluestring
        }
      }
    } else {
      return null;
    }

    return processedTokens;
  }
  
  public SortedSet<String> parse(String value) {
    return parse(value, false);
  }

  private void resolve(SortedSet<String> filterValues, Filter filter, ReportContent content, boolean isJoin, PRThread thread) {
    // The runtime operator is set before values are added. ISNULL and ISNOTNULL add no values, and
    // any other operation type leaves the filter unchanged.
    switch (filter.getOperationType()) {
      case GT:
        filter.setRuntimeOperation(OperatorType.GT);
        // Uses the first element of the sorted set, the lowest in string order; LT and LTE below
        // use the last element instead.
        processScalar(filterValues, filter, true, content, thread);
        break;
      case GTE:
        filter.setRuntimeOperation(OperatorType.GTE);
        processScalar(filterValues, filter, true, content, thread);
        break;
      case LT:
        filter.setRuntimeOperation(OperatorType.LT);
        processScalar(filterValues, filter, false, content, thread);
        break;
      case LTE:
        filter.setRuntimeOperation(OperatorType.LTE);
        processScalar(filterValues, filter, false, content, thread);
        break;
      case EQ:
        filter.setRuntimeOperation(OperatorType.IN);
        processInList(filterValues, filter, content, isJoin, thread);
        break;
      case NEQ: {
        filter.setRuntimeOperation(OperatorType.NOTIN);
        // The empty string is removed from the set before NOT IN and NOT LIKE values are built; EQ
        // and the positive pattern operators keep it.
        filterValues.remove(""); //$NON-NLS-1$
        processInList(filterValues, filter, content, isJoin, thread);
        break;
      }
      case STARTSWITH:
        filter.setRuntimeOperation(OperatorType.LIKE);
        // The two flags decide where % wildcards are added: (false, true) for starts-with, (true,
        // false) for ends-with, (true, true) for contains, and none for LIKE.
        processSubFilters(filterValues, filter, false, true, content, isJoin);
        break;
      case NOTSTARTSWITH: {
        filter.setRuntimeOperation(OperatorType.NOTLIKE);
        filterValues.remove(""); //$NON-NLS-1$
        processSubFilters(filterValues, filter, false, true, content, isJoin);
        break;
      }
      case ENDSWITH:
        filter.setRuntimeOperation(OperatorType.LIKE);
        processSubFilters(filterValues, filter, true, false, content, isJoin);
        break;
      case NOTENDSWITH: {
        filter.setRuntimeOperation(OperatorType.NOTLIKE);
        filterValues.remove(""); //$NON-NLS-1$
        processSubFilters(filterValues, filter, true, false, content, isJoin);
        break;
      }
      case CONTAINS:
        filter.setRuntimeOperation(OperatorType.LIKE);
        processSubFilters(filterValues, filter, true, true, content, isJoin);
        break;
      case NOTCONTAINS: {
        filter.setRuntimeOperation(OperatorType.NOTLIKE);
        filterValues.remove(""); //$NON-NLS-1$
        processSubFilters(filterValues, filter, true, true, content, isJoin);
        break;
      }
      case LIKE:
        filter.setRuntimeOperation(OperatorType.LIKE);
        processSubFilters(filterValues, filter, false, false, content, isJoin);
        break;
      case ISNULL:
        filter.setRuntimeOperation(OperatorType.ISNULL);
        break;
      case ISNOTNULL:
        filter.setRuntimeOperation(OperatorType.ISNOTNULL);
        break;
      default:
        break;
    }
  }

  private void processScalar(SortedSet<String> filterValues, Filter filter, boolean first, ReportContent content, PRThread thread) {
    // Only one resolved value is added, so a GT filter with values {"a","c"} compares against "a".
    String preparedValue = first ? filterValues.first() : filterValues.last();
    Value value = ResolverUtils.resolveFilterValueForOpEqNeq(content, preparedValue, filter, thread);
    if (value != null) {
      filter.addRuntimeValue(value);
      PrepValUtils.addPreparedValue(value, content);
    }
  }

  private void processInList(SortedSet<String> filterValues, Filter filter, ReportContent content, boolean isJoin, PRThread thread) {
    for (String s : filterValues) {
      String preparedValue = filter.isCaseInsensitive() ? s.toUpperCase() : s;
      // A null result means no runtime value is added for this item by this method.
      Value value = ResolverUtils.resolveFilterValueForOpEqNeq(content, preparedValue, filter, thread);
      if (value != null) {
        filter.addRuntimeValue(value);
        PrepValUtils.addPreparedValue(value, content);
      } else {
        if (filter.getLeftOperand().getPropertyType() == PropertyType.DATE){
          // A date value is added by DateTimeValue, which sets the runtime operation to EQ or NEQ;
          // it is turned back into IN or NOTIN here.
          OperatorType runtimeOperation = filter.getRuntimeOperation() == OperatorType.EQ ?
              OperatorType.IN : OperatorType.NOTIN;
          filter.setRuntimeOperation(runtimeOperation);
        }
      }
    }
  }

  private void processSubFilters(SortedSet<String> filterValues, Filter filter, boolean prefix, boolean suffix, ReportContent content,
      boolean isJoin) {
    // For case-insensitive matching the column is upper-cased here and each value is upper-cased
    // below.
    if (filter.isCaseInsensitive()) {
      filter.getLeftOperand().setUpperCase(true);
    }
    Filter.SelectionField leftOperand = filter.getLeftOperand();

    for (String s : filterValues) {
      String preparedValue = s;
      char escape = 0; //no escape character unless wildcards need escaping
      // Literal _ and % in a value are escaped before any wildcard is added, so the added % still
      // acts as a wildcard. With escape character E, "a_b" for STARTSWITH becomes "aE_b%".
      if (!filter.ignoreEscapingWildCards() && ValidationUtils.containsWildcardCharacter(preparedValue,
          content.getBasicInfo().getDatabaseType())) {
        escape = CommonUtils.getEscapeCharacter(preparedValue);
        preparedValue = preparedValue.replace("_", escape + "_").replace("%", escape + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        // PostgreSQL also escapes backslashes; SQL Server escapes [ only when its extended
        // wildcards are set to be treated as literals.
        if (DatabaseType.POSTGRESQL == content.getBasicInfo().getDatabaseType()) {
          preparedValue = preparedValue.replace("\\", escape + "\\"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (DatabaseType.SQLSERVER == content.getBasicInfo().getDatabaseType()
            && ValidationUtils.treatSQLServerExtendedWildCardsAsliterals()) {
          preparedValue = preparedValue.replace("[", escape + "["); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      if (filter.isCaseInsensitive()) {
        preparedValue = preparedValue.toUpperCase();
      }
      if (prefix) {
        preparedValue = "%" + preparedValue; //$NON-NLS-1$
      }
      if (suffix) {
        preparedValue += "%"; //$NON-NLS-1$
      }

      // The escape character is passed along with the value, and zero means no escape character
      // was chosen.
      Value value = PrepValUtils.getAppropriateValue(preparedValue, content, leftOperand.getColumnType(), content.getBasicInfo()
          .getDatabaseType(), null, escape);
      filter.addRuntimeValue(value);
      PrepValUtils.addPreparedValue(value, content);
    }
  }

}
