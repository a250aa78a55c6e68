/*
 * Lists the property types of the published model, each known by a type name and a mode name, with
 * flags for complex types and for types that need a reference. A static map built from every
 * constant turns a name pair back into its constant.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A <b>PublishedType</b> is a type of property, identified by a type name
 * and a mode name.
 *
 */
public enum PublishedType
{
	/**
	 * Only the three page modes are both complex and need a reference; the string list and group
	 * modes are complex without needing one.
	 */
	TEXT
			("Text","String",false,false)
	,LITERAL
			("Literal","String",false,false)
	,STRING
			("String","String",false,false)
	,IDENTIFIER
			("Identifier","String",false,false)
	,PASSWORD
			("Password","String",false,false)
	,TEXTENCRYPTED
			("TextEncrypted","String",false,false)
	,DOUBLE
			("Double","String",false,false)
	,DECIMAL
			("Decimal","String",false,false)
	,INTEGER
			("Integer","String",false,false)
	,NUMBER
			("Number","String",false,false)
	,AMOUNT
			("Amount","String",false,false)
	,DATE
			("Date","String",false,false)
	,TIMEOFDAY
			("TimeOfDay","String",false,false)
	,DATETIME
			("DateTime","String",false,false)
	,TRUEFALSE
			("TrueFalse","String",false,false)
	,INVALID
			("Invalid","String",false,false)
	,STRING_LIST
			("String","StringList",true,false)
	,STRING_GROUP
			("String","StringGroup",true,false)
	,PAGE
			("Included Page","Page",true,true)
	,PAGE_LIST
			("Included Page","PageList",true,true)
	,PAGE_GROUP
			("Included Page","PageGroup",true,true)
	;
	private static final String VERSION =
	ModuleVersion.register("$Id:$");
	/**
	 * Collectors.toMap throws on a repeated key, so each constant must carry a distinct name pair
	 * or class initialization fails; the map can read values() here because the constants are
	 * created before the static fields.
	 */
	private static final Map<Pair<String,String>,PublishedType>
			TYPE_MAPPING =
			Stream.of(values())
			.collect
					(
					Collectors.toMap
					(type -> Pair.of(type.typeName,type.modeName)
					,Function.identity()
					)
			)
	;
	private final String typeName, modeName;
	private final boolean complexType;
	private final boolean needsReference;
	<R> PublishedType
			(String typeName, String modeName, boolean complex, boolean reference)
	{
		this.typeName = typeName;
		this.modeName = modeName;
		this.complexType = complex;
		this.needsReference = reference;
	}

	public String getTypeName() {
		return this.typeName;
	}

	public String getModeName() {
		return this.modeName;
	}

	public boolean isComplex() {
		return this.complexType;
	}

	public boolean isReferenceNeeded() {
		return this.needsReference;
	}

	static public PublishedType fromTypeAndMode(String tagName,String modeName)
	{
		// A pair with no constant gives INVALID rather than null, e.g. ("String","StringList")
		// gives STRING_LIST but ("String","Page") gives INVALID.
		PublishedType type = TYPE_MAPPING.getOrDefault(Pair.of(tagName,modeName),INVALID);
		return type;
	}

	@Override
	public String toString() {
		// Joins the type and mode with a colon, e.g. STRING_LIST prints as String:StringList.
		return typeName+':'+modeName;
	}
}
