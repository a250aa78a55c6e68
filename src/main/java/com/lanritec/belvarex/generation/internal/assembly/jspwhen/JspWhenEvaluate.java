package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.stream.StreamToolsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.StringUtils;

import javax.servlet.jsp.JspTagException;

/**
 * The Class JspWhenEvaluate.
 */
public class JspWhenEvaluate {

	/** The Constant VERSION. */
	private static final String VERSION = ModuleVersion.register("$Id: JspWhenEvaluate.java 140997 2015-06-19 14:35:10Z JordanSample $");
	
	/** The Constant oLog. */
	private static final LogHelper oLog = new LogHelper(JspWhenEvaluate.class);
	
	/** The singleton instance of stream tools for property handling. */
	private static final StreamTools gStreamTools = PREngineProvider.getGen().getStreamTools();
	
	/** The elements of the when clause being processed. */
	private String[] mElements = null;
	
	/** The index of the next element of the when clause to process. */
	private int mCurElement = 1;
	
	/** The index after the last element of the when clause. */
	private int mEndElement = -1;
	
	
	
	/**
	 * Evaluate compiled when.
	 * @param aTools The streamTools object to obtain parameters from
	 * @param aExpression The compiled expression
	 * @return boolean The evaluated result
	 * @throws JspTagException Thrown if the rule cannot be resolved
	 */
	public boolean evaluateCompiledWhen(PegaStreamAPI aTools, String aExpression)
	throws JspTagException {
		boolean bResult = false;
		if (aExpression != null) {
			// Elements are separated by NUL characters. Element 0 is never processed, because
			// mCurElement starts at 1.
			mElements = aExpression.split("\0");
			mCurElement = 1;
			mEndElement = mElements.length;
			// The whole expression is a prefix-ordered tree, so one call from the root consumes
			// every element it needs.
			Object result = processElement(aTools, getNextElement());
			// Any result that is not a Boolean, including null from an unrecognized element,
			// evaluates to false.
			if (result instanceof Boolean) {
				bResult = (Boolean)result;
			}
		}
		return bResult;
	}
	
	/**
	 * Get the next element.
	 * @return The element or null if the end of the list of elements has been reached.
	 */
	private String getNextElement() {
		// Past the end this returns null, which processElement and skipProcessing both turn into a
		// null result.
		if (mCurElement < mEndElement) {
			return mElements[mCurElement++];
		}
		return null;
	}
	
