package com.lanritec.belvarex.data.internal.rd.convert;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Converts between Report Content data models and clipboard pages.
 * <p>
 * <em>Usage</em> - Use {@code from} / {@code to} methods to convert between the two models.
 * </p>
 */
public class ModelConverter {
    /**
     * Registering the version string at class load records this module's revision; the field is
     * not read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion
                                                       .register("$Id: ModelConverter.java 88335 2014-05-02 06:08:57Z JaneDoe $");

    static final LogHelper oLog = new LogHelper(ModelConverter.class);

    /**
     * Converts a Report Content clipboard page to a Report content data model object.
     *
     * @param contentPage
     *            page to be converted.
     * @param thread
     *            the current requestor / thread.
     * @return the new Report content object.
     */
    public static ReportContent from(final ClipboardPage contentPage, final PRThread thread) {
        // The class-name check runs only when assertions are enabled; otherwise a page of any
        // class reaches the converter unchecked, and a null page throws NullPointerException here
        // only in that mode.
        assert contentPage.getClassName().equals("Embed-ReportContent");
        return ClipboardConverter.convert(contentPage, thread);
    }

    /**
     * Converts a Report content data model object to a new clipboard page.
     * Not supported; always throws {@link UnsupportedOperationException}.
     *
     * @param content
     *            the report content object to be converted.
     * @param thread
     *            the current requestor / thread.
     * @return the new clipboard page.
     */
    public static ClipboardPage to(final ReportContent content, final PRThread thread) {
        // Callers needing a page must use merge with an existing Embed-ReportContent page instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Merges changes in a Report Content data model object into an existing clipboard page.
     *
     * @param content
     *            the content to be merged
     * @param contentPage
     *            the existing clipboard page for the report content
     * @param thread
     *            the current requestor / thread.
     * @return the updated clipboard page.
     */
    public static ClipboardPage merge(final ReportContent content, final ClipboardPage contentPage, final PRThread thread) {
        // As in from, the Embed-ReportContent check applies only with assertions enabled, so
        // callers must pass the report content page itself.
        assert contentPage.getClassName().equals("Embed-ReportContent");
        return ReportContentMerger.merge(content, contentPage, thread);
    }
}
