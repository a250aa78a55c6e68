/*
 * Contract for adjusting a whole result set, given its name, the DataInstance holding it and a
 * StringMap of custom data.
 */
package com.lanritec.platform.search.saas.packaging;

import com.lanritec.belvarex.pub.util.StringMap;

public interface ResultSetPostprocessor {

  void postprocessResultSet(String resultSetName, DataInstance resultSet, StringMap customData);

}