	/**
	 * Process a compiled when expression and calculate the value.
	 * @param aTools The streamTools object to obtain parameters from
	 * @param aElement The element to process
	 * @return The value of when expression
	 * @throws JspTagException Thrown if the rule cannot be resolved
	 */
	private Object processElement(PegaStreamAPI aTools, String aElement)
	throws JspTagException {
		
		// Each element is one operator char, one type char and then the payload; anything shorter
		// is treated as unrecognized.
		if (aElement != null && aElement.length() >= 2) {
			char op = aElement.charAt(0);
			char tp = aElement.charAt(1);
			String pm = aElement.substring(2);
			
			boolean bValue = false;
			
			//	... Rule references
			if (op == 'a') {
				PRRuntimeError pre = null;
				//	Try static Rule-Obj-When
				try {
					bValue = StreamToolsImpl.evaluateWhenCondition(aTools, pm, false);
					return bValue;
				} catch (IndeterminateConditionalException e) {
					// Only a missing rule lets the property fallback below run; any other cause is
					// logged and rethrown.
					if (! (e.getCause() instanceof RuleNotFoundException)) {
						oLog.error("Problem evaluating When condition: " + e.getCause().getLocalizedMessage());
						throw e;
					}
					// The failure is kept so that, if the property lookup also fails, it becomes
					// the cause of the thrown exception.
					pre = e;
				} catch (RuleNotFoundException e) {
					pre = e;
				} catch (Exception e) {
					oLog.error("Problem evaluating When condition: " + e.getLocalizedMessage());
					throw new IndeterminateConditionalException("Problem evaluating When condition", e);
				}	
				//	Try static property or function and treat it like a property 
				Dictionary dict = aTools.getDictionary();
				// With no step page, or a blank class name, the property is looked up on
				// @baseclass.
				String appliesToClass = (aTools.getStepPage() == null) ? null : aTools.getStepPage().getClassName();
				if (StringUtils.isBlank(appliesToClass)) {
					appliesToClass = "@baseclass";
				}
				if (dict.getImmutablePropertyInfo(appliesToClass, pm) == null) {
					throw new IndeterminateConditionalException("when tag: " + appliesToClass + "." + pm + " is not recognized as either a valid Rule-Obj-When or Rule-Obj-Property rule", pre);
				}
				//	Else continue as a property reference
				op = 'r';
			}

			//	... Constants
			if (op == 'c') {
				if (tp == 'i') {
					// A malformed numeric payload throws NumberFormatException from here.
					return Integer.valueOf(pm);
				}
				if (tp == 'd') {
					return Double.valueOf(pm);
				}
				if (tp == 'q') {
					return pm;
				}
				if (tp == 't') {
					return Boolean.TRUE;
				}
				if (tp == 'f') {
					return Boolean.FALSE;
				}
			}

			//	... Operations
			else if (op == 'o') {
				// The first operand is always evaluated before the operator is examined, even for
				// unary operators.
				Object prm1 = processElement(aTools, getNextElement());
				Object prm2 = null;
				if (tp == '1') {
					// Boolean.TRUE is compared by identity, so a Boolean that is true but not the
					// canonical instance negates to TRUE.
					if ("!".equals(pm) && (prm1 instanceof Boolean)) {
						if (((Boolean)prm1) == Boolean.TRUE) {
							return Boolean.FALSE;
						} else {
							return Boolean.TRUE;
						}
					} else if ("-".equals(pm)) {
						if (prm1 instanceof Integer) {
							return - ((Integer)prm1).intValue();
						} else if (prm1 instanceof Double) {
							return - ((Double)prm1).doubleValue();
						}
					}
					// Unary operators with any other payload, or with mismatched operand types,
					// pass the operand through unchanged.
					return prm1;
				}
				
				if (tp == '2') {
					if ("&&".equals(pm)) {
						//	Short circuit without evaluating parm2 (next element), if false
						if (isFalse(prm1)) {
							// The skipped right operand must still be consumed so the element
							// cursor stays aligned for the elements that follow.
							skipProcessing(aTools, getNextElement());
							return Boolean.FALSE;
						}
						prm2 = processElement(aTools, getNextElement());
						// The result is decided by the second operand alone; any non-Boolean
						// counts as false.
						return (isTrue(prm2)) ? Boolean.TRUE : Boolean.FALSE;
						
					} else if ("||".equals(pm)) {
						//	Short circuit without evaluating parm2 (next element), if true
						if (isTrue(prm1)) {
							skipProcessing(aTools, getNextElement());
							return Boolean.TRUE;
						}
						prm2 = processElement(aTools, getNextElement());
						return (isTrue(prm2)) ? Boolean.TRUE : Boolean.FALSE;
						
					} else {
						
						prm2 = processElement(aTools, getNextElement());
						//	"==", and "!=" involving a boolean, compare numerically if possible,
						//	otherwise as case-insensitive text
						Boolean result = Boolean.FALSE;
						
						int relationship = 0;
						// && binds tighter than ||, so "==" always takes the numeric path while
						// "!=" takes it only when a Boolean is involved. For example, "5" == "5.0"
						// gives 5.0 vs 5.0, relationship 0, and the result is true.
						if ("==".equals(pm) || "!=".equals(pm) && (prm1 instanceof Boolean || prm2 instanceof Boolean) ) {
							try {
								// A null operand equals only another null.
								if (prm1 == null || prm2 == null) {
									relationship = (prm1 == prm2) ? 0 : 1;
								} else {
									double d1 = Double.parseDouble(prm1.toString());
									double d2 = Double.parseDouble(prm2.toString());
									relationship = Double.compare(d1, d2);
								}
								
							} catch (NumberFormatException e) {
								oLog.debug("Could not parse lhs: %s and rhs: %s as double", prm1, prm2);
								relationship = prm1.toString().compareToIgnoreCase(prm2.toString());
							}
						} else {
							relationship = StreamToolsImpl.compareTo(prm1, prm2, true);
						}
						if ("<".equals(pm)) {
							if (relationship < 0) {
								result = Boolean.TRUE;
							}
						} else if (">".equals(pm)) {
							if (relationship > 0) {
								result = Boolean.TRUE;
							}
						} else if ("<=".equals(pm)) {
							if (relationship <= 0) {
								result = Boolean.TRUE;
							}
						} else if (">=".equals(pm)) {
							if (relationship >= 0) {
								result = Boolean.TRUE;
							}
						} else if ("==".equals(pm)) {
							if (relationship == 0) {
								result = Boolean.TRUE;
							}
						} else if ("!=".equals(pm)) {
							if (relationship != 0) {
								result = Boolean.TRUE;
							}
						}
						// An unknown binary operator leaves the result FALSE.
						return result;
					}
				}
			}

			//	... New-when/apply elements
			else if (op == 'w') {
				try {
					bValue = StreamToolsImpl.evaluateWhenCondition(aTools, pm);
				} catch (IndeterminateConditionalException e) {
					oLog.error("Problem evaluating When condition: " + e.getCause().getLocalizedMessage());
					throw e;
				} catch (RuleNotFoundException e) {
					oLog.error("Problem evaluating When condition: " + e.getLocalizedMessage());
					throw new IndeterminateConditionalException("Problem evaluating When condition");
				} catch (Exception e) {
					oLog.error("Problem evaluating When condition: " + e.getLocalizedMessage());
					throw new IndeterminateConditionalException("Problem evaluating When condition", e);
				}	
				return bValue;
			}

			//	... Parameters, embedded references and general keywords
			else if (op == 'p') {
				Object value = null;
				try {
					// Type code 14 is passed through as is to the string lookup.
					String sValue = gStreamTools.getStringValue(pm, aTools, (byte)14);
					if (sValue != null) {
						// The text is converted to a typed value where possible; if it cannot be
						// categorized, the raw string is used.
						value = StreamToolsImpl.categorizeString(sValue);
						if (value == null) {
							value = sValue;
						}
					}
				} catch (JspTagException e) {
					// A failed lookup is logged and yields null instead of propagating.
					oLog.error("Problem evaluating parameter reference '" + pm + "' :" + e.getLocalizedMessage());
				}
				return value;
			}

			//	... Property references
			else if (op == 'r') {
				ClipboardProperty prop = gStreamTools.getProperty(pm, aTools);
				Object value = null;
				if (prop != null) {
					String sValue = prop.getStringValue();
					value = StreamToolsImpl.categorizeString(sValue);
					if (value == null) {
						value = sValue;
					}
				}
				return value;
			}

			//	... Property methods
			else if (op == 'j') {
				// The payload must be exactly "property:member"; any other shape falls through to
				// null.
				String[] pieces = pm.split("\\:");
				if (pieces.length == 2) {
					boolean result = false;
					String propName = pieces[0];
					String javaParam = pieces[1];
					ClipboardProperty prop = null;
					if (tp == 'r') {
						prop = gStreamTools.getProperty(propName, aTools);
					} else if (tp == 't') {
						prop = aTools.getActive();
						if (prop != null && propName != null && propName.length() > 0) {
							StringBuilder buf = StringBuilderFactory.acquire(256);
							buf.append("$this.");
							buf.append(propName);
							propName = StringBuilderFactory.exchangeForString(buf);
							// For the 't' type, a named property is resolved relative to the
							// active property as "$this.<name>".
							prop = gStreamTools.getNestedProperty(propName, aTools, (byte)1);
						}
					}
					if (prop == null) {
						oLog.error("Unrecognized property reference: " + propName);
					} else {
						if (prop != null) {
							try {
								if (javaParam.startsWith("MODE_")) {
									// MODE_ and TYPE_ names are read reflectively as static char
									// fields of PropertyInfo. Other names are invoked as no-arg
									// Boolean methods on ClipboardProperty; a failure there is
									// logged and the result stays false.
									result = (PropertyInfo.class.getField(javaParam).getChar(null) == prop.getMode());
								} else if (javaParam.startsWith("TYPE_")) {
									result = (PropertyInfo.class.getField(javaParam).getChar(null) == prop.getType());
								} else {
									result = (Boolean)ClipboardProperty.class.getMethod(javaParam).invoke(prop);
								}
							} catch (Exception ex) {
								oLog.error("Exception thrown while trying to invoke ClipboardProperty." + javaParam, ex);
							}
						}
					}
					return result;
				}
			}

			//	... Keywords
			else if (op == 'k') {
				
				if (tp != 't') {
					// A type of -1 means the name is only usable as a $reference, so the three
					// names below are special-cased.
					byte type = gStreamTools.isReservedStringRef(pm);
					
					//	Text values referenced as $reference only (not in parms)
					if (type == -1) {
						
						//	The following should be implemented as functions instead of keywords
						//	(and they are - but keywords are more efficient and don't force generation use of classes)
						if ("$mode-display".equalsIgnoreCase(pm)) {
							// $mode-display returns the negation of useModeInput().
							return !aTools.useModeInput();
							
						} else if ("$mode-input".equalsIgnoreCase(pm)) {
							return aTools.useModeInput();
							
						} else if ("$input-enabled".equalsIgnoreCase(pm)) {
							return aTools.hasInputEnabled();
							
						} else {
							oLog.error("Unhandled keyword: " + pm);		//	shouldn't ever see this
						}
					}
					return gStreamTools.getStringValue(pm, aTools, type);
					
				} else {
					ClipboardProperty prop = null;
					if (aTools.getActive() != null) {
						if ( (pm != null) && (pm.length() != 0) ) {
							// The "this" prefix is added and then the first character removed, so
							// the last-property parse sees "his" plus pm.
							String refParam = "this" + pm;			//	use 'this' as prefix to avoid conflict
					        String actualProperty = PropertyReference.getLastProperty(refParam.substring(1), false, true);
					        ClipboardPage page = aTools.getActive().getPageValue();
							prop = page.getProperty(actualProperty);
							//	Get the property entry code from the property definition, if it exists
						    if (aTools.getPropertyDefinitions() != null) {
						        String indexName = gStreamTools.buildPropDefIndex("$" + refParam, page.getClassName());
						        LiteweightPropertyDefinition definition = (LiteweightPropertyDefinition)aTools.getPropertyDefinitions().get(indexName);
						        if (definition != null) {
						            // prop can be null here if the page lacks the property, in
						            // which case this call would throw.
						            prop.setEntryCode(definition.getEntryCode());
						        }
						    }
						} else {
							prop = aTools.getActive();
						}
					}
					if (prop != null) {
						return prop.getStringValue();
					}
				}
			}
			
			else if (op == 'e') {
				//	Unsupported/error
				UnresolvedAssemblyError err = new UnresolvedAssemblyError(pm);
				// Error elements always abort evaluation with UnresolvedAssemblyError.
				oLog.error("Invalid when expression - cannot fully evaluate", err);
				throw err;
			}

		}
		//	If nothing is recognized or work remains to be done, evaluate to null
		return null;
	}
	
