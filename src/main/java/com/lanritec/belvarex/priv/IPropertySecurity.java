package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;

import java.util.List;

/**
 * This interface is private and used by the user property implementation to
 * determine if a property can be accessed. These methods are separated out to
 * allow the property library to avoid checking security unless userproperty
 * properties are involved, as they are the only type on which this code base
 * can be used.
 * 
 */
public interface IPropertySecurity
{
  static final String VERSION = ModuleVersion.register("$Id: IPropertySecurity.java 58329 2013-06-09 22:21:28Z CaseyQuinn $"); //$NON-NLS-1$

  /**
   * Checks if the named property in the class may be accessed given that the user is doing
   * the named operation. The framework to be used for this check, and need for custom logic,
   * will be determined by the property implementation and is not dictated to the caller.
   * 
   * @param aClass
   *          The class the property is defined in
   * @param aProperty
   *          The property in question
   * @param aOperation
   *          The operation being requested if the property is already implemented. This
   *          could mean that the property exists or that it will be created if necessary.
   * @return A boolean indicating if the use should be allowed or not.
   * @throws DatabaseException
   */
  public boolean haveAccess(String aClass, String aProperty, String aOperation)
      throws DatabaseException;

  /**
   * Checks whether the accesses are allowed for the passed in list of property security
   * information.
   * 
   * @param aList
   *          The list of PropertySecurityInfo instances to be tested
   * @param aOperation
   *          The operation being requested if the property is already implemented. This
   *          could mean that the property exists or that it will be created if necessary.
   * @return A List of Boolean values, one per property security in the list and in the same
   *         order. Null means that the property is part of the generic security process
   *         and so no knowledge of the outcome of the test is known to the caller of this
   *         method, True means that using the property is allowed and False that it not
   *         allowed.
   * @throws DatabaseException
   */
  public List<Boolean> checkSecurityPropertyInfoList(List<PropertySecurityInfo> aList,
      String aOperation) throws DatabaseException;
}
