/*
 * Writes the column mappings of an ES resolved query into a query results page. Each call to
 * setMappingInResultsPage builds a new scope holding that page and query and asks it to set the
 * mappings. The scope's hooks number mappings from 1: group fields first, then aggregate fields
 * continuing the same count, while list fields keep a separate count that also starts at 1.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractMappingsUpdater;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.model.ProjectionField;

/**
 * Updates mappings in query results page if necessary
 *
 */
public class ESMappingsUpdater extends AbstractMappingsUpdater<ESLegacyResolvedQuery> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void setMappingInResultsPage(ClipboardPage resultsPage, ESLegacyResolvedQuery resolvedQuery) {
    new ESMappingsUpdaterScope(resultsPage, resolvedQuery).setMappingInResultPage();
  }

  protected class ESMappingsUpdaterScope extends AbstractMappingsUpdaterScope {

    ESMappingsUpdaterScope(ClipboardPage resultsPage, ESLegacyResolvedQuery resolvedQuery) {
      super(resultsPage, resolvedQuery);
    }

    @Override
    protected void updateMappingForGroupingAndAggregations(String className) {
      // Example: with two group fields and one aggregate field, the group fields get mapping
      // indexes 1 and 2 and the aggregate gets 3.
      int i = 1;
      for (ESGroupField groupField : getResolved().getESGroupFields()) {
        updateMappingForGroupOrListField(groupField, groupField.getField(), i++, className);
      }
      for (ESAggregateField f : getResolved().getESAggregateFields()) {
        updateMappingForAggregateField(f, i++, className);
      }
    }

    @Override
    protected void updateMappingForList(String className) {
      int i = 1;
      for (ESListField f : getResolved().getESListFields()) {
        updateMappingForGroupOrListField(f, f.getField(), i++, className);
      }
    }
    
    private void updateMappingForAggregateField(ESAggregateField esField, int i, String className) {
      // The column is the aggregate field's name, or the referenced property's name when the field
      // name is blank; the mapping's property name is then the field alias, and its class is the
      // class name passed in.
      String columnName = getColumnName(esField.getField().getName(), esField.getPropertyReference().getPropertyName());
      
      updateMappingInResultsPage(columnName, i, className);

      String mappingPrefix = buildMappingPrefix(i);
      updatePropertyName(mappingPrefix, getAlias(esField));
      updateClassName(mappingPrefix, className);
      updateGroupName(mappingPrefix, "");
    }

    private void updateMappingForGroupOrListField(ESField field, ProjectionField projectionField, int mappingIndex, String baseClassName) {
      
      // The projection field name is the column. The mapping's property and class names come from
      // the resolved property reference, while baseClassName is passed only to
      // updateMappingInResultsPage.
      updateMappingInResultsPage(projectionField.getName(), mappingIndex, baseClassName);
      
      String mappingPrefix = buildMappingPrefix(mappingIndex);
      updatePropertyName(field,  mappingPrefix);
      updateClassName(mappingPrefix, getClassNameForField(field));
      // Every mapping written by this scope gets an empty group name.
      updateGroupName(mappingPrefix, "");
    }

    private String getColumnName(String fieldName, String propertyName) {
      if (StringUtils.isBlank(fieldName)) {
        return propertyName;
      }
      return fieldName;
    }
    
    private void updatePropertyName(ESField field, String mappingPrefix) {
      String propName = getPropertyName(field);
      updatePropertyName(mappingPrefix, propName);
    }
    
    private String getPropertyName(ESField field) {
      return field.getPropertyReference().getPropertyName();
    }
    
    private String getAlias(ESField field) {
      return field.getAlias();
    }
    
    private String getClassNameForField(ESField field) {
      return field.getPropertyReference().getClassName();
    }
  }

}
