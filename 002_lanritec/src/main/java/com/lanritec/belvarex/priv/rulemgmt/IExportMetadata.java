/*
 * Contract for collecting export metadata. It holds three sets, for non-versioned rules, product
 * dependencies and hotfix dependencies, plus one revalidate-and-save record, each read through a
 * getter and filled through an add method.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface IExportMetadata {

    public static final String VERSION = ModuleVersion.register ("$Id: IExportMetadata.java 0 2019-10-10 14:59:48Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2014  Example Corp.";
    
    Set<RuleMetadata> getNonVersionedRuleMetadata();
    Set<ProductMetadata> getProductDependencyMetadata();
    Set<HFixMetadata> getHFixDependencyMetadata();
    RevalidateAndSaveMetadata getRevalidateAndSaveMetadata();
    
    void addNonVersionedRuleMetadata(String aRuleType, String aInsName, String aRulesetName, String aInsKey);
    /**
     * Removal goes by instance key alone; ExportMetadataImpl matches entries against a probe
     * holding only that key.
     */
    void removeNonVersionedRuleMetadata(String aInsKey);
    void addProductDependencyMetadata(ProductMetadata productMetadata);
    void addHFixDependencyMetadata(HFixMetadata hfixMetadata);
    void addRevalidateAndSaveMetadata(RevalidateAndSaveMetadata revalidateAndSaveMetadata);
}