	/**
	 * Process a compiled when expression, skipping all execution for speed (and/or side effects).
	 * @param aTools The streamTools object to obtain parameters from
	 * @param aElement The element to process
	 * @return The value of when expression
	 */
	private Object skipProcessing(PegaStreamAPI aTools, String aElement)
	throws JspTagException {
		
		// This must consume exactly the elements processElement would for the same subtree, so the
		// cursor stays aligned; it evaluates nothing and returns FALSE for anything recognized.
		if (aElement != null && aElement.length() >= 2) {
			char op = aElement.charAt(0);
			char tp = aElement.charAt(1);
			String pm = aElement.substring(2);

			//	Treat an apply element as a property reference if the property exists,
			//	otherwise as a when reference
			if (op == 'a') {
				// Only this existence check is done. Whichever branch it chooses, the result is
				// FALSE and no further elements are consumed.
				if (gStreamTools.getProperty("." + pm, aTools) != null) {
					op = 'r';
				} else {
					op = 'w';
				}
			}

			//	... Constants
			if (op == 'c') {
				return Boolean.FALSE;
			}

			//	... Operations
			else if (op == 'o') {
				// Operand subtrees are skipped recursively so that their elements are consumed.
				skipProcessing(aTools, getNextElement());
				
				if (tp == '1') {
					return Boolean.FALSE;
				}
				if (tp == '2') {
					if ("&&".equals(pm)) {
						//	Skip the second operand as well
						skipProcessing(aTools, getNextElement());
						return Boolean.FALSE;
						
					} else if ("||".equals(pm)) {
						skipProcessing(aTools, getNextElement());
						return Boolean.FALSE;
						
					} else {
						skipProcessing(aTools, getNextElement());
						return Boolean.FALSE;
					}
				}
			}

			//	... New-when/apply elements
			else if (op == 'w') {
				return Boolean.FALSE;
			}

			//	... Parameters, embedded references and general keywords
			else if (op == 'p') {
				return Boolean.FALSE;
			}

			//	... Property references
			else if (op == 'r') {
				return Boolean.FALSE;
			}

			//	... Property methods
			else if (op == 'j') {
				return Boolean.FALSE;
			}

			//	... Keywords
			else if (op == 'k') {
				return Boolean.FALSE;
			}
			
			else if (op == 'e') {
				//	Unsupported/error
				return Boolean.FALSE;
			}

		}
		//	If nothing is recognized or work remains to be done, evaluate to null
		return null;
	}

	/**
	 * Tests if parameter is a true boolean value.
	 *
	 * @param aValue the value of the parm, converted if was a string to a boolean or numeric value
	 * @return true, if is true
	 */
	private boolean isTrue(Object aValue) {
		// Only an actual Boolean true counts; strings and numbers are never true.
		if (aValue instanceof Boolean) {
			return ((Boolean)aValue).booleanValue();
		}
		return false;
	}

	/**
	 * Tests if parameter is a false boolean value.
	 *
	 * @param aValue the value of the parm, converted if was a string to a boolean or numeric value
	 * @return true, if is false
	 */
	private boolean isFalse(Object aValue) {
		if (aValue instanceof Boolean) {
			return !(((Boolean)aValue).booleanValue());
		}
		// Anything that is not a Boolean, including null, counts as false, so && short-circuits on
		// it.
		return true;
	}

}
