package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetCreateException;
import javax.rules.admin.RuleExecutionSetProvider;

import org.w3c.dom.Element;

/**
 * RuleExecutionSetProvider compliance for JSR94
 *
 */
public class PRuleExecutionSetProvider implements RuleExecutionSetProvider {
	/**
	 * Creates PRuleExecutionSet objects from a DOM element or a URI; abstract syntax tree input is
	 * always rejected.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRuleExecutionSetProvider.java 0 2019-10-10 14:59:50Z - $");

	/**
	 * createRuleExecutionSet(Element elem, Map config)
	 * This method converts the ruleset description that can be obtained through the given DOM Element elem into
	 * a RuleExecutionSet object. Rule Set defined as XML element.
	 * @param elem XML element describing the ruleset.
	 * @param config Map config specifies an implementation-specific set of configuration parameters
	 * needed for creating the RuleSet.
	 * @return RuleExecutionSet created from the given XML element.
	 * @exception javax.rules.admin.RuleExecutionSetCreateException If for some reason, RuleSet cannot be constructed.
	 */
	public RuleExecutionSet createRuleExecutionSet(Element elem, Map config)
		throws RuleExecutionSetCreateException, RemoteException
	{
		return new PRuleExecutionSet(elem, config);
	}

	/**
	 * createRuleExecutionSet(Serializable ast, Map config)
	 * Creating the ruleset from an abstract syntax tree is not supported.
	 * @param ast Abstract syntax tree describing the ruleset.
	 * @param config Map config specifies an implementation-specific set of configuration parameters
	 * needed for creating the RuleSet.
	 * @return Never returns.
	 * @exception javax.rules.admin.RuleExecutionSetCreateException Always.
	 */
	public RuleExecutionSet createRuleExecutionSet(Serializable ast, Map config)
		throws RuleExecutionSetCreateException, RemoteException
	{
		throw new RuleExecutionSetCreateException("Not supported");
	}

	/**
	 * createRuleExecutionSet(String URI, Map config)
	 * This method converts the ruleset description that can be obtained through the given URI into
	 * a RuleExecutionSet object.
	 * Create the ruleset through an URL.
	 * @param URI URI having a XML ruleset file. 
	 * @param config Map config specifies an implementation-specific set of configuration parameters
	 * needed for creating the RuleSet.
	 * @return RuleExecutionSet created from the given URI.
	 * @exception javax.rules.admin.RuleExecutionSetCreateException If for some reason, RuleSet cannot be constructed.
	 */
	public RuleExecutionSet createRuleExecutionSet(String URI, Map config)
		throws RuleExecutionSetCreateException, IOException, RemoteException
	{
		// The URI is opened directly by PRuleExecutionSet; an IOException reaches the caller
		// wrapped as RuleExecutionSetCreateException.
		return new PRuleExecutionSet(URI, config);
	}

}
