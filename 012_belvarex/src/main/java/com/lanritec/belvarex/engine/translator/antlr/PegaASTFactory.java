package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.ASTFactory;
import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * AST factory that takes nodes from the AntlrFactory pool before falling back to reflective
 * creation.
 */
public class PegaASTFactory extends ASTFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public static final String VERSION =
        ModuleVersion.register("$Id: PegaASTFactory.java,v 1.5 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$
        
    // logging
    private static final LogHelper oLog = new LogHelper(PegaASTFactory.class);
    
    /** Standard AST ASTNodeType */
    public static final String sDefaultASTNodeClass =
        "com.lanritec.belvarex.engine.translator.PRAbstractSyntaxTree";
    /** ASTNodeType for create() */
    static final Class gNodeClass;
    
    /** handle variable initialization... */
    static {
        // pre-load it so that we know it'll be there...
        Class theClass = null;
        try {
            // A missing class is only logged here, so gNodeClass can stay null and later lookups
            // of the default name get null.
            theClass = Class.forName(sDefaultASTNodeClass);
        }
        catch (ClassNotFoundException cnfe) {
            oLog.error("Can't find class "+sDefaultASTNodeClass, cnfe);
        }
        gNodeClass = theClass;
    }

    /**
     * set the current AST node type class
     * @param theASTNodeTypeP
     */   
    public void setASTNodeClass(String theASTNodeTypeP)
    {
        // The name is stored even when the class lookup below fails, so the name and the class can
        // disagree.
        theASTNodeType = theASTNodeTypeP;
        try {
            if (theASTNodeTypeP.equals(sDefaultASTNodeClass)) {
                // The default type reuses the class loaded once in the static block instead of
                // doing another lookup.
                theASTNodeTypeClass = gNodeClass;
            }
            else {
                theASTNodeTypeClass = Class.forName(theASTNodeTypeP);        
            }
        } 
        catch (Exception e) {
            // Any failure is only logged; theASTNodeTypeClass keeps its previous value.
            oLog.error("PegaASTFactory: Can't find/access AST Node type " + theASTNodeTypeP);
        } 
    }

    /*
     * same as setASTNodeClass()
     */   
    public void setASTNodeType(String theASTNodeTypeP) {
       setASTNodeClass(theASTNodeTypeP);  
    }
    
    
    
    /** override the "create" to reuse pooled AST nodes */
    protected AST create(Class nodeClass) {
        AST theAST = AntlrFactory.getAST();
        // Creation falls back to the superclass only when the pool returns null; a pooled node is
        // returned whatever nodeClass asks for.
        return ((theAST != null) ? theAST : super.create(nodeClass));
    }


    
}
