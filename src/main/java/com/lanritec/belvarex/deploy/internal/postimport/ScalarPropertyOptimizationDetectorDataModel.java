/*
 * Declares the lookups the detector needs: classes mapped to a table, a property's casing as an
 * Optional, one storage type for a list of classes, and whether a table has a stream column.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Optional;

/**
 * Data access used by the scalar property optimization detector
 */
public interface ScalarPropertyOptimizationDetectorDataModel {

    public final static String VERSION = ModuleVersion.register("$Id:$");

    public List<String> getPegaClassesInTable(String tableOwner, String tableName, String stringClassName);

    public Optional<String> getPropertyCasingFromPegaClass(String stringClassName, String propertyName);

    public ClassStorageType getPegaClassStorageType(List<String> pegaClasses);

    public boolean hasStreamColumn(String tableName);
}
