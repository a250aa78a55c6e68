/*
 * GeneratedCodeImpl holds the result of translating one expression into Java: a primary and a
 * diagnostic text buffer, a secondary string, a tertiary buffer, the Java and rules types, a mode
 * char, error messages and flags about declaratives and lookups. Producers fill it through
 * setters, and consumers read it through the getters. By default, reading the primary or tertiary
 * text first hands any pending declarative property pairs to the FUAManager given with that
 * buffer, and then empties the pending list. Static read-only instances describe expected result
 * types and are shared by every caller. Error messages come back as a list, or as one string that
 * can be escaped for use inside a Java string literal.
 */
package com.lanritec.belvarex.generation.internal.assembly.translator;

import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeneratedCodeImpl
		implements CodeGenerator, GeneratedCode {

	private static final String VERSION = ModuleVersion.register(
			"$Id: GeneratedCodeImpl.java 161335 2015-11-03 10:29:30Z devuserone $");

	@Override
	public List getErrorMessages() {
		// Returns the field itself, so a caller that changes the list changes this object too; it
		// is null until a message is added or a list is set.
		return mErrorMessages;
	}

	public GeneratedCodeImpl() {
	}

	/*
	 * For use by ReadOnlyGeneratedCode
	 */
	public GeneratedCodeImpl(String aJavaType, char aPegaType, char aMode, int aGeneratedType, boolean aMustHaveVariable) {
		// Names and type chars are converted into the type enums here, so the read-only subclass
		// can be built without calling its overridden setters.
		mJavaType = TypeCodesJavaImpl.getFromName(aJavaType);
		mPegaType = TypeCodesPegaImpl.getFromPropertyInfoType(aPegaType);
		mMode = aMode;
		mMustHaveVariable = aMustHaveVariable;
		// Passing 4 leaves the field at its declared default, which is also 4, so both paths give
		// the same value.
		if (aGeneratedType != 4)
			mGeneratedType = aGeneratedType;
	}

	/**
	 * Public and created lazily: addErrorMessage and addErrorMessages make the list on first use,
	 * and setErrorMessages can replace or clear it.
	 */
	public List mErrorMessages = null;
	public TypeCodesJavaImpl mJavaType = TypeCodesJavaImpl.UNKNOWN;
	public TypeCodesPegaImpl mPegaType = TypeCodesPegaImpl.UNKNOWN;

	private char mMode = '?';

	/**
	 * Set together with mDiagnosticPrimary and mFUAManager by setPrimary; it stays null until
	 * then, and getPrimary then returns "".
	 */
	private StringBuffer mPrimary = null;
	private StringBuffer mDiagnosticPrimary = null;
	private String mSecondary = null;
	private StringBuffer mTertiary = null;
	/**
	 * Receives the pending declarative pairs when primary or tertiary text is read. It must be set
	 * by setPrimary or setTertiary before such a read while mDeclarativePropertiesUsed still holds
	 * entries.
	 */
	private FUAManager mFUAManager = null;

	private int mGeneratedType = 4;

	private ImmutablePropertyInfo mPropInfo = null;
	private ClassInfo mClassInfo = null;
	private String mPropName = "";
	private boolean mMustHaveVariable = false;

	private boolean mHasUnresolvedAssemblyError = false;
	private List mDeclarativeReferences = null;
	private boolean mRefNameOnly = false;
	private boolean mUseIfPresent = false;
	private boolean mAvoidJavaPropertyLookup = false;
	private boolean mForcePAndCLookup = false;

	private boolean mIgnoredByDeclaratives = false;
	private boolean mIgnoredByAutoPopulate = false;
	private boolean mIgnoredByDeclarativesOnGet = false;
	private boolean mIgnoredByDeclarativesOnSet = false;

	/**
	 * Each entry holds two strings, passed as the two arguments of noteDeclarativePropertyUsed.
	 * The list is emptied on the first counted read, so it needs an iterator that supports remove.
	 */
	private List<String[]> mDeclarativePropertiesUsed = null;
	private boolean mTertiaryIsVariableNameOnly = false;

	// Shared read-only instances describing expected result types
	private static final GeneratedCodeImpl oExpectedTypeStringGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.STRING.getName(),
			TypeCodesPegaImpl.TEXT.getRulesType(), 's', 4, false);
	private static final CodeGenerator oExpectedTypeStringWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.STRING.getName(),
			TypeCodesPegaImpl.TEXT.getRulesType(), 's', 4, true);
	private static final GeneratedCode oExpectedTypeBooleanGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BOOLEAN.getName(),
			TypeCodesPegaImpl.TRUEFALSE.getRulesType(), 's', 4, false);
	private static final GeneratedCode oExpectedTypeBooleanWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BOOLEAN.getName(),
			TypeCodesPegaImpl.TRUEFALSE.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedDateTimeForPreprocessorGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.STRING.getName(),
			TypeCodesPegaImpl.DATETIME.getRulesType(), 's', 4, false);
	private static final GeneratedCodeImpl oExpectedIntegerWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.INT.getName(),
			TypeCodesPegaImpl.INTEGER.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedDoubleWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.DOUBLE.getName(),
			TypeCodesPegaImpl.DOUBLE.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedDecimalWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BIG_DECIMAL.getName(),
			TypeCodesPegaImpl.DECIMAL.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedDateWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BIG_DECIMAL.getName(),
			TypeCodesPegaImpl.DATE.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedTimeOfDayWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BIG_DECIMAL.getName(),
			TypeCodesPegaImpl.TIMEOFDAY.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedDateTimeWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.BIG_DECIMAL.getName(),
			TypeCodesPegaImpl.DATETIME.getRulesType(), 's', 4, true);
	private static final GeneratedCodeImpl oExpectedPageRecordTypeWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.CLIPBOARD_PAGE.getName(),
			TypeCodesPegaImpl.INCLUDED_PAGE.getRulesType(), 'S', 4, true);
	private static final GeneratedCodeImpl oExpectedValueTypeWithVariableGenCode = new ReadOnlyGeneratedCode(TypeCodesJavaImpl.OBJECT.getName(),
			TypeCodesPegaImpl.JAVA_OBJECT.getRulesType(), 'J', 4, true);
	/**
	 * Built with the no-argument constructor, so it keeps every default: unknown types, mode '?'
	 * and generated type 4.
	 */
	private static final GeneratedCode oGenerateLHSForPropertySetGenCode = new ReadOnlyGeneratedCode();
	private static final GeneratedCode oGenerateForCodeBlock = new ReadOnlyGeneratedCode();



	public void setIgnoredByDeclaratives(boolean aIgnoredByDeclaratives) {
		mIgnoredByDeclaratives = aIgnoredByDeclaratives;
	}

	public void setIgnoredByAutoPopulate(boolean aIgnored) {
		mIgnoredByAutoPopulate = aIgnored;
	}

	@Override
	public boolean ignoredByDeclaratives() {
		return mIgnoredByDeclaratives;
	}

	public boolean ignoredByAutoPopulate() {
		return mIgnoredByAutoPopulate;
	}


	/**
	 * Forwards each pair and removes it while iterating, so later calls to getPrimary or
	 * getTertiary report nothing again. An empty or null list is skipped without touching
	 * mFUAManager.
	 */
	private void addDeclarativeDependenciesIfNecessary() {
		if (mDeclarativePropertiesUsed != null && mDeclarativePropertiesUsed.size() > 0) {
			for(Iterator<String[]> deps = mDeclarativePropertiesUsed.iterator(); deps.hasNext();) {
				String[] dep = deps.next();
				mFUAManager.noteDeclarativePropertyUsed(dep[0], dep[1]);
				deps.remove();
			}
		}
	}

	@Override
    public String getErrorMessagesAsString(boolean aFormatted, boolean aEscapeQuotes) {
        // An empty list and a null list both give "", so callers can't tell "no errors" apart from
        // "never set".
        List errMessages = mErrorMessages;
        if (errMessages == null || errMessages.size() == 0)
            return "";
        else {
            String theMessage = "";
            if (aFormatted) {
                // The formatted path takes the message evaluator from the current thread's
                // context, so it only works where ThreadContainer holds an IPRThread.
                theMessage = ((IPRThread) ThreadContainer.get()).getMessageEvaluator().getRuleMessage(errMessages);
            } else {
                // The unformatted path joins the messages with single newlines and puts none at
                // the end; each element is cast to String.
                StringBuilder theErrors = new StringBuilder();
                List errorMessages = mErrorMessages;
                if (errorMessages.size() != 0) {
                    for (Iterator errMsgIterator = errorMessages.iterator(); errMsgIterator.hasNext(); ) {
                        if (theErrors.length() > 0)
                            theErrors.append('\n');
                        theErrors.append((String)errMsgIterator.next());
                    }
                }
                theMessage = theErrors.toString();
            }
            // Rewrites the text so it can sit between the quotes of a generated Java string
            // literal. For example, say "hi" followed by a newline and then ok becomes say \"hi\",
            // then a closing quote, " + ", a real newline, and an opening quote before " ok".
            if (aEscapeQuotes && theMessage.length() > 0) {
                StringBuilder fixMessage = new StringBuilder(theMessage.length());
                char[] msgChars = theMessage.toCharArray();
                for(int idx = 0; idx < msgChars.length; idx++) {
                    char ch = msgChars[idx];
                    switch (ch) {
                        case '"':
                            // A quote is escaped when it is the first char or when the char before
                            // it is not a backslash; a quote that already has a backslash before
                            // it is copied as it is.
                            if (idx > 0 && msgChars[idx-1] != '\\' || idx == 0)
                                fixMessage.append("\\\"");
                            else
                                fixMessage.append("\"");
                            break;
                        case '\r':
                            // A lone carriage return is a line break; "\r\n" breaks on the '\n'
                            if (idx + 1 >= msgChars.length || msgChars[idx+1] != '\n') {
                                fixMessage.append("\" + \n \" ");
                            }
                            break;
                        case '\n':
                            // Each line break ends the current literal and starts a new one joined
                            // with +, so the generated source stays on several lines and compiles.
                            fixMessage.append("\" + \n \" ");
                            break;
                        default:
                            fixMessage.append(ch);
                            break;
                    }
                }
                theMessage = fixMessage.toString();
            }
            return theMessage;
        }
	}

	@Override
	public int getGeneratedType() {
		return (mGeneratedType);
	}

	@Override
    public String getJavaType() {
		// A null type gives a null name here, while getPegaType below falls back to '?'; callers
		// must handle the two defaults differently.
		return (mJavaType == null) ? null : mJavaType.getName();
	}

	@Override
    public TypeCodesJava getTSJavaType() {
		return mJavaType;
	}

	@Override
    public char getMode() {
		return (mMode);
	}

	@Override
    public char getPegaType() {
		return (mPegaType == null) ? '?' : mPegaType.getRulesType();
	}

	@Override
    public String getPegaTypeName() {
		return (mPegaType == null) ? null : mPegaType.getName();
	}

	@Override
    public String getPropertyInfoName() {
		// With no rules type, this returns the source text of the unknown constant, ready to paste
		// into generated code.
		return (mPegaType == null) ? "PropertyInfo.TYPE_UNKNOWN" : mPegaType.getPropertyInfoName();
	}

	@Override
    public TypeCodesPega getTSPegaType() {
		return mPegaType;
	}

	public String getPrimary() {
		return getPrimary(false);
	}

	/**
	 * Pass true to read the text without sending the pending declarative dependencies to the
	 * FUAManager; the default overload sends them.
	 */
	public String getPrimary(boolean aNeverAddDeclDep) {
		if (mPrimary != null) {
			if (!aNeverAddDeclDep) {
				addDeclarativeDependenciesIfNecessary();
			}
			// Returns a snapshot taken now, but the buffer stays shared with whoever passed it in,
			// so later appends by that owner show up in later reads.
			return mPrimary.toString();
		}
		else
			return ("");
	}

	@Override
    public String getDiagnosticPrimary() {
		if (mDiagnosticPrimary != null)
			return (mDiagnosticPrimary.toString());
		else
			return ("");
	}

	@Override
    public String getSecondary() {
		// Unlike the other text getters, this one returns null when nothing was set, not "".
		return (mSecondary);
	}

	@Override
	public String getTertiary() {
		return getTertiary(false);
	}

	public String getTertiary(boolean aNeverAddDeclDep) {
		if (mTertiary != null) {
			if (!aNeverAddDeclDep) {
				addDeclarativeDependenciesIfNecessary();
			}
			return mTertiary.toString();
		}
		else
			return ("");
	}

	public ImmutablePropertyInfo getPropInfo() {
		return (mPropInfo);
	}

	public ClassInfo getClassInfo() {
		return mClassInfo;
	}

	public String getPropName() {
		return (mPropName);
	}

	public boolean getRefNameOnly() {
		return (mRefNameOnly);
	}

	public void setErrorMessages(List aErrorMessages) {
		mErrorMessages = aErrorMessages;
	}

	public void addErrorMessages(List aMessages) {
		if (aMessages == null || aMessages.size() == 0)
			return;
		if (mErrorMessages == null) {
			// Starts with ten slots beyond the incoming count to leave room for later messages. A
			// null or empty argument creates nothing, so the list can stay null.
			mErrorMessages = new ArrayList(aMessages.size() + 10);
		}
		mErrorMessages.addAll(aMessages);
	}

	public void addErrorMessage(String aMessage) {
		// A null or empty message is dropped, so the list never holds empty strings from this
		// method.
		if (aMessage == null || aMessage.length() == 0)
			return;
		if (mErrorMessages == null)
			mErrorMessages = new ArrayList(16);
		mErrorMessages.add(aMessage);
	}

	public void setGeneratedType(int aGeneratedType) {
		mGeneratedType = aGeneratedType;
	}

	public void setJavaType(String aJavaType) {
		// A null name is ignored and keeps the current type; a name the lookup does not know gives
		// whatever getFromName returns.
		if (aJavaType != null)
			mJavaType = TypeCodesJavaImpl.getFromName(aJavaType);
	}

	public void setJavaType(TypeCodesJava aJavaType) {
		// The cast requires a TypeCodesJavaImpl or null; any other implementation of the interface
		// throws ClassCastException.
		mJavaType = (TypeCodesJavaImpl)aJavaType;
	}

	public void setMode(char aMode) {
		mMode = aMode;
	}

	public void setPegaType(char aPegaType) {
		mPegaType = TypeCodesPegaImpl.getFromPropertyInfoType(aPegaType);
	}

	public void setPegaType(String aPegaType) {
		mPegaType = TypeCodesPegaImpl.getFromName(aPegaType);
	}

	public void setPegaType(TypeCodesPega aPegaType) {
		mPegaType = (TypeCodesPegaImpl)aPegaType;
	}

	public void setPrimary(StringBuffer aPrimary, FUAManager aFUAManager) {
		mPrimary = aPrimary;
		// The diagnostic text starts as the same buffer as the primary. Call setDiagnosticPrimary
		// after this to replace it, because calling setPrimary again resets it.
		mDiagnosticPrimary = aPrimary; // Can be overridden
		mFUAManager = aFUAManager;
	}

	public void setDiagnosticPrimary(StringBuffer aPrimary) {
		mDiagnosticPrimary = aPrimary;
	}

	public void setSecondary(String aSecondary) {
		mSecondary = aSecondary;
	}

	public void setTertiary(StringBuffer aTertiary, FUAManager aFUAManager) {
		// Replaces any FUAManager given through setPrimary, so the last of the two calls decides
		// where dependencies go.
		mTertiary = aTertiary;
		mFUAManager = aFUAManager;
	}

	public void setPropInfo(ImmutablePropertyInfo aPropInfo) {
		mPropInfo = aPropInfo;
	}

	public void setClassInfo(ClassInfo aClassInfo) {
		mClassInfo = aClassInfo;
	}

	public void setPropName(String aPropName) {
		mPropName = aPropName;
	}

	/*
	 * True if every generated member should be a variable name or constant.
	 */
	public boolean getMustHaveVariable() {
		return (mMustHaveVariable);
	}

	public void setMustHaveVariable(boolean aValue) {
		mMustHaveVariable = aValue;
	}

	/*
	 * Returns true only if generating this code left an unresolved error.
	 */
	public boolean getHasUnresolvedAssemblyError() {
		return (mHasUnresolvedAssemblyError);
	}

	public void setHasUnresolvedAssemblyError(boolean aValue) {
		mHasUnresolvedAssemblyError = aValue;
	}

	public List getDeclarativeReferences() {
		return (mDeclarativeReferences);
	}

	public void setDeclarativeReferences(List aList) {
		mDeclarativeReferences = aList;
	}

	public void setRefNameOnly(boolean aValue) {
		mRefNameOnly = aValue;
	}

	@Override
	public String toString() {
		// Only buffers that are set are printed, and the diagnostic primary and the flags are
		// never printed.
		StringBuilder returnValue = new StringBuilder();
		returnValue.append("mErrorMessages :")
			.append((mErrorMessages == null) ? "" : String.valueOf(mErrorMessages))
			.append("\n");
		returnValue.append("mJavaType :" ).append((mJavaType == null) ? "?" : mJavaType.getName()).append("\n");
		returnValue.append("mPegaType :").append((mPegaType == null) ? "?" : mPegaType.getName()).append("\n");
		returnValue.append("mMode :").append(mMode).append("\n");
		if (mPrimary != null)
			returnValue.append("mPrimary :").append(mPrimary.toString()).append("\n");
		if (mSecondary != null)
			returnValue.append("mSecondary :").append(mSecondary.toString()).append("\n");
		if (mTertiary != null)
			returnValue.append("mTertiary :").append(mTertiary.toString()).append("\n");
		returnValue.append("mGeneratedType :").append(mGeneratedType).append("\n");
		return returnValue.toString();
	}

	public static GeneratedCodeImpl getStringTypeInstance() {
		// Each of these accessors returns the same shared instance on every call; setters
		// overridden in ReadOnlyGeneratedCode throw on it.
		return oExpectedTypeStringGenCode;
	}

	public static CodeGenerator getStringTypeWithVariableInstance() {
		return oExpectedTypeStringWithVariableGenCode;
	}

	public static GeneratedCode getBooleanTypeInstance() {
		return oExpectedTypeBooleanGenCode;
	}

	public static GeneratedCode getDateTimeForPreprocessorTypeInstance() {
		return oExpectedDateTimeForPreprocessorGenCode;
	}

	public static GeneratedCode getBooleanTypeWithVariableInstance() {
		return oExpectedTypeBooleanWithVariableGenCode;
	}

	public static GeneratedCode getIntegerTypeWithVariableInstance() {
		return oExpectedIntegerWithVariableGenCode;
	}

	public static GeneratedCode getDoubleTypeWithVariableInstance() {
		return oExpectedDoubleWithVariableGenCode;
	}

	public static GeneratedCode getDecimalTypeWithVariableInstance() {
		return oExpectedDecimalWithVariableGenCode;
	}

	public static GeneratedCode getDateTypeWithVariableInstance() {
		return oExpectedDateWithVariableGenCode;
	}

	public static GeneratedCode getTimeOfDayTypeWithVariableInstance() {
		return oExpectedTimeOfDayWithVariableGenCode;
	}

	public static GeneratedCode getDateTimeTypeWithVariableInstance() {
		return oExpectedDateTimeWithVariableGenCode;
	}

	public static GeneratedCode getPageRecordTypeWithVariableInstance() {
		return oExpectedPageRecordTypeWithVariableGenCode;
	}

	public static GeneratedCode getValueTypeWithVariableInstance() {
		return oExpectedValueTypeWithVariableGenCode;
	}

	public static GeneratedCode getLHSForPropertySetInstance() {
		return oGenerateLHSForPropertySetGenCode;
	}

	public static GeneratedCode getForCodeBlock() {
		return oGenerateForCodeBlock;
	}

	@Override
    public boolean getUseIfPresent() {
		return mUseIfPresent;
	}

	@Override
    public void setUseIfPresent(boolean aUseIfPresent) {
		mUseIfPresent = aUseIfPresent;
	}

	@Override
    public boolean getAvoidJavaPropertyLookup() {
		return mAvoidJavaPropertyLookup;
	}

	@Override
    public void setAvoidJavaPropertyLookup(boolean aAvoidJavaPropertyLookup) {
		mAvoidJavaPropertyLookup = aAvoidJavaPropertyLookup;
	}

	@Override
    public void setForcePAndCLookup(boolean aForcePAndCLookup) {
		mForcePAndCLookup = aForcePAndCLookup;
	}

	@Override
    public boolean getForcePAndCLookup() {
		return mForcePAndCLookup;
	}

	public void setIgnoredByDeclarativesOnGet(boolean aValue) {
		mIgnoredByDeclarativesOnGet = aValue;
	}

	public void setIgnoredByDeclarativesOnSet(boolean aValue) {
		mIgnoredByDeclarativesOnSet = aValue;
	}

	public boolean ignoredByDeclarativesOnSet() {
		// The general flag covers both directions; the set-specific flag only adds to it and
		// cannot clear it. ignoredByDeclarativesOnGet works the same way.
		return mIgnoredByDeclaratives || mIgnoredByDeclarativesOnSet;
	}

	public boolean ignoredByDeclarativesOnGet() {
		return mIgnoredByDeclaratives || mIgnoredByDeclarativesOnGet;
	}

	public void setDeclarativePropertiesUsed(List aDeclarativePropertiesUsed) {
		mDeclarativePropertiesUsed = aDeclarativePropertiesUsed;
	}

	public void setTertiaryVariableNameOnly(boolean aValue) {
		mTertiaryIsVariableNameOnly = aValue;
	}

	@Override
	public boolean isTertiaryVariableNameOnly() {
		return mTertiaryIsVariableNameOnly;
	}
}
