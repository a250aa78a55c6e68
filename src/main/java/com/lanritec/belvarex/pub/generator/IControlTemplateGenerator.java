/*
 * Declares generators that emit markup for individual UI controls from a control page, sometimes
 * with a template-info page. Most generate methods take an inline flag, and several come in two
 * forms: one driven by an Iterator over child items, one by a templateInfo page.
 * isTemplateSupported lets a caller check a template before generating.
 * generateControlMethodAndStaticBlock receives an IAssemblyStreamSupport, tying control generation
 * back to the stream assembler that writes the code.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

/**
 * Interface for generating specific Skins based on template rule.
 *
 */
public interface IControlTemplateGenerator
{
    String  COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
    String  VERSION = ModuleVersion.register("$Id: IControlTemplateGenerator.java 0 2019-10-10 14:59:55Z - $");

    void generateLink(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateButton(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateVideo(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateTimeline(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateLabel(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    /**
     * Adds a displayNon flag to the three-argument generateLabel.
     */
    public void generateLabel(ClipboardPage control,ClipboardPage templateInfo, boolean inline, boolean displayNon);
        
    /**
     * Takes templateInfo first and control second, the reverse order of the generate methods.
     */
    public boolean isTemplateSupported(ClipboardPage templateInfo, ClipboardPage control);
    
    /**
     * The Iterator here is raw, so the element type of the children is not fixed by this
     * interface.
     */
    public void generateDropdown(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateDropdown(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateRadioGroup(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateRadioGroup(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateAutoComplete(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateAutoComplete(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    /**
     * generateAnyPicker has only the Iterator form and adds a useDisplayOnly flag.
     */
    public void generateAnyPicker(ClipboardPage control, Iterator childs, boolean inline, boolean useDisplayOnly);
    
    public void generateMultiSelect(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateTextInput(ClipboardPage control, Iterator childs, boolean inline);
    
    /**
     * Adds a displayOnly flag to the three-argument generateTextInput; generateDateRange takes the
     * same flag.
     */
    public void generateTextInput(ClipboardPage control, Iterator childs, boolean inline, boolean displayOnly);
    
    public void generateHidden(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateIcon(ClipboardPage control,ClipboardPage templateInfo, boolean inline);
    
    public void generateDatePicker(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateDateRange(ClipboardPage control, Iterator childs, boolean inline, boolean displayOnly);
    
    public void generateCheckbox(ClipboardPage control, Iterator childs, boolean inline);
    
    public void generateTextArea(ClipboardPage control, Iterator childs, boolean inline);
    
    /**
     * Writes into the StringBuffer the caller passes in, keyed by className, rather than returning
     * text.
     */
    public void generateStaticBlock(ClipboardPage templateInfo, String className, StringBuffer code);
   
    /**
     * Returns a String and also writes into the passed StringBuffer, using the given
     * IAssemblyStreamSupport for generation support.
     */
    public String generateControlMethodAndStaticBlock( ClipboardPage control,
                                                       String originalName,
                                                       StringBuffer code,
                                                       String className,
                                                       IAssemblyStreamSupport generator);
    
    /**
     * Same as the five-argument form with an isFlatControl flag added.
     */
    public String generateControlMethodAndStaticBlock( ClipboardPage control,
                                                       String originalName,
                                                       StringBuffer code,
                                                       String className,
                                                       IAssemblyStreamSupport generator,
                                                       boolean isFlatControl);
}
