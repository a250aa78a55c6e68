/*
 * Emits lines of generated Java that store custom CSS class names on a metadata page at runtime.
 * The constructor takes the output stream from the generation page's "pyFUAInstance" object and
 * the current thread's public API. generateCustomCSSClasses then reads the style settings from the
 * layout page and writes one call for each non-empty style.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class AssemblyHelper {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(AssemblyHelper.class);
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
	
	IAssemblyStreamSupport assembler;
	ClipboardPage pyGenJava;
	PublicAPI tools;

	public AssemblyHelper(ClipboardPage pyGenJava) {

		this.pyGenJava = pyGenJava;
		// The stream is set only when a generation page is given, and every emit below writes
		// through it.
		if (pyGenJava != null) {
			assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		}

		// The public API comes from the context bound to the calling thread, so the helper must be
		// built on a thread that has one.
		PRThread thrHandle = ThreadContainer.get();
		tools = thrHandle.getPublicAPI();
	}

	/**
	 * This method will generate properties for custom css classes.
	 * @param :
	 *            layoutPage
	 * @param :
	 *          metadataPageName
	 *@param :
	 *          methodName        
	 */
	public void generateCustomCSSClasses(ClipboardPage layoutPage, String metadataPageName,String methodName) {
		oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + layoutPage.getReference());
		String readWriteStyle = "",readOnlyStyle= "";
		// A null or empty method name falls back to "put".
		if(methodName ==null || "".equals(methodName)){
			methodName ="put";
		}
		// Only the exact string "true" turns on the custom classes; any other value emits nothing.
		if("true".equals(layoutPage.getProperty("pyDisplayAdvancedOptions").getStringValue())){
			readWriteStyle = layoutPage.getProperty("pyReadWriteStyle").getStringValue();
			readOnlyStyle = layoutPage.getProperty("pyReadOnlyStyle").getStringValue();
			// An empty style adds no line. For example, with page "metadataPage", method "put" and
			// read-write style "big" the output is metadataPage.put("rwclass", "big");.
			if (!"".equals(readWriteStyle)) {
				assembler.emitln(metadataPageName + "."+methodName+"(\"rwclass\", \"" + readWriteStyle + "\");");
			}
			if (!"".equals(readOnlyStyle)) {
				assembler.emitln(metadataPageName + "."+methodName+"(\"roclass\", \"" + readOnlyStyle + "\");");
			}
		}		
	}

}
