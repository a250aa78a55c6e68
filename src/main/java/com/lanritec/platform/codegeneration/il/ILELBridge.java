package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.List;

/**
 * Deprecated bridge between the expression language and IL generation; implementations supply name
 * lookup, record types and change tracking used while generating code.
 */
@Deprecated
/**
 * The functionality should be replaced in the future.
 */
public interface ILELBridge
{
	static final String VERSION = ModuleVersion.register( "$Id:$" );

	/**
	 * Retrieves the reference name that corresponds to the passed variable name in the source language
	 * 
	 * @param inSrcLangVarName - name of the variable in the written code
	 * @return The reference name (index) to the runtime data
	 */
	public String lookupRefByVar( String inSrcLangVarName );

	/**
	 * 
	 * @return true if should use the declarative APIs for generating properties
	 */
	public boolean useDeclarativeAPIs();

	/**
	 * 
	 * @param propertyName
	 * @return String needed to access OOTC property
	 */
	public String createStaticReferenceFor( String propertyName );

	/**
	 * 
	 * @param name
	 * @return String needed to create the OOTC property reference
	 */
	public String createStaticQueryReferenceFor( String name );

	/**
	 * 
	 * @return true if should throw errors for java property references (page.getPropertyName() or page.setPropertyName())
	 */
	public boolean getExpectedAvoidJavaPropertyLookup();

	/**
	 * Two-argument form of translateExpression; what it passes for useTypeDecoratedQuery is up to
	 * the implementation.
	 */
	public ILNode translateExpression( String expression, ASTTypeName inTypeName ) throws ConfigurationParserException, ILGenerationException;

	/**
	 * 
	 * @param expression The expression to return a normalized name for
	 * @param inTypeName The type of the expression
	 * @param useTypeDecoratedQuery  Whether the returned type should be decorated with the specified typeNameLiteral
	 * @return a normalized form of the passed in name, interpreted in the context of this configured bridge
	 * @throws ConfigurationParserException if the parser can't recognize of orthographical error in the name
	 * @throws ILGenerationException  if there is some other unexpected problem
	 */
	public ILNode translateExpression( String expression, ASTTypeName inTypeName, boolean useTypeDecoratedQuery ) throws ConfigurationParserException, ILGenerationException;

	/**
	 *
	 * @param lastName - last name part of the fully qualified record type, ie "mydatapage" of "datapage.mydatapage"
	 * @return an ILPageRecordType corresponding to the configured class of the passed in name
	 */
	public ILPageRecordType createRecordType( String lastName );

	/*
	 * @return the ILPageRecordType corresponding to the configured class
	 */
	public ILPageRecordType getPageRecordType();
	
	/* @return the ILPageDirectoryRecordType corresponding to the main page directory class configured for the current application
	 */
	public ILPageDirectoryRecordType getPageDirectoryRecordType();

	/* Set a page directory declaration onto this main bridging class, for use in generation of code.
	 */
	public void setPageDirectory( ILPageDirectory pageDirectory );

	/**
	 * 
	 * @return true if property references should be constants
	 */
	public boolean supportsPropertyReferenceConstants();
	

	/**
	 * A Dictionary for normalizing the name of fields, record types, etc.
	 *
	 */
	public Dictionary getDictionary();
	
	/**
	 * Returns whether the searched properties exist for the given aspect; the result is
	 * implementation-defined.
	 */
	public boolean exist( final StringMap searchedProperties, final Aspect elm );
	
	/**
	 * 
	 * @return a list of properties to be marked dirty
	 */
	List<DeclarativeReference> getWillChanges();
	/**
	 * 
	 * @return a list of properties to be updated when their dependencies change 
	 */
	List<DeclarativeReference> getWhenChanges();

	/**
	 * Step pages form a stack: every push must be matched by a popStepPage so getStepPage reports
	 * the right page.
	 */
	void pushStepPage(String classID, boolean isReadOnly);

	void popStepPage();

	/**
	 * Returns the page most recently pushed and not yet popped.
	 */
	PageDescriptor getStepPage();
	
	/**
	 * Applied to an expression's text before translation; the returned string is what gets
	 * translated.
	 */
	String preprocessExpression(String expression);	
	
	boolean isPropertyQueryDisabled();
}
