package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DataType;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Value;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Running aggregate of one chart value over the pages combined into it.
 */
public class ValueOutput extends ItemOutput <Value> {

	private static final String VERSION = ModuleVersion.register("$Id: ValueOutput.java 183591 2016-03-24 11:16:41Z JordanSample $"); //$NON-NLS-1$

  private int pageCount;
  private double rollingSum;

  private Number value;

  public int getPageCount() {
    return pageCount;
  }
  public void setPageCount (int aPageCount) {
    pageCount = aPageCount;
  }

  public double getRollingSum() {
    return rollingSum;
  }
  public void setRollingSum (double aRollingSum) {
    rollingSum = aRollingSum;
  }

  public void incrPageCount() {
    pageCount++;
  }
  public void addToRollingSum (double value) {
    rollingSum += value;
  }

  public Number getValue() {
    return value;
  }
  public void setValue(Number aValue) {
    value = aValue;
    // Text mirrors the number so getObject and the comparators see the current value.
    text = (aValue == null ? null : aValue.toString());
  }

  /**
   * Folds one more page's value into the aggregate; pageCount counts every call, blanks included.
   */
  public void combineValue (String newValue) {
    String combineFunction = config.getAggregationFunction();
    combineFunction = combineFunction == null ? "" : combineFunction; //$NON-NLS-1$
    DataType dataType = config.getDataType();
    Number oldValue = value;
    boolean bIsCount = combineFunction.equalsIgnoreCase("COUNT") || combineFunction.equalsIgnoreCase("COUNTDISTINCT"); //$NON-NLS-1$ //$NON-NLS-2$
    boolean bIsInteger = dataType == DataType.INTEGER;
    boolean bIsDouble = dataType == DataType.DOUBLE;
    boolean bIsAverage = combineFunction.equalsIgnoreCase("AVG"); //$NON-NLS-1$
    incrPageCount();
    // handle the case where we're just counting pages
    if (config.isUsePageCounts()) {
      // In page count mode the value is just the number of pages seen, whatever newValue holds.
      setValue (pageCount);
      return; // all done
    }
    // handle empty new value
    if (newValue == null || newValue.length() == 0) {
      // if we're treating empty values as zero, set the value to "0"
      if (config.isTreatEmptyAsZero()) {
        newValue = "0"; //$NON-NLS-1$
      }
      // otherwise, ignore it
      else {
        // Average divides by pageCount, which includes this blank page, so blanks pull the average
        // down: values 4 and 6 plus one blank give 10 / 3 = 3.33.
        if (bIsAverage && oldValue != null) { // generate average from empty value 
          setValue (new BigDecimal(rollingSum / pageCount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
        return; // all done
      }
    }
    // verify that this will be a numeric operation
    boolean wasBlank = false;
    if (!bIsInteger && !bIsDouble) {
      // not an integer or double
      if (bIsCount) {
        // count works as a count-function for non-numeric datatypes
        setValue(oldValue == null ? new Integer(1) : ((Integer) oldValue) + 1);
      }
      else {
        // otherwise, there's no numeric way to handle this, so give a data type error
        throw new PRRuntimeException("chart value data type is not numeric"); //$NON-NLS-1$
      }
    }
    // set up context for calculation
    if (oldValue == null) {
      // not yet set, so set defaults based on value type
      if (bIsAverage) {
        oldValue = new Double(0);
      }
      else {
        if (bIsCount || bIsInteger) {
          oldValue = new Integer(0);
        }
        else {
          oldValue = new Double(0);
        }
      }
      wasBlank = true;
    }
    // perform the aggregate function
    if (bIsCount) {
      setValue (((Integer) oldValue) + 1);
    }
    else if (combineFunction.equalsIgnoreCase("MAX")) { //$NON-NLS-1$
      if (wasBlank) {
        if (bIsInteger) {
          setValue (Integer.parseInt(newValue));
        }
        else {
          setValue (Double.parseDouble(newValue));
        }
      }
      else if (bIsInteger) {
        setValue (Math.max (((Integer) oldValue).intValue(), Integer.parseInt(newValue)));
      }
      else {
        setValue (Math.max (((Double) oldValue).doubleValue(), Double.parseDouble(newValue)));
      }
    }
    else if (combineFunction.equalsIgnoreCase("MIN")) { //$NON-NLS-1$
      if (wasBlank) {
        if (bIsInteger) {
          setValue (Integer.parseInt(newValue));
        }
        else {
          setValue (Double.parseDouble(newValue));
        }
      }
      else {
        if (bIsInteger) {
          setValue (Math.min (((Integer) oldValue).intValue(), Integer.parseInt(newValue)));
        }
        else {
          setValue (Math.min (((Double) oldValue).doubleValue(), Double.parseDouble(newValue)));
        }
      }
    }
    else if (combineFunction.equalsIgnoreCase("SUM")) { //$NON-NLS-1$
      if (bIsInteger) {
        // Integer sums read the text as a double and truncate, so "2.9" adds 2.
        setValue (((Integer) oldValue) + new Double(Double.parseDouble(newValue)).intValue());
      }
      else {
        setValue (((Double) oldValue) + Double.parseDouble(newValue));
      }
    }
    else if (combineFunction.equalsIgnoreCase("AVG")) { //$NON-NLS-1$
      rollingSum += Double.parseDouble(newValue);
      // Rounded to two places half up: 10 / 3 gives 3.33, 5 / 2 gives 2.5.
      setValue (new BigDecimal(rollingSum / pageCount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }
  }

}
