package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.StringExprImpl;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator
{

	/**
		 * Directive as to whether a field value found on the candidate property
		 * definitions is used only when it equals the default value.
		 */
		static private final boolean bOptimizeToDefaultOnly;

	/**
	 * The working state of the assembler, created on first use.
	 */
	private Context mContext;

	/**
	 * The stream source text that item positions refer to.
	 */
	protected String mSource;

		/*
		________________________________________________________________________
		
		Initialization
		________________________________________________________________________
		*/
	private static class Context {
		/*
				________________________________________________________________________
				
				Stream Working Variables
				________________________________________________________________________
				*/
			/**
			 * Initial capacity of the generation buffer.
			 */
			public static final int gBufferAllocSize = Short.MAX_VALUE;

			/**
			 * Creates a fresh working state.
			 */
		protected Context()
			{
			super();
			}

		/**
			 * Buffer used to create generated code.
			 */
		protected StringBuilder mStream = new StringBuilder(gBufferAllocSize);

		/**
			 * The active property: a ClipboardProperty when known during
			 * assembly, or null when there is none.
			 */
		protected Object mActive = null;

		/**
			 * The current target to receive generated output.
			 */
		protected Object mTarget = null;

		/**
			 * Set while assembling within a ShowInsert.
			 */
		protected boolean mInShowInsert = false;

		/**
			 * A lazily created <code>ShowInsert</code> for <code>$Me</code>.
			 */
		protected ShowInsert mShowMe;

		/**
			 * A lazily created <code>ShowInsert</code> for <code>$Property</code>.
			 */
		protected ShowInsert mShowProperty;

		/**
		 * A lazily created <code>ShowInsert</code> for
		 * <code>$DeclarativeProperty</code>.
		 */
		protected ShowInsert mShowDeclarativeProperty;

		/**
			 * If non-null, the clipboard page whose properties are resolved
			 * directly during assembly instead of those of the step page.
			 */
		protected ClipboardPage mListBase = null;

		/**
			 * Set when the stream contains Java code, which forces the legacy
			 * form of assembly. The default is <code>false</code>.
			 */
		protected boolean mUseLegacy = false;

		/**
			 * When set, <code>$THIS</code> references are allowed even when no
			 * active property is known.
			 */
		protected boolean mHintIncluded = false;

		/**
		 * The page references required by the stream being assembled.
		 */
		Map<String, String> mRequiredPages = null;

		/**
			 * The tag handler pool names needed by the stream being assembled.
			 */
		Set<String> mTagHandlerPoolNames = null;

		/**
			 * The names of the HTML property methods requested for generation.
			 */
		Set<String> mHTMLPropertyMethods = null;

			} // end of class Context

	/*
	 _______________________________________________________________________
	
	Conditionals and Comparisons
	_______________________________________________________________________
	*/
	
		/**
		 * Returns a Java boolean expression for the given condition item, or
		 * <code>"true"</code> when there is no condition.
		 */
	String getConditional(Stream.Item aItem)
		{
		if (aItem == null)
			{
			return "true";
			}
		// The working state is created lazily, so each entry point checks before touching
		// mContext.
		if (mContext == null)
			{
			mContext = new Context();
			}

		switch (aItem.mType)
			{
	
			case 13:
				{
				StringBuilder expr = null;
				Stream.Value cond = (Stream.Value) aItem;
				switch (cond.mOption)
					{
			
					case 20:
						return "(! tools.useModeInput())";
			
					case 21:
						return "tools.useModeInput()";
			
					case 22:
						return "tools.hasInputEnabled()";
			
					case 23:
					{
						String parm = getParameter(((Stream.ValueParm) cond).mParam).toString();
						// An empty parameter gives a constant false rather than generating an
						// invalid reference.
						if (parm == null || parm.length() == 0)
							{
							return "false";
							}
						else if (mContext.mActive instanceof ClipboardProperty)
							{
							boolean result;
							try {
								result = false;
								// With a known active property, the MODE_ or TYPE_ constant is
								// read reflectively from PropertyInfo and compared now; any other
								// name is called as a no-argument boolean method on
								// ClipboardProperty.
								if (parm.startsWith("MODE_"))
									{
									result = PropertyInfo.class.
											getField(parm).getChar(null) ==
												((ClipboardProperty) mContext.mActive).
													getMode();
									}
								else if (parm.startsWith("TYPE_"))
									{
									result = PropertyInfo.class.
											getField(parm).getChar(null) ==
												((ClipboardProperty) mContext.mActive).
													getType();
									}
								else
									{
									result = (Boolean)ClipboardProperty.class.
											getMethod(parm).invoke(mContext.mActive);
									}

								// While editing, the constant is returned in parentheses, so it
								// does not match the bare "true" or "false" that the and/or
								// folding looks for.
								if (this.isEditing())
									{
									return result ? "(true)" : "(false)";
									}
								}
							catch (Exception aErr) {
								reportError(((Stream.ValueParm) cond).mParam,
										"StreamBuilderAssembler-Unrecognized$This:Cond\t" + parm);
								return "false";
								}
							return result ? "true" : "false";
							} // end of or standard handling
						else if (parm.charAt(0) == 'M')
							{
							// mode constraint
							expr = StringBuilderFactory.acquire(parm.length() + 256);
							expr.append("(tools.getActive().getMode() == PropertyInfo.");
							expr.append(parm).append(')');
							return StringBuilderFactory.exchangeForString(expr);
							}
						else if (parm.charAt(0) == 'T')
							{
							// type constraint
							expr = StringBuilderFactory.acquire(parm.length() + 256);
							expr.append("(tools.getActive().getType() == PropertyInfo.");
							expr.append(parm).append(')');
							return StringBuilderFactory.exchangeForString(expr);
							}
						else
							{
							// method returning boolean
							return StringUtils.concat(0, "tools.getActive().", parm, "()");
							}
						}
		
					case 24:
					{
						// Generate a support method supplying the keys of the when rule.
						String whenKeys = getUniqueID("whenKeys");
						// The support method must be emitted before its call expression is
						// returned; the key expression is written straight into the support text
						// between the putString call's opening and closing parts.
						addToSupport("public StringMap ").append(whenKeys).append("() {\n");
						addToSupport("\tStringMap  keys = new HashStringMap();\n");
						addToSupport("\tkeys.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
						addToSupport("\tif (tools.getStepPage() != null) {\n");
						addToSupport("\t\tkeys.putString(\"pyClassName\", tools.getStepPage().getClassName());\n");
						addToSupport("\t}\n");
						addToSupport("\tkeys.putString(\"pyBlockName\", ");
						getParameter(((Stream.ValueParm) cond).mParam).addExpression(false,false);
						addToSupport(");\n");
						addToSupport("\treturn keys;\n");
						addToSupport("}\n");
						expr = StringBuilderFactory.acquire(whenKeys.length() + 256);
						expr.append("tools.evaluateWhen(");
						expr.append(whenKeys).append("())");
						return StringBuilderFactory.exchangeForString(expr);
					}
			
					case 25:
					{
						String condValue = getConditional(((Stream.ValueParm) aItem).mParam);
						// Constant operands are folded so callers that compare against "true" and
						// "false" can keep short-circuiting.
						if (condValue.equals("true"))
							{
							return "false";
							}
						else if (condValue.equals("false"))
							{
							return "true";
							}
						else
							{
							return StringUtils.concat(0, "(! ", condValue, ")");
							}
						}
		
					case 26:
					{
						StringExpression one = getParameter(((Stream.ValuePair) aItem).mOne);
						StringExpression two = getParameter(((Stream.ValuePair) aItem).mTwo);
						// Two literals are compared now, giving a constant the enclosing and/or
						// can fold; otherwise a runtime equals call on the first expression is
						// generated.
						if (one.isLiteral() && two.isLiteral())
							{
							return one.toString().equals(two.toString()) ? "true" : "false";
							}
						else
							{
							expr = StringBuilderFactory.acquire(2048);
							expr.append(((StringExprImpl) one).getExpression());
							expr.append(".equals(").append(((StringExprImpl) two).getExpression()).append(")");
							return StringBuilderFactory.exchangeForString(expr);
							}
						}
		
					case 27:
					{
						Iterator conds = ((Stream.ValueList)aItem).mList.iterator();
						int terms = 0;
						while (conds.hasNext())
							{
							String condValue = getConditional((Stream.Item) conds.next());
							// A literal false term decides the whole conjunction, so the remaining
							// items are not evaluated at all, and any errors or support methods
							// they would produce are skipped.
							if (condValue.equals("false"))
								{
								return "false";
								}
							else if (condValue.equals("true"))
								{
								// Ignore it.
								continue;
								}
							// The first non-constant term starts the buffer; the second wraps it
							// in an opening parenthesis and falls through to append itself, so
							// only two or more terms get parentheses. For example, terms A and B
							// yield "(A && B)".
							switch (++terms)
								{
								case 1:
								{
									expr = StringBuilderFactory.acquire(condValue.length() + 1024);
									expr.append(condValue);
									break;
								}
								case 2:
									expr.insert(0, '(');
						
								default:
									expr.append(" && ").append(condValue);
								}
							}
						// When every term was literal true (or the list was empty), no buffer was
						// acquired, so the identity value must be returned before the buffer is
						// used.
						if (terms == 0)
							return "true";
						if (terms > 1)
							expr.append(")");
						return StringBuilderFactory.exchangeForString(expr);
						}
		
					case 28:
					{
						Iterator conds = ((Stream.ValueList)aItem).mList.iterator();
						int terms = 0;
						while (conds.hasNext())
							{
							String condValue = getConditional((Stream.Item) conds.next());
							// A literal true term decides the disjunction, so later items are
							// skipped entirely.
							if (condValue.equals("true"))
								{
								return "true";
								}
							else if (condValue.equals("false"))
								{
								// Ignore it.
								continue;
								}
							// Same shape as the conjunction: one term is returned bare, two or
							// more become "(A || B ...)".
							switch (++terms)
								{
								case 1:
								{
									expr = StringBuilderFactory.acquire(condValue.length() + 1024);
									expr.append(condValue);
									break;
								}
								case 2:
									expr.insert(0, '(');
						
								default:
									expr.append(" || ").append(condValue);
								}
							}
						// All terms were literal false or the list was empty; the identity for
						// "or" is false, and no buffer exists here.
						if (terms == 0)
							return "false";
						if (terms > 1)
							expr.append(")");
						return StringBuilderFactory.exchangeForString(expr);
						}
		
					default:
									break;
					} // end of switch VALUE
				break;
				}
		
			// Java code is copied verbatim from the source, and setting mUseLegacy forces legacy
			// assembly for the whole stream.
			case 14:
					mContext.mUseLegacy = true;
					return mSource.substring(
							((Stream.Java) aItem).mFirst,
							((Stream.Java) aItem).mAfter);
		
			default:
							break;
			} // end of switch TYPE_
		// Unknown item types and options yield false, so the guarded output is never produced.
		return "false";
		}

		/**
		 * Returns the target reference for the given value, which must
		 * reference a property: a <code>ClipboardProperty</code> when it can be
		 * resolved during assembly, otherwise a <code>Property</code> reference.
		 * Returns null after reporting an error.
		 */
		Object getReference(Stream.Value aItem)
		{
		if (mContext == null)
			{
			mContext = new Context();
			}

		switch (aItem.mOption)
			{
		
			default:
				break;
		
			case -3:
				// $THIS is allowed without an active property only when a hint was included; it
				// then resolves to the runtime active reference.
				if (!mContext.mHintIncluded && mContext.mActive == null)
					{
					reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS");
					break;
					}
				if (mContext.mActive instanceof ClipboardProperty)
					{
					return mContext.mActive;
					}
				return Property.oActive;
		
			case -2:
				if (mContext.mActive == null)
					{
					reportError(aItem, "StreamBuilderAssembler-RelativeReqActive");
					break;
					}
				else
					{
					StringExpression param = getParameter(((Stream.ValueParm) aItem).mParam);
					if (mContext.mActive instanceof ClipboardProperty)
						{
						// Against a known property, a relative reference must be a literal so it
						// can be resolved now; a computed one is reported and gives null.
						if (param.isExpression())
							{
							reportError(aItem, "StreamBuilderAssembler-RelConstReqLiteral");
							break;
							}
						return ((ClipboardProperty) mContext.mActive).getProperty(param.toString());
						}
					return new Property(param, true);
					}
		
			case -1:
			{
				StringExpression param = getParameter(((Stream.ValueParm) aItem).mParam);
				// Only literal names that start with "." or are valid identifiers resolve directly
				// on the list page; everything else becomes a runtime reference.
				if (mContext.mListBase != null && param.isLiteral())
					{
					String relRef = param.toString();
		
					// Resolve literal references directly on the list page.
					if (relRef.startsWith(".") ||
							PropertyReference.isValidIdentifier(relRef))
						{
						return mContext.mListBase.getProperty(relRef);
						}
					}
				return new Property(param, false);
				}
		
		} // end of switch TYPE
		return null;
		}

	/*
	 _______________________________________________________________________
	
	Parameters and Values
	_______________________________________________________________________
	*/

		/**
		 * Returns a string expression (code) representing the given parameter.
		 */
	StringExpression getParameter(Stream.Item aItem)
		{
		// A null item yields an empty expression rather than null.
		StringExpression result = newStringExpression();
		if (aItem != null)
			{
			getParameter(result, aItem);
			}
		return result;
		}

		/**
		 * Support for getParameter() which adds the parameter expression to an
		 * existing <code>StringExpression</code>.
		 */
	void getParameter(StringExpression aParam, Stream.Item aItem)
		{
		if (aItem == null)
			{
			return;
			}
		if (mContext == null)
			{
			mContext = new Context();
			}

		switch (aItem.mType)
			{
		
			case 6:
			aParam.appendString(
						mSource.substring(((Stream.Literal) aItem).mFirst, ((Stream.Literal) aItem).mAfter));
			break;
		
			case 0:
			aParam.appendString(
						mSource.substring(aItem.mPos, aItem.mFinish));
			break;
		
			// This item type contributes nothing to the parameter.
			case 2:
			break;
		
		   // A reference item is unwrapped to its value and handled by the value case below.
		   case 8:
			aItem = ((Stream.Reference)aItem).mValue;
			// FALL THROUGH!
		
			case 13:
			aParam.append(getValue((Stream.Value) aItem));
			break;
		
			case 14:
					mContext.mUseLegacy = true;
					aParam.appendExpression(
							mSource.substring(((Stream.Java) aItem).mFirst, ((Stream.Java) aItem).mAfter));
			break;
		
			case 15:
			doLookup((Stream.Lookup) aItem, aParam);
			break;
		
			default:
							reportError(aItem, "StreamBuilderAssembler-BadTypeInParameter\t" + aItem.mType);
			break;
			}
		}

		/**
	 * Returns a string expression for the given value, whether it is a
	 * literal or an expression.
	 */
	StringExpression getValue(Stream.Value aItem)
		{
		StringExpression result = newStringExpression();
		if (aItem != null)
			{
			getValue(result, aItem);
			}
		return result;
		}

		/**
		 * Support for getValue() which adds the value expression to an existing
		 * <code>StringExpression</code>.
		 */
	@SuppressWarnings("fallthrough")
	void getValue(StringExpression aValue, Stream.Value aItem)
		{
		boolean alternate = false;
		if (mContext == null)
			{
			mContext = new Context();
			}

		switch (aItem.mOption)
			{
		
			default:
							reportError(aItem, "StreamBuilderAssembler-BadOptionInValue\t" + aItem.mOption);
							break;
		
			case 1:
			{
				Iterator iter = ((Stream.ValueList) aItem).mList.iterator();
		
				while (iter.hasNext())
					{
					getParameter(aValue, (Stream.Item) iter.next());
					}
		
				break;
				}
		
			case -10:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-NAME");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).getEntryHandle());
				}
			else
				{
				aValue.appendExpression("tools.getActiveName()");
				}
			break;
		
			case -11:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-VALUE");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).toString());
				}
			else
				{
				aValue.appendExpression("tools.getActiveValue()");
				}
			break;
		
			case -12:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS-MESSAGE");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).getMessages());
				}
			else
				{
				aValue.appendExpression("tools.getActive().getMessages()");
				}
			break;
		
			case -9:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getParamValue(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			// -13 sets alternate and falls through, so both options share one body: alternate
			// reads the definition field, otherwise the key is wrapped as ".pyQualifier(key)".
			case -13:
			alternate = true;
			case -14:
			if (!mContext.mHintIncluded && mContext.mActive == null)
				{
				reportError(aItem,
						"StreamBuilderAssembler-SymbolicReqActive\t$THIS-" +
								(alternate ? "DEFINITION" : "QUALIFIER"));
				}
			else if (mContext.mActive instanceof ClipboardProperty)
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isExpression())
					{
					reportError(aItem, "StreamBuilderAssembler-ReqLiteral$This" +
							(alternate ? "Def" : "Qual"));
					}
				else
					{
					ClipboardProperty basis = (ClipboardProperty) mContext.mActive;
					ClipboardPage thisDef = getPropDef(basis);
					// When no property definition is found, nothing is appended and no error is
					// reported.
					if (thisDef != null)
						{
						String key = parm.toString();
						if (! alternate)
							{
							key = StringUtils.concat(0, ".pyQualifier(", key, ")");
							}
						aValue.appendString(thisDef.getString(key));
						}
					}
				}
			else
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getDictionary().");
				tempStr.append(alternate ? "fromDefinition" : "getQualifier");
				tempStr.append("(tools.getActive(), ");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
		
			break;
		
			case -31:
			aValue.appendString(getDefinition().getString("pzInsKey"));
			break;
		
			case -30:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isLiteral())
					{
					aValue.appendString(getDefinition().getString(parm.toString()));
					}
				else
					{
					reportError(aItem, "StreamBuilderAssembler-$StreamDefReqLiteral");
					}
				break;
				}
		
			case -24:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getDictionary()");
				tempStr.append(".fromDefinition(tools.getStepPage(), ");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			case -3:
			if (!mContext.mHintIncluded && mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-SymbolicReqActive\t$THIS");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				aValue.appendString(((ClipboardProperty) mContext.mActive).toString());
				}
			else
				{
				aValue.appendExpression("tools.getActiveValue()");
				}
			break;
		
			case -2:
			if (mContext.mActive == null)
				{
				reportError(aItem, "StreamBuilderAssembler-RelativeReqActive");
				break;
				}
		
			if (mContext.mActive instanceof ClipboardProperty)
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				if (parm.isExpression())
					{
					reportError(aItem, "StreamBuilderAssembler-RelConstReqLiteral");
					break;
					}
				else
					{
					ClipboardProperty basis = (ClipboardProperty) mContext.mActive;
					aValue.appendString(basis.getProperty(parm.toString()).toString());
					}
				}
			else
				{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getActive().getProperty(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(").toString()");
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
			break;
		
			case -1:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				// A literal reference resolved on the list page yields the value now and skips the
				// runtime tools.getProperty code.
				if (mContext.mListBase != null && parm.isLiteral())
					{
					String relRef = parm.toString();
					if (relRef.startsWith(".") ||
							PropertyReference.isValidIdentifier(relRef))
						{
						aValue.appendString(mContext.mListBase.getString(relRef));
						break;
						}
					}
				StringBuilder tempStr = StringBuilderFactory.acquire(1024);
				tempStr.append("tools.getProperty(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(").toString()");
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				break;
				}
		
			case -39:
			{
				StringExpression parm = getParameter(((Stream.ValueParm) aItem).mParam);
				StringBuilder tempStr = StringBuilderFactory.acquire(2048);
				tempStr.append("tools.getSaveValue(");
				tempStr.append(((StringExprImpl) parm).getExpression()).append(')');
				aValue.appendExpression(StringBuilderFactory.exchangeForString(tempStr));
				}
			break;
		
			// With a list base, the step page name contributes nothing.
			case -20:
			if (mContext.mListBase != null)
				break;
			PageDescriptor stepPage = getStepPage();

			if (stepPage == null)
				{
				break;
				}

			// An unnamed step page is resolved at run time, and a missing step page there gives an
			// empty string.
			if (stepPage.getPageName() == null)
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getName())");
				break;
				}
			else
				{
				aValue.appendString(stepPage.getPageName());
				}
			break;
		
			case -21:
			{
				if (mContext.mListBase != null)
					{
					aValue.appendString(mContext.mListBase.getClassName());
					break;
					}
				stepPage = getStepPage();

				if (stepPage == null)
					{
					break;
					}
			// The class name can be fixed only when the step page class is exact; otherwise it is
			// read at run time.
			if (stepPage.isExactClass())
				{
				aValue.appendString(stepPage.getClassName());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getClassName())");
				}
			break;
				}
		
			case -22:
			if (mContext.mListBase != null)
				{
				aValue.appendString(mContext.mListBase.getMessagesObject());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getMessagesObject())");
				}
			break;
		
			case -23:
			if (mContext.mListBase != null)
				{
				aValue.appendString(mContext.mListBase.getMessagesAll());
				}
			else
				{
				aValue.appendExpression("(tools.getStepPage() == null ? \"\" : tools.getStepPage().getMessagesAll())");
				}
			break;
			} // end of switch OPTION_
		}

	/*
	 _______________________________________________________________________
	
	Class Support
	_______________________________________________________________________
	*/

		/**
	 * Returns the property definition page for the given property, from the
	 * engine dictionary at run time or from the edit context's ruleset list
	 * otherwise, or null when none is available.
	 */
	ClipboardPage getPropDef(ClipboardProperty aProp)
		{
		// At run time the definition comes from the engine dictionary and is recorded as a used
		// instance under the property's parent class; otherwise it is taken from the edit
		// context's ruleset list, without recording it.
		if (isRuntime())
			{
			ClipboardPage theOne = EngineDictionary.getInstance().
					getPropertyDefinition(aProp);

			if (theOne != null)
				{
				noteInstanceUsed(theOne,
						createPageDescriptor(null,
							EngineDictionary.getInstance().
								getParentClassNameForProperty(aProp),
									false, false));

				return theOne;
				}
			}
		else if (((FUAManagerImpl) getManager()).mEditContext != null)
			{
			ClipboardPage theOne = EngineDictionary.getStaticCaller().
					getPropertyDefinition(
							((IRulesetContext) ((FUAManagerImpl) getManager()).
								mEditContext).getRulesetList(), aProp);

			return theOne;
			}

		return null;
		}

	/*
	 _______________________________________________________________________
	
	Property Support
	_______________________________________________________________________
	*/

		/**
			 * Returns the value of the given field shared by the candidate
			 * definitions of the property, the default when none sets it, or
			 * null when they disagree or there are no candidates.
			 */
		String getPropField(Property aProp, String aField, String aDefault)
			{
			List candidateProperties = aProp.getPropertyCandidateList(this);
			if (candidateProperties == null || candidateProperties.size() == 0)
				{
				return null;
				}

			// Relative references, or the global flag, accept a field only when it equals the
			// default.
			boolean useDefaultOnly =
					StreamBuilderAssembler.bOptimizeToDefaultOnly || aProp.mRelative;
			Iterator itr = candidateProperties.iterator();
			String theField = "";
			while (itr.hasNext())
				{
				ClipboardPage onePage = (ClipboardPage) itr.next();

				String oneField = onePage.getStringIfPresent(aField);
				if (oneField != null)
					{
					// Blank values never conflict; the first non-blank value wins, and a different
					// non-blank value later makes the result null.
					if (theField.equals("") || theField.equals(oneField))
						{
						theField = oneField;
						}
					else if (! oneField.equals(""))
						{
						// Conflicting non-blank values.
						return null;
						}
					}
				}
			// When no candidate set the field, the default is used; this still holds under
			// useDefaultOnly.
			if (theField.equals(""))
				{
				theField = aDefault;
				}
			else if (useDefaultOnly && ! theField.equals(aDefault))
				{
				theField = null;
				}

			// A usable result depends on the property rule, so its keys are recorded as a used
			// instance; the pooled map is released after use.
			if (theField != null)
				{
				String theName = aProp.getRightmostName();
				if (theName != null)
					{
					StringMapFactory smFactory = PREngineProvider.getExec().
						getThreadLocalStringMapFactory();
					    StringMap keys = smFactory.acquire();
						keys.put("pxObjClass", "Rule-Obj-Property");
						keys.put("pyPropertyName", theName);
					    noteInstanceUsed(keys);
					    smFactory.release(keys);
					}
				}

			return theField;
			}

}
