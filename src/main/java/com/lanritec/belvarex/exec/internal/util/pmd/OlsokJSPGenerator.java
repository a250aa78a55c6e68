package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Translation visitor for JSP page ASTs. Creates callback instance
 * functions needed by generated Java code implementing the JSP.
 */
public final class OlsokJSPGenerator
{
	/**
	 * Version string.
	 */
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
	"$Id: OlsokJSPGenerator.java 0 2019-10-10 14:59:04Z - $");

	private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor Ltd.";

	/**
	 * This is the OlsokPRJavaJSPExtractor instance which wraps the OlsokJSPGenerator
	 */
	final OlsokPRJavaJSPExtractor mExtractor;
	
	/**
	 * This is the stream tools object (used to generate code to copy
	 * parts of the request into the stream for list or map properties).
	 */
	final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools();

	/**
	 * Generates the code for a page through the given extractor.
	 *
	 * @param aExtractor the extractor receiving the generated code.
	 * @param aPage the root node (a container) for all of the page.
	 *
	 * @exception JSPException if the page cannot be generated.
	 */

	static void generate(OlsokPRJavaJSPExtractor aExtractor, OlsokJSPNode.Nodes aPage)
	throws JSPException
	{
		OlsokJSPGenerator generator = new OlsokJSPGenerator(aExtractor);
		generator.generatePreamble(aPage);
		// The visitor is an inner class and needs this generator instance; the preamble runs
		// before any node is visited.
		aPage.visit(generator.new GenerateVisitor(aExtractor));
	}

	/**
	 * Sets up our context state.
	 */

	OlsokJSPGenerator(OlsokPRJavaJSPExtractor aExtractor)
	{
		mExtractor = aExtractor;
	}

	/**
	 * Preamble hook for the page; generates nothing.
	 *
	 * @param aPage the root of the JSP AST.
	 * @exception JSPException not thrown here.
	 */

	private void generatePreamble(OlsokJSPNode.Nodes aPage)
	throws JSPException
	{
	}

