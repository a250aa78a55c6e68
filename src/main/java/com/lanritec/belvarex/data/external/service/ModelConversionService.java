/*
 * Declares one conversion that produces a ReportContent from a ClipboardPage and a PRThread,
 * reached through ResolutionServices.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public interface ModelConversionService {
    ReportContent from(ClipboardPage rulePage, PRThread thread);
}
