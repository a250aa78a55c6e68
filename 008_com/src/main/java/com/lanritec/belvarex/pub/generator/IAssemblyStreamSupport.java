package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Assembly support for stream (UI) generation
 * 
 */
public interface IAssemblyStreamSupport extends FirstUseAssembler
{
  /**
   * Registers this file's revision string when the interface is initialised. It hides the VERSION
   * inherited from FirstUseAssembler.
   */
  public final String VERSION = ModuleVersion.register ("$Id: IAssemblyStreamSupport.java 203715 2016-07-15 09:35:05Z SamHarper $");

  /**
   * Add the given file as a URL to the existing buffer
   * @param aSb is the buffer to append to
   * @param aResourceReference is the resource reference
   * @param aId is the id string used in labeling
   */
  public void getBinaryFileRef(StringBuffer aSb, String aResourceReference, String aId);

  /**
   * Add the given file as a URL to the existing buffer
   * @param aSb is the buffer to append to
   * @param aResourceReference is the resource reference
   * @param aId is the id string used in labeling
   * @param aIsResource
   */
  public void getBinaryFileRef(StringBuffer aSb, String aResourceReference, String aId, boolean aIsResource);

  /**
   * Add the given file as a URL to the existing buffer
   * @param aSb is the buffer to append to
   * @param aResourceName is the resource name
   * @param aId is the id string used in labeling
   * @param aOverrideName
   */
  public void getBinaryFileRef(StringBuffer aSb, String aResourceName, String aId, String aOverrideName);

  /**
   * Add the resource name of the given file to the existing buffer
   * @param aSb is the buffer to append to
   * @param aResourceReference is the resource reference
   * @param aId is the id string used in labeling
   */
  public void getBinaryFileRefName(StringBuffer aSb, String aResourceReference, String aId);

  /**
   * Add the resource name of the given file to the existing buffer
   * @param aSb is the buffer to append to
   * @param aResourceName is the resource name
   * @param aId is the id string used in labeling
   * @param aOverrideName
   */
  public void getBinaryFileRefName(StringBuffer aSb, String aResourceName, String aId, String aOverrideName);

  /**
   * Get the control template generator used for generating the appropriate UI
   * @param aDefinition is the definition of the UI 
   * @return the control template generator
   */
  public IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage aDefinition);

  /**
   * Get the control template generator used for generating the appropriate UI
   * @param aDefinition is the definition of the UI 
   * @param aClassesName
   * @return the control template generator
   */
  public IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage aDefinition, String aClassesName);

  /**
   * Include the code for an existing stream
   * @param aPage is the page containing the current stream
   * @param aClass is the class of the stream
   * @param aValue
   * @param aMakeDialog
   * @param aAddedModes
   */
  public void includeStream(String aPage, String aClass, String aValue, boolean aMakeDialog, String aAddedModes);
  
  /**
   * Adds a reference to a named stream of class aClass, with the given mode and content.
   */
  public void includeStreamRef(String aStreamName, String aClass, String aMode, String aContent);
  
  /**
   * Returns a static content block for the fragment id, built around aSb.
   */
  public IStaticContentAssembly getStaticAssemblyBlock(String aFragmentId, StringBuffer aSb);
  
  /**
   * Same as the two-argument form, with a purpose string added.
   */
  public IStaticContentAssembly getStaticAssemblyBlock(String aFragmentId, StringBuffer aSb, String aPurpose);
  
  /**
   * Set that we use JSP files.
   */
  public void setUsesJSP();

  /**
   * The opposite of setUsesJSP. The last of the two calls decides the result of
   * isJSPCompilerNeeded.
   */
  public void setUsesNoJSP();
  
  /**
   * Determine if this assembly uses JSPs at all.
   */
  public boolean isJSPCompilerNeeded();

  /**
   * Generates a JSP fragment for aReviser into aFragment.
   */
  public void generateJSPFragment(String aReviser, StringBuffer aFragment);

  /**
   * Same as the two-argument form, without a caller-supplied buffer.
   */
  public void generateJSPFragment(String aReviser);
  
  /**
   * Validate a "when" condition
   * @param aRegularProperty the property whose when is to be evaluated 
   * @param aIndirectProperty the expression to generate conditional
   * @return true if when has an error
   */
  public boolean validateWhen(ClipboardProperty aRegularProperty ,
                              String aIndirectProperty);
  
  /**
   * Validate a "when" condition
   * @param aRegularProperty the property whose when is to be evaluated 
   * @param aIndirectProperty the expression to generate conditional
   * @param aStepPageName the step page to ensure exists in code before evaluating the when
   * @return true if when has an error
   */
  public boolean validateWhen(ClipboardProperty aRegularProperty ,
                              String aIndirectProperty,
                              String aStepPageName);

  /**
   * Returns the generated code for a when expression on aProp.
   */
  public String getStreamWhenExpressionCode(ClipboardProperty aProp,
                                            String aWhenString);

  /**
   * Return a IGridTemplateMetaDataGenerator, an object used to generate grid meta data
   * @param aTemplate is the definition of the UI 
   * @param aT
   * @return the IGridTemplateMetaDataGenerator used to generate the meta data for all cells and actions in template
   */
   public IGridTemplateMetaDataGenerator getGridTemplateMetaDataGenerator(ClipboardPage aTemplate,ClipboardPage aT);
  
  /**
   * Generate Template Driven UI
   * @return the UI assembly
   */
  public IUIAssembly getUIAssembly();
  /**
   * Return a LayoutGenerator for the provided template.
   * @param  aDef is the template definition page.
   * @return The LayoutGenerator.
   */
  public ILayoutGenerator getLayoutGenerator(ClipboardPage aDef);
 

  /**
   * Get the ControlGenertorUtilities used for generating the appropriate UI
   * @param aDefinition is the definition of the UI 
   * @return the ControlGenertorUtilities used to generate control utilities
   */
  public IControlGenertorUtilities getControlGenertorUtilities(ClipboardPage aDefinition);
}
