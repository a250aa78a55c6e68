package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FilterInfo holds the criteria of a report: the filter list, the logic string that combines the
 * filters, and the auxiliary security and tenant state.
 */
public class FilterInfo
{
  /**
   * This registers the file identifier when the class is initialized.
   */
  private static final String VERSION = ModuleVersion.register("$Id: FilterInfo.java 189607 2016-04-27 11:37:07Z DeveloperTwo $");
  /**
   * Flag indicating if the filter is distinct
   */
  private boolean distinct;

  /*
   * Default cosntructor
   */
  public FilterInfo()
  {
  }

  /*
   * getter method for distinct
   */
  public boolean isDistinct()
  {
    return distinct;
  }

  /*
   * setter method for distinct
   */
  public void setDistinct(boolean distinct)
  {
    this.distinct = distinct;
  }

  /**
   * User-specified logic that determines how conditions are logically combined.
   * This is a String of the form an expression with AND, OR, and parantheses,
   * such as:
   * <p>
   * 1 and 3 or 2a and 2b<br>
   * <p>
   * When a new criteria element is added by a user, it is entered as its
   * sequence number. If the filter element is not a one, then the user enters
   * the filter element name, and then the system looks up the corresponding
   * sequence number. Brackets are used to group elements and sub-elements. A
   * sub-element is indicated by entering sequence number followed by subelement
   * name.
   * <p>
   * This string is used for keeping the internal criteria data model.
   */
  private String logic;

  /**
   * The List of filter elements. Order does not matter, as logic is used to
   * group these elements.
   */
  List<Filter> filters = new ArrayList<Filter>();

  /**
   * This is not carried over by the copy constructor, so a copied filter starts with null runtime
   * logic.
   */
  private String runtimeLogic;
  
  public FilterInfo(FilterInfo fInfo)
  {
    // The default constructor does nothing; the field initializers have already created empty
    // collections.
    this();
    // Each Filter is copied through its copy constructor, so edits to the copy's filters do not
    // reach the source list.
    for (Filter f : fInfo.getFilters())
    {
      filters.add(new Filter(f));
    }

    // Only the filters, logic and distinct are copied. Logic tokens, tenant prefixes, overrides,
    // policy logic and secured properties start empty or null.
    logic = fInfo.getLogic();
    distinct = fInfo.isDistinct();
  }

  /**
   * getter method for logic
   */
  public String getLogic()
  {
    return logic;
  }

  /**
   * setter method for logic
   */
  public void setLogic(String logic)
  {
    this.logic = logic;
  }

  /*
   * getter method for filter cnadidate fields
   */
  public List<Filter> getFilters()
  {
    // This returns the live list; callers add filters to it in place.
    return filters;
  }

  /*
   * Function to return whether filters exist or not
   */
  public boolean hasFilters()
  {
    // This is false for an empty list; whether the filters are combined by logic is not
    // considered.
    return !filters.isEmpty();
  }

  /**
   * List of logic tokens, maintained to keep track of filters that are in the
   * "Criteria added to report"
   */
  private List<String> logicTokens = new ArrayList<String>();

  /**
   * This is a separate logic string for policy filters; it does not change the user logic.
   */
  private String policyFilterLogic;

  /**
   * This starts as an empty set, so hasTenantPrefixes is false until prefixes are added or a set
   * is assigned.
   */
  private Set<String> tenantPrefixes = new HashSet<String>();
  
  /**
   * TenantPrefix set in FilterCriteriaInversionForInterfaces
   * Map of TenantPrefix Set along with its visibility of fields like single and multi valued applied 
   * on Group for Interface Tables having Context filter
   */
  private Map<String,Boolean> tenantPrefixesAndVisibility  = new HashMap<String,Boolean>();

  /**
   * A null value means no override; isClassOverridden depends on this.
   */
  private ClassOverride classOverride;

