/*
 * Checks the attribute sets of parsed JSP directive, action and custom-tag nodes, and fills in
 * node fields that depend on the checked values. validate runs two tree walks in a fixed order.
 * The first walk copies page-directive imports into the compiler's page info and reports every
 * other page-directive attribute as a message. The second walk checks each node kind against a
 * fixed table of allowed attributes, turns attribute strings into expression or literal JSP
 * attributes, and records beans and tag data in that same page info. Hard errors throw
 * JSPException and end the walk, while softer problems are added as messages on the definition's
 * "pySourceStream" property and the walk goes on.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;

import org.xml.sax.Attributes;

/*
 * Class that knows how to verify that a JSPNode tree is semantically valid, and to
 * fill out the parts of the tree that couldn't be initialized during initial construction.
 */
final class JSPValidator
{
    private static final String VERSION = ModuleVersion.register("$Id: JSPValidator.java 69724 2013-09-24 19:19:02Z AlexMorgan $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /**
     * One entry of an allowed-attribute table: a qualified attribute name, and whether the tag
     * must carry it.
     */
    private static class ValidAttribute
    {
        String name;
        boolean mandatory;

        public ValidAttribute(String name, boolean mandatory)
        {
            this.name = name;
            this.mandatory = mandatory;
        }

        /**
         * Builds an optional entry, which is allowed but never required.
         */
        public ValidAttribute(String name)
        {
            this(name, false);
        }
    }

    /**
     * This method will validate an attribute set. The validation consists of
     * checking for mandatory attributes and valid attributes.
     */
    static void checkAttributes(String aTypeOfTag, Attributes attrs, ValidAttribute[] validAttributes) throws JSPException
    {

        int tempLength = attrs.getLength();
        // The names are copied into a list so that each matched mandatory name can be removed;
        // whatever is left is then checked against the table.
        List<String> temp = new ArrayList<String>(tempLength);
        for (int i = 0; i < tempLength; i++)
        {
            String qName = attrs.getQName(i);
            // Skip xmlns[:namespace]=... attributes.
            if (qName.equals("xmlns") || qName.startsWith("xmlns:"))
            {
                continue;
            }
            temp.add(qName);
        }

        boolean valid = true;
        int attrPos;
        // checking for mandatory attributes...
        String missingAttribute = null;
        // Mandatory entries are checked in table order, and only the first missing one is
        // reported. For example, a taglib directive that has only prefix fails on uri with
        // "JSP-MandatoryAttributeMissing\tTaglib directive\turi".
        for (int i = 0; i < validAttributes.length; i++)
        {
            if (validAttributes[i].mandatory)
            {
                attrPos = temp.indexOf(validAttributes[i].name);
                if (attrPos == -1)
                {
                    valid = false;
                    missingAttribute = validAttributes[i].name;
                    break;
                }
                else
                {
                    // Only one occurrence is removed. If the same name appears twice, the second
                    // copy stays in the list and still passes the later check, because its name is
                    // in the table.
                    temp.remove(attrPos);
                    valid = true;
                }
            }
        }
        // valid is false only when the loop above stopped at a missing mandatory name; an empty
        // table leaves it true.
        if (!valid)
        {
            throw new JSPException("JSP-MandatoryAttributeMissing\t" + aTypeOfTag + "\t" + missingAttribute);
        }

        // checking for valid attributes...
        int attrLeftLength = temp.size();
        if (attrLeftLength == 0)
        {
            return;
        }
        String attribute = null;
        // Each leftover name must match some table entry, mandatory or optional. For example, an
        // include directive with file and foo removes file, keeps foo, finds no entry for it and
        // throws "JSP-InvalidAttribute\tInclude directive\tfoo".
        for (int j = 0; j < attrLeftLength; j++)
        {
            valid = false;
            attribute = temp.get(j);
            for (int i = 0; i < validAttributes.length; i++)
            {
                if (attribute.equals(validAttributes[i].name))
                {
                    valid = true;
                    break;
                }
            }
            if (!valid)
            {
                throw new JSPException("JSP-InvalidAttribute\t" + aTypeOfTag + "\t" + attribute);
            }
        }
    }
    /**
     * The tables below are passed to checkAttributes by the second-pass visitor, one per node
     * kind; the error messages built from them separate their fields with tabs.
     */
    static final ValidAttribute oJSPRootAttrs[] = { new ValidAttribute("version", true) };
    static final ValidAttribute oIncludeDirectiveAttrs[] = { new ValidAttribute("file", true) };
    static final ValidAttribute oTaglibDirectiveAttrs[] = { new ValidAttribute("uri", true),
                                                           new ValidAttribute("prefix", true) };
    static final ValidAttribute includeActionAttrs[] = { new ValidAttribute("page", true),
                                                        new ValidAttribute("flush") };

    static final ValidAttribute paramActionAttrs[] = { new ValidAttribute("name", true),
                                                      new ValidAttribute("value", true) };

    static final ValidAttribute forwardActionAttrs[] = { new ValidAttribute("page", true) };

    static final ValidAttribute getPropertyAttrs[] = { new ValidAttribute("name", true),
                                                      new ValidAttribute("property", true) };

    static final ValidAttribute setPropertyAttrs[] = { new ValidAttribute("name", true),
                                                      new ValidAttribute("property", true),
                                                      new ValidAttribute("value"), new ValidAttribute("param") };

    static final ValidAttribute useBeanAttrs[] = { new ValidAttribute("id", true),
                                                  new ValidAttribute("scope"), new ValidAttribute("class"),
                                                  new ValidAttribute("type"), new ValidAttribute("beanName") };

    static final ValidAttribute plugInAttrs[] = { new ValidAttribute("type", true), new ValidAttribute("code", true),
                                                 new ValidAttribute("codebase"), new ValidAttribute("align"),
                                                 new ValidAttribute("archive"), new ValidAttribute("height"),
                                                 new ValidAttribute("hspace"), new ValidAttribute("jreversion"),
                                                 new ValidAttribute("name"), new ValidAttribute("vspace"),
                                                 new ValidAttribute("width"), new ValidAttribute("nspluginurl"),
                                                 new ValidAttribute("iepluginurl") };

    /**
     * Holds the same entries as useBeanAttrs; the UseBean visit checks against this table.
     */
    static final ValidAttribute oUseBeanAttrs[] = { new ValidAttribute("id", true),
	    new ValidAttribute("scope"), new ValidAttribute("class"),
	    new ValidAttribute("type"), new ValidAttribute("beanName") };

    /**
     * Driver for the validation process. Page directives are processed in a
     * first pass, before the rest of the tree is validated in a second pass.
     */
    static void validate(JSPCompiler aCompiler, JSPNode.Nodes aPage) throws JSPException
    {
        // The order matters: the page directives are walked first, so every import is already in
        // the page info before any other node is validated.
        aPage.visit(new PageDirectiveVisitor(aCompiler));
        aPage.visit(new ValidateVisitor(aCompiler));
    }

    /**
     * First-pass visitor that acts only on page directives.
     */
    static final class PageDirectiveVisitor extends JSPNode.Visitor
    {
        private final JSPPageInfo mPageInfo;
        private final JSPCompiler mCompiler;

        PageDirectiveVisitor(JSPCompiler aCompiler)
        {
            mPageInfo = aCompiler.getPageInfo();
            mCompiler = aCompiler;
        }

        public void visit(final JSPNode.PageDirective aNode) throws JSPException
        {
            Attributes attrs = aNode.getAttributes();
            // Attributes other than import are reported one message each but not rejected, and the
            // directive's imports are still added afterwards.
            for (int attrIdx = 0; attrIdx < attrs.getLength(); attrIdx++)
            {
                String attr = attrs.getQName(attrIdx);
                if (!"import".equals(attr))
                {
            		mCompiler.getAssembler().getDefinition().getProperty("pySourceStream").addMessage("pzJSPAttributeNotSupported" + '\t' + attr);
                }
            }
            mPageInfo.addImports(aNode.getImports());
        }
    }

    /**
     * Second-pass visitor. Its visit methods validate attributes, store derived values on the
     * nodes, and call visitBody where the children must be checked too.
     */
    private static class ValidateVisitor extends JSPNode.Visitor
    {
        private final JSPPageInfo mPageInfo;
        private final JSPCompiler mCompiler;
        ValidateVisitor(JSPCompiler aCompiler)
        {
            mPageInfo = aCompiler.getPageInfo();
            mCompiler = aCompiler;
        }

        private JSPNode.JSPAttribute getJspAttribute(String name,
                String value)
        {
            // An absent attribute yields null, so the node setters receive null rather than an
            // empty attribute.
            if (value == null)
                return null;
            // A value that starts with "<%=" is treated as a request-time expression: the first
            // three and last two characters are dropped. For example, "<%=a%>" (length 6) becomes
            // substring(3, 4) = "a", flagged as an expression.
            if (value.startsWith("<%="))
            {
                return new JSPNode.JSPAttribute(name, value.substring(3, value.length() - 2),
                        true);
            }
            else
            {
                return new JSPNode.JSPAttribute(name, value, false);
            }
        }

        public void visit(JSPNode.IncludeDirective n) throws JSPException
        {
            // check the attributes...
            JSPValidator.checkAttributes("Include directive", n.getAttributes(), oIncludeDirectiveAttrs);
            // The attributes are checked first, and only then are the directive's children walked.
            visitBody(n);
        }

        public void visit(JSPNode.TaglibDirective n) throws JSPException
        {
            JSPValidator.checkAttributes("Taglib directive", n.getAttributes(), oTaglibDirectiveAttrs);
        }

        public void visit(JSPNode.ParamAction n) throws JSPException
        {
            // Must check for mandatory attrs, etc.
            JSPValidator.checkAttributes("Param action", n.getAttributes(), paramActionAttrs);
            // value is mandatory in paramActionAttrs, so by this point it is present; it may still
            // be an expression.
            n.setValue(getJspAttribute("value", n.getAttributeVal("value")));
        }

        public void visit(JSPNode.IncludeAction n) throws JSPException
        {
            JSPValidator.checkAttributes("Include action", n.getAttributes(), includeActionAttrs);
            n.setPage(getJspAttribute("page", n.getAttributeVal("page")));
            visitBody(n);
        }

        public void visit(JSPNode.ForwardAction n) throws JSPException
        {
            JSPValidator.checkAttributes("Forward", n.getAttributes(), forwardActionAttrs);

            n.setPage(getJspAttribute("page", n.getAttributeVal("page")));

            visitBody(n);
        }

        public void visit(JSPNode.GetProperty n) throws JSPException
        {
            JSPValidator.checkAttributes("GetProperty", n.getAttributes(), getPropertyAttrs);
        }

        public void visit(JSPNode.SetProperty n) throws JSPException
        {
            JSPValidator.checkAttributes("SetProperty", n.getAttributes(), setPropertyAttrs);

            String property= n.getAttributeVal("property");
            String param = n.getAttributeVal("param");
            String value = n.getAttributeVal("value");
           // With property "*" neither param nor value may be given; otherwise at most one of the
           // two may be given. For example, property="x" with both param="p" and value="v" throws
           // the second error.
           if ("*".equals(property))
            {
                if (param != null || value != null)
                {
                    throw new JSPException("Must not specify param or value for a setProperty with \"*\"");
                }
            }
            else if ((param != null) && (value != null))
            {
                throw new JSPException("Must specify only one of param and value with setProperty");
            }
            // When value is absent this stores null, which is what a param-based or "*"
            // setProperty gets.
            n.setValue(getJspAttribute("value", value));

        }

        public void visit(JSPNode.UseBean aNode) throws JSPException
        {
            JSPValidator.checkAttributes("UseBean", aNode.getAttributes(), oUseBeanAttrs);

            String name= aNode.getAttributeVal("id");
            String scope = aNode.getAttributeVal("scope");
            String className = aNode.getAttributeVal("class");
            String type = aNode.getAttributeVal("type");
            // The bean repository lives in the shared page info, so a bean registered here can be
            // seen by later UseBean nodes in the same page, for example by the duplicate check
            // below.
            JSPBeanRepository beanInfo = mPageInfo.getBeanRepository();

            // Having neither class nor type is only reported; processing continues and registers
            // the bean with a null class name.
            if ((className == null) && (type == null))
            {
		mCompiler.getAssembler().getDefinition().getProperty("pySourceStream").addMessage("pzJSPMissingClassOrType");
            }
            // A duplicate id is reported, yet the bean is still registered again further down.
            if (beanInfo.checkVariable(name)) {
            	mCompiler.getAssembler().getDefinition().getProperty("pySourceStream").addMessage("pzJSPDuplicateBean" + '\t' + name);
            }
            JSPNode.JSPAttribute jspAttr = getJspAttribute("beanName", aNode.getAttributeVal("beanName"));
            aNode.setBeanName(jspAttr);
            // Giving both class and beanName is reported, not rejected; the beanName attribute has
            // already been stored on the node.
            if ((className != null) && (jspAttr != null))
            {
            	mCompiler.getAssembler().getDefinition().getProperty("pySourceStream").addMessage("pzJSPBeanNameOrClass");
            }

            // When class is absent, type stands in as the registered class name. For example,
            // type="java.util.List" with no class registers java.util.List.
            if (className == null)
            {
                className = type;
            }
            // A missing scope defaults to page. An unknown scope is reported, and the bean is then
            // not registered in any scope.
            if (scope == null || scope.equals("page"))
            {
                beanInfo.addPageBean(name, className);
            }
            else if (scope.equals("request"))
            {
                beanInfo.addRequestBean(name, className);
            }
            else if (scope.equals("session"))
            {
                beanInfo.addSessionBean(name, className);
            }
            else if (scope.equals("application"))
            {
                beanInfo.addApplicationBean(name, className);
            }
            else
            {
            	mCompiler.getAssembler().getDefinition().getProperty("pySourceStream").addMessage("pzJSPInvalidScope" + '\t' + scope);
            }
            visitBody(aNode);
        }

        public void visit(JSPNode.PlugIn n) throws JSPException
        {
            JSPValidator.checkAttributes("Plugin", n.getAttributes(), plugInAttrs);
            // checkAttributes already requires type and code, so the null checks on them only fire
            // if getAttributeVal disagrees with the SAX attributes.
            String type = n.getAttributeVal("type");

            if (type == null)
            {
                throw new JSPException("Missing type attribute for jsp:plugin");
            }
            // Only the exact values "bean" and "applet" are accepted; the comparison is
            // case-sensitive.
            if (!type.equals("bean") && !type.equals("applet"))
            {
                throw new JSPException("Bad type attribute for jsp:plugin");
            }
            if (n.getAttributeVal("code") == null)
            {
                throw new JSPException("Missing code attribute for jsp:plugin");
            }
            // height and width may be request-time expressions; when they are absent the setters
            // receive null.
            n.setHeight(getJspAttribute("height", n.getAttributeVal("height")));
            n.setWidth(getJspAttribute("width", n.getAttributeVal("width")));
            visitBody(n);
        }

        public void visit(JSPNode.CustomTag n) throws JSPException
        {
            // Look up the tag info for this prefix and short name
            JSPTagLibraryInformation tagLibInfo = (JSPTagLibraryInformation) mPageInfo.getTagLibraries().get(n.getPrefix());
            TagInfo tagInfo = tagLibInfo.getTag(n.getShortName());

            if (tagInfo == null)
            {
                throw new JSPException("JSP-MissingTagInfo\t" + n.getName());
            }

            TagAttributeInfo[] tldAttrs = tagInfo.getAttributes();
            Attributes attrs = n.getAttributes();

            /*
             Check that every attribute required by the TLD is present, then that
             every attribute given on the tag is declared in the TLD.
             */
            for (int i=0;i<tldAttrs.length;i++)
            {
                // Required attributes are found by getValue with the TLD name, so presence is
                // judged by name, not by position.
                if (tldAttrs[i].isRequired() && (attrs.getValue(tldAttrs[i].getName())) == null)
                {
                    throw new JSPException("JSP-MandatoryAttributeMissing\t" + n.getShortName() + "\t" + tldAttrs[i].getName());
                }

            }
            // tagDataAttrs maps each attribute name either to its literal value or to
            // TagData.REQUEST_TIME_VALUE. jspAttrs runs parallel to attrs by index.
            Hashtable tagDataAttrs = new Hashtable(attrs.getLength());
            JSPNode.JSPAttribute[] jspAttrs= new JSPNode.JSPAttribute[attrs.getLength()];
            for (int i=0;i<attrs.getLength();i++)
            {
                boolean found=false;
                int j=0;
                while (j<tldAttrs.length)
                {
                    if (attrs.getQName(i).equals(tldAttrs[j].getName()))
                    {
                        // Only attributes the TLD allows at request time can become expressions.
                        // Any other attribute stays a literal, even when its text starts with
                        // "<%=".
                        if (tldAttrs[j].canBeRequestTime())
                        {
                            jspAttrs[i]= getJspAttribute(attrs.getQName(i), attrs.getValue(i));
                        }
                        else
                        {
                            jspAttrs[i]= new JSPNode.JSPAttribute(attrs.getQName(i), attrs.getValue(i), false);
                        }
                        if (jspAttrs[i].isExpression())
                        {
                            tagDataAttrs.put(attrs.getQName(i), TagData.REQUEST_TIME_VALUE);
                        }
                        else
                        {
                            tagDataAttrs.put(attrs.getQName(i), attrs.getValue(i));
                        }
                        found=true;
                        break;
                    }
                    else
                    {
                        j++;
                    }
                }
                // An attribute with no matching TLD declaration ends validation of the whole page
                // with "JSP-InvalidAttribute".
                if (!found)
                {
                    throw new JSPException("JSP-InvalidAttribute" + '\t' + n.getShortName() + '\t' + attrs.getQName(i));
                }
            }
            // The tag data and JSP attributes are stored on the node before its body is walked, so
            // nested tags are validated after their parent is fully set up.
            TagData tagData = new TagData(tagDataAttrs);
            n.setTagData(tagData);
            n.setJspAttributes(jspAttrs);
            visitBody(n);
        }
    }
}
