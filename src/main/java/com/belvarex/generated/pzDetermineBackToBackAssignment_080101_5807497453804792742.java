package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings({"unused","null","unchecked"})
public class pzDetermineBackToBackAssignment_080101_5807497453804792742 extends pega_processengine_flowutilities implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowutilities.class);

  @Override
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    boolean pzReturnValue = pzDetermineBackToBackAssignment08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1]);
    return pzReturnValue;
  }

  // Decides whether the user can go straight on to another assignment. The order is the assignment
  // page first, then the flow active at the start, then the other flows on the step page, then the
  // flows of the cover. It returns true only when a PerformCriteria check passes, and the chosen
  // assignment is then renamed to the assignPage name.
  public static final boolean pzDetermineBackToBackAssignment08_01_01(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage)
  {
// local variable declarations
    String assignmentPageName; // name of the temp page holding the assignment
    boolean pyNextAssignment; // keepWorkingOnSame
    String pyNextAssignmentWorkBasket; // keepWorkingOnSameWorkBasket
    boolean pyNextAssignmentFlow; // keepWorkingOnSameFlow
    String firstOtherFlowToTry; // activeFlowAtStart
    String assignToSkip;
    String refFlowName;
    boolean bSystemFlow;
    boolean bCallProcessAssignment;
    boolean bAssignCanPerform;
    boolean pyNextAssignmentCover;
    com.lanritec.belvarex.pub.clipboard.ClipboardPage newAssignPage;
    com.lanritec.belvarex.pub.clipboard.ClipboardPage coverPage;
    com.lanritec.belvarex.pub.clipboard.ClipboardPage waitingAssignPage;
// initialize declarations
    assignmentPageName = tools.getParamValue("assignPage");
    pyNextAssignment = tools.getParamAsBoolean('S', "keepWorkingOnSame");
    pyNextAssignmentWorkBasket = tools.getParamValue("keepWorkingOnSameWorkBasket");
    pyNextAssignmentFlow = tools.getParamAsBoolean('S', "keepWorkingOnSameFlow");
    pyNextAssignmentCover = tools.getParamAsBoolean('S', "keepWorkingOnSameCover");
    firstOtherFlowToTry = tools.getParamValue("activeFlowAtStart");
    assignToSkip = "";
    refFlowName = "";
    bSystemFlow = false;
    bCallProcessAssignment = false;
    bAssignCanPerform = true;
// begin Java code block


	waitingAssignPage = tools.findPage("waitingAssignPage");
	// The waiting assignment's key is kept so that none of the searches below offer that same
	// assignment again.
	if (waitingAssignPage != null) {
		assignToSkip = waitingAssignPage.getString(".pzInsKey");
	}


	newAssignPage = tools.findPage(assignmentPageName);

	// A page with an empty .pxObjClass counts as absent, so refFlowName stays empty and the
	// PerformCriteria check on it is skipped.
	if (newAssignPage != null && !(newAssignPage.getProperty(".pxObjClass").equals("")) ) {

		refFlowName = newAssignPage.getString("pxFlowName");
		bSystemFlow = newAssignPage.getProperty("pxSystemFlow").toBoolean();
		String flowType = newAssignPage.getString("pyFlowType");
		// A DraftModeChoice flow is always processed, even when keepWorkingOnSame is false.
		if (flowType.equals("DraftModeChoice")) {
			bCallProcessAssignment = true;
		}
	}

	if (bCallProcessAssignment == false) { //Run this piece only if bCallProcessAssignment is not set to TRUE

		// Without keepWorkingOnSame, nothing is searched, not even the flow or cover options.
		if (pyNextAssignment == false) {
			return(false);
		}

		// System flows and a missing flow name are never checked against PerformCriteria.
		if (refFlowName.equals("") == false && bSystemFlow == false) {

			bCallProcessAssignment =
			  obtainValueSite0(tools, newAssignPage, "PerformCriteria", pyNextAssignmentWorkBasket, true).equals("true");
		}
	}
	// This runs only when the current assignment did not qualify, or did not exist, and flow
	// search is requested.
	if (bCallProcessAssignment == false && pyNextAssignmentFlow) {
		// try the flow that was active at the start first
		if ((firstOtherFlowToTry.length() > 0) && (!firstOtherFlowToTry.equals(refFlowName))) {
			// The flow is looked up by subscript; getIfPresent gives null when that flow is no
			// longer on the page.
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty originalFlow = myStepPage.getIfPresent(".pxFlow" + "(" + firstOtherFlowToTry + ")");
			if (originalFlow != null) {
				com.lanritec.belvarex.pub.clipboard.ClipboardPage originalPage = originalFlow.getPageValue();
				String assignKey = originalPage.getString("pxAssignmentKey");
				if (assignKey.length() > 0 && !assignKey.equals(assignToSkip)) {
					try {
						// On a database error the exception is logged and newAssignPage keeps its
						// earlier value, which may be the page found above.
						newAssignPage = tools.getDatabase().open(assignKey, true);
					} catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
						oLog.error(e);
					}
					if (newAssignPage != null) {

						bCallProcessAssignment =
						  obtainValueSite1(tools, newAssignPage, "PerformCriteria", pyNextAssignmentWorkBasket, true).equals("true");

						if (bCallProcessAssignment) {
							// Renaming puts the chosen assignment under the page name that the
							// caller reads.
							newAssignPage.rename(assignmentPageName);
						}

					} // assignPage
				} // assignKey
			} // firstOtherFlowToTry
		}

		// search the other flows of the work item for one that can be worked on
		if (bCallProcessAssignment == false) {
			// Each flow is skipped if it is the reference flow, the flow already tried, a system
			// flow, OverallSLA, or one flagged as not performable.
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty pxFlow = myStepPage.getProperty(".pxFlow");
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty nextFlow;
			for (java.util.Iterator flows = pxFlow.iterator(); flows.hasNext(); ) {
				nextFlow = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)flows.next();
				com.lanritec.belvarex.pub.clipboard.ClipboardPage nextFlowPage = nextFlow.getPageValue();
				String thisFlow = nextFlowPage.getString(".pxSubscript");
				bSystemFlow = nextFlowPage.getProperty(".pxSystemFlow").toBoolean();
				// only take .pxAssignCanPerform when it is set
				if(!nextFlowPage.getProperty(".pxAssignCanPerform").isEmpty()){
					bAssignCanPerform = nextFlowPage.getBoolean(".pxAssignCanPerform");
				}
				if ((!thisFlow.equals(refFlowName)) && (!thisFlow.equals(firstOtherFlowToTry)) && (!bSystemFlow) && !thisFlow.equals("OverallSLA") && bAssignCanPerform) { // flow name should not match the reference flow name
					//Get the assignment page out
					String assignKey = nextFlowPage.getString("pxAssignmentKey");
					if (assignKey.length() > 0 && !assignKey.equals(assignToSkip)) {
						try {
							newAssignPage = tools.getDatabase().open(assignKey, true);
						} catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
							oLog.error(e);
						}
						if (newAssignPage != null) {

							bCallProcessAssignment =
							  obtainValueSite2(tools, newAssignPage, "PerformCriteria", pyNextAssignmentWorkBasket, true).equals("true");

							if (bCallProcessAssignment) {
								// If we're here, then we found a flow from the pxFlow list that can be worked on.
								// Switch to it and get out
								newAssignPage.rename(assignmentPageName);
								// The first flow that qualifies wins; later flows are not
								// examined.
								break;
							}
						}
					}
				}
			}
		}
	}

	// The cover is searched only when nothing qualified earlier and keepWorkingOnSameCover is set.
	if (bCallProcessAssignment == false && pyNextAssignmentCover) {
		// look in the pxCoverInsKey property of the step page for assignments of the cover
		String pxCoverInsKey = myStepPage.getString("pxCoverInsKey");

		if (pxCoverInsKey.length() > 0) {
			// Get cover page
			coverPage = tools.findPageByHandle(pxCoverInsKey);
			// The clipboard is tried before the database, which avoids a second open of a cover
			// already in memory.
			if (coverPage == null) {
				try {
					coverPage = tools.getDatabase().open(pxCoverInsKey, true);
				}
				catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
					oLog.error(e);
				}
			}
			if (coverPage != null) {
				// Examine .pxFlow property of the cover and get the first nonSystemType
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty pxFlow = coverPage.getProperty(".pxFlow");
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty nextFlow;
				for (java.util.Iterator flows = pxFlow.iterator(); flows.hasNext();) {
					nextFlow = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)flows.next();
					com.lanritec.belvarex.pub.clipboard.ClipboardPage nextFlowPage = nextFlow.getPageValue();
					String flowName = nextFlowPage.getString(".pxSubscript");
					bSystemFlow = nextFlowPage.getProperty(".pxSystemFlow").toBoolean();
					// only take .pxAssignCanPerform when it is set
					if(!nextFlowPage.getProperty(".pxAssignCanPerform").isEmpty()){
						bAssignCanPerform = nextFlowPage.getBoolean(".pxAssignCanPerform");
					}
					// Unlike the step page search, no flow names are excluded here apart from
					// OverallSLA.
					if (bSystemFlow == false && !flowName.equals("OverallSLA") && bAssignCanPerform){
						//Get the assignment page out
						String assignKey = nextFlowPage.getString("pxAssignmentKey");
						if (assignKey.length() > 0 && !assignKey.equals(assignToSkip)) {
							try {
								newAssignPage = tools.getDatabase().open(assignKey, true);
							} catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
								oLog.error(e);
							}
							if (newAssignPage != null) {

								bCallProcessAssignment =
								  obtainValueSite3(tools, newAssignPage, "PerformCriteria", pyNextAssignmentWorkBasket, true).equals("true");

								if (bCallProcessAssignment) {
									// If we're here, then we found a flow from the pxFlow list that can be worked on.
									// Switch to it and get out
									newAssignPage.rename(assignmentPageName);
									break;
								}
							}
						}
					}
				} // end for each cover flow
			} // end coverPage exists
		} // end pxCoverInsKey filled in
	} // end pyNextAssignmentCover

