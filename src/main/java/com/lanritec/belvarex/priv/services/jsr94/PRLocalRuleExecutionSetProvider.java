package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetCreateException;

/**
 * The PRLocalRuleExecutionSetProvider creates a rule execution set from
 * a stream or reader.
 * 
 */

public class PRLocalRuleExecutionSetProvider implements LocalRuleExecutionSetProvider {
	
	

  /**
   * Copyright statement for PRLocalRuleExecutionSetProvider.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2005  Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: PRLocalRuleExecutionSetProvider.java,v 1.1 2006/05/01 20:46:41 user2 Exp $");

	/** 
	 * Create a rule execution set from an input stream.
	 * 
	 * @param aStream
	 * 		the input stream that wraps the source
	 * 		of a rule execution set.
	 * @param aMapProperties
	 *		the properties for the rule execution set
	 * 
	 * @return	PRuleExecutionSet
	 *		the rule execution set created from the input stream source.
	 * 
	 * @exception RuleExecutionSetCreateException
	 *		thrown if there is an error in creating the rule execution set.
	 * @exception	IOException
	 * 		thrown if an error occurs when reading the stream.
	 */

	public RuleExecutionSet createRuleExecutionSet(InputStream aStream, Map aMapProperties)
	throws RuleExecutionSetCreateException, IOException
	{
		// The stream and properties go straight to PRuleExecutionSet, and parsing errors surface
		// from its constructor.
		return new PRuleExecutionSet(aStream, aMapProperties); 
	}
	 
    /**
     * Create a rule execution set from a character stream. 
     * 
     * @param aReader
     * 		the reader that wraps the source 
     *    of a rule execution set.
     * @param aMapProperties
	 *		the properties for the rule execution set
	 * 
     * @return  PRuleExecutionSet
     * 		the rule execution set created from the reader source.
     * 
     * @exception RuleExecutionSetCreateException
     * 		thrown if there is an error in creating the rule execution set.
     * @exception  IOException
     * 		thrown if an error occurs when reading the stream.
     */
	public RuleExecutionSet createRuleExecutionSet(Reader aReader, Map aMapProperties)
	throws RuleExecutionSetCreateException, IOException
	{
		// Reader input is handled the same way, converted by PRuleExecutionSet rather than here.
		return new PRuleExecutionSet(aReader, aMapProperties);
	}
	 
    /**
     * Creating a rule execution set from an object is not supported.
     * 
     * @param anObject
     * 		the object that contains the source 
     *    of a rule execution set.
     * @param aMapProperties
	 *		the properties for the rule execution set
	 * 
     * @exception RuleExecutionSetCreateException
     * 		always thrown.
     */	
    public RuleExecutionSet createRuleExecutionSet(Object anObject, Map aMapProperties)
    throws RuleExecutionSetCreateException
    {
      // Object sources always fail with this checked exception; only stream and reader input are
      // accepted.
      throw new RuleExecutionSetCreateException("Not supported");
    }
	
}
