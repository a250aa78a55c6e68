/*
 * Adds String getters for the fields of a virtual table entry to the checksum accessor, which in
 * turn adds to the row accessor that supplies next() and the tenant id.
 * VirtualTableDataAccessObject.runCustomQuery hands instances of this type to a ResultCollector,
 * so a collector reads entries through these getters. Every getter declares Exception, so a caller
 * must handle a failure on each single read.
 */
package com.lanritec.platform.executionengine.vtable.dao;

@Deprecated
public interface VirtualTableCacheDataAccessor extends VirtualTableChecksumDataAccessor {
    String getRuleSetName() throws Exception;

    String getRuleSetVersion() throws Exception;

    String getInstanceClass() throws Exception;

    String getObjectClass() throws Exception;

    String getAvailability() throws Exception;

    String getStartDate() throws Exception;

    String getEndDate() throws Exception;

    String getCircumstanceType() throws Exception;

    String getCircumstanceProperty() throws Exception;

    String getCircumstanceValue() throws Exception;

    String getCircumstanceDateProperty() throws Exception;

    String getCircumstanceDateValue() throws Exception;

    String getHidesCircumstancedRules() throws Exception;

    String getBaseDateCircumstanceSort() throws Exception;

    String getAspect() throws Exception;

    String getJavaPackage() throws Exception;

    String getJavaClassName() throws Exception;

    String getMode() throws Exception;

    String getTarget() throws Exception;

    String getPageContextClass() throws Exception;

    String getPageContext() throws Exception;

    String getInsId() throws Exception;

    String getPageContextBehavior() throws Exception;
}
