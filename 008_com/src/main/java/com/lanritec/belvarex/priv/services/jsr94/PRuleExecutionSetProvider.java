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

public class PRuleExecutionSetProvider implements RuleExecutionSetProvider
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register( "$Id: PRuleExecutionSetProvider.java,v 1.1 2006/05/01 20:46:41 devthree Exp $" );

    /**
     * Create a rule execution set from an XML element.
     * @param elem the XML element representing the rule execution set
     * @param config a provider specific set of key / value pairs
     * @return an instance of <code>RuleExecutionSet</code>
     */
    public RuleExecutionSet createRuleExecutionSet( Element elem, Map config ) throws RuleExecutionSetCreateException, RemoteException
    {
        // Builds the set straight from a DOM element and does no parsing step of its own.
        return new PRuleExecutionSet( elem, config );
    }

    /**
     * Creating a rule execution set from its abstract syntax tree
     * representation is not supported.
     * @param ast the abstract syntax tree representation of the rule exection set
     * @param config a provider specific set of key / value pairs
     * @return never returns normally
     */
    public RuleExecutionSet createRuleExecutionSet( Serializable ast, Map config ) throws RuleExecutionSetCreateException, RemoteException
    {
        // Only element, URI and stream or reader sources are handled, so an AST source is always
        // rejected here.
        throw new RuleExecutionSetCreateException("Not supported");
    }

    /**
     * Create a rule execution set from a URI
     * @param URI that points to the executable rule source representing
     * the rule execution set.
     * @param config a provider specific set of key / value pairs
     * @return an instance of <code>RuleExecutionSet</code>
     */
    public RuleExecutionSet createRuleExecutionSet( String URI, Map config ) throws RuleExecutionSetCreateException, IOException, RemoteException
    {
        // The URI must be a valid URL; open, read and parse failures reach the caller as
        // RuleExecutionSetCreateException.
        return new PRuleExecutionSet( URI, config );
    }
}
