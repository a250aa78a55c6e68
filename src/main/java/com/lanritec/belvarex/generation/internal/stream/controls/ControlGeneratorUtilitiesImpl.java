/*
 * Implements IControlGenertorUtilities by passing each generateControl call to a new
 * ControlAssembly, built from the stored assembler and pyGenJava page and the vtableEnabled flag
 * of that call. The overload without a merged cell page passes null in its place. Only the two
 * final fields are kept between calls.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IControlGenertorUtilities;

public class ControlGeneratorUtilitiesImpl implements IControlGenertorUtilities {
    private static final String VERSION = ModuleVersion.register("$Id: $");

    protected final ClipboardPage pyGenJava;
    protected final AssemblyStreamSupport assembler;
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    public ControlGeneratorUtilitiesImpl(AssemblyStreamSupport assembler, ClipboardPage pyGenJava) {
        this.assembler = assembler;
        this.pyGenJava = pyGenJava;
    }
    @Override
    public void generateControl(ClipboardPage cellPage, StringBuffer aDocument, ClipboardPage controlPage, boolean bLocalize,boolean vtableEnabled) {
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
        // A new ControlAssembly per call lets vtableEnabled differ from call to call.
        new ControlAssembly(assembler, pyGenJava,vtableEnabled).generateControl(cellPage, null, aDocument, controlPage,
                bLocalize);

    }
    @Override
    public void generateControl(ClipboardPage cellPage, ClipboardPage mergedCellPage, StringBuffer aDocument, ClipboardPage controlPage, boolean bLocalize,boolean vtableEnabled) {
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
        new ControlAssembly(assembler, pyGenJava,vtableEnabled).generateControl(cellPage, mergedCellPage, aDocument, controlPage, bLocalize);
    }
}
