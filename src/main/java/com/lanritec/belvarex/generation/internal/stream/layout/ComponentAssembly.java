/*
 * Helpers for emitting generated Java that fills a component's page. Each one writes to the stream
 * taken from the generation page's "pyFUAInstance" object. The section page, generation page and
 * thread API are kept for callers in the same package.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ComponentAssembly {

	private static final String VERSION = ModuleVersion
			.register("$Id: TemplateAssembly.java 206833 2016-08-04 12:32:45Z AlexMorgan $");
	private static final LogHelper oLog = new LogHelper(ComponentAssembly.class);
	ClipboardPage pg_thisSection;
	ClipboardPage pyGenJava;
	IAssemblyStreamSupport assembler;
	PublicAPI tools;

	public ComponentAssembly(ClipboardPage layoutPage, ClipboardPage pyGenJava) {

		this.pg_thisSection = layoutPage;
		this.pyGenJava = pyGenJava;
		if (pyGenJava != null) {
			assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		}

		PRThread thrHandle = ThreadContainer.get();
		tools = thrHandle.getPublicAPI();
	}
	
	/**
	 * Emits nothing for a null or empty value; otherwise the value is quoted as a string literal,
	 * so ("p","a","b") gives p.put("a","b");.
	 */
	void emitIfValueIsNotEmpty(String customPageName, String name, String value){
		if (value != null && !"".equals(value)) {
			assembler.emitln(customPageName+".put(\""+name+"\",\""+value+"\");");
		}
	}
	
	/**
	 * Same check, but the value goes in unquoted as a Java expression, so ("p","a","b") gives
	 * p.put("a",b); and b must exist in the generated code.
	 */
	void emitAsIfValueIsNotEmpty(String customPageName ,String name, String value){
		if (value != null && !"".equals(value)) {
			assembler.emitln(customPageName+".put(\""+name+"\","+value+");");
		}
	}
	
	void insertComponentPalceHolder() {
		assembler.emitln("pzAuto.getUIComponentRuntime().insertComponentPlaceholderPage();");
	}
}
