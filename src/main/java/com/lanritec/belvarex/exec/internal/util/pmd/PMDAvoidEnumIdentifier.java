/*
 * Reports each variable declaration named exactly enum with a fixed message, then continues the
 * normal tree walk.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.ast.ASTVariableDeclaratorId;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PMDAvoidEnumIdentifier extends AbstractJavaRule
{
    public static final String COPYRIGHT = "Copyright (c) 2010  Acme Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: PMDAvoidEnumIdentifier.java 0 2019-10-10 14:59:04Z - $"); //$NON-NLS-1$
    
    /**
     * The data argument goes unchanged both to the reported violation and to the child visit.
     */
    public Object visit(ASTVariableDeclaratorId node, Object data)
    {
        if (node.hasImageEqualTo("enum")) //$NON-NLS-1$
        {
            // Reports only declarations; uses of the name are not checked.
            addViolationWithMessage(data, node, "Avoid using enum as an identifier; it is a reserved word in Java 5");
        }
        // The superclass call keeps the walk going into child nodes.
        return super.visit(node, data);
    }
}