  /*
   * Union Class on which all fields to have unique postFix across all
   * contributing classes
   */
  private String unionClassOverride;
  /**
   * Keeps track of field names that have be marked secured and for that field,
   * some other member should be considered as a projection field. ListField is
   * used as it has an alias correponding to that field.
   */
  private Map<StringKey, ListField> securedPropertiesInfo = new HashMap<StringKey, ListField>();

  public List<String> getLogicTokens()
  {
    return logicTokens;
  }

  public Set<String> getTenantPrefixes()
  {
    return tenantPrefixes;
  }
  
  /**
   * This is returned as a raw Map, so callers get no type checking on the String-to-Boolean
   * entries.
   */
  public Map getTenantPrefixesAndVisibility()
  {
    return tenantPrefixesAndVisibility;
  }

  public boolean hasTenantPrefixes()
  {
    return !tenantPrefixes.isEmpty();
  }

  /**
   * The list is stored by reference, not copied; passing null makes getLogicTokens return null.
   */
  public void setLogicTokens(List<String> logicTokens)
  {
    this.logicTokens = logicTokens;
  }

  /**
   * The set is stored by reference. Passing null makes hasTenantPrefixes throw when it calls
   * isEmpty.
   */
  public void setTenantPrefixes(Set<String> tenantPrefixes)
  {
    this.tenantPrefixes = tenantPrefixes;
  }
 
  /**
   * The raw type lets any map be stored, and mismatched entry types surface only when entries are
   * read.
   */
  public void setTenantPrefixesAndVisibility(@SuppressWarnings("rawtypes") Map tenantPrefixesandvisibility)
  {
    this.tenantPrefixesAndVisibility = tenantPrefixesandvisibility;
  }
  
  /**
   * Returns runtime logic used to sort out rule resolution. If this logic
   * exists, then report should be run using multiple rows.
   * 
   * @return
   */
  public String getRuntimeLogic()
  {
    return runtimeLogic;
  }

  /**
   * Sets runtime logic used to sort out rule resolution. * If this logic exists,
   * then report should be run using multiple rows. If this is not the case, then
   * query should just bring back 1 row.
   */
  public void setRuntimeLogic(String runtimeLogic)
  {
    this.runtimeLogic = runtimeLogic;
  }

  /*
   * returns if filter is overriden with class override or not
   */
  public boolean isClassOverridden()
  {
    // This is true exactly when an override object has been set, whatever its contents.
    return this.classOverride != null;
  }

  /*
   * Returns if this filter has any class override
   */
  public ClassOverride getClassOverride()
  {
    return classOverride;
  }

  /*
   * Sets if this filter has any class override
   */
  public void setClassOverride(ClassOverride override)
  {
    this.classOverride = override;
  }

  /*
   * Getter method for UnionClassOverride
   */
  public String getUnionClassOverride()
  {
    return unionClassOverride;
  }

  /*
   * Setter method for UnionClassOverride
   */

  public void setUnionClassOverride(String override)
  {
    this.unionClassOverride = override;
  }

  /*
   * Getter method for securedPropertiesInfo
   */
  public Map<StringKey, ListField> getSecuredPropertiesInfo()
  {
    return securedPropertiesInfo;
  }

  /*
   * Getter method for PolicyFilter logic
   */
  public String getPolicyFilterLogic()
  {
    return policyFilterLogic;
  }

  /*
   * Setter method for PolicyFilterLogic
   */
  public void setPolicyFilterLogic(String policyFilterLogic)
  {
    this.policyFilterLogic = policyFilterLogic;
  }


  /**
   * ClassOverride is immutable once built. All four fields are final and have no setters, so it
   * can be shared between copies.
   */
  public static final class ClassOverride
  {

    private final String name;

    private final String value;

    private final OperationType operationType;

    private final String logic;

    public ClassOverride(String name, String value, OperationType operationType, String logic)
    {
      this.name = name;
      this.value = value;
      this.operationType = operationType;
      this.logic = logic;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return value;
    }

    public OperationType getOperationType()
    {
      return operationType;
    }

    public String getLogic()
    {
      return logic;
    }
  }
}
