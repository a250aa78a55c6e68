/*
 * Starts the engine, borrows the APP requestor of the default shared tenant, and takes its
 * STANDARD thread as the current thread. It then sets Price and Quantity on a Data-Order page and
 * forward chains with the thread's initial executable, printing Total after each chain. The two
 * printed lines and the exit code 0 from System.exit are what DeclareExpressionChainTest checks.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Starts the engine and, on the APP requestor's thread, sets the price and the quantity on a page
 * of Data-Order and forward chains the thread's changes, as an activity does after each step;
 * prints the total that the class's declare expression computes, then does the same after a
 * change of the quantity.
 */
public class DeclareExpressionChain
{
  public static void main(String[] args) throws Exception
  {
    BelvaRex.getEngine().startEngine();
    IPRThread thread = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor(
        new RequestDescriptor(PRRequestor.RequestorType.APP, TenantIdentifier.oDefaultShared))).getOrCreateThread("STANDARD");
    // The thread is put into ThreadContainer before the page is created and chained.
    ThreadContainer.put(thread);
    IExecutable executable = PREngineProvider.getSession().getInitialExecutable(thread);
    ClipboardPage order = thread.createPage("Data-Order", "Order");
    order.putString("Price", "2.5");
    order.putString("Quantity", "4");
    // The chain computes Total from the two changed sources: 2.5 × 4 = 10.0.
    thread.getInfEngUtils().forwardChain(executable);
    System.out.println("Total " + order.getString("Total"));
    order.putString("Quantity", "6");
    // Only Quantity changed, and chaining again gives 2.5 × 6 = 15.0.
    thread.getInfEngUtils().forwardChain(executable);
    System.out.println("Total " + order.getString("Total"));
    // The exit ends the JVM with code 0 once both totals are printed.
    System.exit(0);
  }
}
