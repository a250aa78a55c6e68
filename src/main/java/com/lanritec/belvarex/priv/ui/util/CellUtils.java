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

public class CellUtils {
	public static final String VERSION = ModuleVersion.register("$Id: CellUtils.java 0 2019-10-10 14:59:51Z - $");

	private static final LogHelper oLog = new LogHelper(CellUtils.class);

	/**
	 * This function extracts the property class of a given property (example:
	 * .Products(1).Products1(1).Price)
	 *
	 * Assumptions - Reference property for this property is given as input
	 * parameter "refPropName" - "pzPLPropClass" holds the property class for
	 * the WHOLE page list (not only the column being generated) - "pzPLPropName"
	 * holds the name of that page list
	 *
	 * Logic: 1) If parent section is inside a repeating layout group, inherit
	 * the page list class of that group 2) Get property class from section 3)
	 * If property name does not have separators, do not drill down (fetch data
	 * class from the section)
	 *
	 */
	public static String getPropertyClass(ClipboardProperty cp_thisCell) {
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		return getPropertyClass(tools, cp_thisCell);
	}

	/**
	 * Overloaded method to reuse value of "tools" object
	 */
	public static String getPropertyClass(PublicAPI tools, ClipboardProperty cp_thisCell) {
		ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
		ClipboardProperty pcList = null;
		String propClassName = null, propertyName = null, pageListName = "";
		boolean bPropNameFound = false;
		boolean isDynamicLayoutGroup = false;

		propertyName = tools.getParamValue("refPropName");
		if ((propertyName == null) || ("".equals(propertyName))) {
			propertyName = pg_thisCell.getString("pyValue");
		}

		// Get prop class of the list this property belongs to
		propClassName = tools.getParamValue("pzPLPropClass");

		pageListName = tools.getParamValue("pzPLPropName");

		// Check if a reference property name is given (example:
		// .Products(1).Products1(1).Price)
		if (!propertyName.equals("")) {

			// lastIndexOf, so for ".Products(1).Products1(1).Price" the associated page is
			// ".Products(1).Products1(1)"; a dot only at index 0, as in ".Price", gives 0 and
			// skips all drill-down.
			int dotIndex = propertyName.lastIndexOf(".");

			String assocPageName = null;
			String fullAssocPageName = null;

			// Trace up until the Rule-HTML-Section class is found
			ClipboardPage propSectionPage = cp_thisCell.getParentPage();

			while ((propSectionPage != null)
					&& !"Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass"))
					&& !"Rule-HTML-Harness"
							.equals(propSectionPage.getString("pxObjClass"))) {
				// Sub-section inside a repeating layout group: use the group's page list class
				if (propSectionPage.getString("pyType").equals("SUB_SECTION")) {
					// Climb exactly four parent pages from the sub-section to reach the layout
					// that would own a repeating group; stopping early on a null parent leaves
					// cpParentLayoutPg null and the group check is skipped.
					int i = 4;
					ClipboardPage cpParentLayoutPg = propSectionPage;
					while ((cpParentLayoutPg != null) && (i > 0)) {
						cpParentLayoutPg = cpParentLayoutPg.getParentPage();
						--i;
					}
					if (cpParentLayoutPg != null) {
						if (cpParentLayoutPg.getString("pyIsRepeatLayoutGroup").equals("true")) {
							isDynamicLayoutGroup = true;
							// Only three parents up is read for the class, one fewer than the four
							// used for the flag; the break ends the search, so propSectionPage
							// stays at this sub-section page and not at the section.
							propClassName = propSectionPage.getParentPage().getParentPage().getParentPage()
									.getString("pyPageListPropertyClass");
							break;
						}
					}
				}

				propSectionPage = propSectionPage.getParentPage();
			}

