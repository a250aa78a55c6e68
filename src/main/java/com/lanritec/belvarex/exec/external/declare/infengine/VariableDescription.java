package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface VariableDescription
{    
    public final static String VERSION = ModuleVersion.register("$Id: VariableDescription.java 96598 2014-07-07 06:56:59Z DeveloperD $");

    /**
     * One-character evaluation modes stored in SerializableVariableChange.mEvaluationMode; the
     * values must stay distinct.
     */
    public final static char EVALUATE_DOES_NOT_APPLY = 'x';
    public final static char EVALUATE_WHEN_INPUTS_CHANGE = 'i';
    public final static char EVALUATE_WHEN_MISSING_OR_EMPTY = 'e';
    public final static char EVALUATE_WHEN_MISSING = 'm';
    public final static char EVALUATE_ALWAYS = 'a';
    public final static char EVALUATE_RULE_COLLECTION = 'c';
	/**
	 * Instances that do not say otherwise are evaluated when their inputs change ('i').
	 */
	public final static char DEFAULT_EVALUATE_MODE = EVALUATE_WHEN_INPUTS_CHANGE;

	public final static char EVALUATE_PROCEDURAL = 'p';

    /**
     * Get when/execute condition/mode.
     */
    public char getEvaluationMode();

    public PropertyReference.I getPropertyPathReference();

    public int getScope();

    public String getClassName();
    
    public String getPropertyName();

    /**
     * Retrieves the fully qualified property path, e.g. "THISPAGE(.COMPONENT)+(.PROPERTY)+".
     * <p/>
     * Allows the client to determine the set of properties being modified, including the
     * specific property within a component/embedded page.
     */
    public String getPropertyPath();
    
    /**
     * Sets the fully qualified property path, e.g. "THISPAGE(.COMPONENT)+(.PROPERTY)+".
     * The property path will include the property name set  
     * <p/>
     * Allows the client to set the property path.
     */
    public void setPropertyPath(String path);

}