// end Java code block
    return(bCallProcessAssignment);

   } // static

  private static final String[] pzMetadataString = {"pzDetermineBackToBackAssignment","RULE-UTILITY-FUNCTION FLOWUTILITIES PZDETERMINEBACKTOBACKASSIGNMENT #20180713T133139.125 GMT","08-01-01","20180713T133139.125 GMT","Pega-ProcessEngine","Final"};

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ pzMetadataString[4], pzMetadataString[2] };
  }

  // Each obtainValueSite method owns one linkage cell, 0, 2, 3 or 4, and binds ObtainValue lazily
  // on its first call. A link failure is cached, so every later call throws the same error.
  private static String obtainValueSite0(PublicAPI tools, ClipboardPage page, String criteriaName, String workBasket, boolean flag) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact declared types, (PublicAPI, ClipboardPage, String, String,
      // boolean) returning String, or it throws WrongMethodTypeException.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, page, criteriaName, workBasket, flag);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  // Cell 1 holds the shared bootstrap handle for all four sites; a lookup failure is stored as a
  // LinkageError.
  private static java.lang.invoke.MethodHandle linkFunctionHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType() {
    java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType obtainValueType() {
    java.lang.Class<?>[] parameters = {PublicAPI.class, ClipboardPage.class, String.class, String.class, boolean.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String obtainValueSite1(PublicAPI tools, ClipboardPage page, String criteriaName, String workBasket, boolean flag) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, page, criteriaName, workBasket, flag);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static String obtainValueSite2(PublicAPI tools, ClipboardPage page, String criteriaName, String workBasket, boolean flag) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, page, criteriaName, workBasket, flag);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static String obtainValueSite3(PublicAPI tools, ClipboardPage page, String criteriaName, String workBasket, boolean flag) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, page, criteriaName, workBasket, flag);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static final class Linkage {
    /**
     * There are five cells: cell 1 for the bootstrap and cells 0, 2, 3 and 4 for the call sites.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first value stored, so racing threads all end up with the same
      // linkage even if each builds one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object callSite = bootstrap.invokeWithArguments(arguments);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A CallSite whose type differs from the requested MethodType, arguments[2], is rejected
        // before it is cached.
        if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error errorCallSite) {
        throw errorCallSite;
      } catch (Throwable throwableCallSite) {
        // Checked throwables are wrapped so the caller sees only a LinkageError.
        throw new BootstrapMethodError(throwableCallSite);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is kept so the reflective failure stays visible in the stack trace.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // This rethrows any throwable unchecked; the declared return type only lets callers write
      // "throw".
      throw (T)thrown;
    }
  }
}
