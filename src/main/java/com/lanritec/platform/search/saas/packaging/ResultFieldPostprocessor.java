/*
 * Contract for rewriting single field values of a result set: accepts checks a result set and
 * field name, and postprocessValue returns the new value.
 */
package com.lanritec.platform.search.saas.packaging;

public interface ResultFieldPostprocessor {

  boolean accepts(String resultSetName, String fieldName);

  String postprocessValue(String resultSetName, String fieldName, String value);

}
