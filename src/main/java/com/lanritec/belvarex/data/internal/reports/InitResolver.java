package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * <p>
 * This class sets the baseTable prefix
 * </p>
 *
 */
public class InitResolver extends Resolver {
    private static final String VERSION = ModuleVersion.register("$Id: InitResolver.java 163643 2015-11-17 08:20:01Z jdoe $");

    public static InitResolver getInstance(Context context) {
        return new InitResolver();
    }

    @Override
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        // The prefix is set before leftover tag lists are removed, so each run starts without tags
        // from a previous resolution.
        setProperties(stepPage, paramPage);
        // Remove the tags pages from clipboard
        removeTags(stepPage, paramPage);
    }

    /**
     * This method sets the baseTable prefix property for non-subreport
     *
     * @param stepPage - local context (containing the step page)
     * @param paramPage - additional input parameters
     */
    private void setProperties(ClipboardPage stepPage, ParameterPage paramPage) {
        String isSubReport = stepPage.getString(".pyIsSubReport");
        if (!isSubReport.equalsIgnoreCase("true")) {
            // Only non-subreports get the fixed base table prefix, quoted to match other quoted
            // prefixes. Subreports keep their existing prefix.
            stepPage.putString(".pyBaseTablePrefix", "\"PC0\"");
        }
    }

    /**
     * This method remove all the tags pages from clipboard
     *
     * @param stepPage - local context (containing the step page)
     * @param paramPage - additional input parameters
     */
    private void removeTags(ClipboardPage stepPage, ParameterPage paramPage) {
        // Each tag list is removed only if it is present, so a page without tags is left
        // unchanged.
        ClipboardProperty property = stepPage
            .getIfPresent(".pyFields.pyOrderByTagsForAggregates");
        if (property != null)
            property.removeFromClipboard();

        property = stepPage.getIfPresent(".pyFields.pyOrderByTagsForList");
        if (property != null)
            property.removeFromClipboard();

        property = stepPage.getIfPresent(".pyFields.pzOuterQueryListFields");
        if (property != null)
            property.removeFromClipboard();

        property = stepPage.getIfPresent(".pyFields.pyGroupByTagsForAggregates");
        if (property != null)
            property.removeFromClipboard();

        property = stepPage.getIfPresent(".pyFields.pyPartitionByTags");
        if (property != null)
            property.removeFromClipboard();

        // Remove the pyReportLinkPropInfo page from the clipboard
        property = stepPage.getIfPresent(".pySource.pyReportLinkPropInfo");
        if (property != null)
            property.removeFromClipboard();
    }
}
