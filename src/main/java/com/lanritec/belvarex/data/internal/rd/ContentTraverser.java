package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class exposes the tree traversal methods used to extract fields
 * and references to fields in report definitions.
 * <p>
 * The traversal covers select list fields, rank fields, operand references in
 * filter expressions, join filters, parameters of functions and subreports.
 */
public class ContentTraverser
{
  /** * The VERSION constant is a version marker. */
  private static final String VERSION = ModuleVersion.register( "$Id: ContentTraverser.java 161649 2015-11-04 14:37:55Z JaneDoe $" );

  /**
   * Constructor - the constructor is private as instances are solely
   * to be retrieved using the singleton accessor method {@link #getInstance}
   */
  private ContentTraverser()
  {
  }

  /**
   * The getInstance method returns a reference to the singleton instance of this class.  Every
   * caller that retrieves an instance of this class, receives an identical reference to one and
   * only one instance.
   * @return the singleton instance of the ContentTraverser class.
   */
  public static ContentTraverser getInstance()
  {
    return ContentTraverserHolder.instance;
  }

  /**
   * The ContentTraverserHolder class is used to support the
   * lazy instance holder idiom.  The singleton instance
   * of this class is initialized on first use.
   */
  private static final class ContentTraverserHolder
  {
    /** The instance field holds the singleton instance of the containing class. */
    static final ContentTraverser instance = new ContentTraverser();
  }

  /**
   * Collects every field the report refers to, recursing into functions and subreports. The list
   * is not de-duplicated, so a field used in several places appears once per use, in the order
   * gathered here.
   */
  public List<Field> getFields( ReportContent content )
  {
    List<Field> fields = new ArrayList<>();

    addFieldReferences( content.getListFields(), fields );
    addFieldReferences( content.getGroupFields(), fields );
    addFieldReferences( content.getAggregateFields(), fields );

    // The rank field is included only when the report is ranked.
    if ( content.getBasicInfo().isRanked() )
    {
      addFieldReferences( Collections.singletonList( content.getRankInfo().getField() ), fields );
    }

    addFilterReferences( content.getFilterInfo(), fields );

    addJoinReferences( content.getJoins(), fields );

    addSubReportReferences( content, fields );

    return fields;
  }

  private void addFieldReferences( List<? extends Field> src, List<? super Field> dst )
  {
    for ( Field f : src )
    {
      // Reference types not listed here are dropped. FUNCTION is not added itself; its parameters
      // are walked in its place, so nested functions are flattened down to their leaf fields.
      switch ( f.getReferenceType() )
      {
        case KLASS:
        case ASSOCIATION:
        case INDEX:
        case STANDARD:
        case STREAM:
        case LINK:
          dst.add( f );
          break;

        case FUNCTION:
          addFieldReferences( f.getFunction().getParameters(), dst );
          break;
      }
    }
  }

  private void addFilterReferences( FilterInfo fInfo, List<? super Field> dst )
  {
    for ( Filter filter : fInfo.getFilters() )
    {
      // Both operands go through the same reference-type switch, so constant or unlisted operands
      // contribute nothing.
      addFieldReferences( Collections.singletonList( filter.getLeftOperand() ), dst );
      addFieldReferences( Collections.singletonList( filter.getRightOperand() ), dst );
    }
  }

  private void addJoinReferences( List<Join> joins, List<? super Field> dst )
  {
    for ( Join join : joins )
    {
      FilterInfo fInfo = join.getFilterInfo();
      addFilterReferences( fInfo, dst );
    }
  }

  private void addSubReportReferences( ReportContent content, List<? super Field> dst )
  {
    for ( SubReport sr : content.getSubreports() )
    {
      // Recurses through getFields, so subreports nested inside subreports are also covered, with
      // no limit on depth.
      List subFields = getFields( sr.getContent() );
      dst.addAll( subFields );
    }
  }


}
