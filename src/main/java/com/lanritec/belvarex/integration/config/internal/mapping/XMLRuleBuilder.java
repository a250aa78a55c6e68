/*
 * Turns a generator's class map into XML mapping rule pages. Each public entry point starts a
 * stream or parse rule for one class. The builders then walk the class's properties, parents
 * first, writing markup or parse steps, and recurse into the rule of each page property's class.
 * All rules share one set of built keys, so a rule reached twice, within one call or across calls
 * on the same builder, is made once and is listed only by the call that made it. Every finished
 * rule passes through save, which records its key in the caller's list.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingClassInfo;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingInfo;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon.MappingPropertyInfo;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Builds the XML mapping rules of a generated data model from the class map of a rule
 * generator: stream rules (Rule-Obj-XML, MapFrom) that write a page as an XML element, and parse
 * rules (Rule-Parse-XML) that read an element into a page.
 * <p>
 * A rule maps one element of one class. Its content follows the class's properties (those of the
 * parent classes in the map first): attributes, value properties as child elements, lists of
 * values as repeated child elements, and page properties by calling the rule of the page's class
 * for the child element, which this builder makes as well. A component class (chunk) is mapped by
 * its generic rule (stream name pyAnyName; parse rule "pyAnyNS pyAnyName"), which maps the
 * content of whatever element holds it.
 * <p>
 * Built with a rule saver, the builder saves every rule it makes; without one it only builds
 * them (evaluation) and reports what it would save.
 */
