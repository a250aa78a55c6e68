/*
 * A deprecated expression that builds a parameter record of type ILParamRecordType from input
 * bindings keyed by String, plus a list of output descriptors. Visitors read the inputs through
 * getBindings and the outputs through getOutputTypes, and getType narrows the inherited type to
 * the record type.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;

import java.util.Collections;
import java.util.List;

@Deprecated
public class ILParamConstructor extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * These fields are not final, but nothing in the class reassigns them after the constructor
	 * runs. Both lists are kept as passed, not copied.
	 */
	private List<ILBinding<String>> inputBindings;
	private List<ParameterOutputDescriptor<String>> outputTypes;

	@Deprecated
	public ILParamConstructor(List<ILBinding<String>> inputBindings, List<ParameterOutputDescriptor<String>> outputTypes, ILParamRecordType recordType)
	{
		super(recordType);
		this.inputBindings = inputBindings;
		this.outputTypes = outputTypes;
	}


	/**
	 * When there are no outputs, this constructor delegates with Collections.emptyList(), which is
	 * immutable, so getOutputTypes then returns a list that rejects changes.
	 */
	@Deprecated
	public ILParamConstructor(List<ILBinding<String>> inputBindings, ILParamRecordType recordType)
	{
		this(inputBindings, Collections.emptyList(), recordType);
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	/**
	 * The cast holds as long as the superclass returns the type given to its constructor, which
	 * both constructors set to an ILParamRecordType.
	 */
	@Override
	public ILParamRecordType getType()
	{
		return (ILParamRecordType) super.getType();
	}

	@Override
	public String toString()
	{
		return "ILParamConstructor[inputBindings=" + inputBindings + ", outputTypes=" + outputTypes + ']';
	}

	public List<ILBinding<String>> getBindings()
	{
		return inputBindings;
	}

	public List<ParameterOutputDescriptor<String>> getOutputTypes()
	{
		return outputTypes;
	}

}
