package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;

/**
 * ===== Begin Javadoc =====
 * Tool functions used when building streams: reference classification,
 * value lookup and evaluation of when conditions.
 *
 * ===== End Javadoc =====
*/

public class StreamToolsImpl implements StreamTools
{
	// register this file with the ModuleVersion class
	private static final String VERSION = ModuleVersion.register("$Id: StreamToolsImpl.java 140997 2015-06-19 14:35:10Z jdoe $");
	private static final LogHelper oLog = new LogHelper(StreamToolsImpl.class);

	private static final String JAVA_DELIM = ":";
	private static final String AND  = "&&";
	private static final String OR   = "||";
	private static final String NOT_EQUALS = "!=";
	private static final String EQUALS  = "==";
	private static final String EQUALS1 = "=";
	private static final String GT  = ">";
	private static final String GE  = ">=";
	private static final String LT  = "<";
	private static final String LE = "<=";

	static final String TRUE  = "true";
	static final String FALSE = "false";

	private static final String[] CLASS_NAMES =
	{
		"Rule-Obj-JSP",
		"Rule-Obj-HTML",
		"Rule-HTML-Fragment",
		"Rule-HTML-Property",
		"Rule-Obj-Corr",
		"Rule-Corr-Fragment",
		"Rule-Obj-XML",
		"Rule-HTML-Paragraph",
		"Rule-Stream"
	};


	/**
	 *
	 * @me assignType
	* ===== Begin Javadoc =====
	* This method will return the Pega class based on the type of the entry and the entry code of the reference.
	* If the type is null, "standard", "noinput" or "fragment" the class is chosen from the entry code;
	* otherwise the type itself is returned if it names a known stream class.
	*
	* aType the entry's type (may be null)
	* aClassCode the entry code from the clipboard property
    * @return the entries type, or "invalid"
	* ===== End Javadoc =====
	*/
	@Override
	public String assignType(String aType, int aClassCode)
	{
		String thisClass = null;
		if (aType == null)
		{  // input from the clipboard
			// Clipboard input: codes 0-2 map to Rule-HTML-Fragment, 4-5 to Rule-Corr-Fragment, and
			// 7 returns aType, which is null on this path.
			switch (aClassCode)
			{
				case  0:
				case  1:
				case  2:	thisClass = CLASS_NAMES[2]; break;
				case  3:	thisClass = CLASS_NAMES[3]; break;
				case  4:
				case  5:	thisClass = CLASS_NAMES[5]; break;
                case  6:	thisClass = CLASS_NAMES[6]; break;
				case  7:	thisClass = aType; break;
				default:	thisClass = "invalid"; break;
			}
		}
		else
		{ // input from the rule
			if (aType.equalsIgnoreCase ("standard") ||
			    aType.equalsIgnoreCase ("noinput")	)
			{
				// Rule input: codes 0-3 resolve to the full rule classes (JSP or HTML), 4-5 to
				// Rule-Obj-Corr.
				switch (aClassCode)
				{
					case  0:	thisClass = CLASS_NAMES[0]; break;
					case  1:
					case  2:
					case  3:	thisClass = CLASS_NAMES[1]; break;
					case  4:
					case  5: 	thisClass = CLASS_NAMES[4]; break;
                    case  6:	thisClass = CLASS_NAMES[6]; break;
					case  7:	thisClass = aType; break;
					default:	thisClass = "invalid"; break;
				}
			}
			else if (aType.equalsIgnoreCase ("property") ) {

				thisClass = CLASS_NAMES[3];

			}
			else if (aType.equalsIgnoreCase ("fragment") ) {

				// A fragment with code 6 is "invalid", unlike the other paths where 6 maps to
				// Rule-Obj-XML.
				switch (aClassCode)
				{
					case  0:
					case  1:
					case  2:
					case  3:
					case  7:
							thisClass = CLASS_NAMES[2]; break;
					case  4:
					case  5:
							thisClass = CLASS_NAMES[5]; break;
					default:							thisClass = "invalid"; break;
				}
			}
			else if (aType.equalsIgnoreCase("Rule-HTML-Property"))
				thisClass = "Rule-HTML-Property";
			else if (aType.equalsIgnoreCase("Rule-HTML-Fragment"))
				thisClass = "Rule-HTML-Fragment";
			else if (aType.equalsIgnoreCase("Rule-Obj-HTML"))
				thisClass = "Rule-Obj-HTML";
			else if (aType.equalsIgnoreCase("Rule-Obj-JSP"))
				thisClass = "Rule-Obj-JSP";
			else if (aType.equalsIgnoreCase("Rule-Corr-Fragment"))
				thisClass = "Rule-Corr-Fragment";
			else if (aType.equalsIgnoreCase("Rule-Obj-XML"))
				thisClass = "Rule-Obj-XML";
			else if (aType.equalsIgnoreCase("Rule-Obj-Corr"))
				thisClass = "Rule-Obj-Corr";
			else if (aType.equalsIgnoreCase ("Rule-Stream"))
				thisClass = "Rule-Stream";
			else if (aType.equalsIgnoreCase ("Rule-HTML-Paragraph"))
				thisClass = "Rule-HTML-Paragraph";
			else  // accept any class derived from Rule-Stream
			{
				// Unknown names are accepted only when the class exists and derives from
				// Rule-Stream; the stored class name is returned, which may differ in case from
				// aType.
				EngineClassDefinition.I classDef = PREngineProvider.getData().getClass(aType);
				if (classDef != null)
					if (classDef.isInstanceOf("Rule-Stream"))
						thisClass = classDef.getName();

				if (thisClass == null)
					thisClass = "invalid";
			}
		}
		return thisClass;
	}

	/**
	 *
	 * @me assignClassCode
	 *
	* ===== Begin Javadoc =====
	*
	* Method that assigns a class code to this object based on the rules class.
	* The code is the index of the first entry in CLASS_NAMES the class is an instance of.
	*
	* aClassName The class to assign a class code to (may be null)
	* @return an int that represents a class, or -2 if none matches
	* ===== End Javadoc =====
	*/
	@Override
	public int assignClassCode (EngineClassDefinition.I aClassName)
	{
		int code = -2;

		if (aClassName != null)
		{
			// The first match wins, so CLASS_NAMES order matters: a class deriving from
			// Rule-Stream and from an earlier entry gets the earlier index. The codes here line up
			// with assignType's class codes, so reordering the array shifts both.
			for (int i = 0; i < CLASS_NAMES.length; i++)
			{
				if (aClassName.isInstanceOf(CLASS_NAMES[i]))
				{
					code = i; break;
				}
			}
		}
		return code;
	}

   /**
	* @me getRefType
	*
	*
    * ===== Begin Javadoc =====
	*
	* This method determines the kind of reference of a value: a reserved
	* reference (see isReservedStringRef) or a $THIS reference (see isNestedThis).
	*
	* aRef The reference to investigate (never null)
	* @return the byte code that represents the reference type (-1 if none)
	* ===== End Javadoc =====
	*/
	@Override
	public byte getRefType(String aRef)
	{
        byte type = isReservedStringRef(aRef);
		if (type == -1)
		   type = isNestedThis(aRef);

		return type;
	}

     /**
     * ==== Begin Javadoc ====
     * @me isNestedThis
     *
     * @param aName
     * @return 0 for $THIS, 1 for $THIS.xxx, -1 otherwise
     * ==== End init JavaDoc ====
     */
	@Override
	public byte isNestedThis(String aName)
	{
		byte stringType = -1;

		// "$THIS" itself is 0; any "$THIS." prefix is 1. "$THISX" is -1.
		if (aName.equalsIgnoreCase("$THIS"))
			stringType = 0;
		else if (aName.regionMatches(true, 0, "$THIS.", 0, "$THIS.".length()))
			stringType = 1;

		return stringType;
	}

