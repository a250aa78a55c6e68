package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

/**
 * Define the interface for control template generator.
 */
public interface IControlTemplateGenerator
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded;
   * the value is kept only so the registration runs.
   */
  String VERSION = ModuleVersion.register( "$Id : IControlTemplateGenerator.java 113947 2014-11-24 09:26:37Z AlexMorgan$" ); //$NON-NLS-1$

  /**
   * Generate Link html.
   */
  void generateLink(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );

  /**
   * Generate Button html.
   */
  void generateButton(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );
  /**
   * Generate video html.
   */
  void generateVideo(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );

  /**
   * Generate timeline html.
   */
  void generateTimeline(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );
  
  /**
   * Generate Label html.
   */
  void generateLabel(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );

  /**
   * Generate Label html.
   */
  void generateLabel(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate, boolean isListView );
  /**
   * Return whether a template is supported for the supplied parameters.
   * @param options assembly context
   * @return whether a template is supported
   */
  boolean isTemplateSupported(  ClipboardPage paramPage, ClipboardPage options );

  /**
   * Generate dropdown list html.
   */
  void generateDropdown(  ClipboardPage paramPage, Iterator multiSelect, boolean utilizeJSTemplate );

  /**
   * Same output as the Iterator overload, but takes the assembly context page instead of an
   * iterator over options.
   */
  void generateDropdown(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );
  /**
   * Generate radio button list html.
   */
  void generateRadioGroup(  ClipboardPage paramPage, Iterator multiSelect, boolean utilizeJSTemplate );
  /**
   * Generate radio button list html.
   * @param options assembly context
   */
  void generateRadioGroup(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );

  /**
   * Generate auto complete list html.
   */
  void generateAutoComplete(  ClipboardPage paramPage, Iterator multiSelect, boolean utilizeJSTemplate );

  /**
   * Same output as the Iterator overload, but takes the assembly context page instead of an
   * iterator.
   */
  void generateAutoComplete(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );

  /**
   * bMultiSelect chooses between single and multiple selection; options is an iterator here, not
   * an assembly context page.
   */
  void generateAnyPicker( ClipboardPage paramPage, Iterator options, boolean utilizeJSTemplate, boolean bMultiSelect );
  
  /**
   * Generate multi select html.
   */
  void generateMultiSelect(  ClipboardPage paramPage, Iterator multiSelect, boolean utilizeJSTemplate );

  /**
   * Generate hidden html.
   */
  void generateHidden( ClipboardPage paramPage, Iterator hidden, boolean utilizeJSTemplate );

  /**
   * Generate icon html.
   * @param options assembly context
   */
  void generateIcon(  ClipboardPage paramPage, ClipboardPage options, boolean utilizeJSTemplate );
  
  /**
   * Generate textInput Control.
   */
  void generateTextInput(  ClipboardPage paramPage, Iterator textInput, boolean utilizeJSTemplate );
  /**
   * Generate textInput container.
   */
  void generateTextInput(  ClipboardPage paramPage, Iterator textInput, boolean utilizeJSTemplate, boolean isModalDialog );

  /**
   * Generate DatePicker container.
   */
  void generateDatePicker(  ClipboardPage paramPage, Iterator dateTime, boolean utilizeJSTemplate );

  /**
   * Generate DatePickerRange container.
   */
  void generateDateRange(  ClipboardPage paramPage, Iterator intervalDatePick , boolean utilizeJSTemplate, boolean isModalDialog );

  /**
   * Generate checkbox html.
   */
  void generateCheckbox(  ClipboardPage paramPage, Iterator checkBox , boolean utilizeJSTemplate );
  
  /**
   * Generate text Area html.
   */
  void generateTextArea(  ClipboardPage paramPage, Iterator textArea , boolean utilizeJSTemplate );

  /**
   * Generate static block for the supplied values.
   */
  void  generateStaticBlock( ClipboardPage paramPage, String values, StringBuffer buffer );

  /**
   * Generate the control method and its static block.
   */
  String generateControlMethodAndStaticBlock( ClipboardPage paramPage, String methodname, StringBuffer methodBody, String parentMethodName, IAssemblyStreamSupport theAssembler);

  /**
   * Generate the control method and its static block.
   */
  String generateControlMethodAndStaticBlock( ClipboardPage paramPage, String methodname, StringBuffer methodBody, String parentMethodName, IAssemblyStreamSupport theAssembler, boolean bFieldValueList);
}
