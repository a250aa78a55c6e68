/*
 * Builds the tree-grid component on the shared table assembly. The constructor takes the assembler
 * from the generation page and narrows the layout page to its grid layout. doAssembly collects the
 * template code that the base class generates into a string. The two overrides supply the
 * component type and the hierarchy metadata.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.grid.AbstractTableAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * The tree grid (pxTreeGrid): a table whose rows form a hierarchy. Its columns and data cells
 * are those of any table layout; its hierarchy column (the HIERARCHY cell) adds the hierarchy's
 * settings to the grid's metadata: the navigation rule that gives each row's children, where
 * they come from, their class, the node icon, and whether the root is always expanded.
 */
public class HierarchyTreeGridAssembly extends AbstractTableAssembly implements IUIComponentAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: HierarchyTreeGridAssembly.java $");

  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

  private static final String HIERARCHY_METADATA = "treeGridHierarchy";

  /**
   * Only these hierarchy properties are copied into the metadata, each only when non-empty, quoted
   * and under its own name.
   */
  private static final String[] HIERARCHY_SETTINGS = { "pyMenuRuleNav", "pySourceType", "pyPageClassProperty", "pyRDAppliesTo", "pyIcon", "pyAlwaysExpandRoot" };

  /**
   * @param sectionPage the section being assembled
   * @param layoutPage the section's layout page holding the tree grid's layout
   * @param args not used by the tree grid (callers pass null)
   */
  public HierarchyTreeGridAssembly(ClipboardPage sectionPage, ClipboardPage layoutPage, ClipboardPage pyGenJava, HashStringMap args)
  {
    // The assembler is the instance stored on the generation page under pyFUAInstance; the cast
    // throws if anything else is stored there.
    super((AssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance"), pyGenJava, gridLayoutOf(layoutPage));
  }

  /**
   * @return the code that renders the tree grid (the call of its generated method)
   */
  @Override
  public String doAssembly()
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + gridLayout.getReference());
    StringBuffer code = new StringBuffer();
    generateTemplateCode(code);
    return code.toString();
  }

  @Override
  protected String getComponentType()
  {
    return "pxTreeGrid";
  }

  @Override
  protected void addTableSpecificMetadata()
  {
    // Only the cells of row 2 are searched, and the match on HIERARCHY is case-sensitive. Only the
    // first HIERARCHY cell counts, because the return below stops the loop after it.
    for (ClipboardPage cell : rowCells(2))
    {
      if (!"HIERARCHY".equals(cell.getString("pyType")))
        continue;
      // The hierarchy settings live on an embedded page of the cell.
      ClipboardPage hierarchy = cell.getProperty("pyHierarchyProps").getPageValue();
      assembler.getUIAssembly().emitNewMetadataInstance(HIERARCHY_METADATA);
      for (String setting : HIERARCHY_SETTINGS)
      {
        String value = hierarchy.getStringIfPresent(setting);
        if (value != null && value.length() > 0)
          assembler.getUIAssembly().emitMetadataAsRaw(setting, StringUtils.quote(value), HIERARCHY_METADATA);
      }
      // The filled instance is embedded into the grid's metadata page under the name
      // pyHierarchyProps.
      assembler.getUIAssembly().emitEmbedMetadata("pyHierarchyProps", HIERARCHY_METADATA, METADATA_PAGE);
      return;
    }
    // Reached only when no HIERARCHY cell is found: a warning is logged and the grid metadata
    // carries no hierarchy.
    oLog.warn("Tree grid " + gridLayout.getReference() + " has no hierarchy column");
  }
}
