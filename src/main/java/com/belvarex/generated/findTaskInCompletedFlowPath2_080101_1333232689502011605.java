/*
 * Searches a completed-flow page for a step whose ID equals taskID, optionally limited to one flow
 * type, to a parent-path suffix, and to one iteration given as "ID(n)". invoke unpacks six
 * positional arguments into findTaskInCompletedFlowPath208_01_01. That method either scans the
 * page's pyCompletedSubFlowPath steps or, when that list is absent, walks each
 * pyCompletedSplitForEachPath entry, extending the path text and handing nested pages to
 * findTaskInCompletedFlowPath2. The two string helpers are library functions reached through call
 * sites that are linked on first use. Each linked site, or its linkage failure, is cached in a
 * shared atomic array.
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
class findTaskInCompletedFlowPath2_080101_1333232689502011605 extends pega_procom_breadcrumbtrail implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_procom_breadcrumbtrail.class);

	public Object invoke( Object[] aArgs )
		throws Exception
	{
		// Arguments are taken by position: tools, the completed task page, then taskID, flowType,
		// parentFlowPath and completedFlowPath, so a shorter array or a value of another type
		// fails here before any search starts.
		boolean pzReturnValue = findTaskInCompletedFlowPath208_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2], (String)aArgs[3], (String)aArgs[4], (String)aArgs[5]);
		return Boolean.valueOf(pzReturnValue);
	}

    /**
     * Returns true on the first decisive match and false otherwise. The page is searched directly
     * only when its .pyFlowData.pyFlowType equals flowType and, for a non-empty parentFlowPath,
     * completedFlowPath ends with it; for example parentFlowPath "Sub1" accepts "Main/Sub1" but
     * not "Main/Sub2". A page that fails this test is only descended through.
     */
    public static final boolean findTaskInCompletedFlowPath208_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools,
                                                               com.lanritec.belvarex.pub.clipboard.ClipboardPage completedTask,
                                                               java.lang.String taskID,
                                                               java.lang.String flowType,
                                                               java.lang.String parentFlowPath,
                                                               java.lang.String completedFlowPath
                                                               ) {

        
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSubFlowPath = null;
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpTask = null;
      com.lanritec.belvarex.pub.clipboard.ClipboardPage pgTask = null;
      // strIdx stays empty unless taskID contains "(", so an empty strIdx later means that any
      // occurrence of the step counts.
      String thisShapeID = "";
      String thisFlowType;
      String strIdx = "";
		
        // Check for the SubFlowNG-related properties first
        completedSubFlowPath = completedTask.getIfPresent("pyCompletedSubFlowPath"); //PyCompletedSubFlowPath
        // Presence of pyCompletedSubFlowPath picks the mode: a page that has it lists finished
        // steps to scan, and a page without it is treated as a split-for-each container whose
        // child pages are searched instead.
        if (completedSubFlowPath != null) {
            thisFlowType = completedTask.getString(".pyFlowData.pyFlowType");
            boolean lookInThisFlowPath = thisFlowType.equals(flowType);
            if (lookInThisFlowPath) {
                if (parentFlowPath.equals("") == false) {
                    if (completedFlowPath.endsWith(parentFlowPath) == false) {
                        lookInThisFlowPath = false;
                    }
                }
                // The index is split off only when this page is searched directly, so descents
                // from a page that does not qualify pass the unsplit taskID on.
                if (lookInThisFlowPath) {
                    // Sort out if the taskID parameter includes "(n)" index
                    if (taskID.indexOf("(") > -1) {
                        // If whatComesAfterFirst yields "2)" for taskID "Approve(2)", dropping the
                        // last character leaves strIdx "2", and taskID is then cut to what
                        // whatComesBeforeFirst returns.
                        strIdx = whatComesAfterFirst(taskID, '(');
                        strIdx = strIdx.substring(0, (strIdx.length()-1)); // Remove the trailing ")"
                        taskID = whatComesBeforeFirst(taskID, '(');
                    }
                }
            }            
            // Steps are visited in list order and the method returns on the first decisive step,
            // so once an earlier step with the same ID has answered, a later one is never looked
            // at.
            for (java.util.Iterator flowIt = completedSubFlowPath.iterator(); flowIt.hasNext();) {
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
                            // Check whether the indexed position appears in pyCompletedSplitForEachPath: 
                            com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSplitForEachPath = pgTask.getIfPresent("pyCompletedSplitForEachPath"); //PyCompletedSplitForEachPath
                            // For an indexed request, the first step whose ID matches settles the
                            // result. It is true only if one of that step's
                            // pyCompletedSplitForEachPath pages has a pyCompletedSubFlowSubscript
                            // equal to strIdx. It is false otherwise, including when that list is
                            // missing or empty.
                            if (completedSplitForEachPath != null && completedSplitForEachPath.size() > 0) {
                                for (java.util.Iterator splitIt = completedSplitForEachPath.iterator(); splitIt.hasNext();) {
                                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty splitPageRef = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) splitIt.next();
                                    com.lanritec.belvarex.pub.clipboard.ClipboardPage splitPage = splitPageRef.getPageValue();
                                    String subscript = splitPage.getString(".pyCompletedSubFlowSubscript"); //PyCompletedSubFlowSubscript
                                    if (subscript.equals(strIdx)) {
                                        return true;
                                    }
                                }
                                return false;
                            } else {
                                return false;
                            }
                        }
                    } else {
                        // Otherwise, skip over to next step on the same page
                    }
                } else if (pgTask.getString("pyStepType").equals("FLOW") || pgTask.getString("pyStepType").equals("SPLITFOREACH")) { 
                    // Drill down into any FLOW or SPLITFOREACH step found in this flow path
                    String thisCompletedFlowPath = completedFlowPath + "/" + thisShapeID;
                    // The child path is completedFlowPath, a slash and the step ID, so "Main" and
                    // "Sub1" give "Main/Sub1". taskID and the filters pass through unchanged, and
                    // a false result lets the scan continue with the next step.
                    if (findTaskInCompletedFlowPath2(tools, pgTask, taskID, flowType, parentFlowPath, thisCompletedFlowPath)) {
                        return true;
                    }
                }
            }
            // Did not find task "taskID" within any flow path passed to this rule
            return false;
        }
        else { // completedSubFlowPath == null
            // Check that there are any entries in "pyCompletedSplitForEachPath" to process, if not then bypass this page
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty completedSplitForEachPath = completedTask.getIfPresent("pyCompletedSplitForEachPath"); //PyCompletedSplitForEachPath
            // An absent or empty split-for-each list ends the search on this page with false.
            if (completedSplitForEachPath != null && completedSplitForEachPath.size() > 0) {
                // Drill down into the connected page(s) and analyze their contents to determine if they contain a match to this page
                for (java.util.Iterator splitIt = completedSplitForEachPath.iterator(); splitIt.hasNext();) {
                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty splitPageRef = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) splitIt.next();
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage splitPage = splitPageRef.getPageValue();
                    String subscript = splitPage.getString(".pyCompletedSubFlowSubscript"); //PyCompletedSubFlowSubscript
                    // Each child page's path gets its subscript in parentheses, so "Main/Review"
                    // with subscript "3" becomes "Main/Review(3)"; the first child that reports a
                    // match stops the loop.
                    String thisCompletedFlowPath = completedFlowPath + "(" + subscript + ")";
                    if (findTaskInCompletedFlowPath2(tools, splitPage, taskID, flowType, parentFlowPath, thisCompletedFlowPath)) {
                        return true;
                    }
                }
                // Did not find task "taskID" within any flow path passed to this rule
                return false;
            } else {
                return false;
            }
        } // If split-for-each path exists or not
    } // static method
    

	/**
	 * Six metadata strings held in one static array. pzGetMetaData hands out this same array, and
	 * getRuleSetForUnqualifiedVersion copies entries 4 and 2, in that order, into a new
	 * two-element array.
	 */
	private static final String[] pzMetadataString = { "findTaskInCompletedFlowPath2", "RULE-UTILITY-FUNCTION BREADCRUMBTRAIL FINDTASKINCOMPLETEDFLOWPATH2 #20180713T132447.442 GMT", "08-01-01", "20180713T132447.442 GMT", "Pega-ProCom", "Yes" };

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}

	private static final String whatComesAfterFirst(String text,char delimiter) {
		// Slot 0 of the shared cells array caches this call site. On first use it is linked
		// through the handle from linkHandle, asking for a (String,char)String target under the
		// given function and library names. A LinkageError is cached in its place, so every later
		// call rethrows that same error rather than relinking.
		CallSiteLinkage linked=CallSiteLinkage.cells.get(0);
		if(linked==null) {
			try {
				linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),"whatComesAfterFirst",stringCharType(),"pega_rules_string","whatComesAfterFirst--(String,char)"),null);
			} catch(LinkageError error) {
				linked=CallSiteLinkage.keep(0,null,(LinkageError)error);
			}
		}
		try {
			// invokeExact demands that the call shape match the linked type exactly, which is why
			// the arguments stay String and char and the result is cast to String. Any throwable
			// from the target is rethrown unchanged through pass.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(text,delimiter);
		} catch(Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final MethodHandle linkHandle() {
		// Slot 1 caches the static linkFunction handle of IdyLibraryCallLinkageHandler, found with
		// the four-parameter type from linkFunctionType. A reflective lookup error is turned into
		// the matching LinkageError by failure and cached, so a missing bootstrap fails the same
		// way on every call.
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
		// Follows the same pattern as whatComesAfterFirst but is cached in slot 2 and linked to
		// whatComesBeforeFirst; both reuse the bootstrap handle kept in slot 1.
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

	/**
	 * Holds either a linked object or the LinkageError raised while linking it, one entry per slot
	 * of cells. This file uses three slots: 0 and 2 for the string functions and 1 for the
	 * bootstrap handle.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value,LinkageError error) {
			this.value=value;
			this.error=error;
		}

		static final CallSiteLinkage keep(int cell,Object value,LinkageError error) {
			// compareAndSet from null lets the first thread to finish linking win. A thread that
			// lost the race drops its own result and returns the stored entry, so all callers
			// share one object per slot.
			CallSiteLinkage.cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));
			return (CallSiteLinkage)CallSiteLinkage.cells.get(cell);
		}

		final Object get() {
			// A cached failure is thrown again on each access instead of retrying the link.
			if(error!=null) {
				throw error;
			}
				return value;
		}

		static final Object site(MethodHandle bootstrap,Object... arguments) {
			Object made;
			try {
				// The arguments are lookup, name, type and extra data in bootstrap-method order,
				// and arguments[2] is the requested MethodType. A result that is not a CallSite,
				// or whose target has another type, is rejected. Errors pass through unchanged,
				// and any other throwable is wrapped in BootstrapMethodError.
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
		 * Maps a reflective lookup failure onto a LinkageError. A LinkageError cause is returned
		 * as is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The original
		 * cause, or the exception itself when it has none, is attached.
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
			// The unchecked generic cast lets a checked Throwable leave without being declared;
			// pass never returns normally, so the throw statements at its call sites are never
			// actually reached.
			throw (T)thrown;
		}
	}
}