	/**
	* @me isReservedStringRef
	*
	*
    * ===== Begin Javadoc =====
	*
	* This method will check the reference to see what type of reserved reference it is. The check is case insensitive.
	*
	* aName The reference to investigate (never null)
	* @return a byte that represents the reference type (-1 if not found)
    * ===== End Javadoc =====
	*/
	@Override
	public byte isReservedStringRef(String aName)
	{
		byte stringType = -1;

		// '$' references are matched case-insensitively. Prefix checks (regionMatches) cover forms
		// with arguments such as "$stream-definition(x)"; the others need an exact match.
		if (aName.length() != 0)
		{
			if (aName.charAt(0) == '$')
			{
				if (aName.equalsIgnoreCase("$this-value"))
					stringType = 3;
				else if (aName.equalsIgnoreCase("$this-name"))
					stringType = 2;
				else if (aName.regionMatches(true, 0, "$stream-handle", 0, "$stream-handle".length()))
					stringType = 13;
				else if (aName.regionMatches(true, 0, "$stream-definition", 0, "$stream-definition".length()))
					stringType = 12;
				else if (aName.regionMatches(true, 0, "$this-definition", 0, "$this-definition".length()))
					stringType = 5;
				else if (aName.equalsIgnoreCase("$this-message"))
					stringType = 4;
				else if (aName.equalsIgnoreCase("$this-qualifier"))
					stringType = 6;
				else if (aName.equalsIgnoreCase("$page-allmessages") ||
					  	 aName.equalsIgnoreCase("$page-all-messages") )
					stringType = 10;
				else if (aName.equalsIgnoreCase("$page-class"))
					stringType = 8;
				else if (aName.regionMatches(true, 0, "$page-definition", 0, "$page-definition".length()))
					stringType = 11;
				else if (aName.equalsIgnoreCase("$page-message"))
					stringType = 9;
				else if (aName.equalsIgnoreCase("$page-name"))
					stringType = 7;
				else if(aName.regionMatches(true, 0, "$SAVE", 0, "$SAVE".length()))
					stringType = 15;
			}
			else if (aName.regionMatches(true, 0, "PARAM.", 0, "PARAM.".length()))
				stringType = 14;
		}
		return stringType;
	}

	/**
	* @me normalizeParamName
	*
	*
    * ===== Begin Javadoc =====
	*
	* This method will check to see if a param name needs to have the first period removed from the string or not.
	*
	* aParamName The raw parameter name (never null)
	* @return The param name with or without the period on the left side.
    * ===== End Javadoc =====
	*/
	@Override
	public String normalizeParamName(String aParamName)
	{
		int dotIdx = aParamName.lastIndexOf('.');

		if (dotIdx == -1)
		{  // Case #1: there are no periods in the name; return it unchanged
			return aParamName;
		}

		// A dot anywhere past index 0 is a nested reference and is kept whole; only a single
		// leading dot is stripped, and "." alone gives "".
		if (dotIdx > 0)
		{   // Case #2: the last period is to the right of the left-most
            //          character; return the name unchanged
			return aParamName;
		}

		// Case #3: the only period is the first character; ".p3" yields "p3",
		// but a name containing '(' is returned unchanged
		if (aParamName.indexOf('(') == -1)
			return aParamName.substring(1);
		else
			return aParamName;
	 }

	// builds "firstPart.secondPart", cutting the second part at the first "\t" sequence
    @Override
    public String getLocalizedHashKey (String aFirstPart, String aSecondPart)
    {
          aSecondPart = stripParameters(aSecondPart);
          StringBuilder hashKey = StringBuilderFactory.acquire(100);
          hashKey.append(aFirstPart).append(".").append(aSecondPart);

          return StringBuilderFactory.exchangeForString(hashKey);
    }

