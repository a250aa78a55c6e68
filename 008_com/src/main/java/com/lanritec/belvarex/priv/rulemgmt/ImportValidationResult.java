package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * This result gathers validation errors and a validity flag, and it starts out valid with no
 * errors.
 */
public class ImportValidationResult
{
  private static final String VERSION = ModuleVersion.register("$Id: ImportValidationResult.java 157150 2015-10-06 14:58:43Z DevGolf $");
  private static final LogHelper oLog = new LogHelper(ImportValidationResult.class);
  /**
   * The getter returns this list itself, so callers who change it change the result too.
   */
  private List<String> mErrors = new ArrayList<>();
  private boolean mIsValid = true;
  
  /**
   * Returns error messages that occur during the importer validation process
   *
   * @return
   */
  public List<String> getErrors()
  {
    return mErrors;
  }
  
  /**
   * Add append results from another import validation result
   */
  public void addResult( ImportValidationResult oValidationResult )
  {
    mErrors.addAll(oValidationResult.getErrors());
    // Because this uses AND, one invalid child result makes the whole result invalid, and merging
    // never makes an invalid result valid again.
    mIsValid &= oValidationResult.isValid();
  }
  
  /**
   * Add an error message that occurred during the importability check.
   *
   */
  public void addError( String sErrorMessage )
  {
    // Adding an error does not clear mIsValid, so the caller has to call setValid(false)
    // separately.
    mErrors.add(sErrorMessage);
  }
  
  /**
   * Add all error messages
   */
  public void addAllErrors( List<String> aAllErrors )
  {
    mErrors.addAll(aAllErrors);
  }
  
  /**
   * This indicates whether or not the importer validation for a PegaArchive had run successfully. The result of this
   * method does not make any assertions about the end result of an actual import.  This assertion can be made from
   * isImportable
   * 
   * @return
   */
  public boolean isValid()
  {
    return mIsValid;
  }
  
  /**
   * This indicates whether or not the importer validation for a PegaArchive can be imported.
   *
   * @param bValid
   */
  public void setValid( boolean bValid )
  {
    mIsValid = bValid;
  }
  
}
