package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

public interface ILExpression extends ILStatement {
	public static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Hints come from a set, so each hint appears at most once and duplicates passed at
	 * construction are lost.
	 */
	ILType getType();

	boolean hasHint(CompilerHints aHint);
	CompilerHints[] getHints();


	/**
	 * This is the documentation for the hints
	 *
	 * @deprecated
	 * Hints are a code smell. Do not add new ones, these evil utilities are only
	 * temporary helpers and should be removed when possible! If a hints is only
	 * applicable to some node, please consider to use a specialized ILExpression
	 */
	@Deprecated
	public enum CompilerHints {

		// DO_NOT_GENERATE_PARENS tells the text writer that parentheses should not be placed
		// around this argument -> used in binary operations such as & | etc
		DO_NOT_GENERATE_PARENS,

		// DO_NOT_GENERATE_DOT_REFERENCE tells the text writer that a call such as page.foo()
		// might render just "foo()" or "(page).foo" -> used during step structure generation
		DO_NOT_GENERATE_DOT_REFERENCE,

		// this is an ILConstant that was encapsulated as a void value using new PRValue (pCurrentPage, <VALUE HERE>)
		// this means we need to cast it to an appropriate primitive before running it
		VALUE_AS_VOID,

		// force the legacy paging FindPage routines to be used. When referencing a page::parent
		// or another page through a P2P reference chain, it's going to be a fixed path reference
		// so we need to do it this way
		FORCE_LEGACY_FINDPAGE,

		// Used for when we access a pronoun in the parent clipboard property but the page doesn't exist
		DO_NOT_CREATE_PAGE,

		// Used when we are reading a property on a page that is not within the current class structure
		// this is interpreted by getPCoreValue to translate the call to a page.getProp() instead of assuming
		// property access is possible
		FORCE_READ_VIA_PROP_REF,

		// When doing a class-group baseclass style call, if we are wrapped within a null ILWith,
		// we should return the base class name, not the variable we were originally assigned to
		FORCE_BASECLASS_NAME,

		// to rewrite insert steps with concrete underlying target object type (i.e. @BaseClass)
		SELECTOR_INSERT,

		// to rewrite selector expression type, replacing a text literal value to pages
		SELECTOR_EXPRESSION,

		// to assist compiler from treating parameters as Page
		PARAM_TEXT_AS_PAGE,

		// to assist dealing with unwrapped text as args such as bind of param collection
		UNWRAPPED_TEXT_CONVERT,

		// Em emits a special function type converter for EL reading "InsKey" for instance that needs to be a Date
		// or DateTime or TimeOfDay and returns the ISO string when reading from the state pool
		EL_WRONG_PLATFORM_DATE_CONVERT,

		// Em engine emits incompatible primitive type conversion
		TYPE_CONVERT_VIA_CODE,

		// force to use FindPage API regardless of the page existence
		FORCE_SAFE_FIND
	}
}
