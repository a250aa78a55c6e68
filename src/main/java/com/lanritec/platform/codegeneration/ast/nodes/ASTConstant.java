/*
 * Holds a literal value as text together with its IL scalar type. Nothing here parses the text or
 * checks it against the type.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

public class ASTConstant extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String value;
	private final ILScalar type;

	/**
	 * This is the constructor marked for Jackson, so constants read from JSON carry no location.
	 */
	@JsonCreator
	public ASTConstant(@JsonProperty("value") String value, @JsonProperty("type") ILScalar type) {
		super((ValueLocation)null);
		this.value = value;
		this.type = type;
	}

	public ASTConstant(@JsonProperty("value") String value, @JsonProperty("type") ILScalar type, final ValueLocation valueLoc) {
		super(valueLoc);
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public ILScalar getType() {
		return type;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTConstant[value=%s,type=%s]", this.value , this.type);
	}

}
