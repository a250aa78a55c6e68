package com.lanritec.belvarex.exec.external.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

import java.util.Map;

/** Helper methods used during first use assembly generation of java for when rules.
 */
public interface FUAWhenUtil {
    /**
     * The id string is handed to ModuleVersion.register and whatever that returns is kept as
     * VERSION.
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FUAWhenUtil.java 159798 2015-10-22 15:59:27Z SamLee $");
    
    /** 
     * Used for inlining when rules.
     * 
     * @throws FirstUseAssemblerException
     */
    public String inlineWhenBlock(FirstUseAssembler sb, String when, PageDescriptor whenDescr, String aNoSpaceValueNameSuffix) throws FirstUseAssemblerException;

    /** Tries to validate the logic-line of the aPagePage.
     * 
     * @param aPagePage is the property rule being a when-rule.
     */
    public Map validateLogicLine(ClipboardProperty aPagePage, Assembler aAssembler);
}