//
//	************************** INNER CLASSES **************************
//

	/**
	 * This node visitor generates the code for the JSP nodes
	 * through the extractor.
	 */

	public class GenerateVisitor extends OlsokJSPNode.Visitor
	{
		final OlsokPRJavaJSPExtractor mAssembler;

		/**
		 * Sets up visitor context for a page.
		 */

		GenerateVisitor(OlsokPRJavaJSPExtractor aExtractor)
		{
			mAssembler = aExtractor;
		}

		/**
		 * Generates an expression.
		 */
		@Override
		void visit(OlsokJSPNode.Expression aNode)
		{
			mAssembler.addExpression(aNode.getText(), aNode.getMarker());
		}

		/**
		 * Generates a scriptlet.
		 */

		@Override
		void visit(OlsokJSPNode.Scriptlet aNode)
		{
			// Copies the scriptlet text into a new String before it is handed to the assembler.
			mAssembler.addCode(new String(aNode.getText()), aNode.getMarker());
		}

		/**
		 * Generates a declaration.
		 */

		@Override
		void visit(OlsokJSPNode.Declaration aNode)
		{
			// The 2 is passed unchanged to addJavaElement for a declaration.
			mAssembler.addJavaElement(new String(aNode.getText()),
			aNode.getMarker(), 2);
		}

		/**
		 * Include actions generate no code.
		 */

		@Override
		void visit(OlsokJSPNode.IncludeAction aNode)
		{
		}

		/**
		 * Returns the string form of the current value of the specified
		 * custom tag attribute.
		 */

		String attributeValue(OlsokJSPNode.JSPAttribute aAttr, boolean aEncode)
		{
			String val = aAttr.getValue();

			if (val == null)
			{
				// An attribute with no value produces an empty string, so the generated call gets
				// no argument text for it.
				return ""; // page rule call with no params
			}
			else if (aAttr.isExpression())
			{
				if (aEncode)
				{
					// Expression values are only known at run time, so the encoding is emitted as
					// code around the expression; the empty string concatenation turns any value
					// into a String first.
					return "URLEncoder.encode(\"\" + " + val + ")";
				}
				else
				{
					return val;
				}
			}
			else
			{
				if (aEncode)
				{
					try
					{
						// UTF-8 is always supported by the platform, so the catch only turns an
						// impossible checked exception into an unchecked one.
						val = URLEncoder.encode(val, "UTF-8");
					}
					catch (UnsupportedEncodingException ex)
					{
						throw new IllegalStateException(ex);
					}
				}
				// Constant values are emitted as a quoted Java string literal, escaped so quotes
				// and backslashes in the value stay valid Java.
				return "\"" + StringUtils.escapeIntoJavaString(val) + "\"";
			}
		}

		/**
		 * Forward actions generate no code.
		 */

		@Override
		void visit(OlsokJSPNode.ForwardAction aNode)
		throws JSPException
		{
		 
		}

		/**
		 * getProperty tags generate no code.
		 */
		@Override
		void visit(OlsokJSPNode.GetProperty aNode)
		{
			
		}

		/**
		 * Generates a setProperty tag.
		 */
		@Override
		void visit(OlsokJSPNode.SetProperty aNode)
		{
			String      name  = aNode.getAttributeVal("name");
			String      property = aNode.getAttributeVal("property");
			OlsokJSPNode.JSPAttribute  value = aNode.getValue();

			// A property of "*" produces no code, and neither does a setProperty with no value.
			if (!"*".equals(property))
			{
				if (value != null)
				{
					if (value.isExpression())
					{
						// an expression value is set through handleSetProperty
						mAssembler.addCode("pega.handleSetProperty(pageContext.findAttribute(\"" + name + "\"), \"" + property
						+ "\"," + attributeValue(value, false) + ");\n", aNode.getMarker()) ;
					}
					else
					{
						// we have a constant, so set it through introspectHelper
						mAssembler.addCode("pega.introspectHelper(pageContext.findAttribute(\"" + name + "\"), \"" + property 
						+ "\"," + attributeValue(value, false) + ",null, null, false);\n", aNode.getMarker());
					}
				}
			}

		}

		/**
		 * Generates a useBean tag.
		 */
		@Override
		void visit(OlsokJSPNode.UseBean aNode)
		throws JSPException
		{
			String name = aNode.getAttributeVal("id");
			String klass = aNode.getAttributeVal("class");
			String type = aNode.getAttributeVal("type");
			// Without a type attribute the bean is cast to its class.
			type = (type == null ? klass : type);

		    String scopename = "PageContext.PAGE_SCOPE";

		    // The generated code is wrapped in braces so the body of the tag sits in its own
		    // block.
		    mAssembler.addCode("{\n", aNode.getMarker());
		    
		    // The raw name is used as the variable while the escaped name is used inside the
		    // string literal; the name must be a legal Java identifier.
		    mAssembler.addCode("\t" + name + " = ("+type+") pageContext.getAttribute(\""+ StringUtils.escapeIntoJavaString(name) + "\", "+scopename+");\n", aNode.getMarker());

	        mAssembler.addCode("\t\tpageContext.setAttribute(\""+ StringUtils.escapeIntoJavaString(name) + "\", " + name + ", " + scopename + ");\n", aNode.getMarker());

	        visitBody(aNode);

	        mAssembler.addCode("\n}\n", aNode.getMarker());
			
		}

		/**
		 * plugIn tags generate no code.
		 */
		@Override
		void visit(OlsokJSPNode.PlugIn aNode)
		{
			
		}

		@Override
		void visit(OlsokJSPNode.UninterpretedTag aNode)
		{
			
		}

		/**
		 * Generates a custom action invocation.
		 */
		@Override
		void visit(OlsokJSPNode.CustomTag aNode)
		throws JSPException
		{
			Attributes atr = aNode.getAttributes();
			int num = atr.getLength();
			boolean outputExpressionAttribute = false;

			for (int idx = 0; idx < num; idx++)
			{
				String value = atr.getValue(idx);
				// Only attribute values written as <%= ... %> are emitted; the substring drops the
				// three-character opener and the two-character closer, so <%=x%> yields x.
				if (value.startsWith("<%="))
				{
					mAssembler.addExpression(value.substring(3,
					value.length() - 2).toCharArray(), aNode.getMarker());
					outputExpressionAttribute = true;
				}
			}
			if (outputExpressionAttribute)
			{
				// for the line numbers to come out alignd, put the {} thing after the
				// start tag, not at the beginning
				mAssembler.addJavaText("\n{ /* " + aNode.getName() + " */}\n", null,false, false);
			}

			// now invoke the tag evaluation bracketing methods, thereby generating a
			// custom tag handler for the tag we found
			mAssembler.beginBlock(aNode.getName());
			// The body is visited between beginBlock and endBlock, so nested tags are generated
			// inside this tag's block.
			visitBody(aNode);
			mAssembler.endBlock(aNode.getName());

			return;
		}

		/**
		 * Template text generates no code.
		 */

		@Override
		void visit(OlsokJSPNode.TemplateText aNode)
		{
			
		}

		/**
		 * Nothing is buffered, so there is nothing to flush.
		 */
		
		@Override
		void flushTextContent()
		{
		   
		}

		/**
		 * Gets the "pushBodyCountVar" property.
		 *
		 * @return The current value of the property.
		 */
		
		public String getPushBodyCountVar()
		{
			return mPushBodyCountVar;
		}

		/**
		 * Sets the "pushBodyCountVar" property, returning the property's old value.
		 *
		 * @param aNewPushBodyCountVar the new value of the property.
		 * @return the old value of the property.
		 */
		
		public String setPushBodyCountVar(String aNewPushBodyCountVar)
		{
			String oldVar = mPushBodyCountVar;
			mPushBodyCountVar = aNewPushBodyCountVar;
			return oldVar;
		}

		/**
		 * Gets the current method nesting depth.
		 *
		 * @return The method nesting depth.
		 */

		public int getMethodNesting()
		{
			return mMethodNesting;
		}

		/**
		 * Increments the current method nesting depth.
		 *
		 * @return The incremented method nesting depth.
		 */

		public int incrementMethodNesting()
		{
			mMethodNesting++;
			return mMethodNesting;
		}

		/**
		 * Decrements the current method nesting depth.
		 *
		 * @return The decremented method nesting depth.
		 */

		public int decrementMethodNesting()
		{
			mMethodNesting--;
			return mMethodNesting;
		}

		/**
		 * Gets tag handler information for the given node, caching Introspector overhead.
		 *
		 * @param aNode the node whose tag handler information is sought.
		 * @return the corresponding TagHandlerInfo.
		 * @exception JSPException if the class cannot be introspected.
		 */
		
		public TagHandlerInfo getRuntimeTagHandlerInfo(OlsokJSPNode.CustomTag aNode)
		throws JSPException
		{
			// Handler information is cached first by prefix and then by short name, so each tag
			// handler class is introspected once per visitor.
			Map<String, TagHandlerInfo> handlerInfosByShortName = mHandlerInfo.get(aNode.getPrefix());

			if (handlerInfosByShortName == null)
			{
				handlerInfosByShortName = new HashMap<String, TagHandlerInfo>();
				mHandlerInfo.put(aNode.getPrefix(), handlerInfosByShortName);
			}

			TagHandlerInfo handlerInfo = handlerInfosByShortName.get(aNode.getShortName());

			if (handlerInfo == null)
			{
				// Introspection failure surfaces here as a JSPException, and nothing is
				// cached for that tag.
				handlerInfo = new TagHandlerInfo(aNode, aNode.getTagHandlerClass());
				handlerInfosByShortName.put(aNode.getShortName(), handlerInfo);
			}

			return handlerInfo;
		}

		//	************************ PRIVATE FIELDS **************************

		private int mMethodNesting = 0;
		private String mPushBodyCountVar = null;
		private Map<String, Map<String, TagHandlerInfo>>  mHandlerInfo = new HashMap<String, Map<String, TagHandlerInfo>>();
	}

	public static class TagHandlerInfo
	{
		private final Class mTagHandlerClass;
		private final Map<String, Method>  mMethodMap;
		private final Map<String, Class>  mPropertyEditorMap;

		TagHandlerInfo(OlsokJSPNode aNode, Class aTagHandlerClass)
		throws JSPException
		{
			mTagHandlerClass = aTagHandlerClass;
			mMethodMap = new HashMap<String, Method>();
			mPropertyEditorMap = new HashMap<String, Class>();

			try
			{
				// Only properties with a setter go into the method map and only those with an
				// editor into the editor map; lookups for any other attribute return null.
				BeanInfo tagClassInfo = Introspector.getBeanInfo(aTagHandlerClass);
				PropertyDescriptor[] pd = tagClassInfo.getPropertyDescriptors();

				for (int propertyDescriptorIdx = 0; propertyDescriptorIdx < pd.length; propertyDescriptorIdx++)
				{
					if (pd[propertyDescriptorIdx].getWriteMethod() != null)
					{
						mMethodMap.put(pd[propertyDescriptorIdx].getName(), pd[propertyDescriptorIdx].getWriteMethod());
					}
					if (pd[propertyDescriptorIdx].getPropertyEditorClass() != null)
					{
						mPropertyEditorMap.put(pd[propertyDescriptorIdx].getName(), pd[propertyDescriptorIdx].getPropertyEditorClass());
					}
				}
			}
			catch (java.beans.IntrospectionException ie)
			{
				throw new JSPException("Encountered a problem when introspecting" + " tag handler class " + aTagHandlerClass.getName(),ie);
			}
		}

		public Class getTagHandlerClass()
		{
			return mTagHandlerClass;
		}

		public Method getSetterMethod(String aAttrName)
		{
			return mMethodMap.get(aAttrName);
		}

		public Class getPropertyEditorClass(String aAttrName)
		{
			return mPropertyEditorMap.get(aAttrName);
		}
	}

	/**
	 * Hook for noting input properties in text; does nothing here.
	 *
	 * @param aText - a chunk of text corresponding to an XML/JSP/Java-ish literal.
	 */

	void noteInputPropertiesInText(String aText)
	{
		 
	}

	/**
	 * Tests whether aChar, a character in an entry (a simple, unqualified property or method reference)
	 * might be associated with visible text.
	 *
	 * @param aChar the character to test.
	 * @return true if aChar might be associated with a visible character.
	 */

	private boolean isEntryHandleChar(char aChar)
	{
		// '0' is tested separately from '1' to '9'; together they cover all ASCII digits.
		if (aChar == '$' || aChar == '[' || aChar == ']')
		{
			return true;
		}
		else if ('a' <= aChar && aChar <= 'z')
		{
			return true;
		}
		else if ('A' <= aChar && aChar <= 'Z')
		{
			return true;
		}
		else if ('1' <= aChar && aChar <= '9')
		{
			return true;
		}
		else if (aChar == '0')
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