    private static String stripParameters (String aValue)
    {   int pos;

        // Searches for the two characters backslash and 't', not a tab; "a\tb" in the source text
        // yields "a".
        if ( (pos = aValue.indexOf ("\\t")) > -1)
             aValue = aValue.substring (0, pos);
        return aValue;
    }
	public static Object categorizeString(String aVariable)
	{
		Object value= null;

		int len;
		// null and "" both give null, so callers fall back to a reference lookup.
		if (aVariable == null || (len = aVariable.length()) == 0)
			return value;

		int dot = aVariable.indexOf('.');
		if (dot > -1)
		{
			// A leading '.' counts as a number only when a digit follows, so ".5" is 0.5 but
			// ".pyLabel" stays null.
			if (dot == 0)
			{
				if (len > 1)
					if (Character.isDigit(aVariable.charAt(1)))
					{
						try
						{
							double d = Double.parseDouble(aVariable);
							value= new Double(d);
						}
						catch (NumberFormatException ignore)
						{
						}
					}
			}
			else if (Character.isDigit(aVariable.charAt(0)))
			{
				try
				{
					double d = Double.parseDouble(aVariable);
					value= new Double(d);
				}
				catch (NumberFormatException ignore)
				{
				}
			}
		}
		else if (Character.isDigit(aVariable.charAt(0)) || aVariable.charAt(0) == '-' || aVariable.charAt(0) == '+')
		{
			try
			{
				if (aVariable.charAt(0) == '+') // silently accepting leading plus
					value= new Integer(aVariable.substring(1));
				else
				    value= new Integer(aVariable);
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		else if ((len == TRUE.length() || len == FALSE.length())
			&& (aVariable.equalsIgnoreCase(TRUE)
				|| aVariable.equalsIgnoreCase(FALSE)))
		{
			value = Boolean.valueOf(aVariable);
		}

		return value;
	}

	@Override
	public String getParameter(String aName, StreamBuilderToolKit aTools)
	{
        String param = null;

        if (aName != null)
        {
            String paramName;
            // With "PARAM.x" the last dot sits at index 5 and the name after it is used. Any other
            // last-dot position keeps everything from index 5 on, so "PARAM.a.b" yields ".a.b" and
            // a name shorter than five characters throws.
            if (aName.lastIndexOf('.') == "PARAM.".length()-1)
                paramName = aName.substring("PARAM.".length());
            else
                paramName = aName.substring("PARAM.".length()-1);

            paramName = paramName.trim();

            ParameterPage params = aTools.getParameterPage();
            // Missing page or missing parameter both give "", never null, so rendering never
            // prints "null".
            if (params == null)
                param = "";
            else
            {
                param = params.getString(paramName);
                if (param == null)
                    param = "";
            }
        }

		return param;
	}

	@Override
	public String getSaved(String aName, StreamBuilderToolKit aTools)
	{
		String value = null;

		if(aName != null)
		{
		    int firstParen = aName.indexOf("(");
		    int secondParen =  aName.indexOf(")");

			// Only the first '(' and first ')' are used: "$SAVE(a)" gives "a". A ')' before the
			// '(' throws StringIndexOutOfBoundsException.
			if(firstParen != -1 && secondParen != -1)
            {
                String savedName = aName.substring(firstParen + 1, secondParen);
				 value = aTools.getSaveValue(savedName);
			}

		}
		return value;
	}

	@Override
	public String getStringValue (String aName, PegaStreamAPI aTools, byte aStringType) throws JspTagException
	{
         String value = null;

         switch (aStringType)
         {
			 case 15: // $SAVE(name)
				 	      value = getSaved(aName, aTools);
				 	      break;

			 case 14: // PARAM.name
				          value = getParameter(aName, aTools);
				          break;

             case 2: // $this-name
                          value = aTools.getTargetName();
                          break;

             case 3: // $this-value
                          value = aTools.getActiveValue();
                          break;

             case 4: // $this-message
                          // Property-scoped references need an active property; without one the
                          // error is logged and rethrown rather than returning null.
                          if (aTools.getActive() != null)
                          {
                              value = aTools.getActive().getMessages();
                          }
                          else
                          {
                              JspTagException ex = new JspTagException ("Unable to get messages for " + aName + "  No active property is available");
                              oLog.error(ex);
                              throw ex;
                          }
                          break;

             case 5:
                          if (aTools.getActive() != null)
                          {
                              // $this-definition(pxLabel)
                              StreamDefTokenizer tokens = new StreamDefTokenizer(aName, "$this-definition");

                              String property = null;
                              if (tokens.hasNext())
                                  property = tokens.next();

                              value = aTools.getDictionary().fromDefinition(aTools.getActive(), property);
                          }
                          else
                          {
                              JspTagException ex = new JspTagException ("Unable to get definition for " + aName + "  No active property is available");
                              oLog.error(ex);
                              throw ex;
                          }
                          break;

             case 6:
                          if (aTools.getActive() != null)
                          {
                              // $this-qualifier(pxLabel)
                              StreamDefTokenizer tokens = new StreamDefTokenizer(aName, "$this-qualifier");
                              String property = null;
                              if (tokens.hasNext())
                                  property = tokens.next();

                              value = aTools.getDictionary().getQualifier(aTools.getActive(), property);
                          }
                          else
                          {
                              JspTagException ex = new JspTagException ("Unable to get qualifier for " + aName + "  No active property is available");
                              oLog.error(ex);
                              throw ex;
                          }
                          break;

             // $page-name yields null when an active property exists, since only the no-active
             // branch sets a value.
             case 7:
                          // $page-name
                          if (aTools.getActive() == null)
                          {
                            if(aTools.getStepPage() == null)
                            {
                                // A single space, not an empty string, stands for "no step page"
                                // in these page references.
                                value = " ";
                            }
                            else
                                value = aTools.getStepPage().getName();
                          }
                          break;

             case 8:
                          // $page-class
                          if(aTools.getStepPage() == null)
                          {
                                value = " ";
                          }
                          else
                                value = aTools.getStepPage().getClassName();
                          break;

             case 9:
                          // $page-message
                          if (aTools.getActive() == null)
                          {
                              if(aTools.getStepPage() == null)
                              {
                                  value = " ";
                              }
                              else
                                value = aTools.getStepPage().getMessagesObject();
                          }
                          else
                              value = aTools.getActive().getPageValue().getMessagesObject();
                          break;

             case 10:
                          // $page-allmessages
                          {
                             if(aTools.getStepPage() == null)
                             {
                                value = " ";
                             }

                             else
                                value = aTools.getStepPage().getMessagesAll();
                          }

                          break;

             case 11:
                          // $page-definition(pxLabel)
						  if (aTools.getStepPage() != null)
						  {
							  StreamDefTokenizer tokens = new StreamDefTokenizer(aName, "$page-definition");

							  String property = null;
							  if (tokens.hasNext())
								  property = tokens.next();

							  value = aTools.getDictionary().fromDefinition(aTools.getStepPage(), property);
						  }
						  else
						  {
							 value = " ";
						  }

                          break;

             case 12:
                          // $stream-definition(name), possibly repeated with delimiters in between
                          if(aTools.getStreamProperties() != null)
                          {

	                          StreamDefTokenizer tokens = new StreamDefTokenizer(aName, "$stream-definition");
	                          StringBuilder buf = StringBuilderFactory.acquire(100);
	                          // Each "(name)" argument is looked up and the literal text between
	                          // consecutive references is copied, so
	                          // "$stream-definition(a)-$stream-definition(b)" yields value(a) +
	                          // "-" + value(b). A missing key appends "null".
	                          while (tokens.hasNext())
	                          {
	                              String property = tokens.next();
	                              String delim = tokens.getDelimiter();
	                              buf.append((String)aTools.getStreamProperties().get(property));
	                              if (delim != null)
	                                  buf.append(delim);
	                          }

	                          value = StringBuilderFactory.exchangeForString(buf);
                          }
                          else
                          {
                        	  	  if(oLog.isDebugEnabled())
                                  oLog.debug("Stream properties has not been initialized.  Unable to read " + aName +".  Please resave JSP page");
                          }
                          break;

             case 13:
                          // $stream-handle
                          if(aTools.getStreamProperties() != null)

                              value = (String)aTools.getStreamProperties().get("pzInsKey");
                          else
                          {
                        	  	  if(oLog.isDebugEnabled())
                        	  		  oLog.debug("Stream properties has not been initialized.  Unable to read pzInsKey.  Please resave JSP page");
                          }
                          break;

		}
		return value;
	}

	  /**
       * ==== Begin Javadoc ====
       * @me buildPropDefIndex
       * @param aName
       * @param aClassName
       * @return the setup property index string
       * ==== End Javadoc ====
       */
	  @Override
	  public String buildPropDefIndex (String aName, String aClassName)
	  {
	      // "$THIS.pyLabel" with class "Data-X" becomes "Data-X.pyLabel"; the second step then
	      // prefixes the class again, giving "Data-X" + "Data-X.pyLabel", so $THIS keys carry the
	      // class twice.
	      if (aName.regionMatches(true, 0, "$THIS.", 0, "$THIS.".length()))
	      {
	         // Replace the $THIS prefix with the class name passed in as aClassName.
	         int dotIndex = aName.indexOf(".");
	         StringBuilder   newName = StringBuilderFactory.acquire(50);
	         newName.append (aClassName).append (aName.substring(dotIndex));
		     aName = StringBuilderFactory.exchangeForString(newName);
	      }

	      StringBuilder sbRefTemp = StringBuilderFactory.acquire(128);

          sbRefTemp.append(aClassName);
	      // No extra dot is added when the name already starts with one; an empty aName throws
	      // here.
	      if (aName.charAt (0) != '.')
	          sbRefTemp.append('.');
	      sbRefTemp.append(aName);

	      return StringBuilderFactory.exchangeForString(sbRefTemp);
	  }

	/**
	*  @me getNestedProperty
	*
	* ===== Begin Javadoc =====
	* Method that resolves a $THIS or $THIS.xxx reference against the active property.
	* aName		the entry's name (i.e the name of the value to get from the clipboard
	* aTools		the PegaStreamAPI object
	* aStringType the type of property reference
	* @return a ClipboardProperty, or null if there is no active property
	* ===== End Javadoc =====
	*/
	@Override
	public ClipboardProperty getNestedProperty (String aName, PegaStreamAPI aTools, byte aStringType)
	{
		ClipboardProperty prop = null;

		if (aName != null && aTools.getActive() != null)
		{
			switch (aStringType)
			{
				case 0: // $THIS
					prop = aTools.getActive();
					break;

				case 1: // $THIS.xxx
				{
					// The leading '$' is dropped and only the last segment is used, so nested
					// paths resolve against the active property's page only.
					String actualProperty = PropertyReference.getLastProperty (aName.substring(1), false, true);
					ClipboardPage page = aTools.getActive().getPageValue();
					prop = page.getProperty(actualProperty);
                    if (aTools.getPropertyDefinitions() != null)
                    {

					    // apply the entry code of the matching property definition, if any
						String indexName = buildPropDefIndex (aName, page.getClassName());
						LiteweightPropertyDefinition definition = (LiteweightPropertyDefinition)aTools.getPropertyDefinitions().get(indexName);
						// The definition's entry code is written onto the clipboard property, so
						// the lookup changes shared state. A missing property on the page with a
						// found definition gives a NullPointerException.
						if (definition != null)
					          prop.setEntryCode(definition.getEntryCode());
                    }

				}
			}
		}
		return prop;
	}

    /**
     * Method that formats the property reference. Formatting the property expands $SAVE tags.
     * @param aName         the entry's property reference (i.e the name of the value to get from the clipboard)
     * @param aTools        the PegaStreamAPI object
     *
     */
    private String formatPropertyName(String aName, StreamBuilderToolKit aTools)
    {
        String propertyName = aName;

        if(propertyName != null)
        {
            int offset = 0;
            // The upper-cased copy is used only to find "$SAVE" without regard to case; text is
            // always cut from aName, so the two must have equal lengths and indexes.
            String upperCaseName = StringUtils.toUpperCase(null, aName);

            int saveIndex = upperCaseName.indexOf("$SAVE", offset);


            if(saveIndex != -1)
            {
                StringBuilder newName = StringBuilderFactory.acquire(256);
                int lastParen = 0;
                while(saveIndex != -1)
                {
                    lastParen = 0;
                    // "$SAVE" with no ')' after it gives -1, so substring(saveIndex, 0) throws.
                    lastParen = upperCaseName.indexOf(")", saveIndex);
                    String saveName = aName.substring(saveIndex, lastParen + 1);

                    String saveValue = getSaved(saveName, aTools);
                    // A null save value drops the reference and the text before it; only what
                    // follows the last ')' is still appended afterwards.
                    if(saveValue != null)
                    {
                        newName.append(aName.substring(offset, saveIndex));
                        newName.append(saveValue);
                    }
                    offset = lastParen + 1;
                    saveIndex = upperCaseName.indexOf("$SAVE", offset);
                }
                newName.append(aName.substring(offset,aName.length()));
                propertyName = StringBuilderFactory.exchangeForString(newName);
            }
        }
        return propertyName;
    }

	/**
	* @param   aName a reference to the desired entry in the clipboard
	* @param   aTools            a reference to the stream builder.
	* @return  clipboard property for that name
	*/
	@Override
	public ClipboardProperty getProperty(String aName, PegaStreamAPI aTools)
	{
        String formattedName = formatPropertyName(aName, aTools);

		ClipboardProperty clipboardProp = aTools.getProperty(formattedName);
        if (aTools.getPropertyDefinitions() != null && clipboardProp!= null)
		{
			ClipboardPage page = clipboardProp.getParentPage();
			String className = page.getClassName();

            // The key is built from the raw name, not the $SAVE-expanded one, so definitions are
            // found by the reference as written.
            String indexName = buildPropDefIndex (aName, className);

			LiteweightPropertyDefinition definition = (LiteweightPropertyDefinition)aTools.getPropertyDefinitions().get(indexName);
			if (definition != null)
				clipboardProp.setEntryCode(definition.getEntryCode());
		}
		return clipboardProp;
	}

	/**
	* @param   aName a reference to the desired entry in the clipboard
	* @param   aTools            a reference to the stream builder.
	* @return  clipboard property for that name, or null if not present
	*/
	@Override
	public ClipboardProperty getIfPresent(String aName, PegaStreamAPI aTools)
	{
        String formattedName = formatPropertyName(aName, aTools);

		ClipboardProperty clipboardProp = aTools.getIfPresent(formattedName);
        if (aTools.getPropertyDefinitions() != null && clipboardProp!= null) {
      		ClipboardPage page = clipboardProp.getParentPage();
      		String className = page.getClassName();

            String indexName = buildPropDefIndex (aName, className);
            LiteweightPropertyDefinition definition = (LiteweightPropertyDefinition)aTools.getPropertyDefinitions().get(indexName);
			if (definition != null)
					clipboardProp.setEntryCode(definition.getEntryCode());

         }
		return clipboardProp;
	}

	/**
	* @me getValue
	*
	* ===== Begin Javadoc =====
	* Method that gets the value of the clipboard entry that we are looking for.
	* aName			the entry's name (i.e the name of the value to get from the clipboard)
	* aTools                the PegaStreamAPI object
	* @return a string object representing the value of the entry that we want.
	* ===== End Javadoc =====
	*/
	@Override
	public String getValue(String aName, PegaStreamAPI aTools) throws JspTagException
	{
     String value = null;
     byte stringType = isReservedStringRef(aName);

     if (stringType != -1)
     {
        value = getStringValue(aName, aTools, stringType);
     }
     else
     {
         ClipboardProperty prop = null;

         stringType = isNestedThis(aName);
         if (stringType != -1)
         {
				// $THIS outside an iteration gives null rather than an exception.
				if (aTools.getActive() != null)
					prop = getNestedProperty(aName, aTools, stringType);
         }
		 else
			prop = getProperty(aName, aTools);

		 if (prop != null)
			value = prop.getStringValue();
    }
    return value;
   }

   /**
    * @me isJspRule
    *
    * ===== Begin Javadoc =====
    * Method that checks whether a stream definition is a JSP rule, based on its
    * pyJavaGenerateAPIVersion and its class.
    * aDefinition			The definition of the page
    * @return true if it a JSP false if not
    * ===== End Javadoc =====
    */
    @Override
    public boolean isJSPRule(ClipboardPage aDefinition)
    {
      ClipboardProperty propAPIVersion = aDefinition.getIfPresent("pyJavaGenerateAPIVersion");

      return  this.isJSPRule((propAPIVersion == null ? null : propAPIVersion.getStringValue()),aDefinition.getClassName());

    }

	/**
	 * Returns true if a version is given and it is above 04-01, or, without a version,
	 * if the class is Rule-Obj-JSP.
	 *
	 * @see StreamTools#isJSPRule
	 */
	@Override
	public boolean isJSPRule (String aStreamVersion, String aObjClass)
	{
        if (aStreamVersion!=null && aStreamVersion.length() > 0)
        {
            try
            {
               // Any non-empty version decides on its own; the class is checked only when no
               // version is stored.
               return (FUAInstance.isVersionAbove0401(aStreamVersion));
            }
            catch (NumberFormatException nfEx)
            {
                oLog.error("Issues converting " + aStreamVersion + " to a valid version number",nfEx);
                return false;

            }
        }

        return CLASS_NAMES[0].equals(aObjClass);

	}

	@Override
	public ArrayList<String> getListOfPropertySubscriptRef (String aPropRef)
    {
        ArrayList<String> listOfSubscript = null;

        int nFirstSubscriptPropRefIndex;

        do
        {
            // The loop walks right to left over the dots; at each dot whose text before it ends in
            // '(' (char 40), the part after the dot up to the next ')' (char 41) is collected. For
            // "A(.b).c(.d)" this yields "d" then "b". null is returned when there are none.
            nFirstSubscriptPropRefIndex = aPropRef.lastIndexOf(".");

            if (nFirstSubscriptPropRefIndex > 0 )
            {
                String parentRef = aPropRef.substring(0, nFirstSubscriptPropRefIndex);

                // The index is taken on the trimmed parent, so trailing spaces before the dot
                // shift the check and can throw when the trimmed text is shorter.
                if ((parentRef.trim()).charAt(nFirstSubscriptPropRefIndex - 1 ) == 40 )
                {
                    int nCloseParens = aPropRef.indexOf((char)41, nFirstSubscriptPropRefIndex );
                    String subscripPropRef = aPropRef.substring(nFirstSubscriptPropRefIndex + 1, nCloseParens);

                    if ( listOfSubscript == null)
                         listOfSubscript = new ArrayList<String>();

                    listOfSubscript.add(subscripPropRef);
                }
                aPropRef = parentRef;
            }
        }
        while (nFirstSubscriptPropRefIndex > 0);

        return listOfSubscript;

    }
    
	private Object getStringValue(PegaStreamAPI aStreamBuilder, String aVariable) throws JspTagException
	{
		Object value = null;
		String quote = "\"";

		aVariable = aVariable.trim();

		// Double quotes are looked for first; single quotes are used only when the text has no
		// '"'. A quoted operand is a literal string with no categorizing, so "'5'" stays the
		// String "5".
		int leftQuote = aVariable.indexOf(quote);
		if (leftQuote == -1)
		{
			quote = "'";
			leftQuote = aVariable.indexOf(quote);
		}

		if (leftQuote == -1)
		{
			// Unquoted text is first tried as a literal number or boolean; only when that fails is
			// it looked up as a reference, and the looked-up text is categorized again so that a
			// property holding "5" compares as Integer 5.
			value = categorizeString(aVariable);
		    if (value == null)
		    {
			    value = getValue (aVariable, aStreamBuilder);
			    Object temp = categorizeString((String) value);
			    if (temp != null)
				    value = temp;
			}
		}
		else
		{
			int rightQuote = aVariable.indexOf(quote, leftQuote + 1);
			// An unclosed quote runs to the end of the operand.
			if (rightQuote < 0)
				rightQuote = aVariable.length();
			value = aVariable.substring(leftQuote + 1, rightQuote);
		}
		return value;
	}

	/**
	 * Compare method for Booleans.
	 */
	private static int compareTo15Boolean(Boolean a, Boolean b)
	{
		// Identity first covers both-null and the shared Boolean constants.
		if (a == b)
			return 0;

		// A null is assumed to be less than a Boolean.
		if (a == null)
			return -1;

		// If the objects are equal at this point return 0
		if (a.equals(b))
			return 0;

		// b is null or the opposite value here; true sorts above false and above null. A non-null
		// a against null b with a false gives -1, so false sorts below null.
		return a.booleanValue() ? 1 : -1;
	}

	/**
	 * Static compareTo method.
	 */
	public static int compareTo(Object a, Object b)
	{
		return compareTo(a, b, false);
	}


	 /**
     * @me compareTo
     * Compare two values categorized as String, Double, Integer or Boolean.
     * @param a left value
     * @param b right value
     * @param aEmulateInline not used
     *
     * @return negative, 0, or positive
     */
	public static int compareTo(Object a, Object b, boolean aEmulateInline)
	{
		if (a instanceof String)
		{
			if (b instanceof String)
			{
				// Strings compare lexicographically, so "10" < "9".
				return ((String) a).compareTo((String) b);
			} else if (b instanceof Boolean)
			{
				// Text becomes Boolean true only for "true" in any case; any other text is false.
				return compareTo15Boolean(Boolean.valueOf((String) a), (Boolean) b);
			} else if (b instanceof Double)
			{
				// Against a number the text is compared with the number's toString, so "5" against
				// Double 5.0 compares "5" with "5.0" and is not equal.
				return ((String) a).compareTo(b.toString());
			} else if (b != null)
			{
				return ((String) a).compareTo(b.toString());
			}
			// A non-null value sorts above null on every branch.
			return 1;
		} else if (a instanceof Double)
		{
			if (b instanceof String)
			{
				return a.toString().compareTo((String) b);
			} else if (b instanceof Boolean)
			{
				return a.toString().compareTo(b.toString());
			} else if (b instanceof Double)
			{
				return ((Double) a).compareTo((Double) b);
			} else if (b != null)
			{
				// Any other non-null b on this branch is cast to Integer; categorizeString
				// produces only String, Double, Integer and Boolean, and other types would throw
				// ClassCastException.
				return ((Double) a).compareTo(Double.valueOf(((Integer) b).toString()));
			}
			return 1;
		} else if (a instanceof Integer)
		{
			if (b instanceof String)
			{
				return a.toString().compareTo((String) b);
			} else if (b instanceof Boolean)
			{
				return a.toString().compareTo(b.toString());
			} else if (b instanceof Double)
			{
				// Integer against Double widens through text, so Integer 5 equals Double 5.0.
				return Double.valueOf(((Integer) a).toString()).compareTo((Double) b);
			} else if (b != null)
			{
				return ((Integer) a).compareTo((Integer) b);
			}
			return 1;
		} else if (a instanceof Boolean)
		{
			if (b instanceof String)
			{
				return compareTo15Boolean((Boolean) a, Boolean.valueOf((String) b));
			} else if (b instanceof Boolean)
			{
				return compareTo15Boolean((Boolean) a, (Boolean) b);
			} else if (b instanceof Double)
			{
				return ((Boolean) a).toString().compareTo(((Double)b).toString());
			}

			// A null b here throws NullPointerException; the caller screens nulls first.
			return a.toString().compareTo(b.toString()); // no boolean compareTo method available
		} else
		if (a == b)
			return 0;
		else if (a == null)
			return -1;
		else if (a instanceof Comparable && b instanceof Comparable)
		{
			return ((Comparable) a).compareTo((Comparable) b);
		}
		return 1;
	}

	private int compareTo(final PegaStreamAPI aStreamBuilder, final String aConditional, final String aSign)
																		       throws JspTagException
	{	
		int     nConditionalStart = 0; // initial-start of conditional string
		int		nConditionalEnd		    = aConditional.length(); // end-of-conditional string (exclusive)
		int		nLeftConditionalStart;
		int		nLeftConditionalEnd;
		int		nRightConditionalStart;
		int		nRightConditionalEnd;
		
		char[] cConditionalRaw = CharArrayFactory.acquire(aConditional.length());
		try
		{
			aConditional.getChars(nConditionalStart, nConditionalEnd, cConditionalRaw, 0);
			// The whitespace test reads the array before the bounds check, so an all-blank
			// conditional reads index nConditionalEnd; the array comes from CharArrayFactory and
			// may be longer than the string, so slots past the string's length can hold leftover
			// characters.
			while (Character.isWhitespace(cConditionalRaw[nConditionalStart]) && nConditionalStart < nConditionalEnd)
				nConditionalStart++; // shift the left side to exclude any space characters.
			// now see if there is a leading '('
			boolean hadLeadingParen = false;
			if (cConditionalRaw[nConditionalStart] == '(')
			{ // skip it
				nConditionalStart++;
				hadLeadingParen = true;
			}
			while (Character.isWhitespace(cConditionalRaw[nConditionalStart]) && nConditionalStart < nConditionalEnd)
				nConditionalStart++; // shift the left side to exclude any space characters.

			// Now repeat the process for the end of the conditional string
			while (Character.isWhitespace(cConditionalRaw[nConditionalEnd - 1]) && nConditionalStart < nConditionalEnd)
				nConditionalEnd--; // shift the right side to exclude any space characters.
			// now see if there is a trailing ')' to pair with leading '('
			if (hadLeadingParen && cConditionalRaw[nConditionalEnd - 1] == ')')
			{ // skip it
				nConditionalEnd--;
				while (Character.isWhitespace(cConditionalRaw[nConditionalEnd - 1]) && nConditionalStart < nConditionalEnd)
					nConditionalEnd--;
			}
			
			// Only the first character of aSign is scanned for; when the rest of the sign does not
			// follow, bFoundSign is reset but the loop keeps going, so the first full match after
			// a partial one is used. For "a>b" with sign ">=", the '>' matches, the '=' check
			// fails and no sign is found.
			char            cSignFirstChar = aSign.charAt(0);
			boolean         bFoundSign = false;
			int             nSignLoc = -1;
			for (int i = nConditionalStart;
				 i < nConditionalEnd && !bFoundSign;
				 i++)
			{
				if (cConditionalRaw[i] == cSignFirstChar)
				{
					bFoundSign = true;
					nSignLoc = i;
					for (int j = 1;
						 j < aSign.length();
						 j++)
					{
						// i + j can run past nConditionalEnd when the sign's first character sits
						// at the end of the trimmed range; the read then lands in the trimmed-off
						// tail or the rest of the pooled array.
						if (cConditionalRaw[i + j] != aSign.charAt(j))
						{
							bFoundSign = false;
						}
					}
				}
			}

			// A missing sign surfaces as IllegalStateException, not JspTagException, so callers
			// that catch only the checked type will not see it.
			if (!bFoundSign)
			{
				throw new IllegalStateException("Unable to locate boolean operation for expression: " + aConditional + ", " + aSign);
			}			
			nLeftConditionalStart	= nConditionalStart;
			nLeftConditionalEnd		= nSignLoc;
			nRightConditionalStart	= nSignLoc + aSign.length();
			nRightConditionalEnd	= nConditionalEnd;

			// Repeat left and right space removal drill
			while (Character.isWhitespace(cConditionalRaw[nLeftConditionalEnd - 1]) && nLeftConditionalStart < nLeftConditionalEnd)
				nLeftConditionalEnd--; // shift the left side to exclude any space characters.
			while (Character.isWhitespace(cConditionalRaw[nRightConditionalStart]) && nRightConditionalStart < nRightConditionalEnd)
				nRightConditionalStart++; // shift the right side to exclude any space characters.

			// Evaluate types of left and right expressions
			Object leftValue  = getStringValue(aStreamBuilder,
				new String(cConditionalRaw, nLeftConditionalStart,  nLeftConditionalEnd  - nLeftConditionalStart));
			Object rightValue = getStringValue(aStreamBuilder,
				new String(cConditionalRaw, nRightConditionalStart, nRightConditionalEnd - nRightConditionalStart));

			// handle null values without throwing a NullPointerException
			if (leftValue == null)
			{
				if (rightValue == null) return 0;
				return -1;
			}
			if (rightValue == null) return 1;

			// The two-argument compareTo is the static one; overload resolution picks it because
			// the instance overload takes three arguments.
			return compareTo(leftValue, rightValue);
		}
		finally
		{
			// The array goes back to the pool on every path, including the IllegalStateException
			// above and JspTagException from value lookup.
			CharArrayFactory.release(cConditionalRaw);
		}
	}

    /**
     * ==== Begin Javadoc ====
     * @me equalsConditional
     * @param conditional   the expression to test
     * @param aEqualSign    either = or ==
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean equalsConditional(PegaStreamAPI aStreamBuilder, String conditional, String aEqualSign) throws JspTagException
    {
		return (compareTo(aStreamBuilder, conditional, aEqualSign) == 0);
    }

    /**
     * ==== Begin Javadoc ====
     * @me notEqualsConditional
     * @param conditional
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean notEqualsConditional(PegaStreamAPI aStreamBuilder, String conditional) throws JspTagException
    {
		return (compareTo(aStreamBuilder, conditional, NOT_EQUALS) != 0);    
    }

    /**
     * ==== Begin Javadoc ====
     * @me greaterThanConditional
     * @param conditional
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean greaterThanConditional(PegaStreamAPI aStreamBuilder, String conditional) throws JspTagException
    {
		return (compareTo(aStreamBuilder, conditional, GT) > 0);    
	}

    /**
     * ==== Begin Javadoc ====
     * @me greaterOrEqualsConditional
     * @param conditional
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean greaterOrEqualsConditional(PegaStreamAPI aStreamBuilder, String conditional) throws JspTagException
    {
		// GE is true for any non-negative result; compareTo results are not limited to -1, 0 and
		// 1, but every non-negative value counts as greater or equal.
		return (compareTo(aStreamBuilder, conditional, GE) > -1);
    }

    /**
     * ==== Begin Javadoc ====
     * @me lessThanConditional
     * @param conditional
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean lessThanConditional(PegaStreamAPI aStreamBuilder, String conditional) throws JspTagException
    {
		return (compareTo(aStreamBuilder, conditional, LT) < 0);    
	}

    /**
     * ==== Begin Javadoc ====
     * @me lessOrEqualsConditional
     * @param conditional
     *
     * @throws JspTagException
     * @return true or false
     * ==== End init JavaDoc ====
     */
    private boolean lessOrEqualsConditional(PegaStreamAPI aStreamBuilder, String conditional) throws JspTagException
    {
		// LE is true for any result below 1, i.e. zero or negative.
		return (compareTo(aStreamBuilder, conditional, LE) < 1);    
    }

   /**
    * @me      evaluateMode()
    * @param   aMode
    * @return  boolean value for $mode-input, $mode-display or $input-enabled
    */
	private static boolean evaluateMode(PegaStreamAPI aStreamBuilder, String aMode)
	{		
		aMode = aMode.trim();
		if (aMode.startsWith("("))
		{
			if (aMode.endsWith(")"))
			{
				aMode = aMode.substring(1, aMode.length() - 1).trim();
			} else
			{
				aMode = aMode.substring(1).trim();
			}
		}
		if (aMode.equalsIgnoreCase("$mode-display"))
		{
			// $mode-display is the negation of $mode-input.
			return !aStreamBuilder.useModeInput();
		} else if (aMode.equalsIgnoreCase("$mode-input"))
		{
			return aStreamBuilder.useModeInput();
		} else
		{
			// Any other mode word, in practice $input-enabled, reports hasInputEnabled().
			return aStreamBuilder.hasInputEnabled();
		}
	}

    /**
     * @me      evaluateJavaCondition()
     * @param   aJavaCond property reference and Java name separated by ':'
     * @return  results of invoking entry's boolean Java method or a MODE_xxx or TYPE_xxx property constant of PropertyInfo
     *
     */
	private boolean evaluateJavaCondition(PegaStreamAPI aStreamBuilder, String aJavaCond) throws JspTagException
	{		
		aJavaCond = aJavaCond.trim();
		if (aJavaCond.startsWith("("))
		{
			if (aJavaCond.endsWith(")"))
			{
				aJavaCond = aJavaCond.substring(1, aJavaCond.length() - 1).trim();
			} else
			{
				aJavaCond = aJavaCond.substring(1).trim();
			}
		}

		// A missing ':' gives delimIndex -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException; callers reach here only after finding the delimiter.
		int delimIndex = aJavaCond.indexOf(JAVA_DELIM);
		String propName  = aJavaCond.substring(0,delimIndex);
		String javaParam = aJavaCond.substring(delimIndex+1);

		// Determine entry to evaluate.
		ClipboardProperty prop = null;

		byte stringType = isNestedThis(propName);
		if (stringType != -1)
		{
			// $THIS needs an active property, so such tests are valid only inside an iteration.
			if (aStreamBuilder.getActive() != null)
				prop = getNestedProperty(propName, aStreamBuilder, stringType);
			else
				throw new JspTagException (propName + " is referenced via $this however this tag is not nested in a forEach tag");
		}
		else
			prop = getProperty(propName, aStreamBuilder);

		if (prop != null)
		{
			try
			{				
				boolean result = false;
				// MODE_ and TYPE_ names are read reflectively as static char fields of
				// PropertyInfo and compared with the property's mode or type char. Any other name
				// is invoked as a no-argument ClipboardProperty method that must return Boolean.
				if (javaParam.startsWith("MODE_"))
				{					
					result = (( PropertyInfo.class).getField(javaParam)).getChar(null) == prop.getMode();
				} else if (javaParam.startsWith("TYPE_"))
				{					
					result = (( PropertyInfo.class).getField(javaParam)).getChar(null) == prop.getType();
				} else
				{				
					result = ((Boolean)(ClipboardProperty.class.getMethod(javaParam)).invoke(prop)).booleanValue();
				}
				return result;
			} catch (Exception ex)
			{
				throw new JspTagException ("Exception thrown while trying to invoke ClipboardProperty." + javaParam + " " + ex.toString());
			}
		}
		else
			throw new JspTagException (propName + " is not recognized as a valid clipboard property");
	}



	/**
	* @me evaluateWhenCondition
	* Evaluates the named when rule, with logging enabled.
	*/
	public static boolean evaluateWhenCondition ( PegaStreamAPI aStreamBuilder , String aRuleName)
	{
		return evaluateWhenCondition(aStreamBuilder, aRuleName, true);
	}

	public static boolean evaluateWhenCondition ( PegaStreamAPI aStreamBuilder , String aRuleName, boolean aEnableLogging)
	{
		// Only one outer pair of parens is removed; a '(' with no matching ')' is dropped alone.
		aRuleName = aRuleName.trim();
		if (aRuleName.startsWith("("))
		{
			if (aRuleName.endsWith(")"))
			{
				aRuleName = aRuleName.substring(1, aRuleName.length()-1).trim();
			}
			else
				aRuleName = aRuleName.substring(1).trim();
		}

		// Empty strings are passed for the remaining two invokeWhen arguments.
		return aStreamBuilder.invokeWhen(aRuleName, "", "", aEnableLogging);
	}

  /**
   * ==== Begin Javadoc ====
   * @me evaluateSide
   * @param aSide
   *
   * @throws JspTagException
   * @return true or false
   * ==== End init JavaDoc ====
   */
  private boolean evaluateSide(PegaStreamAPI aStreamBuilder, String aSide)
                throws JspTagException
  {
    if (aSide == null)
    {
      oLog.error("unable to evaluate multiple conditions because one of the sides is null");
      return false;
    }

    aSide = aSide.trim();


    if (aSide.startsWith("("))
		{
            String newSide = null;
			if (aSide.endsWith(")"))
			{
			    newSide = aSide.substring(1, aSide.length()-1).trim();
			}
			else
            {
				newSide = aSide.substring(1).trim();
            }

            return evaluateSide(aStreamBuilder, newSide);
		}


    // The leading '!' is negated only after the inner side, including any nested parentheses or
    // connectives, has been evaluated in full.
    if (aSide.charAt(0) == '!')
    {
      String newSide = aSide.substring(1).trim();
      return (! evaluateSide(aStreamBuilder, newSide) );
    }


    if (TRUE.equalsIgnoreCase(aSide) || FALSE.equalsIgnoreCase(aSide))
        return evaluateCondition( aStreamBuilder, aSide);

    // Connectives are split before comparison signs, so "a > b && c" divides at "&&" first and
    // each half is evaluated on its own.
    if (aSide.indexOf(AND) != -1 || aSide.indexOf(OR) != -1)
    {
        return multipleCondition(aStreamBuilder, aSide);
    }

    // check GE and LE before GT and LT
    if (aSide.indexOf (GE) != -1)
        return greaterOrEqualsConditional (aStreamBuilder, aSide);

    if (aSide.indexOf (LE) != -1)
        return lessOrEqualsConditional (aStreamBuilder, aSide);

        if (aSide.indexOf (GT) != -1)
            return greaterThanConditional (aStreamBuilder, aSide);

        if (aSide.indexOf (LT) != -1)
            return lessThanConditional (aStreamBuilder, aSide);

        // "!=" is tested before "==" and "=", and "==" before "=", for the same containment
        // reason; "a!=b" also contains "=".
        if (aSide.indexOf (NOT_EQUALS) != -1)
            return notEqualsConditional (aStreamBuilder, aSide);

        if (aSide.indexOf (EQUALS) != -1)
            return equalsConditional (aStreamBuilder, aSide, EQUALS);

        if (aSide.indexOf (EQUALS1) != -1)
            return equalsConditional (aStreamBuilder, aSide, EQUALS1);

    if (aSide.equalsIgnoreCase ("$mode-display") || aSide.equalsIgnoreCase ("$mode-input") ||
                                  aSide.equalsIgnoreCase ("$input-enabled"))
        		  return evaluateMode(aStreamBuilder, aSide);

	// A ':' anywhere that survived the checks above makes this a Java condition of the form
	// property:method.
	if (aSide.indexOf( JAVA_DELIM ) != -1)
        return evaluateJavaCondition( aStreamBuilder, aSide);

	// A dotted name with no operator is a property path and goes to evaluateCondition, which
	// appends "==true".
	if (aSide.contains("."))
        return evaluateCondition( aStreamBuilder, aSide);
	
    // Whatever is left is taken as the name of a when rule.
    return evaluateWhenCondition( aStreamBuilder, aSide);


  }



  /**
   * ==== Begin Javadoc ====
   * @me andConditional
   * @param aConditional
   *
   * @throws JspTagException
   * @return true or false
   * ==== End init JavaDoc ====
   */
  private boolean andConditional(PegaStreamAPI aStreamBuilder, String aConditional) throws JspTagException
  {
    boolean leftCond      = false;
    boolean rightCond     = false;
    String  leftValue	= null;
    String  rightValue    = null;

    // Only the first "&&" splits, so "a && b && c" becomes "a" and "b && c"; the right half
    // recurses through evaluateSide. Mixed "a || b && c" also splits at "&&" first, since "&&"
    // takes precedence over "||" in multipleCondition.
    int andIndex = aConditional.indexOf(AND);
    if (andIndex != -1)
    {
				  		// set the beginIndex and endIndex pointers
            int beginIndex  = 0;
			      int endIndex    = aConditional.length() - 1;


            // skip leading space characters
            for (; beginIndex < andIndex; beginIndex++)
            {
                if (aConditional.charAt(beginIndex) != ' ')
                     break;
            }
            // skip trailing space characters
			      for (; endIndex > (andIndex + 2); endIndex--)
			      {
				        if (aConditional.charAt(endIndex) != ' ')
                     break;
			      }

             // possibility of ( ) guarded statement
  		  	    if ((aConditional.charAt(beginIndex) == '(')
                  && (aConditional.charAt(endIndex) == ')'))
  		  	    {
  		  	 	      beginIndex++;
  		  	 	      endIndex--;
			      }

       	     int beginAndIndex = andIndex - 1;

             // skip leading space characters
             for (; beginIndex < andIndex; beginIndex++)
             {
                 if (aConditional.charAt(beginIndex) != ' ')
                    break;
             }

             // skip space characters before the '&&'
             for (; beginAndIndex > beginIndex; beginAndIndex--)
             {
                 if (aConditional.charAt(beginAndIndex) != ' ')
                    break;
             }

             // Now repeat the process for the end of the && string

			       int endAndIndex = andIndex + AND.length();
	           // skip space characters after the '&&'
			       for ( ; endAndIndex < endIndex; endAndIndex++ )
			       {
				          if ( aConditional.charAt(endAndIndex) != ' ')
                      break;
			       }

            // skip trailing space characters
			for (; endIndex < endAndIndex; endIndex--)
			{
				if (aConditional.charAt(endIndex) != ' ')
					break;
			}

			leftValue = aConditional.substring( beginIndex, beginAndIndex + 1);
			rightValue = aConditional.substring(endAndIndex, endIndex + 1);	
				
			leftCond = evaluateSide(aStreamBuilder,leftValue);

			// Short-circuit: the right side is never evaluated, so when rules or property lookups
			// on it are not run, matching Java's &&.
			if (leftCond)
            { // don't evaluate the right side if the left side already failed
				rightCond = evaluateSide(aStreamBuilder,rightValue);	
			}
		}

    return leftCond && rightCond;
  }

  /**
   * ==== Begin Javadoc ====
   * @me orConditional
   * @param aConditional
   *
   * @throws JspTagException
   * @return true or false
   * ==== End init JavaDoc ====
   */
  private boolean orConditional(PegaStreamAPI aStreamBuilder, String aConditional) throws JspTagException
  {
    boolean leftCond      = false;
    boolean rightCond     = false;
    String  leftValue     = null;
    String  rightValue    = null;

    // Reached only when there is no "&&" in the text (multipleCondition tests AND first), so the
    // first "||" splits and the right half recurses.
    int orIndex = aConditional.indexOf(OR);
    if (orIndex != -1)
    {
            int beginIndex    = 0;
            int endIndex      = aConditional.length() - 1;

            // skip leading space characters
            for (; beginIndex < orIndex; beginIndex++)
            {
                 if (aConditional.charAt(beginIndex) != ' ')
                     break;
            }

            // skip trailing space characters
            for (; endIndex > (orIndex + 2); endIndex--)
            {
                 if (aConditional.charAt(endIndex) != ' ')
                     break;
            }

	  		// possibility of ( ) guarded statement
  		    if ((aConditional.charAt(beginIndex) == '(')
				      && (aConditional.charAt(endIndex) == ')'))
  		    {
  		 	      beginIndex++;
  		 	      endIndex--;
  		    }

            int beginOrIndex = orIndex - 1;

            // skip leading space characters
            for (; beginIndex < orIndex; beginIndex++)
            {
                 if (aConditional.charAt(beginIndex) != ' ')
                     break;
            }

            // skip space characters before the '||'
            for (; beginOrIndex > beginIndex; beginOrIndex--)
            {
                 if (aConditional.charAt(beginOrIndex) != ' ')
                    break;
            }

            // Now repeat the process for the end of the || string

			      int endOrIndex = orIndex + OR.length();
            // skip space characters after the '||'
			      for ( ; endOrIndex < endIndex; endOrIndex++ )
			      {
				         if ( aConditional.charAt(endOrIndex) != ' ')
                     break;
			      }

            // skip trailing space characters
			      for (; endIndex < endOrIndex; endIndex--)
            {
               if (aConditional.charAt(endIndex) != ' ')
                     break;
            }

          leftValue = aConditional.substring(beginIndex, beginOrIndex + 1);
          rightValue = aConditional.substring(endOrIndex, endIndex + 1);	
			leftCond = evaluateSide(aStreamBuilder,leftValue);		
			// Short-circuit: the right side runs only when the left is false.
			if (!leftCond)
			{ // don't evaluate the right side if the left side already succeeded
				rightCond = evaluateSide(aStreamBuilder,rightValue);
			}
	}

    return leftCond || rightCond;
  }

  /**
   * ==== Begin Javadoc ====
   * @me multipleCondition
   * @param aTest
   *
   * @throws JspTagException
   * @return true or false
   * ==== End init JavaDoc ====
   */
  private boolean multipleCondition(PegaStreamAPI aStreamBuilder, String aTest) throws JspTagException
  {

    boolean cond = false;

    // The order AND, OR, GE, LE, GT, LT, !=, ==, = gives "&&" the lowest binding and keeps
    // two-character signs ahead of their one-character prefixes.
    if(aTest.indexOf(AND) != -1 )
        cond = andConditional(aStreamBuilder, aTest);
    else if(aTest.indexOf(OR) != -1)
        cond = orConditional(aStreamBuilder, aTest );

    else if(aTest.indexOf(GE) != -1)
        cond =greaterOrEqualsConditional(aStreamBuilder, aTest );
    else if(aTest.indexOf(LE) != -1)
        cond = lessOrEqualsConditional(aStreamBuilder, aTest );

    else if(aTest.indexOf(GT) != -1)
        cond = greaterThanConditional(aStreamBuilder, aTest );
    else if(aTest.indexOf(LT) != -1)
        cond = lessThanConditional(aStreamBuilder, aTest );

    else if(aTest.indexOf(NOT_EQUALS) != -1)
        cond = notEqualsConditional(aStreamBuilder, aTest );
    else if(aTest.indexOf(EQUALS) != -1)
        cond = equalsConditional(aStreamBuilder, aTest, EQUALS);
    else if(aTest.indexOf(EQUALS1) != -1)
        cond = equalsConditional(aStreamBuilder, aTest, EQUALS1);

    return cond;
  }

  private boolean evaluateCondition( PegaStreamAPI aStreamBuilder, String aTest)
      throws JspTagException
  {
    int  begin_idx  = -1;
    boolean cond    = false;
    boolean notCond = false;

    // Scriptlet markers are rejected outright; the message escapes '<' so the echoed test cannot
    // start markup when shown in a page.
    if ( aTest.indexOf("<%") != -1 || aTest.indexOf("%>") != -1 )
    {
        throw new JspTagException("Java expression not allowed in pega:when test attribute, use java attribute instead: " + aTest.replaceAll("<", "&lt;"));
    }

    // See if there is a boolean operation
    if ( aTest.indexOf(AND) != -1 ||
        aTest.indexOf(OR) != -1 ||
        aTest.indexOf(NOT_EQUALS) != -1 ||
        aTest.indexOf(EQUALS) != -1 ||
        aTest.indexOf(EQUALS1) != -1 ||
        aTest.indexOf(GT) != -1 ||
        aTest.indexOf(GE) != -1 ||
        aTest.indexOf(LT) != -1 ||
        aTest.indexOf(LE) != -1    )
    {
         cond = multipleCondition(aStreamBuilder, aTest);
    }
     else
     {
        // ".prop" with no operator becomes ".prop==true", so the property's text is compared
        // against Boolean true through categorizeString.
        if (aTest.charAt(0) == '.')   // full property path - assume boolean.
        {
            aTest = aTest.concat("==true");
            return multipleCondition(aStreamBuilder, aTest);
        }

          // Just evaluate
         if ( aTest.charAt(0) == '!' )
         {
             aTest = aTest.substring(1);
             notCond = true;
         }

         // Assigns cond as a side effect: for "true" cond is true and the block is skipped; for
         // "false" cond stays false and the block is also skipped. Anything else falls through
         // with cond false.
         if ( !(cond = TRUE.equalsIgnoreCase( aTest )) && !FALSE.equalsIgnoreCase( aTest ) )
         {
         if ( aTest.indexOf ( JAVA_DELIM ) != -1 )
             cond = evaluateJavaCondition( aStreamBuilder, aTest);
         else
         if ( (begin_idx = aTest.indexOf('$')) != -1)
         {
            int begin_temp = 0;
            boolean bareRef = false;

              // non-space text before the '$' means this is not a bare reference
              while (begin_temp < begin_idx)
              {
               if (aTest.charAt(begin_temp) != ' ')
               {
                   bareRef = true;
                   break;
               }
               begin_temp++;
              }

            if (!bareRef)
            {
              // make sure we don't have a "$mode-input" or some other reserved property followed by more text
               int after_temp = aTest.indexOf(' ', begin_idx);

               if (after_temp == -1)
                   after_temp = aTest.length();

               while (after_temp < aTest.length())
               {
                   if (aTest.charAt(after_temp) != ' ')
                   {
                       bareRef = true;
                       break;
                   }
                   after_temp ++;
               }
            }


            // $mode-display & $mode-input may have parens. surrounding them
            if ( !bareRef && (("$mode-display".regionMatches (true, 0, aTest, begin_temp, "$mode-display".length())) ||
  			        ("$mode-input".regionMatches (true, 0, aTest, begin_temp, "$mode-input".length())) ||
            		("$input-enabled".regionMatches (true, 0, aTest, begin_temp, "$input-enabled".length()))))
             {
                 cond = evaluateMode(aStreamBuilder, aTest);
             }
            else
            { // must be a when condition
                 cond = evaluateWhenCondition( aStreamBuilder, aTest);
            }
         }
         else
         {
            // full property path, presume boolean.
            if (aTest.contains("."))
            {
              aTest = aTest.concat("==true");
            return multipleCondition(aStreamBuilder, aTest);
            }
            cond = evaluateWhenCondition( aStreamBuilder, aTest);
         }
         }

         // The '!' stripped earlier applies only to single-operand tests; tests with operators
         // returned via multipleCondition above and never reach here.
         if ( notCond )
            cond = ! cond;
     }

    return cond;
  }

  // Top level entry point for evaluating a when. The test expression is used if present,
  // otherwise the named when rule, otherwise the java attribute value.
  @Override
  public boolean evaluateWhen(PegaStreamAPI aStreamBuilder, String aTest, String aName, boolean aJava) throws JspTagException
  {
    if (aStreamBuilder == null)
      {
        throw new IndeterminateConditionalException("StreamToolsImpl.evaluateWhen: PegaStreamAPI parameter is null");
      }
    // Preview mode shows every conditional branch, so no test, rule or property is consulted.
    if (aStreamBuilder.isPreviewMode()) // always true in preview mode
      {
        return true;
      }
    boolean cond = false;
    if (aTest != null)
      {
        aTest = aTest.trim();
        // Only outer parens are dropped; "(a) && (b)" also matches and loses its first '(' and
        // last ')', leaving "a) && (b" for the evaluator.
        if (aTest.startsWith("(") && aTest.endsWith(")"))
          {
            return evaluateWhen(aStreamBuilder, aTest.substring(1, aTest.length() - 1), aName, aJava); // drop enclosing parentheses
          }

        // charAt(0) on an empty test throws StringIndexOutOfBoundsException, so aTest must be
        // non-blank after trimming.
        if (aTest.charAt(0) == '!')
          {
            return ! evaluateWhen(aStreamBuilder, aTest.substring(1), aName, aJava); // drop leading !
          }
        cond = evaluateCondition(aStreamBuilder, aTest);
      }
    else if (aName != null)
      {
        aName = aName.trim();
        // An empty or all-blank rule name also throws here.
        if ( aName.charAt(0) == '!' )
          {
            return ! evaluateWhen(aStreamBuilder, aTest, aName.substring(1), aJava); // drop leading !
          }
        cond = evaluateWhenCondition(aStreamBuilder, aName);
      }
    else
      {
        // aJava is used only when both test and name are null.
        cond = aJava;
      }
    return cond;
  }
  
    /*
	* @me StreamDefTokenizer
	*
    * Extracts the arguments of repeated syntax(argument) references and the text between them.
	*/
	private static class StreamDefTokenizer
	{
        private String mDefinition;
        private String mLowerCaseDefinition;
        private String mSyntax;
        private String mDelimiter;
        private int thisDefinition;
        private int beginningIndex = 0;
        private int lastIndex      = 0;

        StreamDefTokenizer (String aDefinition, String aSyntax)
        {
            mDefinition = aDefinition;
            mLowerCaseDefinition = mDefinition.toLowerCase();
            mSyntax = aSyntax;
            // The definition is lower-cased for searching, so mSyntax must be given in lower case
            // to match.
            thisDefinition =  mLowerCaseDefinition.indexOf(mSyntax);
        }

        public boolean hasNext()
        {
            return thisDefinition != -1;

        }

        public String next()
        {
            String property = null;
        	if(thisDefinition != -1)
            {
        	    // Each call takes the first '(' after the current match and the first ')' after
        	    // that; a reference without parens makes indexOf return -1 and substring throw.
        	    beginningIndex = mDefinition.indexOf("(", thisDefinition);
        	    lastIndex =  mDefinition.indexOf(")", beginningIndex);
        		property = mDefinition.substring(beginningIndex + 1, lastIndex);

                int nextDefinition = mLowerCaseDefinition.indexOf(mSyntax, lastIndex);
        	    if(nextDefinition != -1)
            	  mDelimiter = mDefinition.substring(lastIndex + 1, nextDefinition);
                else
                    mDelimiter = null;



            thisDefinition = nextDefinition;
        }
        	return property;
    	}

    	public String getDelimiter()
    	{
        	return mDelimiter;
    	}
	}
	
    /**
     * Helper function to parse a bean to get the read method for a specific
     * property.  This method will throw an exception if there is a failure
     * to find a property.
     */
    @Override
    public Method getReadMethod( Class beanClass, String prop )
    {
        Method method = null;
        Class type = null;

        try
        {
            BeanInfo info = Introspector.getBeanInfo( beanClass );

            // The error messages tell a property that exists without a getter apart from a name
            // with no descriptor at all.
            if ( info == null )
            {
                throw new JSPException(
                    "No BeanInfo for the bean of type \"" + beanClass.getName() +
                    "\" could be found, the class likely does not exist");
            }

            PropertyDescriptor[] pd = info.getPropertyDescriptors();

            for ( int i = 0;  i < pd.length; i++ )
            {
                if ( pd[i].getName().equals(prop ))
                {
                    method = pd[i].getReadMethod();
                    type = pd[i].getPropertyType();

                    break;
                }
            }

        }
        catch ( Exception ex )
        {
            throw new PRRuntimeException(ex);
        }

        if ( method == null )
        {
            if ( type == null )
            {
                throw new PRRuntimeException("Cannot find any information on property \"" +
                        prop + "\" in a bean of type \"" + beanClass.getName() + "\"" );
            }

            else
            {
                throw new PRRuntimeException("Cannot find a method to read property \"" +
                        prop + "\" in a bean of type \"" + beanClass.getName() + "\"" );
            }
        }

        return method;
    }

    @Override
    public void checkIfPropertyMissing( PegaStreamAPI aTools, ClipboardProperty aProperty )
    {
       // Only scalar properties with empty text are reported; lists and groups are never recorded.
       if ( aProperty.isScalar() && aProperty.getStringValue().length() == 0 )
       {
          reportMissingProperty( aTools, aProperty );
       }
    }

    private static void reportMissingProperty( PegaStreamAPI aTools, ClipboardProperty aProperty )
    {
        String reference = aProperty.getReference();
        ClipboardPage corrPage = aTools.findPage("pyCorrPage", false);
        ClipboardProperty missingPropertyProperty = corrPage.getProperty("pxMissingProperties");

        // A path already listed is not added again, so each missing reference appears once.
        if ( missingPropertyProperty.size() > 0 )
        {
            Iterator missingPropertyIter = missingPropertyProperty.iterator();

            while ( missingPropertyIter.hasNext() )
            {
                ClipboardProperty missingPropertyProp = (ClipboardProperty)missingPropertyIter.next();
                ClipboardPage missingPropertyPage = missingPropertyProp.getPageValue();

                if ( reference.equals(missingPropertyPage.getString("pyPropertyPath")) )
                {
                    return;
                }
            }
        }

        // Index -1 appends a new page to the list.
        ClipboardPage missingPropertyPage = missingPropertyProperty.getPageValue(-1);
        missingPropertyPage.putString("pxObjClass", "Embed-Corr-MissingProperty");
        missingPropertyPage.putString("pyPropertyPath", reference);
        missingPropertyPage.putString("pyPropertyName", aProperty.getName());
    }
    
}
