/*
 * Adapts the static ModelConverter to the ModelConversionService interface, turning a clipboard
 * page into a ReportContent for the given thread; it holds no state and adds no checks of its own.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ModelConversionService;
import com.lanritec.belvarex.data.internal.rd.convert.ModelConverter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

class DefaultModelConversionService implements ModelConversionService {

    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    @Override
    public ReportContent from(final ClipboardPage content, final PRThread thread) {
        return ModelConverter.from(content, thread);
    }

}
