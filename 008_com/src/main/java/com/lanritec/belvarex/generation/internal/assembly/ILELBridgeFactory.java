/*
 * Builds an ILELBridge for an AST unit. It creates an adapter through FUAManagerImpl and binds it
 * to the executable of the current thread. It then marks that executable as in the builder, pushes
 * a "Primary" page descriptor for the unit's own class and returns the adapter's bridge. The
 * executable is popped in the finally block whether creation succeeds or fails.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterCreationException;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;

public class ILELBridgeFactory implements LegacyAdapterFactory
{
  private static final String VERSION = "$Id:$";

  public ILELBridgeFactory()
  {
  }
  
  /**
   * Defaults isRuntime to true.
   */
  public ILELBridge create(ASTUnit compilationUnit) throws LegacyAdapterCreationException
  {
    return create(compilationUnit, true);
  }
  
  public ILELBridge create(ASTUnit compilationUnit, boolean isRuntime) throws LegacyAdapterCreationException
  {
    // Adapter creation and the cast of the thread context run before the try, so failures there
    // propagate as they are instead of being wrapped in LegacyAdapterCreationException.
    ASTToLegacyAdapter adapter = FUAManagerImpl.createILAdapter(compilationUnit, isRuntime);
    IPRThread thread = (IPRThread) ThreadContainer.get();
    IExecutable exec = null;
    try
    {
      exec = PREngineProvider.getSession().getExecutableInstance(thread);
      adapter.finishCtor(exec, compilationUnit.getSelfType().getClassName());
      exec.setInBuilder(true);
      PageDescriptor pd = (PageDescriptor) ((FUAManagerImpl)adapter.getManager()).createPageDescriptor( "Primary", compilationUnit.getSelfType().getClassName(), false, false);
      ((FUAManagerImpl)adapter.getManager()).pushStepPage( pd, false);      
      return adapter.getBridge();
    }
    catch (Exception e)
    {
      throw new LegacyAdapterCreationException("Failed to create legacy adaptor.", e);
    }
    finally
    {
      // exec stays null if getExecutableInstance threw, so pop runs only on an executable that was
      // actually obtained.
      if (exec != null)
      {
        exec.pop();
      }
    }
  }

}
