/*
 * Contract for producing tracer call statements from tracer metadata, and the catch clauses that
 * go with them in generated code.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.Statement;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;

public interface TraceGenerator
{
    public Statement getTracerCall(AbstractTracerMetaData tracerMetaData);

    Statement getTracerCall(AbstractTracerMetaData tracerMetaData, boolean noParameters);
    
    /**
     * Returns the catch clauses as a JavaParser NodeList, in the form TryStmt accepts.
     */
    public NodeList<CatchClause> generateCatchStatements();
}
