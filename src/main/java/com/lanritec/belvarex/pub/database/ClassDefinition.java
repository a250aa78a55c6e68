package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Interface to the class definition (clsdef rule, i.e. indexed class) for a class of instances
 */
public interface ClassDefinition
{
    /** Version string */
    public static final String VERSION = ModuleVersion.register("$Id: ClassDefinition.java 205575 2016-07-27 16:19:27Z DavisWalsh $");


    /**
     * Return whether a DB column property exists with the same name specified
     *
     */
    public static final int DB_COL_PROP_EXIST = 1;

    /**
     * Return whenther no such DB column property exists
     */
    public static final int NO_DB_COL_PROP_EXIST = 0;

    /**
     * Return whether a DB column property exists with the different case from the one specified
     */
    public static final int DB_COL__PROP_EXIST_WITH_OTHER_NAME = -1;

    /**
     * Get the name of this class
     *
     * @return Class name
     */
    String getName();


    /**
     * Get the name of this class but in all UPPERCASE rather than PascalCased
     * (along with some conditional logic).
     *
     * NOTE: This should not be confused with {@link #getName() getName} which
     * returns this instance's name in its native casing.
     *
     * @return Class name in all UPPERCASE
     */
    String getUCName();


    /**
     * Get the direct parent class relationship
     *
     * @return Parent class def or null if it does not have one.
     */
    ClassDefinition getDirectedParent();


    /** Returns same value as getDirectedParent */
    ClassDefinition getPatternParent();

    /**
     * Check whether this class is for instances of a rule type
     *
     * @return true if is a class for rule
     */
    boolean isRule();

    /**
     * Check whether instances of this class are of a concrete (non-abstract) rule type
     *
     * @return true if a concrete class def
     */
    boolean isConcrete();

    /**
     * Check whether instances of this class should use rule resolution
     *
     * @return true if rule resolution is used
     */
    boolean usesRuleResolution();

    /**
     * Get the class name of the java wrapper for this def
     *
     * @return Class name
     */
    String getJavaWrapperClassName();

    /**
     * Whether this class uses the old RuleInheritance or not (PatternInheritance)
     *
     * @return
     */
    boolean usesInheritance();

    /**
     * Whether this class uses the new PatternInheritance or not (RuleInheritance)
     *
     * @return
     */
    boolean usesPatternInheritance();

    /**
     * Get the rule set the applies to the class.
     *
     * @return  null if there isn't one or error happens
     */
    String getRuleSetName();

    /**
     * Get the database product name that this class definition maps or references to.
     * Will return a null value if this class definition is for a fake class
     * (document, entity class), or is not available for this database, or
     * is perhaps in a subapp that isn't in this application.
     *
     * Since the reporting database is only available to users, the provided PublicAPI
     * will be used to determine whether the caller can access the reporting database.
     * If the caller is not a user and the ClassDef is a reporting ClassDef, then this
     * method will return null.
     *
     * @param aAPI
     * @return
     */
    String getDBProductName(PublicAPI aAPI) throws DatabaseException;

    /**
     * This no-argument form cannot check whether the caller may use the reporting database, which
     * the PublicAPI overload above does; new code should call that overload.
     */
    @Deprecated
    String getDBProductName() throws DatabaseException;

    /**
     * Get the database and table reference that the instances of this class
     * maps to.  Will return null for classes that don't have tables or
     * when flow is ready for integration with a reporting class def.
     *
     * @return "database,table" or null if the class
     *          doesn't have a table,  or database
     */
    @Deprecated
    String getTableName() throws DatabaseException;

    /**
     * Get the database product and table reference that the instances of this class
     * maps to.  Will return null for classes that don't have tables or
     * when flow is ready for integration with a reporting class def.
     *
     * @param aAPI API used to get access to the ClassDefiniton's database
     * 
     * @return "database,table" or null if the class
     *          doesn't have a table,  or database
     */
    String getTableName(PublicAPI aAPI) throws DatabaseException;

