/*
 * PMD rule that flags the name enum where it is used as an identifier, in a variable declarator id
 * or as the leading name of a primary prefix. Each hit is reported as a violation that can carry a
 * proposed replacement using eitr in place of enum. That replacement is only attached when the
 * rule context carries the source text. Each violation also sets a flag attribute in the shared
 * context so that rules run later can see that such violations exist.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.ast.ASTVariableDeclaratorId;
import net.sourceforge.pmd.ast.SimpleNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Flags {@code enum} used as an identifier and, when the source is available in the context,
 * proposes {@code eitr} as the replacement text.
 */
public class OlsokPMDAvoidEnumIdentifierAndFixup extends AbstractJavaRule
{
    public static final String COPYRIGHT = "Copyright (c) 2010  Acme Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: OlsokPMDAvoidEnumIdentifierAndFixup.java 0 2019-10-10 14:59:04Z - $"); //$NON-NLS-1$
    
    /** A flag set in the context to inform later rules that there was at least one violation
     * to be fixed up by a later rule.
     */
    public static final String HAS_ENUM_VIOLATIONS = "HAS_ENUM_VIOLATIONS";
    
    /* (non-Java-doc)
     * @see net.sourceforge.pmd.AbstractJavaRule#getMessage()
     */
    @Override
    public String getMessage()
    {
        return "Avoid using enum as an identifier; it is a reserved word in Java 5";
    }
    
    /**
     * Only an exact image of enum matches. The call to super.visit keeps the walk going into the
     * child nodes.
     */
    public Object visit(ASTVariableDeclaratorId node, Object data)
    {
        if (node.hasImageEqualTo("enum")) //$NON-NLS-1$
        {
            addViolationWithFixupHint(data, node, node.getImage(), "eitr"); //$NON-NLS-1$
        }
        return super.visit(node, data);
    }
    
    public Object visit(ASTPrimaryPrefix node, Object data)
    {
        // The first child's image is the dotted name text. A null image makes the prefix be
        // skipped. Only a bare enum or a name starting with enum. matches, so a name such as
        // enumValue does not.
        if (node.jjtGetNumChildren() > 0)
        {
            SimpleNode nameNode = (SimpleNode) node.jjtGetChild(0);
            String image = nameNode.getImage();
            if (image != null)
            {
                if (image.startsWith("enum.")) { //$NON-NLS-1$
                  // substring(5) drops the five characters of enum. so the rest of the name is
                  // kept. For example, enum.next becomes eitr.next.
                  String fixedImage = "eitr." + image.substring(5); //$NON-NLS-1$
                  addViolationWithFixupHint(data, nameNode, image, fixedImage);
                }
                else if (image.equals("enum")) { //$NON-NLS-1$
                  String fixedImage = "eitr"; //$NON-NLS-1$
                  addViolationWithFixupHint(data, nameNode, image, fixedImage);
                }
            }
        }
        return super.visit(node, data);
    }

    private void addViolationWithFixupHint(Object data, SimpleNode node, String aOriginalImage, String aFixedImage) {
        RuleContext ctx = (RuleContext) data;
        PreUpgradeRuleAnalyzer.PMDProposedFixup fixup = null;
        // Without the source attribute the fixup stays null. The violation is still reported, only
        // without a replacement hint.
        String code = (String) ctx.getAttribute("PegaJASource"); //$NON-NLS-1$
        if (code != null)
        {
            fixup = new PreUpgradeRuleAnalyzer.PMDProposedFixup();
            fixup.mBeginLine = node.getBeginLine();
            fixup.mBeginColumn = node.getBeginColumn();
            fixup.mEndLine = node.getEndLine();
            fixup.mEndColumn = node.getEndColumn();
            fixup.mOriginalText = aOriginalImage;
            fixup.mProposedText = aFixedImage;
        }
        Report report = ctx.getReport();
        report.addRuleViolation(new PreUpgradeRuleAnalyzer.PMDRuleViolationWithFixup(this, ctx, node, fixup));
        // This is set on every violation, so later rules only need to test that the attribute is
        // present.
        ctx.setAttribute(HAS_ENUM_VIOLATIONS, "true");
    }
}
