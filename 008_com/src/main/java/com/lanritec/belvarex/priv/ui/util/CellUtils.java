/*
 * Works out the class name that a section cell's property resolves against. The one-argument
 * overload fetches PublicAPI from the current thread and delegates to the two-argument form, which
 * reads its inputs from request parameters and the cell page. It climbs to the enclosing section
 * or harness, switches to the page-list class inside a repeating layout group, then resolves any
 * page prefix through the pages-and-classes list or the data dictionary. A last pass for icon,
 * button and link cells may replace the result with the section's own class when the cell sits in
 * a repeating grid or tree.
 */
package com.lanritec.belvarex.priv.ui.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * Helper methods for section cells.
 *
 */

public class CellUtils
{

  /**
   * Registers the version keyword string with ModuleVersion at class initialization; the logger
   * below is used only by the catch block in getPropertyClass.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(CellUtils.class);

  public CellUtils()
  {
  }

  /**
   * This method finds the class qualified name of a property to which <param>
   * cp_thisCell <param> would be linked to
   *
   * @param cp_thisCell
   *            -- The Cell (Dynamic Layout cell, Grid Cell, etc) Clipboard
   *            Property
   * @return class qualified name of a property to which cp_thisCell would be
   *         linked to
   */

  public static String getPropertyClass(ClipboardProperty cp_thisCell)
  {
    // Needs a thread context for the calling thread, since the PublicAPI comes from
    // ThreadContainer rather than from the caller.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    return getPropertyClass(tools, cp_thisCell);
  }

  public static String getPropertyClass(PublicAPI tools, ClipboardProperty cp_thisCell)
  {
    ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
    ClipboardProperty pcList = null;
    String propClassName = null;
    String propertyName = null;
    String pageListName = "";
    boolean bPropNameFound = false;
    boolean isDynamicLayoutGroup = false;
    propertyName = tools.getParamValue("refPropName");

    if (propertyName == null || "".equals(propertyName))
    {
      propertyName = pg_thisCell.getString("pyValue");
    }

    // Both parameters can pre-seed the result: propClassName is returned unchanged unless a later
    // step replaces it, and pageListName prefixes page names in the parenthesised branch.
    propClassName = tools.getParamValue("pzPLPropClass");
    pageListName = tools.getParamValue("pzPLPropName");

    if (!propertyName.equals(""))
    {
      int dotIndex = propertyName.lastIndexOf(".");

      String assocPageName = null;
      String fullAssocPageName = null;
      ClipboardPage cpParentLayoutPg;
      ClipboardPage propSectionPage;
      // Stops on the first Rule-HTML-Section or Rule-HTML-Harness page, leaving propSectionPage
      // there, or null if none exists, or on the sub-section page if the break below fires.
      for (propSectionPage = cp_thisCell.getParentPage(); propSectionPage != null
          && !"Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass"))
          && !"Rule-HTML-Harness".equals(propSectionPage.getString("pxObjClass")); propSectionPage = propSectionPage
          .getParentPage())
      {
        if (propSectionPage.getString("pyType").equals("SUB_SECTION"))
        {
          int i = 4; // number of levels to walk up to the layout holding the cell
          // The loop body is empty: it moves four parents up and yields null if the chain is
          // shorter, so the repeat-group test runs only when all four ancestors exist.
          for (cpParentLayoutPg = propSectionPage; cpParentLayoutPg != null && i > 0; cpParentLayoutPg = cpParentLayoutPg
              .getParentPage(), i--);
          if (cpParentLayoutPg != null)
          {
            if (cpParentLayoutPg.getString("pyIsRepeatLayoutGroup").equals("true"))
            {
              isDynamicLayoutGroup = true;
              // Reads the class three levels above the sub-section page, one below the layout
              // tested above; isDynamicLayoutGroup later keeps the section-class default from
              // overriding it.
              propClassName = propSectionPage.getParentPage().getParentPage().getParentPage()
                  .getString("pyPageListPropertyClass");
              break;
            }
          }
        }
      }

