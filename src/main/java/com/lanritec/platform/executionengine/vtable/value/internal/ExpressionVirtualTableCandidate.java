/*
 * Extends VirtualTableCandidate with an expression rule's page context, mode and target, and works
 * out up front what matching needs. The constructor joins the page context with the target's
 * parent path into contextToMatch and splits that into parsedContext with parseReference. It also
 * picks the leaf class and fills in a default context behavior. compareByContextLength puts the
 * deepest context first and breaks ties by instance id. Every field but pageContextBehavior is
 * final after construction.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.google.common.base.CharMatcher;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.LinkedList;
import java.util.List;

public class ExpressionVirtualTableCandidate extends VirtualTableCandidate {

    private static final String VERSION = ModuleVersion.register(
            "$Id:$");



    /**
     * Trace logger named VTableTrace, which parseReference writes its debug output to.
     */
    public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

    private final String mode;

    private final String target;

    private final String pageContextClass;

    private final String pageContext;

    //contextToMatch contains pageContext, appended with the target up to its last dot when the target is complex eg. target = .xyz1.xyz2.xyz3 gives contextToMatch = pageContext + .xyz1.xyz2
    private final String contextToMatch;

    //true when the target has a dot after its first character, so contextToMatch contains part of target
    private final boolean isComplexTarget;

    //Object class of the rule
    private final String appliesToClass;

    //page context class, or appliesToClass when no page context class is given
    private final String leafClass;

    /**
     * Segments of contextToMatch, innermost first, as produced by parseReference.
     */
    private final List<String> parsedContext;

    //defaults to Bound when blank
    private String pageContextBehavior;

    public ExpressionVirtualTableCandidate(IPRThread aThread, VirtualTableConfig aConfig, RuleContainerFactory aFactory, boolean aForceAssembly, String insId, String ruleSetName, String ruleSetVersion, String instanceClass, String objectClass, String handle, String availability, String startDate, String endDate, String circumstanceType, String circumstanceProperty, String circumstanceValue, String circumstanceDateProperty, String circumstanceDateValue, String hidesCircumstancedRules,String baseDateCircumstanceSort, String tenantId, int pzCheckSum, String pageContext, String pageContextClass, String pageContextBehavior, String mode, String target, PRGenProviderForModules genProvider, ClassMap classMap) throws BadRulesetException, BadClassDefinitionException {
        super(aThread, aConfig, aFactory, aForceAssembly, insId, ruleSetName, ruleSetVersion, instanceClass, objectClass, handle, availability, startDate, endDate, circumstanceType, circumstanceProperty, circumstanceValue, circumstanceDateProperty, circumstanceDateValue, hidesCircumstancedRules, baseDateCircumstanceSort, tenantId, pzCheckSum, genProvider, classMap);
        this.pageContext = pageContext;
        this.pageContextClass = pageContextClass;
        this.mode = mode;
        this.target = target;
        // A dot at index 1 or later makes the target complex, so a single leading dot as in .abc
        // does not; target must be non-null.
        this.isComplexTarget = (target.indexOf('.', 1) != -1);
        // Example: a null page context with target .a.b gives .a; a null page context counts as
        // empty, and a simple target adds nothing.
        this.contextToMatch = (pageContext == null ? "" : pageContext) + (isComplexTarget ? target.substring(0, target.lastIndexOf('.')) : "");
        this.appliesToClass = objectClass;
        this.leafClass = StringUtils.isBlank(pageContextClass) ? this.appliesToClass : pageContextClass;
        // Parsed once here, so callers reuse the split list instead of splitting again.
        this.parsedContext = parseReference(contextToMatch);
        this.pageContextBehavior = pageContextBehavior;
        if (StringUtils.isBlank(pageContextBehavior)){
            this.pageContextBehavior = "Bound";
            if(oLog.isDebugEnabled())
            oLog.debug("context behavior is blank and hence defaulted to Bound for: "+ getHandle());
        }

    }

    public String getMode() {
        return mode;
    }

    public String getPageContextClass() {
        return pageContextClass;
    }

    public String getPageContext() {
        return pageContext;
    }

    public String getTarget() {
        return target;
    }

    public String getContextToMatch() {
        return contextToMatch;
    }

    public boolean isComplexTarget() {
        return isComplexTarget;
    }

    public String getAppliesToClass() {
        return appliesToClass;
    }

    public String getLeafClass() {
        return leafClass;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getParsedContext() {
        return parsedContext;
    }

    // Splits the reference on dots, last segment first; a list reference adds "()" before its name
    public static List<String> parseReference(String contextToMatch){
        List<String> list = new LinkedList<>();
        // Splitting on a literal dot yields an empty first element for a leading dot, which the
        // blank check skips; an empty input gives an empty list.
        String[] arrayOfPC = contextToMatch.split("\\.");

        // Walking backwards puts the innermost segment first: .pg.xyz1.xyz2 gives [xyz2, xyz1,
        // pg], and .Orders(1).Item gives [Item, (), Orders].
        for (int i=arrayOfPC.length-1;i>=0;i--) {
            if (!StringUtils.isBlank(arrayOfPC[i])) {

                // Everything from the first parenthesis on, such as the subscript in Orders(1), is
                // dropped and only the name is kept.
                int parenIndex = arrayOfPC[i].indexOf("(");
                if(parenIndex!=-1) {
                    list.add("()");
                    list.add(arrayOfPC[i].substring(0, parenIndex));
                }
                else
                    list.add(arrayOfPC[i]);
            }

        }

        if (oVTableTrace.isDebugEnabled())
            oVTableTrace.debug("List of parseReference " + list.toString());

        return list;

    }

    public static int compareByContextLength(ExpressionVirtualTableCandidate c1, ExpressionVirtualTableCandidate c2) {
        // Counts dots, not segments, so .pg and .pg.x give 1 and 2, and a leading dot counts like
        // any other.
        final CharMatcher dotMatcher = CharMatcher.is('.');
        final int elementsInPageContext1 = dotMatcher.countIn(c1.getContextToMatch());
        final int elementsInPageContext2 = dotMatcher.countIn(c2.getContextToMatch());
        // Deeper context sorts first: a candidate with 2 dots compared with one with 1 returns -1.
        // Fits a Comparator via a method reference.
        if (elementsInPageContext1 < elementsInPageContext2)
            return 1;
        if (elementsInPageContext1 > elementsInPageContext2)
            return -1;
        // Equal depths fall back to ascending instance id, so equal-depth candidates still get an
        // order.
        return c1.getInsId().compareTo(c2.getInsId());
    }

    public String getPageContextBehavior()
    {
        return this.pageContextBehavior;
    }
}