			// If the name has separators, try to look up the property class
			if (dotIndex > 0) {
				// Property inside a page list: the associated page name is prefixed with the page list name
				if (!("".equals(pageListName)) && (propClassName != null) && !("".equals(propClassName))
						&& (propertyName.startsWith(".")) && (propertyName.indexOf("(") > 0)) {
					// This branch needs a page list name, a known list class, a leading dot and an
					// index; both the list-prefixed name with indices and the one with them
					// stripped are tried as matches.
					assocPageName = propertyName.substring(0, dotIndex);
					fullAssocPageName = assocPageName;
					StringWriter sbFullAssocPageName = new StringWriter();

					sbFullAssocPageName.append(pageListName).append(fullAssocPageName);
					// Also, get pagelist associated with propertyName
					fullAssocPageName = sbFullAssocPageName.toString();

					StringWriter sb = new StringWriter();

					sb.append(pageListName);
					// Strip out page instances '(' and ')'
					int firstIndex = assocPageName.indexOf("(");
					int nextIndex = assocPageName.indexOf(")");
					// Each "(n)" becomes "()", so ".Products(1).Products1(1)" turns into
					// ".Products().Products1()", the form that is matched against
					// pyPagesAndClassesPage; text after the last ")" is added afterwards.
					while ((firstIndex >= 0) && (nextIndex >= 0)) {
						sb.append(assocPageName.substring(0, firstIndex)).append("()");
						assocPageName = assocPageName.substring(nextIndex + 1);
						firstIndex = assocPageName.indexOf("(");
						nextIndex = assocPageName.indexOf(")");
					}

					assocPageName = sb.append(assocPageName).toString();

					// Lookup the class of the associated page in .pyPagesAndClasses
					if (propSectionPage != null) {
						pcList = propSectionPage.getProperty(".pyPagesAndClasses");
					}
					if (pcList != null) {
						Iterator pcIter = pcList.iterator();
						while (pcIter.hasNext()) {
							ClipboardProperty cp_page = (ClipboardProperty) pcIter.next();
							ClipboardPage pc = cp_page.getPageValue();
							String pcName = pc.getString("pyPagesAndClassesPage");
							// Either the normalized or the indexed name may match; the first match
							// wins, and its page becomes propSectionPage for the default step
							// below.
							if (pcName.equals(assocPageName) || pcName.equals(fullAssocPageName)) {
								propSectionPage = pc;
								propClassName = propSectionPage.getString("pyPagesAndClassesClass");
								break;
							}							
						}
					}
				}
				// Otherwise, lookup property class via associated page name (everything
				// before the last segment of the property path)
				else {
					assocPageName = propertyName.substring(0, dotIndex);
					fullAssocPageName = assocPageName;
					StringWriter sb = new StringWriter();

					int firstIndex = assocPageName.indexOf("(");
					int nextIndex = assocPageName.indexOf(")");
					while ((firstIndex >= 0) && (nextIndex >= 0)) {
						sb.append(assocPageName.substring(0, firstIndex)).append("()");
						assocPageName = assocPageName.substring(nextIndex + 1);
						firstIndex = assocPageName.indexOf("(");
						nextIndex = assocPageName.indexOf(")");
					}

					assocPageName = sb.append(assocPageName).toString();

					// Lookup the class of the associated page in .pyPagesAndClasses
					if (propSectionPage != null) {
						pcList = propSectionPage.getProperty(".pyPagesAndClasses");
					}
					if (pcList != null) {
						Iterator pcIter = pcList.iterator();
						while (pcIter.hasNext()) {
							ClipboardProperty cp_page = (ClipboardProperty) pcIter.next();
							ClipboardPage pc = cp_page.getPageValue();
							String pcName = pc.getString("pyPagesAndClassesPage");
							if (pcName.equals(assocPageName) || pcName.equals(fullAssocPageName)) {
								propSectionPage = pc;
								propClassName = propSectionPage.getString("pyPagesAndClassesClass");
								bPropNameFound = true;
								break;
							}
						}
					}

					// If the prop class was not directly lookup up, drill down path
					if (!bPropNameFound) {
						// As long as the property references are fully qualified (example:
						// .Products(1).Products1(1).Price)
						if (propertyName.startsWith(".")) {

							// A leading dot gives an empty first element, so ".A.B.Price" splits
							// into "", "A", "B", "Price"; the final segment is the property itself
							// and is not resolved, hence the bound of length minus one.
							String[] propPages = propertyName.split("[.]");
							int propPagesLen = propPages.length;

							String parentPropClass = null;

							for (int i = 0; i < (propPagesLen - 1); i++) {
								// Only before the first segment is the class seeded from the
								// section, so the dictionary lookup always has a starting class.
								if ((i == 0) && (propSectionPage != null)
										&& ((propClassName == null) || propClassName.equals(""))) {
									propClassName = propSectionPage.getString("pyClassName");
								}

								if (!propPages[i].equals("")) {
									propClassName = tools.getDictionary().fromDefinition(propClassName, propPages[i],
											"pyPageClass");
									// A failed dictionary lookup falls back to the gateway class
									// of the previous segment; for a linked property, messages on
									// the cell report a writable cell or a read-only condition
									// unless ignoreLinkedPropVal is "true".
									if ((propClassName == null) || (propClassName.length() == 0)) {
										String gwClass = tools.getDictionary().getGatewayClass(parentPropClass,
												propPages[i]);
										if ((gwClass != null) && (gwClass.length() > 0)) {
											String isReadOnlyThisCell = pg_thisCell
													.getStringIfPresent("pyReadOnly");

											if ((isReadOnlyThisCell != null)
													&& !("true".equalsIgnoreCase(
															tools.getParamValue("ignoreLinkedPropVal")))) {
												if ("false".equalsIgnoreCase(isReadOnlyThisCell)) {
													pg_thisCell.addMessage("pyLinkedPropertyOnlyReadOnlyCells\t"
															+ propertyName);
												} else if ("true".equalsIgnoreCase(isReadOnlyThisCell)) {
													ClipboardProperty pg_thisCell_pyUserData = pg_thisCell
															.getIfPresent("pyUserData");
													if (pg_thisCell_pyUserData != null) {
														String readOnlycondition = pg_thisCell_pyUserData.getPageValue()
																.getStringIfPresent("pyReadOnlyCondition");
														if ((readOnlycondition != null)
																&& (readOnlycondition.length() > 0)) {
															pg_thisCell.addMessage(
																	"pyLinkedPropertyNoReadOnlyCondition\t"
																			+ propertyName);
														}
													}
												}
											}
											propClassName = gwClass;
										}
									}
								}
								// Each resolved class becomes the parent for the next segment,
								// even when it is null or empty.
								parentPropClass = propClassName;
							}
						}
					}
				}
			} // ---end if (dotIndex > 0)

