package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A means of querying properties of an instance of an object that can generate Java for a PRStatementList - top-level
 * objects like Grid, DataObject, Model, as well as StatementLists themselves
 * 
 */
public interface JavaGenerator extends GenericAssemblerValidator
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first loaded.
   */
  String VERSION = ModuleVersion.register( "$Id: JavaGenerator.java 69724 2013-09-24 19:19:02Z RobinHale $" ); //$NON-NLS-1$ //$NON-NLS-1$

  /**
   * DEFERRED, PRIMARY and SUPPORT are the byte codes methodAccess returns; their values 0 to 2
   * must stay distinct.
   */
  static final byte DEFERRED = 0;
  static final byte PRIMARY = 1;
  static final byte SUPPORT = 2;

  /**
   * To be used by a generator, this method extracts the primary page class from the returned JavaGenerator.
   */
  @Override
  String getDefinedPrimaryPageClass();
  
  /**
   * @return - the "Interface" portion of the name of the class for the generated code
   */
  public String getInterfaceName();

  /**
   * Used to emit additional code to a constructor
   */
  public String getConstructorBody();
  
  /**
   * Pass the java string encoding of a method call to perform the propertyName'ed PR method.
   * 
   * @param propertyName
   * @param paramValList
   */
  public void methodCall( String propertyName, ExpressionMap paramValList );

  /**
   * Compose a method header
   */
  public void methodHeader();

  /**
   *@param theParms
   */
  public byte methodAccess( ExpressionMap theParms );

  /**
   *@param istart
   */
  public void methodBody( int istart );

  /**
   *@param theMethodname
   */
  public void methodAbsent( String theMethodname );

  /**
   * Ends the method whose generation started with methodHeader.
   */
  public void methodFinish();

  /**
   * When generating code for a rule invocation, this is called when a subordinate method is being invoked.
   * 
   * @param theMethodName
   */
  public void methodCallVersion( String theMethodName );

  /**
   * When generating code for a rule, this method is invoked at the start of a rule version.
   * 
   * @param theVersion
   */
  public String methodVersionHeader( int theVersion );

  /**
   * When generating code for a rule, this method is invoked at the end of a rule version.
   * 
   * @param theVersion
   */
  public void methodVersionFinish( int theVersion );

  /**
   * Emits initialization code for the generated method.
   */
  public void methodInit();

  /**
   * Emits closing code for the generated method.
   */
  public void methodClose();

}
