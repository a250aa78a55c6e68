package com.lanritec.belvarex.exec.external.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Interface contains generator methods that work on an Assembler.
 */
public interface AssemblerHelper {
    /**
     * The id string is handed to ModuleVersion.register and whatever that returns is kept as
     * VERSION.
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: AssemblerHelper.java 102850 2014-08-28 07:28:08Z JohnRoe $");    
    
    /**
     * Generates code on aAssembler that refers to the step page aPageName of class aPageClass,
     * returning the generated pieces as a String array; generateMapAssoc chooses whether a map
     * association is generated as well.
     */
    public String[] generateStepPageReference(Assembler aAssembler, ClipboardProperty aClipboardPropertyRule, boolean aTopIsClipboard, String aPageName, String aPageClass, boolean generateMapAssoc);
    
    
    
    /** Variant of generateStepPageReference that also takes whether a new page is to be created.
     */
    public String[] generateStepPageReference(Assembler aAssembler, ClipboardProperty aClipboardPropertyRule, boolean aTopIsClipboard, String aPageName, String aPageClass, boolean generateMapAssoc, boolean aCreateNewPage);


    

    /**
     * Like generateStepPageReference but returns a single String; pageNameIsPropertyName says
     * aPageName names a property rather than a page.
     */
    public String generateStepPageReferenceWithoutAppend(Assembler aAssembler, ClipboardProperty aClipboardPropertyRule, boolean aTopIsClipboard, String aPageName, String aPageClass, boolean pageNameIsPropertyName);

    
    /**
     * Resolves the class of aPageName, using aDefaultPageClass where it cannot be found; compare
     * guessPageClassReturningNullOnUnknown, which returns null instead.
     */
    public String guessPageClass(Assembler aAssembler, String aPageName, boolean aTopIsClipboard, String aDefaultPageClass);

    
    /** Get the pageclass of the page of the aPageName.
     * 
     * @param aAssembler is generator.
     * @param aPageName is the pagename (or a pagename.property, etc).
     * @param aTopIsClipboard is true if it's the clipboard that holds the page.
     * @return pageclass, or null if it cannot be found.
     */
    public String guessPageClassReturningNullOnUnknown(Assembler aAssembler, String aPageName, boolean aTopIsClipboard, String aDefaultPageClass);

    
}
