/*
 * Prepares the list (column) fields of a report before the shared field resolution in the base
 * class. Summary reports that do not show the summary on the report are left untouched. Otherwise
 * the fields are optionally sorted, .pzInsKey is dropped for classes mapped to an external table
 * that has no column for it, and fields with sort order 99999 are allowed to use secure
 * properties. Direct references to a subreport become subqueries.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListResolver extends AbstractFieldResolver implements Resolver {

  private static final String VERSION = ModuleVersion.register("$Id: ListResolver.java 161649 2015-11-04 14:37:55Z DevUser $"); //$NON-NLS-1$
  static final LogHelper oLog = new LogHelper(ListResolver.class);
  

  @Override
  public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
    // Returns before sorting, removal or resolution, so the list fields of such a summary report
    // stay exactly as given.
    if (content.getBasicInfo().isSummary() && !content.getBasicInfo().isSummaryOnReport()) {
      return;
    }

    // Sorting comes before the other steps, so resolution sees the fields in sorted order.
    if (content.getBasicInfo().isSortFields()) {
      sortListfields(content);
    }
    
    removeInsKeyField(content, thread);
    resolveSecureProperty(content.getListFields());
    resolveFields(content.getListFields(), content, thread);
  }

  /* 
   * sorts the list fields by sort order, then by sort type
   */
  private void sortListfields(ReportContent content){
    // Sorts in place by ascending sort order, with ties broken by comparing sort types; for
    // example, orders 2, 1, 1 give the two order-1 fields first, ranked by sort type.
    Collections.sort(content.getListFields(), new Comparator<ListField>() {

      @Override
      public int compare(ListField f1, ListField f2) {
        int v1 = f1.getSortOrder();
        int v2 = f2.getSortOrder();
        
        return v1 < v2 ? -1
            : v1 == v2 ? f1.getSortType().compareTo(f2.getSortType()) : 1;
      }
    });
  }
  
  /* 
   * if it is a batch report on concrete class for external table and the listfield (pzInsKey) is not mapped
   * in the external tableset, it needs to be removed from the report content
   */
  private void removeInsKeyField(ReportContent content, PRThread thread) {
    // Only a class mapped to an external table is checked; for any other class, or when no
    // definition is found, the list stays unchanged.
    String className = content.getBasicInfo().getClassName();
    ClassDefinition classDef = thread.getDatabase().getClassDef(className);
    
    try{
      if(classDef != null && classDef.isMappedToExternalTable()){
        // Removal goes through the iterator so the list can be changed while it is being walked.
        for (Iterator<ListField> iterator = content.getListFields().iterator(); iterator.hasNext();){
          ListField f = iterator.next();
          // The field is removed only when it is .pzInsKey and the database has no column for that
          // property on the report class.
          if(f.getName().equals(".pzInsKey") && thread.getDatabase().getColumnForProperty(className, f.getName()) == null){ //$NON-NLS-1$
            iterator.remove();
          }
        }
      }
    }
      catch ( DatabaseException ex){
        // The checked database failure is wrapped in the unchecked resolve exception.
        throw new UnexpectedResolveReportException(ex);
      }
      }

  private void resolveSecureProperty(List<ListField> listFields) {
	  for(ListField field:listFields) {
		  // A field with sort order 99999 is exempted from the secure-property check that
		  // LinkResolver applies to linked list fields.
		  if(field.getSortOrder() == 99999) {
			  field.setAllowSecureProperty(true);
		  }
	  }
	
  }

  @Override
  protected void handleSubReportDirectReference(ProjectionField field, PRThread thread, ReportContent content){
    // Fields that reference a subreport directly are flagged to be built as subqueries.
    field.setSubQuery(true);
  }

  @Override
  protected String getHashSuffix() {
    return "L"; //$NON-NLS-1$
  }

  @Override
  public String getName() {
    return "ListField";
  }
}
