/*
 * Holds the settings for a request that enables or disables operators: the operation (DISABLE
 * unless changed), optional operators and passwords file paths, in-memory operator and pwds lists,
 * and a flag for including hard-coded operators. The constructor fixes the request type and asks
 * for exceptions to be thrown back to the caller. validate() requires caller and request types,
 * then checks each non-empty file path for existence and a .txt name, throwing PRException at the
 * first failure. toString prints "<BLANK>" for null settings and leaves out both lists.
 */
package com.lanritec.belvarex.deploy.internal.disableoperators;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorOptions extends RequestIN
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * Compiled from FILE_PATTERN once per instance in the constructor and used only by the private
   * validate(String).
   */
  private Pattern pattern;
  private Operation operation;

  private String operatorsFilePath;
  private String passwordsFilePath;

  /**
   * The add methods append to this list and getPWDs returns this same list object, so changes made
   * through the getter show up here; duplicates are kept.
   */
  private List<String> pwds = new ArrayList<>();
  private List<String> operators = new ArrayList<>();

  /**
   * Starts false and can only be switched on through includeHardCodedOperators(); nothing here
   * resets it.
   */
  private boolean includeHardCodedOperators = false;

  /**
   * Matches a whole name of non-whitespace characters ending in ".txt", with the extension
   * case-insensitive: "ops.TXT" passes, while "my ops.txt" (space) and "ops.csv" fail.
   */
  private static final String FILE_PATTERN = "([^\\s]+(\\.(?i)(txt))$)";

  public OperatorOptions() {
    this.setThrowExceptionBack(true);
    this.setOperation(Operation.DISABLE);
    pattern = Pattern.compile(FILE_PATTERN);
    this.setRequestType(RequestIN.RequestType.OPERATORENABLEDISABLE);
  }

  public void includeHardCodedOperators() {
    this.includeHardCodedOperators = true;
  }

  public boolean shouldIncludeHardCodedOperators() {
    return this.includeHardCodedOperators;
  }

  /**
   * Appends every element of the given list after existing entries; a null list makes
   * ArrayList.addAll throw NullPointerException.
   */
  public void addOperators(List<String> operators){
    this.operators.addAll(operators);
  }

  public void addPWDs(List<String> pwds){
    this.pwds.addAll(pwds);
  }

  public List<String> getOperators(){
    return this.operators;
  }

  public List<String> getPWDs(){
    return this.pwds;
  }

  public String getOperatorsFilePath() {
    return operatorsFilePath;
  }

  public void setOperatorsFilePath(String operatorsFilePath) {
    this.operatorsFilePath = operatorsFilePath;
  }

  public String getPasswordsFilePath() {
    return passwordsFilePath;
  }

  public void setPasswordsFilePath(String passwordsFilePath) {
    this.passwordsFilePath = passwordsFilePath;
  }

  public Operation getOperation() {
    return operation;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
  }

  @Override
  public void validate() throws PRException {
    EmptyUtils.validateNotNull(this.getCallerType(), "CallerType is required.");
    EmptyUtils.validateNotNull(this.getRequestType(), "RequestType is required.");

    // A null or empty path skips both checks, so either file is optional.
    if (!EmptyUtils.isNullOrEmpty(getOperatorsFilePath())) {
      File file = new File(getOperatorsFilePath());
      if (!file.exists()) {
        throw new PRException("File not exists. Please give valid path <" + getOperatorsFilePath() + ">");
      }
      // Runs only after the existence check and tests just the last path segment: "/data/ops.txt"
      // is checked as "ops.txt".
      if (!validate(file.getName())) {
        throw new PRException("Please enter a valid file name.");
      }
    }
    if (!EmptyUtils.isNullOrEmpty(getPasswordsFilePath())) {
      File file = new File(getPasswordsFilePath());
      if (!file.exists()) {
        throw new PRException("File not exists. Please give valid path <" + getPasswordsFilePath()+ ">");
      }
      if (!validate(file.getName())) {
        throw new PRException("Please enter a valid file name.");
      }
    }
  }


  /**
   * matches() must cover the whole name, not just find the pattern somewhere inside it.
   */
  private boolean validate(final String fileName) {
    Matcher matcher = pattern.matcher(fileName);
    return matcher.matches();
  }

  @Override
  public String toString() {
    ToStringBuilder info = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

    info.append("CallerType", EmptyUtils.isNull(this.getCallerType()) ? "<BLANK>" : this.getCallerType().getName());
    info.append("RequestType", EmptyUtils.isNull(this.getRequestType()) ? "<BLANK>" : this.getRequestType());
    info.append("OperatorsFilePath", EmptyUtils.isNull(this.getOperatorsFilePath()) ? "<BLANK>" : this.getOperatorsFilePath());
    info.append("PasswordsFilePath", EmptyUtils.isNull(this.getPasswordsFilePath()) ? "<BLANK>" : this.getPasswordsFilePath());
    info.append("Operation", EmptyUtils.isNull(this.getOperation()) ? "<BLANK>" : this.getOperation());
    info.append("IncludeHardCodedOperators", shouldIncludeHardCodedOperators());
    return info.toString();
  }

}
