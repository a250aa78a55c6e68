/*
 * Registers server-side expressions on UI properties and emits them as JSON metadata. Callers add
 * single expressions or expression groups keyed by a property name, with a type and optional
 * framework, and each add returns an IExpression that can be configured further.
 * emitExpressionJson writes out what was collected for the section or dialog content. A stack of
 * parameter names is pushed and popped around repeating content, and a separate flag records
 * whether non-template content holds server expressions.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public interface IExpressionEvaluator
{
    public static final String  VERSION  = ModuleVersion.register("$Id: IExpressionEvaluator.java 0 2019-10-10 14:59:49Z - $");


    public static final String  REFRESH_WHEN = "refreshWhen";
    
    public static final String  SECTION_REFRESH_WHEN = "sectionRefreshWhen";

    public static final String  SHOW_WHEN = "showWhen";

    public static final String  ACTIVE_WHEN = "activeWhen";

    public static final String  DISABLE_WHEN = "disableWhen";

    public static final String  REQUIRED_WHEN = "requiredWhen";

    public static final String  READONLY_WHEN = "readonlyWhen";
    
    public static final String  CELL_REFRESH_WHEN = "cellRefreshWhen";

    /**
     * Emit md and expression metadata for server side expressions set for properties in the content of the section/dialog/smartdialog 
     */
    public void emitExpressionJson();
    
    public IExpression addExpression(String propertyName, String type, boolean quotedExprValue);

    public IExpression addExpression(String propertyName, String type, String framework, boolean quotedExprValue);

    public IExpression addExpression(String propertyName, String type, String framework);

    public IExpression addExpression(String propertyName, String type);

    /**
     * Combines several operand strings under one property name; the shorter overload omits
     * joiningAttribute and leaves the join to the implementation.
     */
    public IExpression addExpressionGroup(String propertyName, ArrayList<String> operands, String joiningAttribute);

    public IExpression addExpressionGroup(String propertyName, ArrayList<String> operands);
    
    public void addDefaultValue(String propName, String defaultValue);
    
    /**
     * popFromRepeatingStack takes no argument, so it cannot say which name to remove; each push
     * needs one pop, in reverse order.
     */
    public void pushToRepeatingStack(String paramName);

    public String popFromRepeatingStack();


    /**
     * The setter and getter share one flag, so a later set replaces the earlier value.
     */
    public void setNTExpressionStatus(boolean containsServerExpression);
    
    public boolean getNTExpressionStatus();
    
}
