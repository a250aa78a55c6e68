/*
 * Implements the layout generator interface by passing each call to a new generator object built
 * from this instance's stream and generation page. Each call first logs the page reference to the
 * "SectionStreamAssembly" log. The thread API comes from the stream's own thread, not from the
 * thread container. The fields are protected so subclasses can share the same stream, page and
 * API.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ILayoutGenerator;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class LayoutGeneratorImpl implements ILayoutGenerator {

	private static final String VERSION = ModuleVersion
			.register("$Id: LayoutGeneratorImpl.java 203713 2016-07-15 09:32:11Z RobinLee $");
	private static final LogHelper oLog = new LogHelper(LayoutGeneratorImpl.class);
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

	protected final ClipboardPage pyGenJava;
	protected final AssemblyStreamSupport assembler;
	protected final PublicAPI tools;
	/**
	 * Starts as an empty list for each instance.
	 */
	protected List<String> ctPropRefs = null;

	public LayoutGeneratorImpl(AssemblyStreamSupport assembler, ClipboardPage pyGenJava) {
		this.assembler = assembler;
		this.pyGenJava = pyGenJava;
		this.tools = assembler.getThread().getPublicAPI();
		ctPropRefs = new ArrayList<String>();
	}

	/**
	 * @see com.lanritec.belvarex.pub.generator.ILayoutGenerator#generateDynamicLayout(com.lanritec.belvarex.pub.clipboard.ClipboardPage,
	 *      boolean, com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	@Override
	public void generateDynamicLayout(ClipboardPage aSectionPage, boolean bLocalize, ClipboardPage pyGenJava) {
		oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + aSectionPage.getReference());
		// A fresh generator is made per call, so no state carries over between layouts. This call
		// passes on the pyGenJava argument rather than the field.
		new DynamicLayoutGenerator(assembler, pyGenJava).generateDynamicLayout(aSectionPage, bLocalize, pyGenJava);
	}

	@Override
	public void generateCellTemplateMetaData(ClipboardPage pg_thisCell, int cellIndex, boolean bLocalize) {
		oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + pg_thisCell.getReference());
		// Unlike the dynamic layout path, this call uses the pyGenJava page stored at
		// construction.
		new DynamicLayoutCellTemplateMetaDataGeneratorImpl(assembler, pyGenJava).generateCellTemplateMetaData(
				pg_thisCell, cellIndex, bLocalize);
	}

}
