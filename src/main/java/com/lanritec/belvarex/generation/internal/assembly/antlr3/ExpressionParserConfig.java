package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ExpressionParserConfig {
    static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * If true, check the given expression for some common pattern and peform manual pre-processing on the expression
     * string during the assembly phase. Bad expressions which are otherwise rejected by ANTLR may produce reasonable
     * expressions when pre-processed. See the classes implementing.
     * 
     * @return
     */
    public boolean shouldPreProcessExpr();


    /**
     * Check if it is forced to use the EL Codegen. 
     * 
     * @return True, if forced on EL Codegen
     */
    public boolean isForceToUseELCodeGen();
    
    /**
     * Check if it is forced to use the IL Codegen. 
     * 
     * @return True, if forced on IL Codegen
     */
    public boolean isForceToUseILCodeGen();
    
    /**
     * Check if IL can be used when there is a mismatch between EL and IL Codegen. 
     */   
    public boolean useILCodeOnMismatch();

    /**
     * Check if compare mode is enabon mismatch between EL and IL Codegen. 
     */   
    public boolean isCompareModeEnabled();
    
    /**
     * Check if property query EL to IL delegation is disabled
     * 
     * @return
     */
    public boolean isPropertyQueryDisabled();
}
