/*
 * Singleton source of expression parser settings: pre-processing is always on and both forced
 * codegen flags are always off. Compare mode and IL-on-mismatch are read once from engine settings
 * when the class loads, defaulting to true, while the property query flag is fetched again on
 * every call.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides the environment to read the configuration values
 * for Expr runtime's expression parser
 */
public class ExpressionParserConfigReader implements ExpressionParserConfig {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(ExpressionParserConfigReader.class);

    private static final boolean preProcessExpr = true ;
    /**
     * Static final and read during class initialization, so later changes to the setting are not
     * seen here.
     */
    private static final boolean enableCompareMode = PREngineProvider.getExec().getSettings().getAsBoolean("il/enableCompareMode", true);
    private static final boolean useILOnMismatch   = PREngineProvider.getExec().getSettings().getAsBoolean("il/useILOnMismatch", true);
    private static ExpressionParserConfigReader gInstance = new ExpressionParserConfigReader();
    
    private ExpressionParserConfigReader() {}
    
    public static final ExpressionParserConfigReader getInstance() {
        return gInstance;
    }

    @Override
    public boolean shouldPreProcessExpr() {
        return preProcessExpr ;
    }

    @Override
    public boolean isForceToUseELCodeGen() {
        return false;
    }
    
    @Override
    public boolean isForceToUseILCodeGen() {
        return false;
    }   

    @Override
    public boolean useILCodeOnMismatch() {
        return useILOnMismatch;
    }

    @Override
    public boolean isCompareModeEnabled() {
        return enableCompareMode;
    }  

    @Override
    public boolean isPropertyQueryDisabled() {
       
        // Looked up on each call rather than cached, so the current dynamic value is used.
        String isPropertyQueryDisabled = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine","fua/disablePropertyQuery");
        // Null or blank gives false; otherwise Boolean.valueOf applies to the untrimmed text, so
        // "TRUE" gives true while " true" or "yes" give false.
        return  (isPropertyQueryDisabled == null || isPropertyQueryDisabled.trim().length() == 0) ? Boolean.FALSE : Boolean.valueOf(isPropertyQueryDisabled) ;
    }
}