			// Default to the class of the section (or associated page) found above
			if (propSectionPage != null) {
				// In a repeating layout group the class taken from the group is kept, even if
				// empty, and is not replaced by the section class.
				if (!isDynamicLayoutGroup) {
					// If propClassName unknown at this point, default to the section's primary page
					if ((propClassName == null) || (propClassName.equals(""))) {
						propClassName = propSectionPage.getString("pyClassName");
					}
				}
			}
		} // ---end if(!propertyName.equals(""))

		// Attempt to extract property class for Section within a Grid
		String pyFormat = pg_thisCell.getString("pyFormat");
		if (pyFormat.equalsIgnoreCase("pxIcon") || pyFormat.equalsIgnoreCase("pxButton")
				|| pyFormat.equalsIgnoreCase("pxLink")) {
			try {
				boolean isInsideGrid = false;
				boolean bFromGrid = false;

				// Walk up five parent properties from the cell to reach its table; any missing
				// level throws and is logged by the catch below, and the class found so far is
				// still returned.
				ClipboardProperty cp_pyCell = pg_thisCell.getParentProperty();
				ClipboardProperty cp_pyCells = cp_pyCell.getParentProperty();
				ClipboardProperty cp_pyRow = cp_pyCells.getParentProperty();
				ClipboardProperty cp_pyRows = cp_pyRow.getParentProperty();
				ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();

				// Header tables and unnamed tables are skipped, so header icons keep the class
				// computed above.
				if ((cp_pyTable.getName() != null) && (!"".equals(cp_pyTable.getName().trim()))
						&& !("pyHeaderTable".equalsIgnoreCase(cp_pyTable.getName()))
						&& (cp_pyTable.getParentProperty() != null)) {
					ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
					if (cp_pySectionBody == null) {
						return propClassName;
					}
					ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
					ClipboardProperty cp_parentSectionBody = cp_pySectionBody.getParentProperty();
					ClipboardPage currPage = pg_pySectionBody;
					String pageObjClass = currPage.getStringIfPresent("pxObjClass");
					String strSectionClass = "";
					while ((!"Rule-HTML-Section".equals(pageObjClass))
							&& (!"Rule-HTML-Harness".equals(pageObjClass))) {
						currPage = currPage.getParentPage();
						if (currPage == null) {
							break;
						}
						pageObjClass = currPage.getStringIfPresent("pxObjClass");
					}

					// If no section or harness ancestor is found, currPage is null here, which
					// throws and is caught below.
					strSectionClass = currPage.getString("pyClassName");

					String strPageListProperty = pg_pySectionBody.getString("pyPageListProperty");

					// A parent property of size 3 is read as a grid body; the third entry (index
					// 2) describes the repeat kind.
					if (!strPageListProperty.equals("") && cp_parentSectionBody.size() == 3) {
						isInsideGrid = true;
					}

					// Check if the section body's parent is a repeating grid or tree layout
					if ((cp_parentSectionBody.size() == 3)) {
						ClipboardPage secondPage = cp_parentSectionBody.getPageValue(2);
						String repeatDir = secondPage.getString("pyRepeatDirection");
						if (secondPage.getString("pyBodyType").equals("REPEATING")
								&& (repeatDir.equals("RepeatGrid") || repeatDir.equals("Tree")
										|| repeatDir.equals("TreeGrid"))) {
							bFromGrid = true;
						}
					}

					// Determine the parent section class for property class of dynamic layout
					// icon/buttons inside grids
					if (!isInsideGrid && bFromGrid) {
						propClassName = strSectionClass;
					}
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				oLog.error("Exception in pzGetPropertyClass: " + sw.toString());
			}
		}

		return propClassName;
	}

}
