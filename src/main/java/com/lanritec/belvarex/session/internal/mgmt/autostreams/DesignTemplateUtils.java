/*
 * Hands out a lazily made design template editing helper and implements every model operation of
 * IDesignTemplateUtils by throwing UnsupportedOperationException. The exception comes from
 * notJoined, which names the method called. Only getDesignTemplateEditing returns a usable object,
 * and that object's own methods throw the same way.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IDesignTemplateEditing;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Design template helpers of one Executable (Executable.getDesignTemplateUtils). It hands out the
 * design template editing helper; the model operations (merging, regions, conversion to a
 * templated section) have no caller in the build and are not joined.
 */
public class DesignTemplateUtils implements IDesignTemplateUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Made on the first call to getDesignTemplateEditing and reused by every later call on this
   * instance.
   */
  private IDesignTemplateEditing mEditing;

  @Override
  public IDesignTemplateEditing getDesignTemplateEditing()
  {
    // Each DesignTemplateUtils instance keeps its own editing helper rather than sharing one
    // across instances.
    if (mEditing == null)
    {
      mEditing = new DesignTemplateEditing();
    }
    return mEditing;
  }

  @Override
  public void mergeModels(ClipboardPage target, ClipboardPage fromPage)
  {
    // All the model operations below fail the same way, with a message naming the operation, so a
    // caller can tell from the stack which one was reached.
    throw notJoined("mergeModels");
  }

  @Override
  public void mergeModels(PublicAPI p1, ClipboardPage target, ClipboardPage fromPage)
  {
    throw notJoined("mergeModels");
  }

  @Override
  public void convertRegionToSectionModel(ClipboardPage section, ClipboardPage region)
  {
    throw notJoined("convertRegionToSectionModel");
  }

  @Override
  public void convertRegionToSectionModel(PublicAPI p1, ClipboardPage section, ClipboardPage region)
  {
    throw notJoined("convertRegionToSectionModel");
  }

  @Override
  public void buildRegions(ClipboardPage sectionModel)
  {
    throw notJoined("buildRegions");
  }

  @Override
  public void buildRegions(PublicAPI thread, ClipboardPage sectionModel)
  {
    throw notJoined("buildRegions");
  }

  @Override
  public void changeDesignTemplateRegions(PublicAPI thread, ClipboardPage targetModel, ClipboardPage sourceModel)
  {
    throw notJoined("changeDesignTemplateRegions");
  }

  @Override
  public void moveCellToRegion(PublicAPI thread, ClipboardPage cellModel, ClipboardPage regionModel)
  {
    throw notJoined("moveCellToRegion");
  }

  @Override
  public boolean isCellPresentInSection(ClipboardPage sectionModel, String cellName)
  {
    throw notJoined("isCellPresentInSection");
  }

  @Override
  public boolean convertToTemplatedSection(ClipboardPage sectionModel)
  {
    throw notJoined("convertToTemplatedSection");
  }

  @Override
  public boolean canConvertToTemplatedSection(ClipboardPage sectionModel)
  {
    throw notJoined("canConvertToTemplatedSection");
  }

  /**
   * Returns the exception instead of throwing it, so call sites write "throw notJoined(...)"; the
   * compiler then accepts the methods that return a boolean without a return statement.
   */
  private static UnsupportedOperationException notJoined(String aMethod)
  {
    return new UnsupportedOperationException("DesignTemplateUtils." + aMethod + " is not part of this build");
  }
}
