/*
 * Writes the field-to-column mapping of a report onto a results page as numbered .pyMapping(n).
 * entries, along with pyMaxRecords and the prepared values. For summary reports, group fields are
 * numbered first and aggregate fields continue the same count. Other reports number their list
 * fields. For example, 2 group fields and 1 aggregate give the groups indices 1 and 2 and the
 * aggregate index 3. Each entry gets a column name, property name, class name and group name, and
 * some entries also get hashed-value flags.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class MappingsUpdater<T extends ReportContent>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Old mappings are cleared first, so entries from an earlier run with more fields do not
   * survive.
   */
  public void setMappingInResultsPage( ClipboardPage resultsPage, T content )
  {
    // clear old mappings
    resultsPage.getProperty( ".pyMapping" ).clearValue();
    setMaxRecordsInResultsPage( resultsPage, content );

    String baseClsPrefix = content.getBasicInfo().getBaseTablePrefix();
    // mapping index starts from 1
    int i = 1;
    // For summaries, the applies-to class is used when approximation is allowed; otherwise the
    // report's class name is used.
    if ( content.getBasicInfo().isSummary() )
    {
      String className;
      if ( content.getBasicInfo().isApproximationAllowed() )
      {
        className = content.getBasicInfo().getAppliesToClass();
      }
      else
      {
        className = content.getBasicInfo().getClassName();
      }

      for ( ProjectionField f : content.getGroupFields() )
      {
        updateMappingInResultsPageForGroupAndListFields( f, i, className, baseClsPrefix, resultsPage );
        i++;
      }

      // The index i continues on from the group fields, so aggregate entries never overwrite group
      // entries.
      for ( ProjectionField f : content.getAggregateFields() )
      {
        updateMappingInResultsPageForAggregationFields( f, i, className, resultsPage );
        i++;
      }
    }
    else
    {
      for ( ProjectionField f : content.getListFields() )
      {
        updateMappingInResultsPageForGroupAndListFields( f, i, content.getBasicInfo().getClassName(), baseClsPrefix, resultsPage );
        i++;
      }
    }

  }

  /**
   * An aggregate entry takes its column alias as the property name and the summary class name, and
   * always gets an empty group name.
   */
  private void updateMappingInResultsPageForAggregationFields( ProjectionField f, int i, String className, ClipboardPage resultsPage )
  {
    updateMappingInResultsPage( f, i, className, resultsPage );

    String mappingPrefix = buildMappingPrefix( i );

    updatePropertyName( resultsPage, mappingPrefix, f.getColumnAlias() );
    updateClassName( resultsPage, mappingPrefix, className );
    updateGroupName( resultsPage, mappingPrefix, "" );
  }

  private void updateMappingInResultsPageForGroupAndListFields( ProjectionField field,
                                                                int mappingIndex,
                                                                String baseClassName,
                                                                String baseClsPrefix,
                                                                ClipboardPage resultsPage )
  {
    updateMappingInResultsPage( field, mappingIndex, baseClassName, resultsPage );

    String mappingPrefix = buildMappingPrefix( mappingIndex );

    updatePropertyName( field, resultsPage, mappingPrefix );
    updateClassName( resultsPage, mappingPrefix, field.getClassName() );
    // The hashed-value properties are written only for hashed fields; other fields receive neither
    // property.
    if ( field.isHashedValue() )
    {
      resultsPage.putString( mappingPrefix + "pyUseHashedValue", "true" );
      resultsPage.putString( mappingPrefix + "pyHashedValue", field.getHashedValue() );
    }

    // Functions, ranks and fields carrying the base table prefix get an empty group name; all
    // other fields are grouped under their prefix.
    if ( field.isFunction() || field.isRank() || baseClsPrefix.equals( field.getPrefix() ) )
    {
      updateGroupName( resultsPage, mappingPrefix, "" );
    }
    else
    {
      updateMappingForGroupNameForOthers( resultsPage, field, mappingPrefix );
    }

  }

  private void updateMappingInResultsPage( ProjectionField field, int mappingIndex, String baseClassName, ClipboardPage resultsPage )
  {
    String mappingPrefix = buildMappingPrefix( mappingIndex );

    // This is rewritten for every field with the same class name within one call, so the page ends
    // up holding that class.
    resultsPage.putString( ".pyObjClass", baseClassName );
    resultsPage.putString( mappingPrefix + "pyColumnName", field.getName() );
    resultsPage.putString( mappingPrefix + "pyIsMetaData", "false" );
    resultsPage.putString( mappingPrefix + "pyDoNotIgnoreRelatedClassInGroup", "true" );
  }

  protected void updatePropertyName( ProjectionField field, ClipboardPage resultsPage, String mappingPrefix )
  {
    // The mapped alias wins when it is set; the plain property name is used only when the alias is
    // null.
    String propName = field.getMappedAlias() != null ? field.getMappedAlias() : field.getPropertyName();
    updatePropertyName( resultsPage, mappingPrefix, propName );
  }

  protected void updateMappingForGroupNameForOthers( ClipboardPage resultsPage, ProjectionField field, String mappingPrefix )
  {
    // Subreport fields are grouped under their mapped prefix, and all other fields under their own
    // prefix.
    String groupName = (field.getReferenceType() == ReferenceType.SUBREPORT) ? field.getMappedPrefix() : field.getPrefix();
    updateGroupName( resultsPage, mappingPrefix, groupName );
  }

  /**
   * The prepared values list is emptied, then each resolved value is appended in the order the
   * map's values are returned.
   */
  public void setPreparedValuesInResultsPage( ClipboardPage resultsPage, ReportContent content )
  {
    ClipboardProperty preparedValues = resultsPage.getProperty( ".pyPreparedValues" );
    preparedValues.clearValue();

    for ( Value val : content.getPreparedValues().values() )
    {
      preparedValues.add( val.getResolvedValue() );
    }
  }

  protected void setMaxRecordsInResultsPage( ClipboardPage resultsPage, T content )
  {
    long maxRecords = resolveMaxRecords( content );
    resultsPage.putString( "pyMaxRecords", String.valueOf( maxRecords ) );
  }

  private long resolveMaxRecords( T content )
  {
    // When slicing info is present, the limit is always 0, whatever maxRecords holds.
    if ( content.getSlicingInfo().isPresent() )
    {
      return 0;
    }
    else
    {
      long maxRecords = content.getBasicInfo().getMaxRecords();

      // A value of -1 gives 0 when paging is on and the page index is above 0, and 500 in every
      // other case. For example, -1 with paging at index 2 gives 0, and -1 with paging off gives
      // 500; any other value is used as is.
      if ( maxRecords == -1)
      {
        boolean returnOnlyFirstPage = content.getPagingInfo().isEnabled() && content.getPagingInfo().getIndex() > 0;
        return returnOnlyFirstPage ? 0 : 500;
      }
      else
      {
        return maxRecords;
      }

    }
  }

  protected void updateGroupName( ClipboardPage resultsPage, String mappingPrefix, String groupName )
  {
    resultsPage.putString( mappingPrefix + "pyGroupName", groupName );
  }

  protected void updatePropertyName( ClipboardPage resultsPage, String mappingPrefix, String propName )
  {
    resultsPage.putString( mappingPrefix + "pyPropertyName", propName );
  }

  private void updateClassName( ClipboardPage resultsPage, String mappingPrefix, String className )
  {
    resultsPage.putString( mappingPrefix + "pyClassName", className );
  }

  private String buildMappingPrefix( int mappingIndex )
  {
    // For index 3 this yields ".pyMapping(3).", to which a property name such as pyColumnName is
    // appended.
    return ".pyMapping(" + mappingIndex + ").";
  }
}
