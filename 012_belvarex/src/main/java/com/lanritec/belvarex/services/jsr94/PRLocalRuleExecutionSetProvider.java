/*
 * Implements the local JSR 94 provider by handing streams and readers straight to
 * PRuleExecutionSet. Parsing, validation and any creation errors therefore all come from that
 * constructor. Creation from an abstract syntax tree object is rejected regardless of its
 * arguments.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetCreateException;

/** Creates RuleExecutionSets from a stream or a reader. Creation from an
 * AST object is not supported.
 *
 * @see javax.rules.admin.RuleExecutionSet
 */
public class PRLocalRuleExecutionSetProvider implements LocalRuleExecutionSetProvider
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRLocalRuleExecutionSetProvider.java,v 1.3 2006/04/26 21:10:34 asmith Exp $");

	/** Creates a RuleExecutionSet from an input stream.
	 *
	 * @param aRulesSource the rules source
	 * @param aProperties implementation specific properties
	 */
	public RuleExecutionSet createRuleExecutionSet(InputStream aRulesSource, Map aProperties)
	throws RuleExecutionSetCreateException, IOException
	{
		// The stream and the properties are passed along unchanged. Reading, parsing and any
		// RuleExecutionSetCreateException or IOException happen inside PRuleExecutionSet.
		return new PRuleExecutionSet(aRulesSource, aProperties);
	}

	/** Creates a RuleExecutionSet from a reader.
	 *
	 * @param reader the rules source
	 * @param aProperties implementation specific properties
	 */
	public RuleExecutionSet createRuleExecutionSet(Reader reader, Map aProperties)
	throws RuleExecutionSetCreateException, IOException
	{
		// Same as the stream variant, but character decoding is left to the reader the caller
		// supplies.
		return new PRuleExecutionSet(reader, aProperties);
	}

	/** Not supported; always throws RuleExecutionSetCreateException.
	 */
	public RuleExecutionSet createRuleExecutionSet(Object aAst, Map aProperties)
	throws RuleExecutionSetCreateException
	{
		// Both arguments are ignored; no type of tree object is accepted.
		throw new RuleExecutionSetCreateException("Not supported");
	}
}
