/*
 * The root IL node for one rule. It holds the aspect, the rule name, the self and rule page types,
 * the main function definition, parameter declarations, exception types, rule metadata and a map
 * of named local functions. The shorter constructor delegates with a new empty HashMap for the
 * local functions. The getters wrap lists and the map in unmodifiable views, but the stored
 * collections are the caller's own and are not copied. Visitors receive the whole unit through
 * accept.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILUnit implements ILNode
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final Aspect aspect;
	private final String ruleName;
	private final ILPageRecordType selfType;
	private final ILPageRecordType ruleType;
	private final ILFunctionDefinition main;
	private final List<ILVariableDeclaration> parameters;
	private final List<ILExceptionType> exceptionTypes;
	private final RuleMetadata ruleMetadata;
	private final Map<String, ILFunctionDefinition> localFunctions;



	public ILUnit(Aspect aspect,
				  String ruleName,
				  ILPageRecordType selfType,
				  ILPageRecordType ruleType,
				  ILFunctionDefinition main,
				  List<ILVariableDeclaration> parameters,
				  RuleMetadata ruleMetadata,
				  List<ILExceptionType> exceptionTypes)
	{
		// In the full constructor, the local function map sits between main and parameters, and
		// the new empty HashMap goes into that slot. A HashMap is mutable, but this class exposes
		// it only through an unmodifiable view.
		this(aspect, ruleName, selfType, ruleType, main, new HashMap<>(), parameters, ruleMetadata, exceptionTypes);
	}

	public ILUnit(Aspect aspect,
				  String ruleName,
				  ILPageRecordType selfType,
				  ILPageRecordType ruleType,
				  ILFunctionDefinition main,
				  Map<String, ILFunctionDefinition> localFunctions,
				  List<ILVariableDeclaration> parameters,
				  RuleMetadata ruleMetadata,
				  List<ILExceptionType> exceptionTypes)
	{
		this.aspect = aspect;
		this.ruleName = ruleName;
		this.selfType = selfType;
		this.ruleType = ruleType;
		this.main = main;
		this.parameters = parameters;
		this.ruleMetadata = ruleMetadata;
		this.exceptionTypes = exceptionTypes;
		this.localFunctions = localFunctions;
	}

	/**
	 * The wrapper blocks changes made through the returned list, but because the stored list is
	 * the one the caller passed, changes the caller makes to it still show through.
	 */
	public List<ILExceptionType> getExceptionTypes()
	{
		return Collections.unmodifiableList(exceptionTypes);
	}

	/** Getters */
	public Aspect getAspect()
	{
		return aspect;
	}
	public String getRuleName()
	{
		return ruleName;
	}
	public ILPageRecordType getSelfType()
	{
		return selfType;
	}
	public ILPageRecordType getRuleType()
	{
		return ruleType;
	}
	public ILFunctionDefinition getMain()
	{
		return main;
	}
	public List<ILVariableDeclaration> getParameters()
	{
		return Collections.unmodifiableList(parameters);
	}
	public RuleMetadata getRuleMetadata()
	{
		return ruleMetadata;
	}
	/**
	 * Callers of this getter cannot add or remove entries. Code that kept the map passed to the
	 * full constructor still can, and the change shows here.
	 */
	public Map<String, ILFunctionDefinition> getLocalFunctions()
	{
		return Collections.unmodifiableMap(localFunctions);
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILUnit[aspect=%s, ruleName=%s, selfType=%s, ruleType=%s, main=%s, parameters=%s, ruleMetadata=%s, exceptionTypes=%s, localFunctions=%s]",
				aspect, ruleName, selfType, ruleType, main, parameters, ruleMetadata, exceptionTypes, localFunctions);
	}
}