      // Needs a dot past index 0, so .Name or Name skips prefix resolution, while .Customer.Name
      // gives index 9 and the prefix .Customer.
      if (dotIndex > 0)
      {

		if(!("".equals(pageListName)) && (propClassName!=null && !"".equals(propClassName)) && propertyName.startsWith(".")
				&& (propertyName.indexOf("(")>0)){
			assocPageName = propertyName.substring(0, dotIndex);
			fullAssocPageName = assocPageName;
			StringBuilder fullBuilder = new StringBuilder();
			fullBuilder.append(pageListName);
			fullBuilder.append(fullAssocPageName);
			fullAssocPageName=fullBuilder.toString();
			
				StringBuilder builder = new StringBuilder();
				builder.append(pageListName);
				// Replaces each subscript with empty brackets so an entry matches regardless of
				// index: with pageListName P, .Orders(1).Lines(2) becomes P.Orders().Lines(),
				// while fullAssocPageName keeps P.Orders(1).Lines(2).
				while(true) {
			        int firstIndex = assocPageName.indexOf("(");
			        int nextIndex = assocPageName.indexOf(")");
			        if (firstIndex < 0 || nextIndex < 0) break;
			        builder.append(assocPageName.substring(0, firstIndex)).append("()");
			        assocPageName = assocPageName.substring(nextIndex + 1);
			    }
			    builder.append(assocPageName);
			    assocPageName = builder.toString(); 
				if (propSectionPage != null)
				{
					pcList = propSectionPage.getProperty(".pyPagesAndClasses");
				}
				if (pcList != null)
				{
					Iterator pcIter = pcList.iterator();
					while (pcIter.hasNext())
					{
						ClipboardProperty cp = (ClipboardProperty) pcIter.next();
						ClipboardPage pc = cp.getPageValue();
						String pcName = pc.getString("pyPagesAndClassesPage");

						if (pcName.equals(assocPageName)||pcName.equals(fullAssocPageName))
						{
							propSectionPage = pc;
							propClassName = propSectionPage.getString("pyPagesAndClassesClass");
							break;
						}
					}
				}
		}else{
			// Same prefix handling without pageListName: .Orders(3).Item.Price gives
			// .Orders(3).Item, matched as .Orders().Item or as written; only this branch sets
			// bPropNameFound and can fall back to the dictionary.
			assocPageName = propertyName.substring(0, dotIndex);
			fullAssocPageName = assocPageName;

			StringBuilder builder = new StringBuilder();
			while(true) {
				int firstIndex = assocPageName.indexOf("(");
				int nextIndex = assocPageName.indexOf(")");
				if (firstIndex < 0 || nextIndex < 0) break;
				builder.append(assocPageName.substring(0, firstIndex)).append("()");
				assocPageName = assocPageName.substring(nextIndex + 1);
			}
			builder.append(assocPageName);
			assocPageName = builder.toString(); 
			if (propSectionPage != null)
			{
				pcList = propSectionPage.getProperty(".pyPagesAndClasses");
			}
			if (pcList != null)
			{
				Iterator pcIter = pcList.iterator();
				while (pcIter.hasNext())
				{
					ClipboardProperty cp = (ClipboardProperty) pcIter.next();
					ClipboardPage pc = cp.getPageValue();
					String pcName = pc.getString("pyPagesAndClassesPage");
					if (pcName.equals(assocPageName)||pcName.equals(fullAssocPageName))
					{
						propSectionPage = pc;
						propClassName = propSectionPage.getString("pyPagesAndClassesClass");
						bPropNameFound = true;
						break;
					}
				}
			}

			if (!bPropNameFound && propertyName.startsWith("."))
			{
				// Splitting .Customer.Address.City gives an empty first element, then Customer,
				// Address, City; the loop stops before the last, so only Customer and Address are
				// resolved.
				String[] propPages = propertyName.split("[.]");
				int propPagesLen = propPages.length;
				String parentPropClass = null;

				for (int i = 0; i < propPagesLen - 1; i++)
				{
					// start from the class of the enclosing section
					if (i == 0 && propSectionPage != null)
					{
						if (propClassName == null || propClassName.equals(""))
						{
							propClassName = propSectionPage.getString("pyClassName");
						}
					}
					if (!propPages[i].equals(""))
					{
						// When fromDefinition gives nothing, propClassName is now empty, so the
						// gateway lookup uses parentPropClass, which still holds the previous
						// segment's class.
						propClassName = tools.getDictionary().fromDefinition(propClassName, propPages[i], "pyPageClass");
						if (propClassName == null || propClassName.length() == 0)
						{
							String gwClass = tools.getDictionary().getGatewayClass(parentPropClass, propPages[i]);
							if (gwClass != null && gwClass.length() > 0)
							{
								// linked/gateway properties are reported unless used in read-only cells
								// without a read-only condition
								String isReadOnlyThisCell = pg_thisCell.getStringIfPresent("pyReadOnly");
								// Messages are key, tab and property name; the gateway class is
								// used whether or not one is added.
								if (isReadOnlyThisCell != null && !"true".equalsIgnoreCase(tools.getParamValue("ignoreLinkedPropVal")))
								{
									if ("false".equalsIgnoreCase(isReadOnlyThisCell))
									{
										pg_thisCell.addMessage("pyLinkedPropertyOnlyReadOnlyCells\t" + propertyName);
									}
									else if ("true".equalsIgnoreCase(isReadOnlyThisCell))
									{
										ClipboardProperty pg_thisCell_pyUserData = pg_thisCell.getIfPresent("pyUserData");
										if (pg_thisCell_pyUserData != null)
										{
											String readOnlycondition = pg_thisCell_pyUserData.getPageValue().getStringIfPresent("pyReadOnlyCondition");
											if (readOnlycondition != null && readOnlycondition.length() > 0)
											{
												pg_thisCell.addMessage("pyLinkedPropertyNoReadOnlyCondition\t" + propertyName);
											}
										}
									}
								}

								propClassName = gwClass;
							}
						}
					}
					parentPropClass = propClassName;
				}
			}
		}
      }

