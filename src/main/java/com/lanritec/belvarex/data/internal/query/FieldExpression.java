/*
 * Holds the name, alias and column type of one selected or ordered field. The setters are private,
 * so these values are set only through the constructors.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;

/**
 * Represents a selection or ordering field as defined within an ExpressionRoot hierarchy.
 */
public class FieldExpression extends Expression {
	
	private static final String VERSION = ModuleVersion.register("$Id$");
	
    public FieldExpression(String aName){
        setName(aName);
    }
    
    public FieldExpression(String aName, String aAlias){
        this(aName);
        setAlias(aAlias);
    }
    
    /**
     * Each constructor delegates to the shorter one. The one- and two-argument forms therefore
     * leave type at its TEXT initializer, while this form overwrites it, even with null.
     */
    public FieldExpression(String aName, String aAlias, ColumnType aType){
        this(aName, aAlias);
        setType(aType);
    }
    
    private ColumnType type = ColumnType.TEXT;
    private String name = null;
    private String alias = null;
    
	public String getAlias() {
		return alias;
	}
	
	public String getName() {
		return name;
	}
	
	public ColumnType getType() {
		return type;
	}
	
	private void setAlias(String aAlias) {
		alias = aAlias;
	}

	private void setName(String aName){
		name = aName;
	}

	private void setType(ColumnType aType){
		type = aType;
	}
	
}