    /**
     * Get the key short names for instances of the class
     *
     * @return list of the key names
     */
    List getKeyPropertyList();

    /**
     * Returns whether instances of this class can be written to. A class may not be writable
     * if it is for a local variant that is unknown to the application.
     *
     * @return
     */
    boolean canWriteInstances();

    /**
     * Checks to see if a given property was defined at this level of the class hierarchy
     * (i.e. it is not from a parent class),
     * and the property is not a pattern property;
     * and the property capitalization was consistently defined in all levels of the class hierarchy, and
     * then has been exported by the class rule.
     *
     * This API will do a case insensitive comparison to check to see if the
     * property is defined in this class def.
     *
     * NOTE: A property with the same short name, but in a different case of a
     * property that's been exposed in the Java code generation will return false.
     *
     *
     * <blockquote>
     * <b>THIS API WILL RETURN FALSE IF THE PROPERTY WAS NOT DEFINED FOR THIS CLASS<br>
     * THIS API WILL RETURN FALSE IF THE PROPERTY HAS DIFFERENT CASE IN THE CLASS HIERARCHY<br>
     * THIS API WILL RETURN FALSE IF THE PROPERTY IS A DYNAMIC PROPERTY<br>
     * </b>
     *
     * WHENEVER YOU USE THIS API YOU HAVE TO CHECK THE BEHAVIOR EXPECTED WHEN THE PROPERTY IS
     * NOT VALID FOR THE CLASS.<br>
     * THAT MIGHT END UP IN UNDESIRED SIDE EFFECTS FOR LOSS OF CASE OR PROPER TYPE BINDING
     * </blockquote>
     *
     *
     *
     * @param aPropName short name of the property in the Clipboard
     * @param aAPI the caller uses for the getProperty call to the ClipboardPage where the property is defined
     * @return true if the property has a code gen generated field, can be set and be set w/ exact case
     * @throws DatabaseException
     */
    boolean isPropertyExposed(String aPropName, PublicAPI aAPI) throws DatabaseException;

    /**
     * This method will return the property where there is same case between aPropName in the argument and
     * the propertyName that is in the clipboard even if the property defined in this name differs from
     * the property.
     *
     * NOTE: Call this API before isPropertyExposed or if isPropertyExposed returns false.
     *
     * @param aPropName
     * @param aAPI
     * @return true or false if the property exists with same case
     * @throws DatabaseException
     */
    boolean hasSameCaseProperty(String aPropName, PublicAPI aAPI) throws DatabaseException;

    /**
     * In case a property is not exposed as a java property, but has a different name, this method will say
     * that the property is actually mapped to another name. It will concatenate the actual name and return
     * the flag saying that the property is mapped to another name.
     *
     *
     * @param aPropName
     * @param aAPI
     * @param aMappedName
     * @return flag saying whether property exists with different name or not
     * @throws DatabaseException
     */
    int isPropertyMappedtoAnotherName(String aPropName, PublicAPI aAPI, StringBuffer aMappedName) throws DatabaseException;

    /**
     * Report the ancestors in the class inheritance tree for this class.
     *
     * @return iterator over class rules, from this class to the system Assigned class
     */
    public Iterator getAncestorIter();

    /**
     *  Report the descendants of this class in the class hierarchy
     *
     * @return - iterator over class rules, for descendants of this class.
     */
    public Iterator getDescendantIter();

    /**
     * Report the immediate children of this class def in the class hierarchy
     *
     * @return - iterator over class rules, for immediate children classes of this class.
     */
    public Iterator getChildrenIter();

    /**
     * Check whether this class is in the inherited chain for the supplied class
     *
     * @param aClassName
     * @return true if is an ancestor
     */
    public boolean isAncestorOf (String aClassName);

