package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.List;

/**
 * The code generator is used to generate the Java code for expressions within rules.
 */
public interface CodeGenerator {

/**
 * Registers this file's revision string with ModuleVersion when the interface is initialised; it
 * is an interface field, so it is implicitly public static final.
 */
public final String VERSION = ModuleVersion.register ("$Id: CodeGenerator.java 161335 2015-11-03 10:29:30Z JordanReyes $");

/**
 * Possible values of getGeneratedType and setGeneratedType. They are plain ints, so nothing stops
 * a caller from passing a value outside 1 to 4.
 */
public final static int TYPE_CLIPBOARD_PROPERTY = 1;
public final static int TYPE_LOCAL = 2;
public final static int TYPE_PARAM = 3;
public final static int TYPE_VALUE = 4;

// -- Methods to be implemented to provide the interface to the CodeGenerator

/** This is used to report any Errors.
 * @return the error messages
 */
@SuppressWarnings("rawtypes")
List getErrorMessages();

/** Returns a String message of the primary message and any secondary messages.
 * @return the primary and secondary error messages
 */
String getErrorMessagesAsString(boolean aHTML, boolean aAbsoluteLinks);

/**
 * Gets the java expression reference for simple types
 * @return the Java reference to the expression
 */
String getJavaType();

/**
 * Return a value specifying the nature of the code that was generated. This value can currently be one of:
 * <ul>
 * <li>TYPE_CLIPBOARD_PROPERTY</li>
 * <li>TYPE_LOCAL</li>
 * <li>TYPE_PARAM</li>
 * <li>TYPE_VALUE</li>
 * </ul>
 * @return the generated type
 */
int getGeneratedType();

/** This is used to provide the Java expression.
 * @return the generated Java expression
 */
String getPrimary();

/**
 * Implement this to provide error information
 * @return the error information
 */
String getSecondary();

/**
 * map to either a java type or a Property Reference
 * additional object references will be something java can connect to
 *
 */
String getTertiary();

/**
 *	Maps to the Classinfo of the final object generated
 */
ClassInfo getClassInfo();

/**
 * The PropertyInfo if assembled as one property
 */
ImmutablePropertyInfo getPropInfo();

/**
 * The parameter name that should reference the variable
 */
String getPropName();
/**
 * 
 * For a property reference returns the name of a PropertyInfo variable
 * that will define the type of the property reference.
 *
 */
public String getPropertyInfoName();



/**
 * If set indicates we must have a PropertyInfo variable
 * for the property info name to be accurate
 */
boolean getMustHaveVariable();

/** This is used to report references to ONLY the rule name of a when condition rule.
 * @return true if only the rule name is referenced
 */
boolean getRefNameOnly();

/** Return the primary code string without errors added to it.
 * @return the diagnostic primary code
 */
String getDiagnosticPrimary();

/** Return the generated type specifier
 * @return the generated type specifier
 */
char getPegaType();

/** Return the generated type specifier (string version)
 * @return the generated type specifier (string version)
 */
String getPegaTypeName();

/** This is used to report any PropertyReferenceting to a declarative expression.
 * @return Any possible declarative references
 */
@SuppressWarnings("rawtypes")
List getDeclarativeReferences();


/** Return whether an unresolved assembly error was found.
 * @return true if there is an unresolved assembly error
 */
boolean getHasUnresolvedAssemblyError();


/** Return the parameter mode
 * @return the parameter mode
 */
char getMode();

// -- Standard Methods to supply setters for the property attributes

/** Set the refNameOnly boolean
 * @param aRefNameOnly
 */
void setRefNameOnly(boolean aRefNameOnly);

/** set the must have property boolean
 * @param aMustHaveVariable
 */
void setMustHaveVariable(boolean aMustHaveVariable);

/** Set the Java type
 * @param aJavaType
 */
void setJavaType(String aJavaType);

/** Set the parameter mode
 */
void setMode(char aMode);

/** Set the generated property specifier
 * @param aPegaType
 */
void setPegaType(char aPegaType);

/** Set the generated type specifier (string version)
 * @param aPegaType
 */
void setPegaType(String aPegaType);

// -- Some helpful utility methods

/** @return the String representation of the Property object
 */
String toString();

// -- Intermediate variable logic

/**
 * Return true if the code generator will use ifPresent() as a source for page references
 */
boolean getUseIfPresent();

/**
 * Set the UseIfPresent indicator
 * @param aUseIfPresent
 */
void setUseIfPresent(boolean aUseIfPresent);

/**
 * Return true if the code generator will try to avoid a property lookup
 */
boolean getAvoidJavaPropertyLookup();

/**
 * Set the AvoidJavaPropertyLookup indicator
 * @param aAvoidJavaPropertyLookup
 */
void setAvoidJavaPropertyLookup(boolean aAvoidJavaPropertyLookup);

/**
 * Set the generated type 
 * @param aGeneratedType
 */
void setGeneratedType(int aGeneratedType);

/**
 * Force a PandC lookup
 */
void setForcePAndCLookup(boolean aForce);

/**
 * Return the state of the ForcePAndCLookup flag
 */
boolean getForcePAndCLookup();

/**
 * Determine if the tertiary variable name is "hidden" by some detail of the inner codegenerators
 */
boolean isTertiaryVariableNameOnly();

}
