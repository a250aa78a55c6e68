/*
 * Immutable view of three strings read once from a pxMetaData page by from(). The primary source
 * values come from the nested pxPrimarySource page. toString joins them as class.rule.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * The job meta data of a run's work object (its pxMetaData page): the state the run was in before its current one
 * and the primary source the run reads.
 */
public final class MetaData {

    private final String previousState;
    private final String primarySourceClass;
    private final String primarySourceRuleName;

    private MetaData(String previousState, String primarySourceClass, String primarySourceRuleName) {
        this.previousState = previousState;
        this.primarySourceClass = primarySourceClass;
        this.primarySourceRuleName = primarySourceRuleName;
    }

    public static MetaData from(ClipboardPage metaDataPage) {
        // The primary source values use dotted paths into the nested pxPrimarySource page. All
        // three are read with getStringIfPresent, so an absent property does not stop the build.
        return new MetaData(metaDataPage.getStringIfPresent("pxPreviousState"),
                metaDataPage.getStringIfPresent(".pxPrimarySource.pyAppliesTo"),
                metaDataPage.getStringIfPresent(".pxPrimarySource.pyRuleName"));
    }

    public String getPreviousState() {
        return previousState;
    }

    public String getPrimarySourceClass() {
        return primarySourceClass;
    }

    public String getPrimarySourceRuleName() {
        return primarySourceRuleName;
    }

    @Override
    public String toString() {
        // For example a class Data-Customer with a rule Ingest prints as
        // primarySource=Data-Customer.Ingest; a null part prints as null because of string
        // concatenation.
        return MoreObjects.toStringHelper(this).add("previousState", previousState)
                .add("primarySource", primarySourceClass + "." + primarySourceRuleName).toString();
    }
}
