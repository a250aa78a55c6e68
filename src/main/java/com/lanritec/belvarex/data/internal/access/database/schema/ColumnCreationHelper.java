/*
 * Adds a column to a ddl dom for one property, choosing the column kind from the property's
 * one-character type code. prepareColumn maps the code to a designer, and the designer calls the
 * matching add method on the ColumnInfo's dom with its table, property name and required flag.
 * Sizes, precision, scale and the CLOB choice come from dictionary qualifiers on the class and
 * property, falling back to the constants below. The designers are inner classes, so they are only
 * created through a helper instance.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.DuplicateObjectException;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.UndefinedObjectException;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringUtils;

/*
 * Helper class for creating Column
 * It determines the Column based on property Type and other Column info
 */
public class ColumnCreationHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: ColumnCreationHelper.java 187201 2016-04-13 05:14:45Z JohnRoe $");
  
  /**
   * These are strings because they are passed as text to the dom add methods; they apply only when
   * the matching qualifier is blank.
   */
  private static final String DEFAULT_SCALE_SIZE = "9";
  private static final String DEFAULT_PRECISION_SIZE_DOUBLE = "18";
  private static final String DEFAULT_PRECISION_SIZE_DECIMAL = "18";
  private static final String DEFAULT_SIZE_STRING = "32";
  private static final String DEFAULT_SIZE_CLOB = "10000000";
  private static final String DEFAULT_SIZE_TIMEOFDAY = "6";
  private static final String DEFAULT_SIZE_TRUEFALSE = "5";
  private static final String DEFAULT_SIZE_DATE = "8";
  private static final String DEFAULT_SIZE_PASS_WORD = "70";
  
  /**
   * Names of the dictionary qualifiers read for each class and property; a blank value means the
   * default is used.
   */
  private static final String COLUMN_CLOB = "pyLargeColumn";
  private static final String COLUMN_SIZE = "pyColumnSize";
  private static final String COLUMN_PRECISION_PROPERTY = "pyColumnPrecision";
  private static final String COLUMN_SCALE_PROPERTY = "pyColumnScale";
  
  /**
   * Every platform gets "18" because the platform argument is not read;
   * defaultPrecisionForIntegerOrDecimal behaves the same way.
   */
  public static String defaultPrecisionForDouble(SchemaManager.DatabasePlatform aPlatform)
  { 
    return DEFAULT_PRECISION_SIZE_DOUBLE;
  }

  public static String defaultPrecisionForIntegerOrDecimal(SchemaManager.DatabasePlatform aPlatform)
  {
    return DEFAULT_PRECISION_SIZE_DECIMAL;
  }
  
  /**
   * Returns the pyColumnSize qualifier, or "10000000" when it is blank, but only for LUW and ZOS.
   * Every other platform gets null, which ColumnDesignerString passes on to addClobColumn. The
   * dictionary is read even when the result will be null.
   */
  public static String defaultClobSize(SchemaManager.DatabasePlatform aPlatform, ColumnInfo columnInfo)
  {
    Dictionary dictionary = DictionaryImpl.getDictionary();
    String size = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_SIZE);
    if (StringUtils.isBlank(size))
    {
      size = DEFAULT_SIZE_CLOB;
    }
    if (SchemaManager.DatabasePlatform.LUW == aPlatform || SchemaManager.DatabasePlatform.ZOS == aPlatform)
    {
      return size;
    }
    else
    {
      return null;
    }
  }
  
  public static String defaultScale()
  {
    return DEFAULT_SCALE_SIZE;
  }

  
  /**
   * The designer is chosen first, so an unknown type code throws BadInputException 30 before the
   * dom is touched. DuplicateObjectException and UndefinedObjectException from the dom are wrapped
   * in BadInputException with the original as cause.
   */
  public void prepareColumn(ColumnInfo columnInfo) throws BadInputException
  {
    ColumnDesigener designer;
    char propertyType = columnInfo.getPropInfo().getType();
    switch (propertyType)
    {
      case ' ':
      case 'H':
      case 'I':
      case 'T':
      case 'i':
      case 's':
      {
        // A positive max length becomes the varchar size, otherwise "32": max length 0 gives 32
        // and 120 gives 120. A pyLargeColumn of true still turns the column into a CLOB.
        String size = columnInfo.getPropInfo().getMaxLength() > 0 ? Integer.toString(columnInfo.getPropInfo().getMaxLength()) : DEFAULT_SIZE_STRING;
        designer = new ColumnDesignerString(size);
        break;
      }
      // Fixed size 5, whatever the property's max length.
      case 'B':
      case 'S':
      {
        designer = new ColumnDesignerString(DEFAULT_SIZE_TRUEFALSE);
        break;
      }
      case 'C':
      {
        designer = new ColumnDesignerString(DEFAULT_SIZE_TIMEOFDAY);
        break;
      }
      // Type 'D' becomes a varchar of size 8, not a date or timestamp column.
      case 'D':
      {
        designer = new ColumnDesignerDate();
        break;
      }
      case 'R':
      {
        designer = new ColumnDesignerDecimal();
        break;
      }
      // This builds the same decimal column as 'R' and differs only in which precision default
      // helper it calls.
      case 'E':
      {
        designer = new ColumnDesignerDouble();
        break;
      }
      case 'M':
      {
        designer = new ColumnDesignerTimeStamp();
        break;
      }
      case 'N':
      {
        designer = new ColumnDesignerInteger();
        break;
      }
      // Fixed size 70; the max length is not read.
      case 'P': // Same as Text
      {
        designer = new ColumnDesignerString(DEFAULT_SIZE_PASS_WORD);
        break;
      }
      // Any other code, e.g. 'X', ends here with error 30.
      default:
      {
        throw new BadInputException(30,
            StringUtils.concat(0, "Type Not Supported for property: ", columnInfo.getPropertyName()));
      }
    }
    try
    {
      designer.prepareColumn(columnInfo);
    }
    catch (DuplicateObjectException e)
    {
      throw new BadInputException(e,"Unable to prepare column");
    }
    catch (UndefinedObjectException e)
    {
      throw new BadInputException(e,"Unable to prepare column");
    }
  }

  /**
   * Precision and scale each come from their qualifier or a default, so a property with no
   * qualifiers gets precision 18 and scale 9.
   */
  class ColumnDesignerDecimal implements ColumnDesigener
  {   
    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      columnInfo.getDom().addDecimalColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(), getPrecision(columnInfo), getScale(columnInfo));
    }

    private String getScale(ColumnInfo columnInfo)
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String scale = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_SCALE_PROPERTY);
      return StringUtils.isBlank(scale) ? defaultScale() : scale;
    }

    private String getPrecision(ColumnInfo columnInfo)
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String precision = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_PRECISION_PROPERTY);
      if (StringUtils.isBlank(precision))
      {
        precision = defaultPrecisionForIntegerOrDecimal(columnInfo.getDatabasePlatform());
      }
      return precision;
    }
  }

  /**
   * Builds a decimal column exactly like ColumnDesignerDecimal; with no qualifiers it also ends up
   * with precision 18 and scale 9.
   */
  class ColumnDesignerDouble implements ColumnDesigener
  {
    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      columnInfo.getDom()
          .addDecimalColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(),
              getPrecision(columnInfo), getScale(columnInfo));
    }

    private String getScale(ColumnInfo columnInfo)
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String scale = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_SCALE_PROPERTY);
      return StringUtils.isBlank(scale) ? defaultScale() : scale;
    }

    private String getPrecision(ColumnInfo columnInfo)
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String precision = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_PRECISION_PROPERTY);
      if (StringUtils.isBlank(precision))
      {
        precision = defaultPrecisionForDouble(columnInfo.getDatabasePlatform());
      }
      return precision;
    }
  }

  /**
   * Adds an enhanced timestamp column; no size or qualifier is read.
   */
  class ColumnDesignerTimeStamp implements ColumnDesigener
  {
    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      columnInfo.getDom().addEnhancedTimestampColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired());
    }
  }

  class ColumnDesignerDate implements ColumnDesigener
  {
    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      columnInfo.getDom().addVarcharColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(), DEFAULT_SIZE_DATE);
    }
  }

  class ColumnDesignerInteger implements ColumnDesigener
  {
    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      // Scale is passed as null, so only the precision (the qualifier or 18) describes the column.
      columnInfo.getDom().addDecimalColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(), getPrecision(columnInfo), null);
    }

    private String getPrecision(ColumnInfo columnInfo)
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String precision = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_PRECISION_PROPERTY);
      if (StringUtils.isBlank(precision))
      {
        precision = defaultPrecisionForIntegerOrDecimal(columnInfo.getDatabasePlatform());
      }
      return precision;
    }
  }

  class ColumnDesignerString implements ColumnDesigener
  {
    private String size;

    public ColumnDesignerString(String size)
    {
      this.size = size;
    }

    @Override
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException
    {
      Dictionary dictionary = DictionaryImpl.getDictionary();
      String isClob = dictionary.getQualifier(columnInfo.getaClassName(), columnInfo.getPropertyName(), COLUMN_CLOB);
      // The comparison is exact and case-sensitive, so "TRUE" or "yes" still gives a varchar. The
      // CLOB branch ignores size and uses defaultClobSize instead.
      if (StringUtils.isBlank(isClob) || !isClob.contentEquals("true"))
      {
        columnInfo.getDom().addVarcharColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(), size);
      }
      else
      {
        columnInfo.getDom().addClobColumn(columnInfo.getTableName(), columnInfo.getPropertyName(), columnInfo.isRequired(),
            defaultClobSize(columnInfo.getDatabasePlatform(), columnInfo));
      }
    }
  }

  /**
   * There is one implementation per column kind, and the outer prepareColumn picks which one to
   * run.
   */
  interface ColumnDesigener
  {
    public void prepareColumn(ColumnInfo columnInfo) throws UndefinedObjectException, DuplicateObjectException;
  }
  //End of class
}
