package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//This is an UTILITY-FUNCTION rule.
public class navigationMethodFinish_080101_8465407543593641238 extends pega_uiengine_navigationfua implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);


  /**
  * @param aArgs - Array of arguments. 
  * @returns always null as Rule-Utility-Function has no return value
  */
public Object invoke(Object[] aArgs) throws Exception 
{

  // Call the static method for this Utility/Activity rule
  navigationMethodFinish08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
      // Always null; a ClassCastException from the casts above surfaces before this point if the
      // argument order differs.
      return null;
    }

  /**
   * <b>@param</b>          AssemblerContext   Secondary page is expected to contain the generator context with the following: <br/>
   *                                            -- .pyAssembler is the assembler calling this FUA.<br/>
   *                                            -- .pyFUAInstance is an FUA-specific instance [optional]<br/>
   *                                            It can be referenced using name "pyAssemblerContext".<br/>
   * <b>@exception</b>      Exception          General Exception, typically corresponds to Exception in invoke() method signature<br/>
   */
  public static final void navigationMethodFinish08_01_01 (com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext)
  {
    
		// Both values are cast without a null check, so a context page missing .pyFUAInstance
		// fails with a NullPointerException at the addCode call below.
		FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");		
		// The assembler and the primary page are fetched but never read in this method.
		JavaGeneratorExtended object = (JavaGeneratorExtended) aAssemblerContext
				.getObject(".pyAssembler");		
		ClipboardPage pagePrimary = aAssemblerContext
				.getPage("pyAssemblerContext");
  		
        // Emits only the closing brace of perform(), so it must run after the header function that
        // opens perform() and after any body code, or the generated source will not compile.
        fua.addCode("\t} // end of perform definition\n\n");
      

  }

  private final static String[] pzMetadataString = new String[] {
    "navigationMethodFinish",
    "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODFINISH #20180713T133341.500 GMT", 
    "08-01-01",
    "20180713T133341.500 GMT",
    "Pega-UIEngine",
    "Yes"  };
  
  public final String[] pzGetMetaData() 
  {
    return pzMetadataString;
  }
  
    public static String[] getRuleSetForUnqualifiedVersion () {
    return new String[]
    {
      pzMetadataString[4], // Name
      pzMetadataString[2], // Version
    };

  }  
}
