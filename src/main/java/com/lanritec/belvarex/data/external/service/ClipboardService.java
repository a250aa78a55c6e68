package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Resolves property and parameter references in report expressions against the requestor's
 * clipboard.
 */
public interface ClipboardService {
    /**
     * Parses an expression, such as the SubReport.Link and ParentLink, resolves
     * the property and parameter references it contains and returns the result
     * of the parsing.
     *
     * @param value
     *            the expression to parse
     * @param thread
     *            the thread
     * @param rule
     *            the report content
     *
     * @return a String value of the modified expression.
     */
    public String resolvePropertyReference(String value, PRThread thread,
                    ReportContent rule);

    /**
     * This method will return the value of the parameter based on the type of
     * the parameter.
     *
     * @param paramRef
     *            the parameter reference
     * @param paramPages
     *            the parameters for this Filter(s).
     * @param parameterPage
     *            the parameter page
     *
     * @return the string value of the parameter.
     */
    public String resolveParameterReference(String paramRef, Iterable<? extends Parameter> paramPages,
                    ParameterPage parameterPage);
}