public class XMLRuleBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(XMLRuleBuilder.class);

    /** Name of the generic stream rule and element name of the generic parse rule. */
    static final String GENERIC_NAME = "pyAnyName";

    /** Namespace key of the generic parse rule. */
    static final String GENERIC_NAMESPACE = "pyAnyNS";

    /** Namespace key of parse rules whose element has none. */
    static final String DEFAULT_NAMESPACE = "Default";

    /**
     * Longest pyLabel that fillRecord writes; a longer label is cut to its first 64 characters.
     */
    private static final int MAX_LABEL_LENGTH = 64;

    private final MappingInfo mMappingInfo;
    private final PublicAPI mTools;
    private final RuleSaver mRuleSaver;
    private final String mRuleSet;
    private final String mRuleSetVersion;
    private final String mConnectorClass;
    private final String mWSDLStyle;
    private final String mSourceLocation;
    private final boolean mDoLookup;

    /** Keys of the rules made by this builder, so each is made once (and recursion ends). */
    private final Set<String> mBuilt = new HashSet<String>();

    /**
     * A builder that only builds the rules, for evaluation.
     *
     * @param aMappingInfo class map of the generator
     * @param aTools the requestor's tools
     * @param aConnectorClass the connector class the rules serve
     */
    public XMLRuleBuilder(MappingInfo aMappingInfo, PublicAPI aTools, String aConnectorClass)
    {
        // The saver, rule set and version are null, so save only lists each rule and fillRecord
        // writes no rule set fields. The empty WSDL style leaves top elements qualified.
        this(aMappingInfo, aTools, null, null, null, aConnectorClass, "", "", false);
    }

    /**
     * A builder that saves the rules it builds (REST and SAP IDoc connectors).
     *
     * @param aDoLookup whether classes of the model may exist beside the generated ones already,
     *        so that page classes the class map does not hold are looked up in the dictionary
     */
    public XMLRuleBuilder(MappingInfo aMappingInfo, PublicAPI aTools, RuleSaver aRuleSaver, String aRuleSet,
                          String aRuleSetVersion, String aConnectorClass, boolean aDoLookup)
    {
        // An empty WSDL style means topElement never strips the namespace of a top element.
        this(aMappingInfo, aTools, aRuleSaver, aRuleSet, aRuleSetVersion, aConnectorClass, "", "", aDoLookup);
    }

    /**
     * A builder that saves the rules it builds, for a schema read from a source location.
     */
    public XMLRuleBuilder(MappingInfo aMappingInfo, PublicAPI aTools, RuleSaver aRuleSaver, String aRuleSet,
                          String aRuleSetVersion, String aConnectorClass, String aSourceLocation, boolean aDoLookup)
    {
        this(aMappingInfo, aTools, aRuleSaver, aRuleSet, aRuleSetVersion, aConnectorClass, "", aSourceLocation, aDoLookup);
    }

    /**
     * A builder that saves the rules it builds, for the operations of a WSDL.
     *
     * @param aWSDLStyle the style of the operations ("document", "rpc", "rpc_literal"): the part
     *        elements of rpc style operations are unqualified
     */
    public XMLRuleBuilder(MappingInfo aMappingInfo, PublicAPI aTools, RuleSaver aRuleSaver, String aRuleSet,
                          String aRuleSetVersion, String aConnectorClass, String aWSDLStyle, String aSourceLocation,
                          boolean aDoLookup)
    {
        mMappingInfo = aMappingInfo;
        mTools = aTools;
        mRuleSaver = aRuleSaver;
        mRuleSet = aRuleSet;
        mRuleSetVersion = aRuleSetVersion;
        mConnectorClass = aConnectorClass;
        // Null style and location become empty strings, so topElement and fillRecord can call
        // startsWith and length on them without null checks.
        mWSDLStyle = aWSDLStyle == null ? "" : aWSDLStyle;
        mSourceLocation = aSourceLocation == null ? "" : aSourceLocation;
        mDoLookup = aDoLookup;
    }

    /**
     * Builds (and saves) the stream rules of a class for the given details, and the rules of the
     * page classes they reach.
     *
     * @return the keys of the rules made ("class name")
     */
    public List<String> createStreamRulesForElems(String aClassName, Set<XMLRuleDetails> aElems)
    {
        List<String> created = new ArrayList<String>();
        for (XMLRuleDetails details : aElems)
        {
            // Each entry starts its own rule, and an entry whose class and name match a rule
            // already built adds nothing. Keys are listed in save order, which puts a page class's
            // rule before the rule of the class that includes it, because a rule is saved only
            // after its content walk.
            createStreamRule(aClassName, details.name, details.elementQName, details.isSimple, details.isGeneric(), true, created);
        }
        return created;
    }

    /**
     * Builds (and saves) the parse rules of a class for the given details, and the rules of the
     * page classes they reach.
     *
     * @return the keys of the rules made ("class namespace element")
     */
    public List<String> createParseRulesForElems(String aClassName, Set<XMLRuleDetails> aElems)
    {
        List<String> created = new ArrayList<String>();
        for (XMLRuleDetails details : aElems)
        {
            // details.namespace is the namespace key; a null or empty one becomes Default in
            // createParseRule.
            createParseRule(aClassName, details.namespace, details.name, details.elementQName, details.isSimple, details.isGeneric(), true, created);
        }
        return created;
    }

    /**
     * Builds (and saves) the stream rule that writes a request body: a page of the class as the
     * element, named by the given stream name.
     *
     * @param aClassName class of the body page
     * @param aStreamName name of the stream rule
     * @param aElem the element; its local part is the element name
     * @return the keys of the rules made
     */
    public List<String> createStreamRuleForRESTElem(String aClassName, String aStreamName, QName aElem)
    {
        List<String> created = new ArrayList<String>();
        // The element loses its namespace and aIsTop is false, so topElement is skipped and the
        // body element is written unqualified whatever the WSDL style.
        createStreamRule(aClassName, aStreamName, new QName("", aElem.getLocalPart()), false, false, false, created);
        return created;
    }

    /**
     * Builds (and saves) the parse rule that reads a response body into a page of the class.
     *
     * @param aClassName class of the response page
     * @param aNamespace namespace key of the parse rule
     * @param aElem the element; its local part is the element name of the rule
     * @return the keys of the rules made
     */
    public List<String> createParseRuleForRESTElem(String aClassName, String aNamespace, QName aElem)
    {
        List<String> created = new ArrayList<String>();
        // The rule name and the element name are both the local part. For example, class A, an
        // empty aNamespace and element {urn:x}Order give the rule key A Default Order.
        createParseRule(aClassName, aNamespace, aElem.getLocalPart(), new QName("", aElem.getLocalPart()), false, false, false, created);
        return created;
    }

    // ---------------------------------------------------------------- stream rules

    private void createStreamRule(String aClassName, String aStreamName, QName aElem, boolean aIsSimple, boolean aIsGeneric,
                                  boolean aIsTop, List<String> aCreated)
    {
        // The key holds only class and stream name, so a component class's generic rule is made
        // once however many elements hold it. Adding the key before building stops a class that
        // reaches itself through page properties from recursing without end.
        String key = "stream|" + aClassName + "|" + aStreamName;
        if (! mBuilt.add(key))
        {
            return;
        }

        StringBuilder source = new StringBuilder();
        // Only rules started from a set of details adjust their element for the WSDL style; nested
        // rules keep the element of the property as it is.
        QName elem = aIsTop ? topElement(aElem) : aElem;
        if (aIsSimple)
        {
            // a value of the class itself, written as the element
            appendStartTag(source, elem, null);
            source.append('>');
            // The element wraps the value of the property named like the stream name. For example,
            // stream Amount writes an Amount element holding a reference to .Amount.
            source.append("<pega:reference name=\".").append(aStreamName).append("\" mode=\"normal\"/>");
            appendEndTag(source, elem);
        }
        else if (aIsGeneric)
        {
            // the element that holds a component is written by the rule that includes it, with
            // the component's attributes; its rule writes the child elements
            appendStreamElements(source, aClassName, aCreated, new HashSet<String>());
        }
        else
        {
            // Attributes and content are gathered apart because the attributes go inside the start
            // tag. That tag stays open until it is known whether any content follows; with none,
            // the element closes as an empty element.
            StringBuilder attrs = new StringBuilder();
            appendStreamAttributes(attrs, aClassName, new HashSet<String>());
            StringBuilder content = new StringBuilder();
            appendStreamElements(content, aClassName, aCreated, new HashSet<String>());
            appendStartTag(source, elem, attrs);
            if (content.length() > 0)
            {
                source.append('>').append(content);
                appendEndTag(source, elem);
            }
            else
            {
                source.append("/>");
            }
        }
        source.append('\n');

        // The rule page is filled only after the source is complete, so the rules of page classes
        // reached during the walk are saved before this one.
        ClipboardPage rulePage = mTools.createPage("Rule-Obj-XML", null);
        fillRecord(rulePage, aClassName, "Stream rule for class: " + aClassName,
                   "Used for mapping Clipboard Page instances to XML data values");
        rulePage.putString("pyStreamName", aStreamName);
        rulePage.putString("pyXMLType", "MapFrom");
        rulePage.putString("pyCompact", "true");
        rulePage.putString("pySourceStream", source.toString());
        // The reported key joins class and stream name with a space, for example A Order, unlike
        // the internal mBuilt key.
        save(rulePage, aClassName + " " + aStreamName, aCreated);
    }

    /** Attributes of a class (its parents' first) as directives of a start tag. */
    private void appendStreamAttributes(StringBuilder aBuf, String aClassName, Set<String> aSeen)
    {
        MappingClassInfo cInfo = classInfo(aClassName);
        // aSeen is fresh for each rule and stops a derivesFrom chain that loops back. A class
        // missing from the map adds nothing.
        if (cInfo == null || ! aSeen.add(aClassName))
        {
            return;
        }
        if (hasParentInMap(cInfo))
        {
            // The parent's attributes are written first, so they come before the class's own
            // attributes in the start tag.
            appendStreamAttributes(aBuf, cInfo.derivesFrom, aSeen);
        }
        for (MappingPropertyInfo pInfo : cInfo.getPropertyInfoMap().values())
        {
            if (! pInfo.isAttribute)
            {
                continue;
            }
            QName attr = elementOf(pInfo);
            aBuf.append("<pega:withReference name=\".").append(pInfo.getName())
                .append("\"><pega:when test=\"$this:hasValidValue\"> ");
            // A namespaced attribute gets a prefix built from the buffer length at that point. The
            // length grows with each attribute written, so two attributes in one tag never share a
            // prefix.
            if (attr.getNamespaceURI().length() > 0)
            {
                String prefix = "a" + aBuf.length();
                aBuf.append("xmlns:").append(prefix).append("=\"").append(attr.getNamespaceURI()).append("\" ").append(prefix).append(':');
            }
            aBuf.append(attr.getLocalPart())
                .append("=\"<pega:reference name=\"$this\" mode=\"normal\"/>\"</pega:when></pega:withReference>");
        }
    }

    /** Child elements of a class (its parents' first). */
    private void appendStreamElements(StringBuilder aBuf, String aClassName, List<String> aCreated, Set<String> aSeen)
    {
        MappingClassInfo cInfo = classInfo(aClassName);
        if (cInfo == null || ! aSeen.add(aClassName))
        {
            return;
        }
        if (hasParentInMap(cInfo))
        {
            appendStreamElements(aBuf, cInfo.derivesFrom, aCreated, aSeen);
        }
        for (MappingPropertyInfo pInfo : cInfo.getPropertyInfoMap().values())
        {
            if (pInfo.isAttribute)
            {
                // Attributes are skipped here because appendStreamAttributes already places them
                // in the start tag.
                continue;
            }
            if (isTextValue(cInfo, pInfo))
            {
                // The pyValue of a single-value class is the element's own text, so it is written
                // bare, without a child element.
                aBuf.append("<pega:reference name=\".").append(pInfo.getName()).append("\" mode=\"normal\"/>");
                continue;
            }
            QName elem = elementOf(pInfo);
            String ref = "." + pInfo.getName();
            String mode = pInfo.propertyMode;
            // List modes loop over their entries with forEach; a single value or page is entered
            // once with withReference.
            boolean isList = mode.startsWith("PageList") || mode.startsWith("StringList");
            String loop = isList ? "pega:forEach" : "pega:withReference";

            if (! isPageClass(pInfo))
            {
                // a value, or a list of single values (pages holding pyValue)
                String value = mode.startsWith("PageList") ? "<pega:reference name=\".pyValue\" mode=\"normal\"/>"
                                                           : "<pega:reference name=\"$this\" mode=\"normal\"/>";
                aBuf.append('<').append(loop).append(" name=\"").append(ref)
                    .append("\"><pega:when test=\"$this:hasValidValue\">");
                appendStartTag(aBuf, elem, null);
                aBuf.append('>').append(value);
                appendEndTag(aBuf, elem);
                aBuf.append("</pega:when></").append(loop).append(">\n");
                continue;
            }

            String pageClass = pInfo.propertyType;
            MappingClassInfo dInfo = classInfo(pageClass);
            aBuf.append('<').append(loop).append(" name=\"").append(ref).append("\"><pega:withEmbedded name=\"$this\">");
            // For a component class, this rule writes the element with the component's attributes
            // and includes the generic rule, which writes only the child elements. That start tag
            // is always closed with '>'.
            if (dInfo != null && dInfo.isChunk)
            {
                // the component's rule writes the content of the element written here
                StringBuilder attrs = new StringBuilder();
                appendStreamAttributes(attrs, pageClass, new HashSet<String>());
                appendStartTag(aBuf, elem, attrs);
                aBuf.append("><pega:include type=\"Rule-Obj-XML\" name=\"").append(GENERIC_NAME).append("\"/>");
                appendEndTag(aBuf, elem);
                createStreamRule(pageClass, GENERIC_NAME, elem, false, true, false, aCreated);
            }
            else
            {
                // Any other page class gets a rule named by the element's local part, and that
                // rule writes the whole element itself. For example, a property with element item
                // includes rule item and builds the key stream|class|item for the page class.
                aBuf.append("<pega:include type=\"Rule-Obj-XML\" name=\"").append(elem.getLocalPart()).append("\"/>");
                createStreamRule(pageClass, elem.getLocalPart(), elem, false, false, false, aCreated);
            }
            aBuf.append("</pega:withEmbedded></").append(loop).append(">\n");
        }
    }

    /**
     * Leaves the start tag open for the caller to close with '>' or '/>'. A namespaced element
     * declares the prefix ns on itself, so {urn:a}Order starts as ns:Order with xmlns:ns set to
     * urn:a, and a nested element redeclares ns for its own namespace.
     */
    private static void appendStartTag(StringBuilder aBuf, QName aElem, CharSequence aAttributes)
    {
        aBuf.append('<');
        if (aElem.getNamespaceURI().length() > 0)
        {
            aBuf.append("ns:").append(aElem.getLocalPart()).append(" xmlns:ns=\"").append(aElem.getNamespaceURI()).append('"');
        }
        else
        {
            aBuf.append(aElem.getLocalPart());
        }
        if (aAttributes != null && aAttributes.length() > 0)
        {
            aBuf.append(aAttributes);
        }
    }

    /**
     * Must get the same QName that appendStartTag got, so the ns prefix of the end tag matches the
     * start tag.
     */
    private static void appendEndTag(StringBuilder aBuf, QName aElem)
    {
        aBuf.append("</");
        if (aElem.getNamespaceURI().length() > 0)
        {
            aBuf.append("ns:");
        }
        aBuf.append(aElem.getLocalPart()).append('>');
    }

    // ---------------------------------------------------------------- parse rules

    private void createParseRule(String aClassName, String aNamespace, String aElementName, QName aElem, boolean aIsSimple,
                                 boolean aIsGeneric, boolean aIsTop, List<String> aCreated)
    {
        // The key uses the normalised namespace, so a null and an empty namespace name the same
        // rule.
        String namespace = aNamespace == null || aNamespace.length() == 0 ? DEFAULT_NAMESPACE : aNamespace;
        String key = "parse|" + aClassName + "|" + namespace + "|" + aElementName;
        if (! mBuilt.add(key))
        {
            return;
        }

        ClipboardPage rulePage = mTools.createPage("Rule-Parse-XML", null);
        // For example, class A gives the label A parse rule (generated). A class name longer than
        // 40 characters pushes the label past the 64 character limit, and fillRecord cuts it.
        String label = aClassName + " parse rule (generated)";
        fillRecord(rulePage, aClassName, label, label);
        rulePage.putString("pyNamespace", namespace);
        rulePage.putString("pyElementName", aElementName);

        ClipboardProperty steps = rulePage.getProperty("pyParseSteps");
        if (aIsSimple)
        {
            // the element's text is a value of the class itself
            addStep(steps, ".", "Set Value", "." + aElementName);
        }
        else
        {
            addParseSteps(steps, aClassName, namespace, aCreated, new HashSet<String>());
        }
        // The reported key joins class, namespace key and element with spaces, for example A
        // Default Order.
        save(rulePage, aClassName + " " + namespace + " " + aElementName, aCreated);
    }

    /** Steps reading the attributes and child elements of a class (its parents' first). */
    private void addParseSteps(ClipboardProperty aSteps, String aClassName, String aNamespace, List<String> aCreated, Set<String> aSeen)
    {
        MappingClassInfo cInfo = classInfo(aClassName);
        if (cInfo == null || ! aSeen.add(aClassName))
        {
            return;
        }
        if (hasParentInMap(cInfo))
        {
            // The parent's steps come first, so inherited properties are read before the class's
            // own.
            addParseSteps(aSteps, cInfo.derivesFrom, aNamespace, aCreated, aSeen);
        }
        for (MappingPropertyInfo pInfo : cInfo.getPropertyInfoMap().values())
        {
            if (isTextValue(cInfo, pInfo))
            {
                addStep(aSteps, ".", "Set Value", "." + pInfo.getName());
                continue;
            }
            QName elem = elementOf(pInfo);
            // Attributes are read from @name and child elements from their local name; the node's
            // namespace is not part of the source path.
            String source = pInfo.isAttribute ? "@" + elem.getLocalPart() : elem.getLocalPart();
            String target = "." + pInfo.getName();
            String mode = pInfo.propertyMode;
            boolean isList = mode.startsWith("PageList") || mode.startsWith("StringList");

            if (isList)
            {
                // the node set of the repeated element, for the steps that follow
                addStep(aSteps, source, "Find All Nodes", "");
            }
            if (! isPageClass(pInfo))
            {
                addStep(aSteps, source, isList ? "Append Value to List" : "Set Value", target);
                continue;
            }

            String pageClass = pInfo.propertyType;
            MappingClassInfo dInfo = classInfo(pageClass);
            // For a page, the steps set its class, then embed or append the page, then call the
            // class's parse rule on the node.
            addStep(aSteps, source, "Set Page Class", pageClass);
            addStep(aSteps, source, isList ? "Append Page to List" : "Embed Page", target);
            if (dInfo != null && dInfo.isChunk)
            {
                // The generic rule is called and built under the key pyAnyNS pyAnyName, so one
                // rule per component class serves every element that holds it.
                addStep(aSteps, source, "Call Parse-XML", GENERIC_NAMESPACE + " " + GENERIC_NAME);
                createParseRule(pageClass, GENERIC_NAMESPACE, GENERIC_NAME, elem, false, true, false, aCreated);
            }
            else
            {
                // Other page classes get a rule under the including rule's namespace key, named by
                // the element's local part. For example, Default and element item give the call
                // Default item.
                addStep(aSteps, source, "Call Parse-XML", aNamespace + " " + elem.getLocalPart());
                createParseRule(pageClass, aNamespace, elem.getLocalPart(), elem, false, false, false, aCreated);
            }
        }
    }

    private static void addStep(ClipboardProperty aSteps, String aSourcePath, String aAction, String aTarget)
    {
        // Fills the step page that getPageValue(-1) returns with the source path, action and
        // target.
        ClipboardPage step = aSteps.getPageValue(-1);
        step.putString("pySourcePath", aSourcePath);
        step.putString("pyAction", aAction);
        step.putString("pyTarget", aTarget);
    }

    // ---------------------------------------------------------------- common

    /** The element of a part as a message holds it: rpc style parts are unqualified. */
    private QName topElement(QName aElem)
    {
        if (aElem == null)
        {
            // A missing element gives an empty name, which the tag writers then use as it is.
            return new QName("", "");
        }
        if (mWSDLStyle.startsWith("rpc"))
        {
            // For rpc style, {urn:x}Order becomes the unqualified Order, since part elements of
            // rpc messages carry no namespace.
            return new QName("", aElem.getLocalPart());
        }
        return aElem.getNamespaceURI() == null ? new QName("", aElem.getLocalPart()) : aElem;
    }

    /**
     * True for the value of a class of simple content (a value with attributes): its pyValue is the
     * text of the element itself.
     */
    private static boolean isTextValue(MappingClassInfo aClassInfo, MappingPropertyInfo aPropInfo)
    {
        return aClassInfo.isSingleValue && "pyValue".equals(aPropInfo.getName());
    }

    /**
     * The node of a property: the node its qualifiers name (NodeName, NodeNameSpaceURI), else its
     * element or attribute, else one named like the property.
     */
    private static QName elementOf(MappingPropertyInfo aPropInfo)
    {
        String nodeName = aPropInfo.qualifiers == null ? null : aPropInfo.qualifiers.get("NodeName");
        if (nodeName != null && nodeName.length() > 0)
        {
            String nodeNS = aPropInfo.qualifiers.get("NodeNameSpaceURI");
            // A NodeName without NodeNameSpaceURI gives an unqualified node.
            return new QName(nodeNS == null ? "" : nodeNS, nodeName);
        }
        QName elem = aPropInfo.getElementQName();
        if (elem == null || elem.getLocalPart() == null || elem.getLocalPart().length() == 0)
        {
            // With no usable element, the node is the property name, unqualified. For example,
            // property Amount gives the node Amount.
            return new QName("", aPropInfo.getName());
        }
        return elem;
    }

    private MappingClassInfo classInfo(String aClassName)
    {
        // A null class name yields null, so callers treat it like a class absent from the map.
        return aClassName == null ? null : mMappingInfo.classInfoMap.get(aClassName);
    }

    private boolean hasParentInMap(MappingClassInfo aClassInfo)
    {
        String parent = aClassInfo.derivesFrom;
        // The parent walk stops at the map's base class and at any class outside the map, so
        // properties of those classes are not added by this walk.
        return parent != null && parent.length() > 0 && ! parent.equals(mMappingInfo.baseClass)
               && mMappingInfo.classInfoMap.containsKey(parent);
    }

    /**
     * True when a page property's class is a class of the model: one of the class map, or, where
     * classes of the model may exist already, one the dictionary defines. Lists of single values
     * are values.
     */
    private boolean isPageClass(MappingPropertyInfo aPropInfo)
    {
        String mode = aPropInfo.propertyMode;
        // Value modes are never page classes, and a page type prefixed SingleValue- marks a list
        // of single values that maps as values.
        if (! mode.startsWith("Page"))
        {
            return false;
        }
        String type = aPropInfo.propertyType;
        if (type == null || type.startsWith("SingleValue-"))
        {
            return false;
        }
        if (mMappingInfo.classInfoMap.containsKey(type))
        {
            return true;
        }
        // The dictionary decides only when lookup is on, and a class it reports as undefined
        // counts as not a page class.
        if (mDoLookup)
        {
            ClassInfo existing = mTools.getDictionary().getClassInfo(type);
            return existing != null && ! existing.isUndefined();
        }
        return false;
    }

    private void fillRecord(ClipboardPage aRulePage, String aClassName, String aLabel, String aUsage)
    {
        aRulePage.putString("pyClassName", aClassName);
        aRulePage.putString("pyLabel", aLabel.length() > MAX_LABEL_LENGTH ? aLabel.substring(0, MAX_LABEL_LENGTH) : aLabel);
        StringBuilder desc = new StringBuilder("Generated");
        // For example, connector class C and location L give the description Generated for
        // connector class C from L; either part is left out when empty.
        if (mConnectorClass != null && mConnectorClass.length() > 0)
        {
            desc.append(" for connector class ").append(mConnectorClass);
        }
        if (mSourceLocation.length() > 0)
        {
            desc.append(" from ").append(mSourceLocation);
        }
        aRulePage.putString("pyDescription", desc.toString());
        aRulePage.putString("pyUsage", aUsage);
        // The evaluation builder has a null rule set and version, so these fields are left unset
        // on its pages.
        if (mRuleSet != null)
        {
            aRulePage.putString("pyRuleSet", mRuleSet);
        }
        if (mRuleSetVersion != null)
        {
            aRulePage.putString("pyRuleSetVersion", mRuleSetVersion);
        }
        aRulePage.putString("pyRuleAvailable", "Yes");
    }

    /** Saves a rule when a saver is set; a rule counts as made when saved, or always when evaluating. */
    private void save(ClipboardPage aRulePage, String aKey, List<String> aCreated)
    {
        // Without a saver, every built rule is listed as made.
        if (mRuleSaver == null)
        {
            aCreated.add(aKey);
            return;
        }
        String error = mRuleSaver.save("val", aRulePage);
        // A null or empty reply means the save worked; any other text is the error, which is
        // logged while the key stays out of the list. The key stays in mBuilt, so this builder
        // does not build that rule again.
        if (error == null || error.length() == 0)
        {
            aCreated.add(aKey);
        }
        else
        {
            oLog.error("Failed to save mapping rule " + aKey + ": " + error);
        }
    }
}
