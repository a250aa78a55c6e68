/*
 * Looks for a step with ID taskID inside a flow page's .pyFlowPath, optionally limited to a flow
 * type, a parent-path suffix and an "ID(n)" iteration index. invoke unpacks five positional
 * arguments into findTaskInFlowPath208_01_01. When the page itself qualifies, its steps are
 * compared directly; otherwise each FLOW or SPLITFOREACH step is handed, with a built path, to
 * findTaskInCompletedFlowPath2. An indexed match can come from the step's completed split-for-each
 * subscripts, from the page's pySubscriptsIteratedOver list, or from its pyIterateCurrentIndex.
 * Three library functions are reached through lazily linked call sites cached in a four-slot
 * atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public
class findTaskInFlowPath2_080101_5099445602116938236 extends pega_procom_breadcrumbtrail implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_procom_breadcrumbtrail.class);

	public Object invoke( Object[] aArgs )
		throws Exception
	{
		// Positions 0 to 4 are tools, the flow page, taskID, flowType and parentFlowPath, and the
		// boolean answer is boxed for the caller.
		boolean pzReturnValue = findTaskInFlowPath208_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2], (String)aArgs[3], (String)aArgs[4]);
		return Boolean.valueOf(pzReturnValue);
	}

   public static final boolean findTaskInFlowPath208_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools,
                                                           com.lanritec.belvarex.pub.clipboard.ClipboardPage flowPage,
                                                           java.lang.String taskID,
                                                           java.lang.String flowType,
                                                           java.lang.String parentFlowPath
                                                        ) {


    	com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpTask = null;
    	com.lanritec.belvarex.pub.clipboard.ClipboardPage pgTask = null;
    	String thisShapeID = "";
    	String thisFlowType = flowPage.getString(".pyFlowType"); //PyFlowType
    	com.lanritec.belvarex.pub.clipboard.ClipboardProperty flowPath = flowPage.getProperty(".pyFlowPath");  //PyFlowPath
    	String strIdx = "";
    	// The page qualifies for direct search when its .pyFlowType equals flowType and, for a
    	// non-empty parentFlowPath, its own .pyParentFlowPath ends with that text. An empty
    	// parentFlowPath drops the path check; for instance "Main/Sub1" qualifies for "Sub1".
    	boolean lookInThisFlowPath = thisFlowType.equals(flowType);
    	String thisParentFlowPath = flowPage.getString(".pyParentFlowPath");
    	if (lookInThisFlowPath) {
    		if (parentFlowPath.equals("") == false) {
    			if (thisParentFlowPath.endsWith(parentFlowPath) == false) {
    				lookInThisFlowPath = false;
    			}
    		}
    		if (lookInThisFlowPath) {
    			// Sort out if the taskID parameter includes "(n)" index
				if (taskID.indexOf("(") > -1) {
					// With "Review(4)", if whatComesAfterFirst returns "4)" the last character is
					// dropped to give strIdx "4", and taskID becomes whatever whatComesBeforeFirst
					// returns. A page that does not qualify keeps the full text for the nested
					// search.
					strIdx = whatComesAfterFirst(taskID, '(');
					strIdx = strIdx.substring(0, (strIdx.length()-1)); // Remove the trailing ")"
					taskID = whatComesBeforeFirst(taskID, '(');
				}
    		}
    	}
		// Steps are checked in pyFlowPath order. On a qualifying page the first step whose ID
		// matches decides the result, and non-matching steps are skipped without descending into
		// them.
		for (java.util.Iterator flowIt = flowPath.iterator(); flowIt.hasNext();)
		{
			cpTask = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) flowIt.next();
			pgTask = cpTask.getPageValue();
			thisShapeID = pgTask.getString(".pyFlowStep"); // PyFlowStep
			if (lookInThisFlowPath) {
				if (thisShapeID.equals(taskID)) {
					if (strIdx.equals("")) {
						// If taskID from the passed parameter does not have a "(n)" suffix, then any match will do
					   return true;
					} else {
						// The passed parameter specified an index.
						// First, check whether the indexed position appears in pyCompletedSplitForEachPath:
		                com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSplitForEachPath = pgTask.getIfPresent("pyCompletedSplitForEachPath"); //PyCompletedSplitForEachPath
		                // First source for an indexed request: any completed split-for-each
		                // subpage of the matched step whose subscript equals strIdx returns true
		                // at once.
		                if (completedSplitForEachPath != null && completedSplitForEachPath.size() > 0) {
		                    for (java.util.Iterator splitIt = completedSplitForEachPath.iterator(); splitIt.hasNext();) {
		                        com.lanritec.belvarex.pub.clipboard.ClipboardProperty splitPageRef = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) splitIt.next();
		                        com.lanritec.belvarex.pub.clipboard.ClipboardPage splitPage = splitPageRef.getPageValue();
		                        String subscript = splitPage.getString(".pyCompletedSubFlowSubscript"); //PyCompletedSubFlowSubscript
		                        if (subscript.equals(strIdx)) {
		                            return true;
		                        }
		                    }
		                }
						// Second, check whether the status of the page matches the "strIdx"
						if (flowPage.getString(".pyLastFlowStep").equals(thisShapeID)) {
							// The page-level iteration data is consulted only when the matched
							// step is also the page's .pyLastFlowStep; for any other matched step
							// the answer falls through to false.
							com.lanritec.belvarex.pub.clipboard.ClipboardProperty subscriptsIteratedOver = flowPage.getIfPresent("pySubscriptsIteratedOver");
							com.lanritec.belvarex.pub.clipboard.ClipboardProperty iterateCurrentIndex = flowPage.getIfPresent("pyIterateCurrentIndex");
							if (subscriptsIteratedOver != null) {
								// Membership of strIdx in pySubscriptsIteratedOver is decided by
								// the linked list function; an absent list skips this check.
								if (isInPropertyList(strIdx, subscriptsIteratedOver)) {
									// strIdx specifies a processed index position (within an iteration group) - return true
									return true;
								}
							}
							if (iterateCurrentIndex != null) {
								// Test for a match between pyIterateCurrentIndex and strIdx
								int idx = 0;
								try {
									// strIdx must parse as a decimal int. "4" becomes 4 and
									// matches a pyIterateCurrentIndex of 4, while "x" makes the
									// parse throw and the method return false at once.
									idx = new Integer(strIdx).intValue();
								} catch (Exception e) {
									return false;  // Invalid value for strIdx, so no match can exist
								}
								int currentIdx = iterateCurrentIndex.toInteger();
								if (currentIdx == idx) {
									return true;
								}
							}
						}
						// Reached when no source matched. Because this return sits inside the
						// loop, a later step with the same ID is not examined.
						return false; // If did not find a match based on the above criteria
					}
				} else {
					// Otherwise, skip over to next step on the same page
				}
			} else if (pgTask.getString("pyStepType").equals("FLOW") || pgTask.getString("pyStepType").equals("SPLITFOREACH")) {
				// Drill down into any FLOW or SPLITFOREACH step found in this flow path
				String completedFlowPath;
				// The path handed down is the step ID alone when the page has no parent path, and
				// otherwise parent, slash, step ID. So "" with "Sub1" gives "Sub1", and "Main"
				// with "Sub1" gives "Main/Sub1".
				if (thisParentFlowPath.equals("")) {
					completedFlowPath = thisShapeID;
				} else {
					completedFlowPath = thisParentFlowPath + "/" + thisShapeID;
				}
				// A false result keeps the loop scanning the remaining steps; only a true result
				// ends it early.
				if (findTaskInCompletedFlowPath2(tools, pgTask, taskID, flowType, parentFlowPath, completedFlowPath)) {
					return true;
                }
			}
        }
        // Did not find task "taskID" within ANY flow path passed to this rule
        return false;
    }

	/**
	 * Six metadata strings in one static array. pzGetMetaData returns this same array on every
	 * call, and getRuleSetForUnqualifiedVersion builds a fresh array from entries 4 and 2.
	 */
	private static final String[] pzMetadataString = { "findTaskInFlowPath2", "RULE-UTILITY-FUNCTION BREADCRUMBTRAIL FINDTASKINFLOWPATH2 #20180713T132447.448 GMT", "08-01-01", "20180713T132447.448 GMT", "Pega-ProCom", "Yes" };

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}

	private static final String whatComesAfterFirst(String text,char delimiter) {
		// The call site for whatComesAfterFirst lives in slot 0 and is linked once, on first use,
		// through the slot 1 bootstrap handle. If linking throws a LinkageError, that error is
		// stored instead and rethrown on every later call.
		CallSiteLinkage linked=CallSiteLinkage.cells.get(0);
		if(linked==null) {
			try {
				linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),"whatComesAfterFirst",stringCharType(),"pega_rules_string","whatComesAfterFirst--(String,char)"),null);
			} catch(LinkageError error) {
				linked=CallSiteLinkage.keep(0,null,(LinkageError)error);
			}
		}
		try {
			// The exact-invocation shape (String, char) returning String must match the linked
			// type; anything the target throws leaves through pass unwrapped.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(text,delimiter);
		} catch(Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final MethodHandle linkHandle() {
		// Slot 1 holds the linkFunction handle of IdyLibraryCallLinkageHandler, looked up with the
		// type from linkFunctionType. A lookup failure is converted by failure into a LinkageError
		// and kept, so the same error recurs on each call.
		CallSiteLinkage linked=CallSiteLinkage.cells.get(1);
		if(linked==null) {
			try {
				linked=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
			} catch(ReflectiveOperationException error) {
				linked=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(error));
			} catch(LinkageError error) {
				linked=CallSiteLinkage.keep(1,null,(LinkageError)error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static final MethodType linkFunctionType() {
		Class<?>[] parameters=new Class[]{(Class)MethodHandles.Lookup.class,(Class)String.class,(Class)MethodType.class,(Class)Object[].class};
		return MethodType.methodType(CallSite.class,parameters);
	}

	private static final MethodType stringCharType() {
		Class<?>[] parameters=new Class[]{(Class)String.class,(Class)Character.TYPE};
		return MethodType.methodType(String.class,parameters);
	}

	private static final String whatComesBeforeFirst(String text,char delimiter) {
		// Slot 2 mirrors slot 0 for whatComesBeforeFirst, sharing the same bootstrap handle.
		CallSiteLinkage linked=CallSiteLinkage.cells.get(2);
		if(linked==null) {
			try {
				linked=CallSiteLinkage.keep(2,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),"whatComesBeforeFirst",stringCharType(),"pega_rules_string","whatComesBeforeFirst--(String,char)"),null);
			} catch(LinkageError error) {
				linked=CallSiteLinkage.keep(2,null,(LinkageError)error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(text,delimiter);
		} catch(Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final boolean isInPropertyList(String value,com.lanritec.belvarex.pub.clipboard.ClipboardProperty list) {
		// Slot 3 links the library's IsInPropertyList using the (String, ClipboardProperty)
		// boolean type from propertyListType. Because the target is invoked exactly, the cast must
		// be to primitive boolean to match that return type.
		CallSiteLinkage linked=CallSiteLinkage.cells.get(3);
		if(linked==null) {
			try {
				linked=CallSiteLinkage.keep(3,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),"IsInPropertyList",propertyListType(),"pega_rules_utilities","IsInPropertyList--(String,ClipboardProperty)"),null);
			} catch(LinkageError error) {
				linked=CallSiteLinkage.keep(3,null,(LinkageError)error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value,list);
		} catch(Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final MethodType propertyListType() {
		Class<?>[] parameters=new Class[]{(Class)String.class,(Class<?>)com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class};
		return MethodType.methodType(Boolean.TYPE,parameters);
	}

	/**
	 * Each slot of cells keeps one linked object or one linkage error. Here 0 and 2 serve the
	 * string helpers, 1 the bootstrap handle and 3 the list-membership function.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>(4);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value,LinkageError error) {
			this.value=value;
			this.error=error;
		}

		static final CallSiteLinkage keep(int cell,Object value,LinkageError error) {
			// Only a still-empty slot is filled, so concurrent first callers all end up using
			// whichever entry was stored first.
			CallSiteLinkage.cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));
			return (CallSiteLinkage)CallSiteLinkage.cells.get(cell);
		}

		final Object get() {
			// Throwing the stored error here makes a failed link fail identically on every use
			// without another attempt.
			if(error!=null) {
				throw error;
			}
				return value;
		}

		static final Object site(MethodHandle bootstrap,Object... arguments) {
			Object made;
			try {
				// arguments[2] is the requested MethodType; a bootstrap result that is not a
				// CallSite, or whose target type differs, is refused. Errors propagate as they
				// are, and other throwables become a BootstrapMethodError.
				made=bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return made;
		}

		static final Object constant(MethodHandle bootstrap,Object... arguments) {
			try {
				if(bootstrap.type().parameterCount()<2) {
					throw new BootstrapMethodError();
				}
				if(bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Picks a LinkageError subtype from the reflective exception's class, falling back to
		 * IncompatibleClassChangeError. An existing LinkageError cause is reused directly.
		 */
		static final LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
				LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
				if(thrown instanceof IllegalAccessException) {
					error=new IllegalAccessError(thrown.getMessage());
				}
				if(thrown instanceof NoSuchMethodException) {
					error=new NoSuchMethodError(thrown.getMessage());
				}
				if(thrown instanceof NoSuchFieldException) {
					error=new NoSuchFieldError(thrown.getMessage());
				}
				error.initCause(thrown.getCause()==null?(Throwable)thrown:thrown.getCause());
				return error;
		}

		static final <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Casting to the inferred type parameter rethrows any Throwable, checked or not,
			// without wrapping; the method always throws.
			throw (T)thrown;
		}
	}
}