      // propSectionPage may now be the section, the matched pages-and-classes entry or null.
      if (propSectionPage != null && !isDynamicLayoutGroup)
      {
        if (propClassName == null || propClassName.equals(""))
        {
          propClassName = propSectionPage.getString("pyClassName");
        }
      }
    }

    String pyFormat = pg_thisCell.getString("pyFormat");
    if (pyFormat.equalsIgnoreCase("pxIcon") || pyFormat.equalsIgnoreCase("pxButton") || pyFormat.equalsIgnoreCase("pxLink"))
    {
      try
      {
        boolean isInsideGrid = false;
        boolean bFromGrid = false;
        // A missing level in this four-step climb, or a null currPage after the section search
        // below, throws into the catch, leaving the class found above.
        ClipboardProperty cp_pyCell = pg_thisCell.getParentProperty();
        ClipboardProperty cp_pyRows = null;
        ClipboardProperty cp_pyRow = null;
        ClipboardProperty cp_pyCells = null;
        ClipboardProperty cp_pyTable = null;
        cp_pyCells = cp_pyCell.getParentProperty();
        cp_pyRow = cp_pyCells.getParentProperty();
        cp_pyRows = cp_pyRow.getParentProperty();
        cp_pyTable = cp_pyRows.getParentProperty();

        if (cp_pyTable.getName() != null && !"".equals(cp_pyTable.getName().trim()) && !"pyHeaderTable".equalsIgnoreCase(cp_pyTable.getName())
            && cp_pyTable.getParentProperty() != null)
        {
          ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
          if (cp_pySectionBody != null)
          {
            ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
            ClipboardProperty cp_parentSectionBody = cp_pySectionBody.getParentProperty();
            ClipboardPage currPage = pg_pySectionBody;
            String pageObjClass = currPage.getStringIfPresent("pxObjClass");
            String strSectionClass = "";

            while (!"Rule-HTML-Section".equals(pageObjClass) && !"Rule-HTML-Harness".equals(pageObjClass))
            {
              currPage = currPage.getParentPage();
              if (currPage == null)
              {
                break;
              }
              pageObjClass = currPage.getStringIfPresent("pxObjClass");
            }
            strSectionClass = currPage.getString("pyClassName");

            String strPageListProperty = pg_pySectionBody.getString("pyPageListProperty");
            if (!strPageListProperty.equals(""))
            {
              // A three-entry parent list counts as inside a grid only when the body also names a
              // page-list property.
              if (cp_parentSectionBody.size() == 3)
              {
                isInsideGrid = true;
              }
            }

            // check whether the enclosing body repeats as a grid or tree
            if (cp_parentSectionBody.size() == 3)
            {
              // Takes the entry at index 2 and treats REPEATING with RepeatGrid, Tree or TreeGrid
              // as a repeating grid or tree.
              ClipboardPage secondPage = cp_parentSectionBody.getPageValue(2);
              String repeatDir = secondPage.getString("pyRepeatDirection");
              String bodyType = secondPage.getString("pyBodyType");
              if (bodyType.equals("REPEATING") && (repeatDir.equals("RepeatGrid") || repeatDir.equals("Tree") || repeatDir.equals("TreeGrid")))
              {
                bFromGrid = true;
              }
            }

            // So the section class wins only for a repeating grid or tree whose body names no
            // page-list property.
            if (!isInsideGrid && bFromGrid)
            {
              propClassName = strSectionClass;
            }
          }
        }

      }
      catch (Exception e)
      {
        // The stack trace is logged as text and not rethrown, so this block never throws to the
        // caller.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        oLog.error("Exception in pzGetPropertyClass: " + sw.toString());
      }
    }
    return propClassName;
  }
}
