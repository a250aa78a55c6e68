/*
 * Generates the HTML for a simple layout by choosing one of two generators according to the
 * section's repeat direction. A direction other than DYNAMIC goes to the assembler's layout
 * generator. DYNAMIC goes to the UI assembly's repeating dynamic layout, which gets the localize
 * flag wrapped in an Object array. Both paths find their helper under pyFUAInstance on the
 * generator page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.ILayoutGenerator;

public class  pzGenerateSimpleLayoutHTML_080101__1950213397943002115 extends com.belvarex.generated.pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function
{

// Implementation of Function methods ------------------------------------------------------------------

private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_harness.class);

/**
 * Arguments are positional: 0 the section page, 1 the localize flag (unboxed), 2 the generator
 * page; the result is always null.
 */
public java.lang.Object invoke(java.lang.Object[] aArgs) throws Exception
{
pzGenerateSimpleLayoutHTML08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],
(java.lang.Boolean)aArgs[1],
(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[2]);
return null;

}



// Implementation of Update Generated Java method ------------------------------------------
/**
 * Generates the layout HTML
 * @param aSectionPage
 * @param bLocalize
 * @param pyGenJava
 */
public static final void pzGenerateSimpleLayoutHTML08_01_01
	(
		final com.lanritec.belvarex.pub.clipboard.ClipboardPage aSectionPage, 
		final boolean bLocalize,
		final com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava
	) 
{
	final PRThread thrHandle = ThreadContainer.get();
					
	final com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrHandle.getPublicAPI() ;

	IAssemblyStreamSupport assembler = null;
	
	final String sDisplayWhen = aSectionPage.getString("pyDisplayWhen");
	
	// The assembler is fetched only when a generator page is given.
	if(pyGenJava != null)
		assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

	// Exact, case-sensitive match: any other value, even empty, takes the non-repeating path.
	boolean bIsRDL = (aSectionPage.getString(".pyRepeatDirection").equals("DYNAMIC"))? true : false;
	if(!bIsRDL)
	{
		ILayoutGenerator layoutTempGenerator = null;
		layoutTempGenerator = assembler.getLayoutGenerator(pyGenJava);
		layoutTempGenerator.generateDynamicLayout(aSectionPage,bLocalize,pyGenJava);
	}
	else
	{
		IAssemblyStreamSupport fuaInsObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
		// The first argument is null, and bLocalize is boxed as the only element of the options
		// array.
		fuaInsObject.getUIAssembly().assembleRepeatingDynamicLayout(null, aSectionPage, pyGenJava, new Object[]{bLocalize});
	}
}


private static final String[] pzMetadataString = {
"pzGenerateSimpleLayoutHTML" ,
 "RULE-UTILITY-FUNCTION HARNESS PZGENERATESIMPLELAYOUTHTML #20180713T133339.900 GMT" ,
 "08-01-01" ,
 "20180713T133339.900 GMT" ,
 "Pega-UIEngine" ,
 "Final"};

public final String[] pzGetMetaData() {
return(pzMetadataString); 
}


 /**
  * Returns entry 4 and then entry 2 of the metadata, in a new array.
  */
 public static String[]  getRuleSetForUnqualifiedVersion(){
 return new String[] {
		pzMetadataString[4],
		pzMetadataString[2]}; 
 } 



}