    /**
     * Get the class group for this class, if any. All local variants will
     * return the group they are using (which is not necessarily the highest
     * group in the group hierarchy).
     *
     * Any keys declared on the class group are also valid keys for
     * instances of this class.
     *
     * This class will return null if called for a ClassDefinition from an IndexedClassDef.
     *
     * @return class group, or null if not using a class group
     */
    ClassDefinition getClassGroup();

    /**
     * Get the database name that the instances of this class maps to.
     *
     * @param aFireError whether an error should be raised if FlowContext changes in flowaware classes
     *
     * @return "database" and throws exception if the class doesn't have a table or database
     * @throws DatabaseException in case class has no table, database or FlowContext is invalid
     */

    String getDatabase(boolean aFireError) throws DatabaseException;

    /**
     * Get the database name that the instances of this class maps to.
     *
     * @return "database" and throws exception if the class doesn't have a table or database
     * @throws DatabaseException in case class has no table or database
     */
    String getDatabase() throws DatabaseException;

    /**
     * Get the optional reporting database name that the instances of this class maps to.
     *
     * @return "database" or empty if the class doesn't have a reporting table or database
     * @throws DatabaseException in case class has no table or database
     */
    Optional<String> getReportingDatabase() throws DatabaseException;

    /**
     * Report whether the class is mapped to external database and table
     *
     * @return boolean indicating the class is mapped to external database and table.
     */
    boolean isMappedToExternalTable() throws DatabaseException;

    /**
     * Report whether the class is mapped to base table
     *
     * @return boolean indicating the class is mapped to base tables.
     */
    boolean isMappedToBaseTable() throws DatabaseException;

    /**
     * Return the DatabaseTable mapping for this class definition, if it is
     * mapped to a table.
     *
     * @return the DatabaseTable or null if this ClassDef doesn't map
     * @throws DatabaseException in case the flow context is invalid.
     */
    DatabaseTable getTable() throws DatabaseException;

    /**
     * This is declared without documentation; its result and whether it can be null depend on the
     * implementation.
     */
    ClassDefinition getBaseClass();

    /**
     * This API returns a boolean indicating if we should exclude any table related to this classdef from full text index update
     *
     * @return true - to exlude full text update; false otherwise
     */
    public boolean isExcludedFromFTIndex();

    /**
     * Gets the class definition level map of property -> column name. This excludes the pattern/directive mappings that are at clsdef#property level.
     * <p>
     * ClassDefinition#isPropertyExposed() should be used to determine if a property is mapped or not. This API is being made public for other usages.
     * 
     * @return
     */
    Map getPropertyToColumnMap();

    /**
     * Gets the java generators property to column map.
     *
     * @return
     */
    Map getJavaGenerators();

    /**
     * Checks if instance has autogenerated key.
     *
     * @return <code>true</code> if instance has autogenerated key, <code>false</code> otherwise.
     */
    boolean hasAutoGeneratedKey();

    /**
     * Checks if instance has java generators.
     *
     * @return <code>true</code> if instance has java generators, <code>false</code> otherwise.
     */
    boolean hasJavaGenerators();
    
    /**
     * Gets all parent classes recursively.
     * @return all parent classes recursively
     */
    Set<String> getAllAncestorClasses();

    /**
     * Gets all parent classes recursively without duplicates.
     * @return all parent classes recursively without duplicates
     */
    List<String> getAllAncestorClassesListWithoutDuplicates();

    /**
     * Checks if history snapshots should be skipped.
     * @return <code>true</code> if history snapshot should be skipped
     */
    boolean shouldSkipHistorySnapshots();
    
    /**
     * Returns if this class has a derivation of {@link com.lanritec.belvarex.pub.context.PCoreObject}
     */
    boolean isCoreClass();    


    /**
     * If this ClassDef is for an abstract rule we will raise an exception, if it maps to the reporting database
     *
     * @return The schema name configured for the ClassDef, null if the ClassDef maps to an entity class, no table or
     *         to an invalid reporting database.
     */
    String getSchemaName() throws DatabaseException;

} // interface ClassDefinition
