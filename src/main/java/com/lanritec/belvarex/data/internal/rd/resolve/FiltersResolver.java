package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.reference.BasePropertyReference;
import com.lanritec.belvarex.data.internal.rd.reference.FunctionReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.reference.GenericPropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.reference.PropertyReference;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiltersResolver implements Resolver
{
  
  private static final String VERSION = ModuleVersion.register("$Id: FiltersResolver.java 199008 2016-06-20 10:35:12Z AlexMorgan $");

  static final LogHelper oLog = new LogHelper(FiltersResolver.class);
  
  private boolean filtersMode = false;
  /***
   * Resolves all filters related information.
   * 
   * @param content
   *          - the parsed and bound content part of the DB request
   * @param paramPage in which the parameters to be substituted are present
   * @param thread
   *          - the current thread
   * @throws UnexpectedResolveReportException if anything goes wrong.
   */
  
  @Override
  public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    initRuntimeLogic(content.getFilterInfo());
    // Must be set before resolveFilters runs, because validateFilter uses it to choose the
    // "filter" wording and to skip the check when both sides are on the base table.
    filtersMode = true;
    // Validation runs on the raw filter list, before generated filters are added.
    validateFilters(content, thread);
    resolveFilters(content.getFilterInfo(), content, thread);
    
    // Runs last, so generated filters are appended after the user filters have been resolved and
    // the class override has been recorded.
    addGeneratedFilters(content, thread);
  }
  
  /**
   * Wraps the user logic in parentheses once, so that generated terms appended later with " AND "
   * cannot regroup an OR inside it. For example, "A OR B" becomes "(A OR B) AND
   * PC0AutoAddedObjClass". A runtime logic that is already set is left unchanged.
   */
  protected void initRuntimeLogic(FilterInfo fInfo){
    if(!StringUtils.isBlank(fInfo.getLogic()) && StringUtils.isBlank(fInfo.getRuntimeLogic())){
      fInfo.setRuntimeLogic("("+fInfo.getLogic()+")");
    }
  }
  
 
  /**
   * Validates that a pxObjClass filter is not combined with OR in the filter logic
   * when the report has joins.
   * @param content
   * @param thread
   */
  private void validateFilters(ReportContent content, PRThread thread)
  {
    
    // Skip this check when ABAC is enabled
    if(thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()) {
      return;
    }
    
    // Iterate through all filters
    for(Filter f : content.getFilterInfo().getFilters()){
      // If a filter contains pxObjClass , validate if the filter logic contains OR operation
      if(f.getLeftOperand().getName().equals(".pxObjClass") && 
          !StringUtils.isBlank(content.getFilterInfo().getLogic())){
        List<String> tokens = LogicUtils.getTokenListFromLogic(content.getFilterInfo().getLogic(), 
            content.getFilterInfo().getFilters(), false, "", thread);
        boolean isObjClassORed = ObjClassFilterUtils.isObjClassORed(tokens, f.getLogic());
        if(isObjClassORed){
          // An ORed pxObjClass filter is rejected only when the report has joins.
          if(!(content.getJoins().isEmpty())){
            String msg = "pxObjClass cannot be associated with OR in the filter logic.";
            ValidationUtils.throwException(msg, content);
          }
        }
      }
    }
  }
  
  protected void resolveFilters(FilterInfo fInfo, ReportContent content, PRThread thread)
  {
    // Fetch the filter information from the parsed request and resolve each filter 

    for (Filter f : fInfo.getFilters())
    {
      resolveFilter(f, content, thread);
    }
    
   
  }
  
  public void resolveFilter(Filter f, ReportContent content, PRThread thread){
    // Perform pre-resolve operations on the LHS non function operand. Loading information from the Property rule and initialize properties
    // Also Mark OBJ Class filters
    initClassOverride(f, content);
    
    preResolveOperand(f, f.getLeftOperand(), f.getPolicyClassName(), false, content, thread);
    // The right side is resolved in the report's base class, not the policy class.
    preResolveOperand(f, f.getRightOperand(), content.getBasicInfo().getClassName(), f.isIgnoreRHS(), content, thread);
    // Resolve the LHS operand. Partially resolve the function/aggregate.
    resolveLeftOperand(f, f.getPolicyClassName(), content, thread);
    
    
    // Resolve the RHS operand/value.
    resolveRightOperand(f, content, thread);

    // Validate the operation against the LHS property type and check for unoptimized property references.
    validateFilter(f, content.getBasicInfo().getBaseTablePrefix(), thread, content);
    
  }
  
  private void initClassOverride(Filter f, ReportContent content){
    // Auto-added class filters are excluded, so only a user-written pxObjClass filter counts as a
    // class override.
    if(".pxObjClass".equals(f.getLeftOperand().getName()) && !(f.getLogic() != null && f.getLogic().endsWith("AutoAddedObjClass"))){
      // The right operand name is captured before preResolveOperand rewrites the operand
      // reference.
      FilterInfo.ClassOverride classOverride = new FilterInfo.ClassOverride(f.getLeftOperand().getName(), f.getRightOperand().getName(), f.getOperationType(), f.getLogic());
      content.getFilterInfo().setClassOverride(classOverride);
    }
    
  }
  
  protected void preResolveOperand(Filter f, Filter.SelectionField field, String policyClassName, boolean ignoreOperand, ReportContent content, PRThread thread)
  {
    String name = field.getName();
    
    // A field that already holds a function is treated as a function reference.
    if (field.isFunction())
    {
      field.setReferenceType(ReferenceType.FUNCTION);
    }
    
    // If we need to verify property rules..
    if (ignoreOperand == false && field.getReferenceType() == null)
    {
      String className = getPolicyClassInContext(policyClassName, content);
      PropertyReference ref = GenericPropertyReferenceResolver.getInstance().resolve(
          name, className, content, thread);
      if (ref != null)
      {
        name = ref.getReference();
        if(ref.getType() == BasePropertyReference.Type.STREAM){
          field.setReferenceType(ReferenceType.STREAM);
        }
        if(ref.getType() == BasePropertyReference.Type.SUBREPORT){
          field.setReferenceType(ReferenceType.SUBREPORT);
        }

        // Policy conditions are allowed to reference secure properties. Only user filters are
        // flagged.
        if (!f.isPolicyCondition() && 
            SecurityPolicyUtils.isSecureProperty(ref.getPrefix(), ref.getPropertyName(), ref.getReference(), ref.getMappedPrefix(), content, thread))
        {
          // Check for secure property. 
          f.setSecureProperty(true);
          field.setSecureProperty(true);
        }
        if(SecurityPolicyUtils.isPropertyEncrypted(ref.getClassName(), ref.getPropertyName(), thread)) {
          // check for encrypted properties.
          field.setEncryptedField(true);
        }
        // Encrypted columns support only equality and inequality. Any other operation is rejected
        // here.
        if(field.isEncryptedField() && 
            (f.getOperationType() != OperationType.NEQ) && (f.getOperationType() != OperationType.EQ)){
          ValidationUtils.throwPropertyEncryptionSecurityException(ref.getPropertyName(),content);
        }
        
        copy(ref, field);
        
      }
    }
    else if(ignoreOperand){
      // An ignored operand is rejected when the filter is on a secure property
      if(f.isSecureProperty()){
        ValidationUtils.throwPropertySecurityException(field.getPropertyName(), content);
      }
    }
    // Find the reference type
    if (field.getReferenceType() == null)
    {
      // Runs only when no reference type was set from a function or from a STREAM or SUBREPORT
      // property reference.
      field.setReferenceType(CommonUtils.getReferenceType(name, content));
    }

    // The reference becomes the resolved property reference when one was found, and otherwise
    // stays the raw name.
    field.setReference(name);
  }

  protected void resolveLeftOperand(Filter f, String policyClassName, ReportContent content, PRThread thread)
  {
    Filter.SelectionField leftOperand = f.getLeftOperand();
    Filter.SelectionField rightOperand = f.getRightOperand();
    
    boolean isFunction = false;

    ReferenceType fnReferenceType = leftOperand.getReferenceType();
    // The policy and extract checks run before function resolution, and again after it, using the
    // function's stream and link flags.
    validateLinkUnexposedReferences(f, content, fnReferenceType == ReferenceType.STREAM, fnReferenceType == ReferenceType.LINK);
    validateBIXFilter(f.getLeftOperand(),content,fnReferenceType == ReferenceType.STREAM, fnReferenceType == ReferenceType.LINK,false);
    if (leftOperand.getReferenceType() == ReferenceType.FUNCTION)
    {
      String className = getPolicyClassInContext(policyClassName, content);
      resolveFunction(leftOperand.getName(), leftOperand, className, content, thread);
      if(leftOperand.getFunction().isSecureProperty()){
        f.setSecureProperty(true);
      }
      isFunction = true;
      validateLinkUnexposedReferences(f, content, leftOperand.getFunction().isSourceStream(), leftOperand.getFunction().isLinkPropertyReference());
      validateBIXFilter(f.getLeftOperand(),content,leftOperand.getFunction().isSourceStream(), leftOperand.getFunction().isLinkPropertyReference(),true);
    }

    // Case-insensitive comparison is dropped for date, time and numeric types, because there is no
    // case to ignore.
    if (f.isCaseInsensitive() && isCaseSensitiveNotRequired(leftOperand.getPropertyType())) {
      f.setCaseInsensitive(false);
    }

    if (f.isCaseInsensitive()) {
      leftOperand.setUpperCase(true);
    }
    
    // Nothing further to do if it is a function
    if (isFunction)
    {
      return;
    }

    // Nothing further to do if it is a stream reference
    if (leftOperand.getReferenceType() == ReferenceType.STREAM)
    {
      leftOperand.setReadFromStream(true);
      return;
    }
    // A subreport that is not joined cannot be used on the LHS
    if (leftOperand.getReferenceType() == ReferenceType.SUBREPORT
        && ValidationUtils.isDoNotJoinSubReport(leftOperand.getPrefix(), content.getSubreports()))
    {
      ValidationUtils.throwException(thread
          .getPublicAPI()
          .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
              "\t[@baseclass.pyMessageLabel]pzInvalidFilterLHS\t"), content);
    }
    
    if (leftOperand.getColumnType() != null)
    {
      // When the right side must be read from a stream, the left side is read the same way, so
      // that both sides are compared in memory.
      if ((rightOperand.getReferenceType() == ReferenceType.STREAM || (rightOperand.getReferenceType() == ReferenceType.SUBREPORT && rightOperand.isSourceStream())) && 
          (leftOperand.getReferenceType() == ReferenceType.STANDARD || leftOperand.getReferenceType() == ReferenceType.KLASS
          || leftOperand.getReferenceType() == ReferenceType.ASSOCIATION || leftOperand.getReferenceType() == ReferenceType.LINK))
        
      {
        // In this case, we should not use column name in LHS of Filter and set readFromStream as true.
        leftOperand.setReadFromStream(true);
        return;
      }
      else
      {
        String runtimeName;
        // Couchbase identifiers are not quoted. Other databases get a quoted prefix, for example
        // "PC0".pyID.
        if(content.getBasicInfo().getDatabaseType() == DatabaseType.COUCHBASE) {
          runtimeName = leftOperand.getPrefix() + "." + leftOperand.getColumnName();
        } else {
          runtimeName = StringUtils.quote(leftOperand.getPrefix()) + "." + leftOperand.getColumnName();
        }
        f.setRuntimeName(new Value(runtimeName));
      }
    }
    else if (leftOperand.getReferenceType() == ReferenceType.SUBREPORT){
      String runtimeName = StringUtils.quote(leftOperand.getPrefix()) + "." + leftOperand.getColumnName();
      f.setRuntimeName(new Value(runtimeName));
    }
    else if (StringUtils.isBlank(leftOperand.getName())
        && leftOperand.getAggregateType().equals(AggregateType.COUNT))
    {
      // Use COUNT for filtering
      f.setRuntimeName(new Value("COUNT(*)"));
    }
    else
    {
      // Any other left operand has no column or fallback, so it cannot be filtered on.
      throw new UnexpectedResolveReportException(thread.getPublicAPI()
          .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
              "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidFilterRef\t" + leftOperand.getReference()));
    }
  }
  
  private void validateLinkUnexposedReferences(Filter f, ReportContent content, boolean isSourceStream, boolean isLinkPropertyReference) {
    if(f.isPolicyCondition() && (isSourceStream || isLinkPropertyReference)) {
      ValidationUtils.throwException("A Policy condition rule used to enforce row-level security when Viewing Instances cannot reference linked or unoptimized properties", content);
    }
  }

  protected void resolveRightOperand(Filter f, ReportContent content, PRThread thread)
  {
    if (f.isIgnoreRHS())
    {
      return;
    }
    
    // Get the RHS operand value from its reference, unless a converted value is present.
    String value = f.getRightOperand().getReference();
   
    // A converted value, when present, replaces the raw right operand reference.
    if(!StringUtils.isBlank(f.getConvertedValue())) {
      value = f.getConvertedValue();
    }
    
    Filter.SelectionField leftOperand = f.getLeftOperand();
    Filter.SelectionField rightOperand = f.getRightOperand();
    ReferenceType fnReferenceType = leftOperand.getReferenceType();
    ReferenceType fvReferenceType = rightOperand.getReferenceType();
    OperatorType runTimeFilterOperation = null;
    
    if(f.isPolicyCondition() && (fvReferenceType == ReferenceType.STREAM || fvReferenceType == ReferenceType.LINK)) {
      ValidationUtils.throwException("A Policy Condition rule used to enforce row-level security when Viewing Instances cannot reference linked or unoptimized properties", content);
    }
    validateBIXFilter(f.getRightOperand(),content,fvReferenceType == ReferenceType.STREAM, fvReferenceType == ReferenceType.LINK,false);
    
    FilterValueValidator validator = new FilterValueValidator();
    // Function values are validated after the function is resolved
    if(fvReferenceType != ReferenceType.FUNCTION){
      validator.validate(f, content, thread);
    }
    if (fvReferenceType == ReferenceType.FUNCTION)
    {
      // resolve the function
      resolveFunction(value, rightOperand, content.getBasicInfo().getClassName(), content, thread);
      if(rightOperand.getFunction().isSecureProperty()){
        f.setSecureProperty(true);
      }
      validator.validate(f, content, thread);
      validateBIXFilter(f.getRightOperand(),content,rightOperand.getFunction().isSourceStream(), rightOperand.getFunction().isLinkPropertyReference(),true);
    }
    else if (fvReferenceType == ReferenceType.STREAM)
    {
      rightOperand.setReadFromStream(true);
    }
    // If LHS is read from stream, read the direct RHS reference from stream as well
    else if ((fnReferenceType == ReferenceType.STREAM || 
        (fnReferenceType == ReferenceType.SUBREPORT && leftOperand.isSourceStream())) && 
        (fvReferenceType == ReferenceType.STANDARD || fvReferenceType == ReferenceType.KLASS
        || fvReferenceType == ReferenceType.ASSOCIATION || fvReferenceType == ReferenceType.LINK))
    {
      rightOperand.setReadFromStream(true);
    }
    // If the RHS is a direct column reference, use the column name.
    else if (fvReferenceType == ReferenceType.STANDARD || fvReferenceType == ReferenceType.KLASS || fvReferenceType == ReferenceType.ASSOCIATION || fvReferenceType == ReferenceType.INDEX || fvReferenceType == ReferenceType.LINK)
    {
      value = StringUtils.quote(rightOperand.getPrefix()) + "." + rightOperand.getColumnName();
    }
    //Check if RHS is a subreport
    else if (fvReferenceType == ReferenceType.SUBREPORT)
    {
      if (ValidationUtils.isDoNotJoinSubReport(rightOperand.getPrefix(), content.getSubreports()))
      {
        // An unjoined subreport on the right side becomes a subquery, which cannot be uppercased.
        if (f.isCaseInsensitive()) {
          ValidationUtils.throwException(thread
              .getPublicAPI()
              .getLocalizedTextForString("pxRequestor.pyMessageLabel",
                  "pzDoNotJoinSubReportInRHSIgnoreCase"), content);
        }
        rightOperand.setSubQuery(true);
        if(f.getOperationType() == OperationType.EQ)
        {
          // EQ and NEQ against a subquery become IN and NOT IN, because the subquery may return
          // many rows.
          runTimeFilterOperation = OperatorType.IN;
        }
        else if(f.getOperationType() == OperationType.NEQ)
        {
          runTimeFilterOperation = OperatorType.NOTIN;
        }
        else
        {
          // A sub-report returning multiple rows supports only EQ and NEQ here
          if (ValidationUtils.isReturnMultipleRowsSubReport(rightOperand.getPrefix(), content.getSubreports()))
          {
            ValidationUtils.throwException(thread
                .getPublicAPI()
                .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidFilterOpnForSubRptConfg\t" + f.getOperationType()),content);
          }
        }
        
      }
      else
      {
        value = StringUtils.quote(rightOperand.getPrefix()) + "." + rightOperand.getColumnName();
      }
    }
    // Mark this filter as "Late Resolve" and return.
    else if (fvReferenceType == ReferenceType.PROPERTY || fvReferenceType == ReferenceType.PARAMETER || fvReferenceType == ReferenceType.LITERAL)
    {
      rightOperand.setLateResolve(true);
      return;
    }

    if (runTimeFilterOperation == null)
    {
      Object[] opInfo = f.getOperationType().getRuntimePrefixSuffixAndOperation();
      runTimeFilterOperation = (OperatorType) opInfo[0];
    }

    // A secure property in a user filter is rejected here, after the right side is known. The left
    // side is named in the message first.
    if(!f.isPolicyCondition() && f.isSecureProperty()){
      if(f.getLeftOperand().isSecureProperty()){
        ValidationUtils.throwPropertySecurityException(CommonUtils.getDisplayProperty(f.getLeftOperand()),content);
      }else{
      // Check for RHS
      ValidationUtils.throwPropertySecurityException(CommonUtils.getDisplayProperty(f.getRightOperand()), content);
      }
    }
    // LIKE and NOT LIKE are mapped to EQ and NEQ. Pattern operators here compare column against
    // column rather than against a literal.
    if(runTimeFilterOperation == OperatorType.LIKE){
      runTimeFilterOperation = OperatorType.EQ;
    }
    
    if(runTimeFilterOperation == OperatorType.NOTLIKE){
      runTimeFilterOperation = OperatorType.NEQ;
    }
    
    if(f.isCaseInsensitive()){
      rightOperand.setUpperCase(true);
    }
    // Add to the runtime values list and set the operation type
    f.addRuntimeValue(new Value(value));
    f.setRuntimeOperation(runTimeFilterOperation);
  }
  
  private void validateBIXFilter(Filter.SelectionField f, ReportContent content, boolean isSourceStream, boolean isLinkPropertyReference, boolean isFunction) {
    // These checks apply only to extract (SOURCE_BIX) content.
    if(!"SOURCE_BIX".equals(content.getBasicInfo().getContentSource())){
      return;
    }
    if(isLinkPropertyReference) {
      String propertyName = f.getPropertyName() == null ? f.getReference() : f.getPropertyName();
      ValidationUtils.throwException("Linked property " + propertyName + " can not be used in filters of extract", content);
    }else if(isSourceStream){
      if(isFunction) {
        ValidationUtils.throwException("This property is not optimized: " + f.getReference() +".It cannot be used in SQL Functions of extract filters.", content);
      }else {
        ValidationUtils.throwException("Please enter or select a property that is exposed as a column in the database instead of " + f.getPropertyName(), content);
      }
    }
  }
  
  /**
   * Validates the filter operation against the LHS property type and rejects
   * conditions on unoptimized properties.
   */
  private void validateFilter(Filter filter, String baseTablePrefix, PRThread thread, ReportContent content)
  {
    PropertyType propertyType = filter.getLeftOperand().getPropertyType();
    // Log the content when the LHS property type could not be determined.
    if(propertyType == null)
    {
      // A null property type is logged, with the full content as JSON, to help diagnosis.
      oLog.infoForced("The JSON format of the content object is "+ReportContentJSONConverter.from(content));
    }
    // For extract content, CONTAINS and NOT CONTAINS on non-text left operands fall back to EQ and
    // NEQ. Other content raises an error.
    if (ValidationUtils.isTextProperty(filter.getLeftOperand().getPropertyType()) == false && filter.getOperationType().asString().toLowerCase().contains("contain"))
    {
      if("SOURCE_BIX".equals(content.getBasicInfo().getContentSource())){
        if(filter.getOperationType().asString().toLowerCase().contains("not")) {
          filter.setOperationType(OperationType.NEQ);
        }else {
          filter.setOperationType(OperationType.EQ);
        }
      }else {
        ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidOpForPropType\t" + filter.getOperationType().asString() + "\t"
                + filter.getLeftOperand().getReference() + "\t" + filter.getLeftOperand().getPropertyType() + "\t"),content);
      }
    }
    //Skip the unoptimized property validation.
    if(PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useStreamInJoinConditions", false))
    {
      return;
    }
    if(isDirectReference(filter.getLeftOperand()) && isDirectReference(filter.getRightOperand()))
    {
      // In filter mode, a comparison where both columns sit on the base table is always allowed.
      if (filtersMode && baseTablePrefix.equals(filter.getLeftOperand().getPrefix())
          && baseTablePrefix.equals(filter.getRightOperand().getPrefix()))
      {
        return;
      }
      //Check if stream reference is there or not.
      String mode = filtersMode ? "filter" : "join";
      String message = "One of the "
          + mode
          + " conditions involving the following unoptimized property is not allowed, since it can severely degrade performance: %s in class %s. Revise the "
          + mode + " conditions or optimize the property.";
      if(hasStreamReference(filter.getLeftOperand())){
       ValidationUtils.throwException(String.format(message, filter.getLeftOperand().getReference(), filter.getLeftOperand().getClassName()), content);
      }
      if(hasStreamReference(filter.getRightOperand())){
        ValidationUtils.throwException(String.format(message, filter.getRightOperand().getReference(), filter.getRightOperand().getClassName()), content);
      }
    }
  }
  
  /***
   * Fully resolves the function reference
   * 
   * @param name
   *          function reference to be resolved
   * @param field
   *          in which this function is being used
   * @param className
   *          the class in which it is being used (the base class of the report minus any embedded
   *          properties / associations)
   * @param content
   *          the report definition
   * @param thread
   *          the current thread
   */
  private void resolveFunction(String name, Filter.SelectionField field, String className, ReportContent content, PRThread thread)
  {
    // The function's return property and column types are copied into the field, so later type
    // checks use the function's result.
    Function function = FunctionReferenceResolver.getInstance().resolve(name, className,
        field.getFunction(), content, thread);
    field.setFunction(function);

    // Copy the information back into the field
    field.setPropertyType(function.getReturnPropertyType());
    field.setColumnType(function.getReturnColumnType());
    field.setLateResolve(function.isLateResolve());
    if(function.isSecureProperty()){
      field.setSecureProperty(true);
    }
  }

  private void addGeneratedFilters(ReportContent content, PRThread thread)
  {
    List<Join> joins = content.getJoins();
    if (!joins.isEmpty())
    {
      for (Join join : joins)
      {
        // Add class and policy filters for outer joins
        addFiltersForOuterJoin(join, content, thread);
        
        // check and disable auto-added class filters for this join
        disableClassFilters(join, content, thread);
      }
    }
    // In case there is no join, we will add filter criteria for ObjClass
    else if (content.getSubreportFrom() == null )
    {
      addFilterWhenNoJoin(content, thread);
    }

  }
  
  /**
   * This method will add the logic to add objclass filter and filter from the policy conditions in join tables and append them to the runtime logic.
   * @param join - Join info 
   * @param content - Report content
   * @param thread - Thread
   */
  private void addFiltersForOuterJoin(Join join, ReportContent content, PRThread thread)
  {
    String joinPrefix = join.getPrefix();
    String joinClassName = join.getClassName();
    JoinType joinType = join.getType();
    
    //If it is not a outer join, return.
    if (joinType != JoinType.LEFTOUTER && joinType != JoinType.RIGHTOUTER) {
      return;
    }
    //If it is a subreport and it is a right outer join, return.
    if(ValidationUtils.isSubReportPrefix(joinPrefix, content.getSubreports()) && joinType == JoinType.RIGHTOUTER)
    {
      return;
    }
    if(joinType == JoinType.LEFTOUTER)
    {
      // A left outer join keeps every base row, so tenant and class criteria go on the base table
      // rather than on the joined table.
      joinPrefix = content.getBasicInfo().getBaseTablePrefix();
      joinClassName = content.getBasicInfo().getClassName();
    }
    CommonUtils.addTenantCriteriaForPrefixAndVisibility(content.getFilterInfo(), joinClassName, joinPrefix, thread);
    
    //If obj class is not exposed and there is no policy filter logic then return.
    try {
      if(!DatabaseUtils.isObjClassExposed(joinClassName, thread)
          && StringUtils.isBlank(join.getFilterInfo().getPolicyFilterLogic()))
      {
        return;
      }
    } catch(DatabaseException ex)  {
      throw new UnexpectedResolveReportException(ex);
    }
    
    //If the base class is overridden and it is a left outer join, don't add the filter unless it is a subreport without logic
    if(content.getFilterInfo().isClassOverridden() && joinType == JoinType.LEFTOUTER &&
        (!content.getBasicInfo().isSubReport() || !StringUtils.isBlank(content.getFilterInfo().getLogic())))
    {
      return;
    }
    //If there are policies defined on the classes, add them to the base class and append it to the runtime logic
    if(!StringUtils.isBlank(join.getFilterInfo().getPolicyFilterLogic()) && joinType == JoinType.RIGHTOUTER)
    {
      for(Filter f : join.getFilterInfo().getFilters())
      {
        if(!f.isPolicyCondition()){
          continue;
        }
        // The filter is copied so that resolving it does not change the Join's own filter info.
        Filter filter = new Filter(f);
        resolveFilter(filter, content, thread);
        content.getFilterInfo().getFilters().add(filter);
      }
      String policyFilterLogic = join.getFilterInfo().getPolicyFilterLogic();
      String runtimeLogic = content.getFilterInfo().getRuntimeLogic();
      
      if (!StringUtils.isBlank(runtimeLogic))
      {
        // The policy logic is appended without added parentheses. It is assumed to be already
        // grouped, and initRuntimeLogic has already wrapped the user logic.
        runtimeLogic += " AND " + policyFilterLogic;
      }
      else
      {
        runtimeLogic = policyFilterLogic;
      }
      
      content.getFilterInfo().setRuntimeLogic(runtimeLogic);
      return;
    }
    // Add ObjClass filtering for the joined table unless it was already added for this prefix.
    if(!isPrefixAdded(joinPrefix + "AutoAddedObjClass",content.getFilterInfo().getFilters()))
    {
      addClassFilterConditionForJoin(content, thread, joinPrefix, joinClassName);
    }
  }
  
  protected void addClassFilterConditionForJoin(ReportContent content, PRThread thread, String joinPrefix, String joinClassName){
    try {
      // If obj class is not exposed, no need to add the ObjClass filtering.
      if (!DatabaseUtils.isObjClassExposed(joinClassName, thread)) {
        return;
      }
    } catch (DatabaseException e) {
      throw new UnexpectedResolveReportException(e);
    }
    
    boolean isAdded = addClassFilter(joinPrefix, joinClassName, content, thread);
    if (isAdded) {
      // Append the class filter to the runtime logic
      String runtimeLogic = content.getFilterInfo().getRuntimeLogic();
      // Unlike addClassFilterCondition, this appends without checking whether the token is already
      // present. Callers guard against duplicates through isPrefixAdded.
      if (StringUtils.isBlank(runtimeLogic))
      {
        runtimeLogic = joinPrefix + "AutoAddedObjClass";
      } 
      else
      {
        runtimeLogic += " AND " + joinPrefix + "AutoAddedObjClass";
      }
      content.getFilterInfo().setRuntimeLogic(runtimeLogic);
    }
  }
  
  /**
   * To disable the auto added filters, this method will remove those tokens from the run time logic and set the remaining to the logic.
   * Applies when the base class is overridden and the join is an inner or right outer join,
   * unless it is a subreport without logic. Policy filters defined on the base table prefix
   * are removed as well when policies are defined on the base class.
   * @param join
   * @param content
   * @param thread
   */
  private void disableClassFilters(Join join, ReportContent content, PRThread thread)
  {
    JoinType joinType = join.getType();
    
    //Remove class filter in case of Inner Join or Right outer joins
    if(content.getFilterInfo().isClassOverridden() && (joinType == JoinType.INNER || joinType == JoinType.RIGHTOUTER))
    {
      // A subreport that has no filter logic keeps its class filter tokens.
      if(content.getBasicInfo().isSubReport() && StringUtils.isBlank(content.getFilterInfo().getLogic())){
        return;
      }
      String oldLogic = content.getFilterInfo().getRuntimeLogic();
      String newLogic = oldLogic;
      
      if(content.getBasicInfo().isPolicyDefinedOnBaseClass()){
        for(Filter f : content.getFilterInfo().getFilters()){
          // Only policy filters whose logic token starts with the base table prefix are removed,
          // so policy filters on joined prefixes stay in the logic.
          if(f.isPolicyCondition() && f.getLogic().startsWith(content.getBasicInfo().getBaseTablePrefix())){         
            newLogic = LogicUtils.removeTokenFromExpression(newLogic, f.getLogic());       
          }
        }
      }
      // Removes the user's own pxObjClass filter token from the runtime logic, because the class
      // override must not narrow inner or right outer joins.
      newLogic = LogicUtils.removeTokenFromExpression(newLogic, content.getFilterInfo().getClassOverride().getLogic());
      // removeTokenFromExpression appears to return the marker "EMPTY_STRING" when no token is
      // left, and that marker has to become an empty runtime logic string.
      if(newLogic.trim().equals("EMPTY_STRING"))
      {
        newLogic = "";
      }
      content.getFilterInfo().setRuntimeLogic(newLogic);
    }
  }

  private void addFilterWhenNoJoin (ReportContent content, PRThread thread){
    String prefix = content.getBasicInfo().getBaseTablePrefix();
    String className = content.getBasicInfo().getClassName();
    CommonUtils.addTenantCriteriaForPrefixAndVisibility(content.getFilterInfo(), className, prefix, thread);
    // Skip ObjClass filtering if the class is overridden, unless it is a subreport without logic.
    if(content.getFilterInfo().isClassOverridden() && (!content.getBasicInfo().isSubReport() || !StringUtils.isBlank(content.getFilterInfo().getLogic())))
    {
      return;
    }
    
    //Skip if the obj class is not exposed or the class is mapped to an external table.
    try
    {
      if (!DatabaseUtils.isObjClassExposed(className, thread))
      {
        return;
      }
      if (DatabaseUtils.isMappedToExternal(className, thread))
      {
        return;
      }
    }
    catch (DatabaseException ex)
    {
      throw new UnexpectedResolveReportException(ex);
    }

    if(!isPrefixAdded(prefix + "AutoAddedObjClass" ,content.getFilterInfo().getFilters()))
    {
      addClassFilterCondition(content, thread, prefix, className);
    }
  }

  protected void addClassFilterCondition(ReportContent content, PRThread thread, String prefix, String className)
  {
    boolean isAdded = addClassFilter(prefix, className, content, thread);
    if (isAdded)
    {
      // Append the class filter to the runtime logic if it is not already there
      String runtimeLogic = content.getFilterInfo().getRuntimeLogic();
      // When the runtime logic is empty or already equals the token, it becomes exactly the token.
      // An existing token is never appended a second time.
      if (StringUtils.isBlank(runtimeLogic) || runtimeLogic.equals(prefix + "AutoAddedObjClass"))
      {
        runtimeLogic = prefix + "AutoAddedObjClass";
      } 
      else if(!runtimeLogic.contains(prefix + "AutoAddedObjClass"))
      {
        runtimeLogic += " AND " + prefix + "AutoAddedObjClass";
      }
      content.getFilterInfo().setRuntimeLogic(runtimeLogic);
    }
  }
  
  /**
   * This method will add Obj class filter conditions for the table represented by the prefix and append them to the runtime logic.
   * @param prefix - prefix to which the classname is associated
   * @param className - Name of the class
   * @param content - Report definitions
   * @param thread - thread
   * @return true - if Class filter is appended to the runtime logic.
   */
  private boolean addClassFilter(String prefix, String className, ReportContent content, PRThread thread)
  {
    Filter f = new Filter();
    // The base table prefix "PC0" takes the bare ".pxObjClass" name, and every other prefix is
    // qualified, for example "PC1.pxObjClass".
    if(prefix.equals("PC0")){
      f.getLeftOperand().setName(".pxObjClass");
    }else{
      f.getLeftOperand().setName(prefix + ".pxObjClass");
    }
    // The logic token is the prefix followed by "AutoAddedObjClass" (for example
    // "PC1AutoAddedObjClass"). isPrefixAdded, initClassOverride and the runtime logic builders all
    // key on this exact string.
    f.setLogic(prefix+"AutoAddedObjClass");
    if(content.getBasicInfo().getDatabaseType() == DatabaseType.COUCHBASE) {
      f.setRuntimeName(new Value(prefix + ".pxObjClass"));
    } else {
      f.setRuntimeName(new Value(StringUtils.quote(prefix) + ".pxObjClass"));
    }
    String preparedValue = className;
    boolean isClassGroup = CommonUtils.isClassGroup(className, thread);
    if (isClassGroup)
    {
      f.getRightOperand().setName(className + "%");
      f.setOperationType(OperationType.STARTSWITH);
      f.setRuntimeOperation(OperatorType.LIKE);
      preparedValue += "%";
      if (content.getBasicInfo().getDatabaseType() == DatabaseType.CASSANDRA)
      {
        // Returns before the filter is added to the filter list or the prepared values, so the
        // caller appends nothing to the runtime logic for this prefix.
        return false; // class filters on class group are not supported for Cassandra.
      }
    }
    else
    {
      f.getRightOperand().setName(className);
      f.setOperationType(OperationType.EQ);
      f.setRuntimeOperation(OperatorType.EQ);
    }
    f.getLeftOperand().setClassName(className);
    f.getLeftOperand().setPropertyName("pxObjClass");
    f.getLeftOperand().setReferenceType(CommonUtils.getReferenceType(f.getLeftOperand().getName(), content));
    f.getRightOperand().setReferenceType(ReferenceType.LITERAL);
    Value value = PrepValUtils.getAppropriateValue(preparedValue, content, ColumnType.VARCHAR,
        content.getBasicInfo().getDatabaseType(), null, 'A');
    f.addRuntimeValue(value);

    PrepValUtils.addPreparedValue(value, content);
    content.getFilterInfo().getFilters().add(f);
    return true;
  }
  
  private String getPolicyClassInContext(String policyClassName, ReportContent content)
  {
    String className = policyClassName;
    if (!StringUtils.isBlank(policyClassName))
    {
      // For set queries, or for implementation classes that include descendants, the base class is
      // used, unless the policy class appears in the union class override list. Blanks are
      // stripped before splitting, so "A, B" gives [A, B].
      if (content.getBasicInfo().isSetQuery() || (content.getBasicInfo().isUseImplementationClass() && content.getBasicInfo().isIncludeAllDescendantClasses()))
      {
        List<String> unionClassOverrideList = new ArrayList<String>();
        if (!StringUtils.isBlank(content.getFilterInfo().getUnionClassOverride()))
        {
          unionClassOverrideList = Arrays.asList(StringUtils.replaceAll(
              content.getFilterInfo().getUnionClassOverride(), " ", "").split(","));
        }
        // Use the base class for the filter condition unless the policy class is a union class override.
        if(!unionClassOverrideList.contains(policyClassName))
        {
          className = content.getBasicInfo().getClassName();
        }
      }
    }
    else
    {
      className = content.getBasicInfo().getClassName();
    }
    return className;
  }
  
  private boolean isDynamicUnion(ReportContent content)
  {
    return content.getBasicInfo().isUseImplementationClass() || content.getBasicInfo().isSetQuery();
  }
  
  private boolean isCaseSensitiveNotRequired(PropertyType propertyType) {
    // A null property type would throw NullPointerException in this switch.
    switch (propertyType) {
    case DATETIME:
    case INTEGER:
    case DOUBLE:
    case DECIMAL:
      return true;
    default:
     return false;
    }
  }
  
  private boolean isIncompatibleCaseInsensitiveSelection(PropertyType propertyType)
  {
    PropertyType mappedPropertyType = CommonUtils.getMappedPRPCType(propertyType);
    if (mappedPropertyType != PropertyType.TEXT && mappedPropertyType != PropertyType.TRUEFALSE) {
      return true;
    }
    return false;
  }
  

  private void copy(PropertyReference src, Filter.SelectionField dst)
  {
    dst.setPrefix(src.getPrefix());
    dst.setClassName(src.getClassName());
    dst.setPropertyName(src.getPropertyName());
    dst.setColumnName(src.getColumnName());
    dst.setPropertyType(src.getPropertyType());
    dst.setColumnType(src.getColumnType());
    dst.setSourceStream(src.isSourceStream());
  }
  
  /**
   * Matches against the full logic token, for example "PC1AutoAddedObjClass", not against the
   * prefix alone.
   */
  private boolean isPrefixAdded(String prefix, List<Filter> filters)
  {
    for(Filter f : filters)
    {
      if(prefix.equals(f.getLogic()))
      {
        return true;
      }
    }
    return false;
  }
  /**
   * Returns true if the reference type represents a database table directly
   * (STANDARD, STREAM, KLASS, INDEX, ASSOCIATION, LINK and FUNCTION)
   * @param field
   * @return
   */
  
  private boolean isDirectReference(Filter.SelectionField field){
    // Throws NullPointerException if the field has no reference type.
    switch(field.getReferenceType()){
    case ASSOCIATION:
    case FUNCTION:
    case INDEX:
    case KLASS:
    case LINK:
    case STANDARD:
    case STREAM:
      return true;
    default:
      return false;
    }
  }
  /**
   * Returns true if reference type is Stream or a function referring to a stream.
   * @param field
   * @return
   */
  
  private boolean hasStreamReference(Filter.SelectionField field){
    if(field.getReferenceType() == ReferenceType.STREAM || 
        (field.getReferenceType() == ReferenceType.FUNCTION && field.getFunction().isSourceStream()
         ))
      return true;
    return false;
  }
  
  @Override
  public String getName()
  {
    return "Filters";
  }
 
}
