package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTracePoint;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;

/**
 *
 * Builder for trace point statement. 
 *
 */
public class ASTTracePointBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Creates trace point node without related value location object.
     *   
     * @param statement statement to decorate
     * @param metaData meta data specific for the statement
     * 
     * @return trace point object decorating passed statement
     */
    public static <T extends AbstractTracerMetaData> ASTTracePoint tracePoint(final ASTStatement statement, final T metaData) {
        // Delegates with a null value location.
        return tracePoint(null, statement, metaData);
    }

    /**
     * Creates trace point node with related value location object.
     *   
     * @param loc value location of the statement
     * @param statement statement to decorate
     * @param metaData meta data specific for the statement
     * 
     * @return trace point object decorating passed statement
     */
    public static <T extends AbstractTracerMetaData> ASTTracePoint tracePoint(final ValueLocation loc, final ASTStatement statement, final T metaData) {
        return new ASTTracePoint(loc, statement, metaData);
    }

}
