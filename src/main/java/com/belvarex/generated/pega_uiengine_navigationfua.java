package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine NAVIGATIONFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_navigationfua {
private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"NAVIGATIONFUA",
	"pega_uiengine_navigationfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("navigationMethodAbsent--(PublicAPI,ClipboardPage)",
			"navigationMethodAbsent",
			"navigationMethodAbsent",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodAbsent_080101_3714503937271021027", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodAccess--(PublicAPI,ClipboardPage)",
			"navigationMethodAccess",
			"navigationMethodAccess",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodAccess_080101_8425401456657920042", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodCall--(PublicAPI,ClipboardPage)",
			"navigationMethodCall",
			"navigationMethodCall",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodCall_080101__6981443780148011697", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodFinish--(PublicAPI,ClipboardPage)",
			"navigationMethodFinish",
			"navigationMethodFinish",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodFinish_080101_8465407543593641238", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodHeader--(PublicAPI,ClipboardPage)",
			"navigationMethodHeader",
			"navigationMethodHeader",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.navigationMethodHeader_080301__2199897774026843328", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetRuntimePageReference--(String)",
			"pzGetRuntimePageReference",
			"pzGetRuntimePageReference",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetRuntimePageReference_080101_4021271720102330924", "Final")},
			new String[] {"String"},
			new String[][] {{"usingPage", "String"}},
			null, 0,
			new String[] {})
	});

static {
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "NAVIGATIONFUA";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final void navigationMethodAbsent(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void navigationMethodAccess(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void navigationMethodCall(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodCall--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void navigationMethodFinish(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void navigationMethodHeader(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final String pzGetRuntimePageReference(String usingPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {usingPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzGetRuntimePageReference--(String)", actualArgs);
	return (String) pzReturnValue;
}

}
