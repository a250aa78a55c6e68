package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.generation.internal.library.LibraryFunctionNameGenerator;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Static utility class that is used during internal stream generation.
 * <p>Utility Java methods for invoking library functions during internal stream generation
 * </p>
 **/
public final class TemplateGenerationUtils 
{
  private static final String VERSION = ModuleVersion.register("$Id: TemplateGenerationUtils.java 177981 2016-02-24 11:39:22Z DevUserFive $");

  private static final LogHelper oLog = new LogHelper(TemplateGenerationUtils.class);

  /**
   * Placeholder for a null argument whose declared type is known; invokeRUF takes the type from
   * className and passes null in its place.
   */
  public static class NullClass
  {
	  public String className = null;
	  
	  public NullClass(String classname)
	  {
		  className = classname;
	  }
  }
  
  /**
   * <p>Executes a library function. The parameter types used to resolve the
   * function name are derived from the runtime classes of the arguments.</p>
   *
   * @param aClassName  - The name of the class.
   * @param afunctionName - The name of the function.
   * @param args  - The arguments of the function in object
   * @return Object result     - The result of the function
   **/
  public static Object invokeRUF(String aClassName,String afunctionName,Object[] args)
  {       
    String uniqueFuncName=null;
    Object result=null;
	// Needs a thread context with a PublicAPI to build the parameter pages.
	PublicAPI tools = ThreadContainer.get().getPublicAPI();
    ClipboardPage pageList = tools.createPage("","");
    ClipboardProperty cp = pageList.getProperty(".pyParametersDefinition");
    // Adding parameter types
    int i=0;
    // Every argument, including nulls, adds one parameter type in order, so the type list and args
    // stay aligned by index.
    for(Object arg : args)
    {
      ClipboardPage aPage = tools.createPage("Embed-Rule-Utility-FunctionParameters","");
      String type="";
      if(arg instanceof NullClass)     // For null placeholders, use the declared class name and pass null
      {
    	type = ((NullClass)arg).className;
    	// Overwrites the caller's array, so after the call that slot holds null instead of the
    	// placeholder.
    	args[i]=null;
      }
      else if(arg == null)        // For null arguments the param type should be "String" as passed.
    	  type = "String";
      else
      {
        // Maps runtime class names to declared parameter types; for example an Integer argument
        // resolves as "int" and an ArrayList as "java.util.List". Any other class keeps its simple
        // name unless it is a ClipboardProperty.
        type = arg.getClass().getSimpleName();
        if("Boolean".equals(type))
          type = "boolean";
        else if ("Integer".equals(type))
          type = "int";
        else if ("ClipboardPageImpl".equals(type))
          type = "ClipboardPage";
        else if ("ClipboardPropertyImpl".equals(type))
          type = "ClipboardProperty";
        else if ("ArrayList".equals(type))
          type = "java.util.List";
        else if("Executable".equals(type))
          type = "PublicAPI";
        else if("AssemblyStreamSupport".equals(type))
          type = "IAssemblyStreamSupport";
        else if(args[i] instanceof ClipboardProperty)
           type = "ClipboardProperty";
      }
      // An empty type stays only if getSimpleName returns "", such as for an anonymous class.
      aPage.putString("pyParameterType",type );
      cp.add(aPage);
      i++;
    }
    // Assemble Parameter types in .pyParametersDefination and Get Unique function name.
    uniqueFuncName = LibraryFunctionNameGenerator.getUniqueFunctionName(afunctionName+"--",cp);

     // Receives args with NullClass placeholders already replaced by null.
     result = LibraryRuntime.getInstance().invokeLibraryRuntime(aClassName,uniqueFuncName, args);            
    return result;
  }
 
	/**
	 * <p>Executes a library function using the given parameter types to
	 * resolve the function name.</p>
	 * 
     * @param aClassName  - The name of the class.
     * @param afunctionName - The name of the function.
     * 
	 * @param args  - The arguments of the function in object
     * @param argTypes  - The arguments of the function in objects ClassType 
	 * 
	 * @return Object result     - The result of the function
	 */
  public static Object invokeRUF(String aClassName,String afunctionName,Object[] args,String[] argTypes)
  {       
    // argTypes lists the declared types in the same order as args; its length, not that of args,
    // sets the number of parameter types used to resolve the name.
    String uniqueFuncName=null;
    Object result=null;
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    ClipboardPage pageList = tools.createPage("","");
    ClipboardProperty cp = pageList.getProperty(".pyParametersDefinition");
    // Adding parameter types
    for(String arg : argTypes)
    {
      ClipboardPage aPage = tools.createPage("Embed-Rule-Utility-FunctionParameters","");
      aPage.putString("pyParameterType",arg );
      cp.add(aPage);
    }
    // Assemble Parameter types in .pyParametersDefination and Get Unique function name.
    uniqueFuncName = LibraryFunctionNameGenerator.getUniqueFunctionName(afunctionName+"--",cp);

     result = LibraryRuntime.getInstance().invokeLibraryRuntime(aClassName,uniqueFuncName, args);            
    return result;
  }
  
	
}
