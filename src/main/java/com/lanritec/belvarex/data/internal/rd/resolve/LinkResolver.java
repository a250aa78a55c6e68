/*
 * Turns each link in the report content into an inner join on the linked class, skipping links
 * whose prefix already has a join. For each new join it adds one equality filter per gateway
 * property pair, plus an optional class filter on pxObjClass, and sets the join's filter logic to
 * AND them all. When ABAC is enabled and the report is not a set query, it then resolves property
 * security policies and checks every projected field that goes through a link, or through a
 * function parameter that does, against encrypted and secure properties. Joins and the
 * prefix-to-class map in the shared report content are updated in place.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Link;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkResolver implements Resolver {

  private static final String VERSION = ModuleVersion.register("$Id: LinkResolver.java 192532 2016-05-12 11:41:02Z DevUser $"); //$NON-NLS-1$
  static final LogHelper oLog = new LogHelper(LinkResolver.class);

  @Override
  public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
    // Links are handled in content order; a join added for one link makes any later link with the
    // same linked prefix count as already processed.
    for (Link link : content.getLinks()) {
      if (isLinkProcessed(link, content.getJoins())) {
        continue;
      }

      // An inner join drops report rows that have no matching instance of the linked class.
      Join join = new Join(link.getLinkedPrefix(), link.getLinkedClass(), JoinType.INNER);
      join.setDatabaseName(content.getBasicInfo().getDatabaseName());
      
      content.getJoins().add(join);
      // Records the linked prefix against its class in the content so later resolvers can map the
      // prefix back to a class.
      CommonUtils.populatePrefixToClassMap(content, link.getLinkedPrefix(), link.getLinkedClass());

      StringBuilder filterLogic = new StringBuilder();
      // The join conditions are labelled A, B, C and so on, and the returned logic joins them,
      // e.g. "A AND B" for two property pairs.
      String joinLogic = addJoinConditions(join, link, thread);
      filterLogic.append(joinLogic);

      join.getFilterInfo().getFilters().add(getLinkedClassFilter(link, thread));
      // The class filter's logic label is the linked prefix plus "AutoAddedObjClass", the same
      // label getLinkedClassFilter sets, so for prefix L1 with two conditions the logic becomes "A
      // AND B AND L1AutoAddedObjClass".
      filterLogic.append(" AND ").append(link.getLinkedPrefix()).append("AutoAddedObjClass"); //$NON-NLS-1$ //$NON-NLS-2$
      join.getFilterInfo().setLogic(filterLogic.toString());
      
      // The security step runs only when ABAC is enabled and the report is not a set query, and it
      // runs once for each link that gets a new join.
      if(!content.getBasicInfo().isSetQuery() && thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()) {
    	  PropertySecurityPolicyResolver pspr = new PropertySecurityPolicyResolver();  
	      Map<String, List<String>> prefixToclassListMap = new HashMap<String, List<String>>();
	      if(!prefixToclassListMap.containsKey(join.getPrefix())){
	    	  pspr.updateClasstoListMap(prefixToclassListMap, link.getLinkedPrefix(), link.getLinkedClass(), thread); 
	      }
	      // Policies are processed before they are resolved, and both finish before any field is
	      // validated below.
	      pspr.processPolicies(content, prefixToclassListMap, thread);
	      pspr.resolvePolicies(content, paramPage, thread);
	      
	      
	      // Every list, aggregate and group field is checked, and the rank field only when the
	      // report is ranked.
	      for(ListField field : content.getListFields()) {
	    	  validateLinkSecureProperty(field, content, thread);
	      }
	      for(AggregateField field : content.getAggregateFields()) {
	    	  validateLinkSecureProperty(field, content, thread);
	      }
	      for(GroupField field : content.getGroupFields()) {
	    	  validateLinkSecureProperty(field, content, thread);
	      }
	      if(content.getBasicInfo().isRanked()){
	    	  validateLinkSecureProperty(content.getRankInfo().getField(), content, thread);
	      }
      }
      
      
    }
  }
  
  /**
   * A LINK field is marked encrypted when its class property is encrypted; it then fails if it is
   * encrypted or secure, unless the field allows secure properties. A FUNCTION field is checked
   * through its parameters instead.
   */
  private void validateLinkSecureProperty(ProjectionField field, ReportContent content, PRThread thread) {
	  if(field.getReferenceType() == ReferenceType.LINK) {
		  if(SecurityPolicyUtils.isPropertyEncrypted(field.getClassName(), field.getPropertyName(),thread)) {
			  field.setEncryptedField(true);
		  }
		  if(!field.isAllowSecureProperty() && field.isEncryptedField()){
			  ValidationUtils.throwPropertyEncryptionSecurityException(field.getPropertyName(), content);
		  }
		  if(!field.isAllowSecureProperty() && SecurityPolicyUtils.isSecureProperty(field.getPrefix(), field.getPropertyName(), null, null, content, thread)) {
			  ValidationUtils.throwPropertySecurityException(field.getPropertyName(), content);
		  }
	  }else if(field.getReferenceType() == ReferenceType.FUNCTION) {
		  validateFunctionForSecuredproperty(field.getFunction(), content, thread);
	  }
  }
  /**
   * Recurses into nested functions. LINK parameters are checked without any allowSecureProperty
   * exemption, so an encrypted or secure linked parameter always raises a security exception.
   */
  private void validateFunctionForSecuredproperty(Function function, ReportContent content, PRThread thread) {
	  
	  for(FunctionParameter fp : function.getParameters()) {
		  if(fp.getReferenceType() == ReferenceType.LINK) {
			  if(SecurityPolicyUtils.isPropertyEncrypted(fp.getClassName(), fp.getPropertyName(),thread)) {
				  fp.setEncryptedField(true);
			  }
			  if(fp.isEncryptedField()){
				  ValidationUtils.throwPropertyEncryptionSecurityException(fp.getPropertyName(), content);
			  }
			  if(SecurityPolicyUtils.isSecureProperty(fp.getPrefix(), fp.getPropertyName(), null, null, content, thread)) {
				  ValidationUtils.throwPropertySecurityException(fp.getPropertyName(), content);
			  }
		  }else if(fp.isFunction()) {
			  validateFunctionForSecuredproperty(fp.getFunction(), content, thread);
		  }
	  }
  }

  /**
   * A join counts as matching when its prefix equals the linked prefix either as it is or in
   * quoted form.
   */
  private boolean isLinkProcessed(Link link, List<Join> joins) {
    for (Join join : joins) {
      if (join.getPrefix().equals(link.getLinkedPrefix())
          || join.getPrefix().equals(StringUtils.quote(link.getLinkedPrefix()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds join conditions like 'param.Link.ABCLinkProp=PC0.ABCProp'
   * 
   * Returns the logic combining the added conditions with AND
   */
  private String addJoinConditions(Join join, Link link, PRThread thread) {
    // The page class is used when it is not blank; otherwise the link's own class is used.
    String classToUse =
        !StringUtils.isBlank(link.getPageClass()) ? link.getPageClass() : link.getClassName();

    char logicLabel = 'A';
    StringBuilder filterLogic = new StringBuilder();

    // Each entry maps a linked-class property (key) to a source property (value); getJoinFilter
    // builds one equality filter per entry.
    Map linkFilters = thread.getDictionary().getGatewayPropertyMap(classToUse, "." + link.getPropertyName()); //$NON-NLS-1$
    for (Iterator it = linkFilters.entrySet().iterator(); it.hasNext();) {
      Map.Entry joinInfo = (Map.Entry) it.next();
      // The label advances for each entry, so the first condition is A, the second B, and so on.
      String logic = Character.toString(logicLabel++);
      if (filterLogic.length() == 0) {
        filterLogic.append(logic);
      } else {
        filterLogic.append(" AND " + logic); //$NON-NLS-1$
      }
      Filter f = getJoinFilter(joinInfo, logic, link);
      join.getFilterInfo().getFilters().add(f);
    }
    return filterLogic.toString();
  }

  /*
   * this method returns a filter like 'param.Link.ABCLinkProp=PC0.ABCProp'
   */
  private Filter getJoinFilter(Map.Entry joinInfo, String logic, Link link) {
    // Left operand is the link prefix (empty for PC0), then the page prefix, then the source
    // property; right operand is the linked prefix, a dot and the linked property. For example,
    // prefix PC0, page prefix P, value ".X", linked prefix L and key "Y" give P.X EQ L.Y.
    return createFilter(
        getPrefixToPrepend(link.getPrefix()) + link.getPagePrefix() + (String) joinInfo.getValue(),
        link.getLinkedPrefix() + "." + (String) joinInfo.getKey(), OperationType.EQ, logic); //$NON-NLS-1$
  }

  /*
   * this method returns a filter like 'linkedPrefix.pxObjClass EQ|STARTSWITH linkedClass'
   * 
   * returns an EQ filter for non-inheritable classes and STARTSWITH filter for inheritable classes e.g. Rule-RI-Obj-Affirm
   * vs Rule-RI-Obj
   */
  private Filter getLinkedClassFilter(Link link, PRThread thread) {
    // No class filter is built when pxObjClass is not exposed for the linked class or when the
    // class is mapped to an external table; a database failure is rethrown unchecked.
    try {
      if (!DatabaseUtils.isObjClassExposed(link.getLinkedClass(), thread)) {
        return null;
      }

      if (DatabaseUtils.isMappedToExternal(link.getLinkedClass(), thread)) {
        return null;
      }
    } catch (DatabaseException ex) {
      throw new UnexpectedResolveReportException(ex);
    }

    OperationType operationType = OperationType.EQ;
    // A class group matches its descendant classes by prefix, so STARTSWITH is used instead of EQ.
    boolean isClassGroup = CommonUtils.isClassGroup(link.getLinkedClass(), thread);
    if (isClassGroup) {
      operationType = OperationType.STARTSWITH;
    }

    return createFilter(link.getLinkedPrefix() + ".pxObjClass", link.getLinkedClass(), //$NON-NLS-1$
        operationType, link.getLinkedPrefix() + "AutoAddedObjClass"); //$NON-NLS-1$
  }

  /**
   * Builds a filter whose operands are set by name only; the logic label is what ties it to the
   * join's filter logic.
   */
  private Filter createFilter(String leftOperand, String rightOperand, OperationType opType, String logic) {
    Filter f = new Filter();
    f.getLeftOperand().setName(leftOperand);
    f.getRightOperand().setName(rightOperand);
    f.setOperationType(opType);
    f.setLogic(logic);
    return f;
  }

  private String getPrefixToPrepend(String prefix) {
    // the primary report prefix PC0 is not prepended
    String prepend = prefix;
    if (prefix.equals("PC0")) { //$NON-NLS-1$
      prepend = ""; //$NON-NLS-1$
    }
    return prepend;
  }

  @Override
  public String getName() {
    return "LinkProperty"; //$NON-NLS-1$
  }
}
