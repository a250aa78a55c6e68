/*
 * Turns a function rule page into a ready-to-use description of one user-written Java function.
 * The constructor reads the page's properties, builds a FuncParameterDefinition for each parameter
 * and for the return value, and assembles the source-text fragments that code generation needs:
 * the call list, the declaration list, the signature, the reflective argument casts, and the
 * return casts. FuncReferenceDefiniation collects optional rule-reference key lists from the same
 * page. The static helpers map legacy type names to current ones and unwrap legacy argument
 * objects at call time. getOldAPITypeVariant clones the definition with the legacy parameter type
 * names restored.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Support for generation of dynamic code for user written java functions.
 */
public class LibFunctionDef
{
    static private final String VERSION = ModuleVersion.register("$Id: LibFunctionDef.java 194792 2016-05-27 03:26:14Z jdoe $");
	
	private static final LogHelper oLog = new LogHelper(LibFunctionDef.class);
	
	/**
	 * Describes one parameter or the return value. It keeps both the declared type and its mapped
	 * current name. It also holds a query descriptor in two forms: as Java source text and as a
	 * string array. Being an inner class, it can only be created through a LibFunctionDef
	 * instance.
	 */
	public class FuncParameterDefinition
	{
		public final String  pyPageClass;
		public final String  pyParameterMode;
		public final String  pyParameterName;

		/**
		 * This is the only non-final field. getOldAPITypeVariant rewrites it on copied instances
		 * to put the legacy type name back.
		 */
		public String pyParameterType;
		public final String  pyParameterTypeOldAPI;
		
		public final String  pyParameterUsage;

		public final String  pyPegaType;
		
		public final String  mQueryDescriptorText;
		public final String[]  mQueryDescriptor;
		
		/**
		 * True when mapOldAPITypesToNew changed the declared type, for example when "Page" became
		 * "ClipboardPage".
		 */
		public final boolean   mReferencesOldAPI;
		
		/**
		 * The descriptor builders read pyParameterType, pyPegaType, pyPageClass and
		 * pyParameterMode, so all four must be assigned before buildDescriptorString and
		 * buildDescriptor run.
		 */
		public FuncParameterDefinition( ClipboardPage paramPage )
		{
			pyPageClass = paramPage.getString("pyPageClass").intern();
			String parameterMode = paramPage.getString("pyParameterMode").trim();
			// A blank or whitespace-only mode is stored as "?". The descriptor builders treat "?"
			// as the default mode when choosing the shared basic descriptor.
			parameterMode = ( parameterMode.length() > 0 ) ? parameterMode : Character.toString('?');
			pyParameterMode = parameterMode.intern();
			pyParameterName = paramPage.getString("pyParameterName");
			pyParameterTypeOldAPI = paramPage.getString("pyParameterType").trim();
			pyParameterType = LibFunctionDef.mapOldAPITypesToNew(pyParameterTypeOldAPI);
			
			pyParameterUsage = paramPage.getString("pyParameterUsage");

			pyPegaType = paramPage.getString("pyPegaType");	
			
			mQueryDescriptorText = buildDescriptorString();
			mQueryDescriptor = buildDescriptor();
			
			mReferencesOldAPI = !pyParameterType.equals(pyParameterTypeOldAPI); 
		}
		
		/**
		 * Used for the return value. The mode is always "?", the name is empty, and a blank kind
		 * becomes "Unknown". With no page class, this matches the conditions for the shared basic
		 * descriptor.
		 */
		public FuncParameterDefinition(String aJavaType, String aPegaType, String aPageClass, String aUsage)
		{
			pyPageClass = (aPageClass.length() > 0) ? aPageClass.intern() : "".intern();
			pyParameterMode = Character.toString('?').intern();
			pyParameterName = "";
			pyParameterTypeOldAPI = aJavaType.trim();
			pyParameterType = LibFunctionDef.mapOldAPITypesToNew(pyParameterTypeOldAPI);
			
			pyParameterUsage = aUsage;

			pyPegaType = (aPegaType.length() > 0) ? aPegaType : "Unknown";
			
			mQueryDescriptorText = buildDescriptorString();
			mQueryDescriptor = buildDescriptor();
			
			mReferencesOldAPI = !pyParameterType.equals(pyParameterTypeOldAPI);
		}

		/**
		 * Copies field by field. The mQueryDescriptor array is shared with the source rather than
		 * duplicated.
		 */
		private FuncParameterDefinition(FuncParameterDefinition copyMe)
		{
			pyPageClass = copyMe.pyPageClass;
			pyParameterMode = copyMe.pyParameterMode;
			pyParameterName = copyMe.pyParameterName;
			pyParameterType = copyMe.pyParameterType;
			pyParameterTypeOldAPI = copyMe.pyParameterTypeOldAPI;
			pyParameterUsage = copyMe.pyParameterUsage;
			pyPegaType = copyMe.pyPegaType;
			mQueryDescriptorText = copyMe.mQueryDescriptorText;
			mQueryDescriptor = copyMe.mQueryDescriptor;
			mReferencesOldAPI = copyMe.mReferencesOldAPI;
		}

		/**
		 * Builds the descriptor as Java source text for generated code. If the type has a basic
		 * mapping and the kind is "Unknown", the class is blank and the mode is "?", the mapped
		 * basic text is used. Otherwise it builds an array literal from four quoted parts.
		 */
		private String buildDescriptorString()
		{
			String basicDescriptor, pegaMapping, javaMapping, whitespace, classMapping, paramMapping, useDescriptor;
			
			// This is null when the type has no entry, which forces the explicit four-part form.
			basicDescriptor = (String) LibrarySupport.gJavaDescriptorMapping.get(pyParameterType); 

			pegaMapping = (String) LibrarySupport.gPegaTypeMapping.get( pyPegaType ); 
			// An unmapped kind is quoted as is, and an empty one becomes the quoted "Unknown". The
			// check against "\"Unknown\"" below therefore covers both cases.
			pegaMapping = ( pegaMapping == null ) ? (( pyPegaType.length() == 0 ) ? "\"Unknown\"" : 
						("\"" + pyPegaType + "\"")) : pegaMapping;
			
			whitespace = "\" \"";
			classMapping = ( pyPageClass != null && (pyPageClass.length() > 0) ) ? "\"" + pyPageClass + "\"" : "\" \"";			
			paramMapping = ( pyParameterMode != null && (pyParameterMode.length() > 0) ) ? "\"" + pyParameterMode + "\"" : "\" \"";			

			if (   basicDescriptor != null 
				&& "\"Unknown\"".equals(pegaMapping) 
				&& "\" \"".equals(classMapping)
				&& "\"?\"".equals(paramMapping) )
			{
				useDescriptor = basicDescriptor;
			}
			else 
			{
				javaMapping = (String) LibrarySupport.gJavaTypeMapping.get( pyParameterType ); 
				javaMapping = ( javaMapping == null ) ? "\"" + pyParameterType + "\"" : javaMapping;
				
				// For example, an unmapped type MyType, unmapped kind X, class Data-X and mode In
				// yield: new String[] { "MyType", "X", "Data-X", "In"}.
				useDescriptor =  "new String[] { " 
					+ javaMapping + ", " + pegaMapping + ", " + 
					classMapping + ", " + paramMapping + "}";		
			}

			return useDescriptor;			
		}
		
		/**
		 * Mirrors buildDescriptorString but returns plain unquoted values. The two methods must
		 * make the same choice, or the runtime descriptor and the generated text would disagree.
		 */
		private String[] buildDescriptor() {
			
			String[] basicDescriptor = (String[]) LibrarySupport.gJavaDescriptorMappingObj.get(pyParameterType); 

			String pegaMapping = LibrarySupport.gPegaTypeMappingObj.get( pyPegaType ); 
			pegaMapping = ( pegaMapping == null ) ? (( pyPegaType.length() == 0 ) ? "Unknown" : 
						(pyPegaType)) : pegaMapping;
			
			String whitespace = " ";
			String classMapping = ( pyPageClass != null && (pyPageClass.length() > 0) ) ? pyPageClass : " ";			
			String paramMapping = ( pyParameterMode != null && (pyParameterMode.length() > 0) ) ? pyParameterMode : " ";			

			if ( basicDescriptor != null 
				&& "Unknown".equals(pegaMapping) 
				&& " ".equals(classMapping)
				&& "?".equals(paramMapping) )
			{
				// Returns the array held in the shared mapping table itself, so callers must not
				// modify it.
				return basicDescriptor;
			}
			else 
			{
				String javaMapping = LibrarySupport.gJavaTypeMappingObj.get( pyParameterType ); 
				javaMapping = ( javaMapping == null ) ? pyParameterType : javaMapping;
				
				String[] useDescriptor =new String[] {javaMapping, pegaMapping , classMapping, paramMapping};
				return useDescriptor;
			}			
		}
		
	}

	/**
	 * Optional Rule Reference definition for the Library Private Function
	 */
	public class FuncReferenceDefiniation {

		/**
		 * Each map holds pyClassName plus the key definitions in both a source-text form and a
		 * String[] form. The field is null when nothing was collected, and is never an empty list.
		 */
		public final List<Map> refList;
		
		public FuncReferenceDefiniation(ClipboardPage aRulePage) {
			refList = populateRefList(aRulePage);
		}

		/**
		 * Method to populate the Rule Reference List
		 */
		private List<Map> populateRefList(ClipboardPage aRulePage) {
			
			// When the rule declares no reference types, no parameter scan is done and the result
			// is null.
			ClipboardProperty referList = aRulePage.getProperty("pyRuleReferenceTypes");
			List<Map> collectedRefList=null;
			
			if (!referList.isEmpty()) {

				// Indexes count every entry of pyParametersDefinition in order, including entries
				// the main constructor skips for a blank name or type. If a name appears twice,
				// the later index wins.
				Map<String,Integer> paramMap = new HashMap<String,Integer>();
				ClipboardProperty paramDefProp = aRulePage.getProperty("pyParametersDefinition");

				Iterator paramIter = paramDefProp.iterator();
				int idx=0;
				while ( paramIter.hasNext() )
				{
					ClipboardPage paramPage = ((ClipboardProperty)paramIter.next()).getPageValue();
					paramMap.put( paramPage.getString("pyParameterName") , idx++);
				}

				collectedRefList = new ArrayList<Map>();

				// Clipboard list values are read with 1-based indexes, so the loop runs from 1 to
				// size inclusive.
				for (int i = 1; i <= referList.size(); i++) {
					// Check for conditions before adding to the Rule Reference Keys List
					boolean matchFound = true;

					Map metaData = new HashMap();
					ClipboardPage dataPage = referList.getPageValue(i);
					//1. check for mandatory Rule Class Page property "pyClassName"
					String insClass = dataPage.getString("pyClassName");
					// A reference with a blank class name is skipped, and later references are
					// still processed.
					if (StringUtils.isBlank(insClass)) {
						// A reference with no class name is skipped entirely. Its keys are never
						// read.
						matchFound = false;
						continue;
					}

					metaData.put("pyClassName", insClass);

					ClipboardProperty keyList = dataPage.getProperty("pyKeyDefList");
					Iterator<ClipboardProperty> keyListIter = keyList.iterator();

					List<String> stringkeyList =new ArrayList<String>();
					List<String[]> stringkeyListObj =new ArrayList<String[]>();

					while (keyListIter.hasNext()) {

						ClipboardPage keyPage = keyListIter.next().getPageValue();
						String paramName=keyPage.getString("pyKeyValue");
						//2. check for mandatory paramName present in paramList?
						if (!paramMap.keySet().contains(paramName) && StringUtils.unquote(paramName).equals(paramName)) {
							matchFound = false;
							break;
						}
						String keyName=keyPage.getString("pyKeyName");
						//3. get the parameter's index, -1 if it is not a parameter
						Integer keyIdx = paramMap.get(paramName);
						// Literal keys get index -1, so consumers can tell them apart from
						// parameter positions.
						if (keyIdx == null) {
							keyIdx = -1;
						}

						// Adding a new String Obj 
						stringkeyList.add("new String[]{\"" + keyName + "\",\"" + StringUtils.unquote(paramName)+ "\",\"" + keyIdx +"\" }");

						String[] strKeyList = new String[] {keyName,StringUtils.unquote(paramName),String.valueOf(keyIdx)};
						stringkeyListObj.add(strKeyList);
					}
					// Both key forms are stored even when the reference is later dropped. They are
					// only kept when matchFound is still true.
					metaData.put("pyKeyDefList", stringkeyList);
					metaData.put("pyKeyDefListObj", stringkeyListObj);

					if (matchFound)
						collectedRefList.add(metaData);
				}
			}

			// Converts an empty result, where every reference was rejected, to null.
			return (collectedRefList == null || !collectedRefList.isEmpty()) ? collectedRefList : null;
		}		
	}

	/**
	 * Must stay in alphabetical order because Arrays.binarySearch is used on it. Each index lines
	 * up with the wrapper name at the same position in oJavaPrimitiveWrapperNames.
	 */
	private static final String[] oJavaPrimitiveTypeNames = 
	{ "boolean", "byte", "char", "double", "float", "int", "long", "short" };
	
	private static final String[] oJavaPrimitiveWrapperNames = 
	{ "Boolean", "Byte", "Character", "Double", "Float", "Integer", "Long", "Short" };
	
	public final String   mDerivedLibraryRuleSetName;
	public final String   mExplicitRuleSetName;
	
	public final String   mFunctionClassName;
	
	public final int 	  mParameterCount;
	public final List<FuncParameterDefinition> mParameterListDefinition;
	/**
	 * For parameters (int count, String name), this is "count, name". The definition list is "int
	 * count, String name", and the signature is "(int,String)".
	 */
	public final String   mParameterListForCall;
	public final String   mParameterListForDefinition;
	public final String   mParameterListForDefinitionOldAPI;

	/**
	 * For the same parameters, the reflection list is "Integer.valueOf(count), name" and the
	 * invoke list is "((Integer)aArgs[0]).intValue(), (String)aArgs[1]".
	 */
	public final String   mParameterListForReflection;
	public final String   mParameterListForSignature;
	public final String   mParameterListForInvoke;
	public final String   mParameterListSignatureHash;
	
	public final FuncParameterDefinition mReturnDefinition;
	/**
	 * The prefix and suffix wrap an Object-valued expression into a typed return. For int they are
	 * "return ((Integer)" and ").intValue()". For String they are "return (String)" and an empty
	 * suffix. For void both are empty.
	 */
	public final String   mReturnReflectivePrefix;
	public final String   mReturnReflectiveSuffix;
	
	public final boolean  mShouldGenerateMetadata;
	/**
	 * The locked rule set version when one is set, otherwise pyRuleSetVersion.
	 */
	public final String   mUseRuleSetVersion;
	
	/**
	 * True if the return type or any kept parameter type was a legacy name that got mapped.
	 */
	public final boolean  mUsesOldAPI;
	
	public final String pxCreateDateTime;
	public final String pxCreateOperator;
	public final String pxCreateOpName;
	public final String pxCreateSystemID;
	public final String pxInsId;
	public final String pxInsName;
	public final String pxInstanceLockedBy;
	public final String pxInstanceLockedKey;
	public final String pxInstanceLockedRuleSet;
	public final String pxInstanceLockedRuleSetVersion;
	public final String pxCreatedInPRPCVersion;
	public final String pxMoveFromSystem;
	public final String pxMoveImportDateTime;
	public final String pxMoveImportOperId;
	public final String pxMoveImportOperName;
	public final String pxMoveOriginalRuleSet;
	public final String pxMoveOriginalRuleSetVersion;
	public final String pxUpdateDateTime;
	public final String pxUpdateOperator;
	public final String pxUpdateOpName;
	public final String pxUpdateSystemID;
	public final boolean pyCompile;
	public final String pyDescription;
	public final String pyFunctionName;
	public final String pyDecoratedFunctionName;
	public final String pyJavaSource;
	public final String pyLabel;
	public final String pyLibraryName;
	public final String pyMethodName;
	public final String pyFunctionNameValue;
	public final String pyReturnPageClass;
	public final String pyReturnPegaType;
	public final String pyReturnType;
	public final String pyReturnUsage;
	public final String pyRuleAvailable;
	public final String pyRuleSet;
	public final String pyRuleSetVersion;
	public final List<String> pyThrowsExceptions;
	public final String pyUsage;
	public final List<String> pyUsePackage;
	public final String pzInsKey;
	public final String pzOriginalInstanceKey;
	public final FuncReferenceDefiniation mRuleRefDef;
	
	/**
	 * Throws PRRuntimeException unless pxObjClass is exactly "Rule-Utility-Function". The crypto
	 * utility hashes the parameter signature and also feeds the decorated function name.
	 */
	public LibFunctionDef(ClipboardPage aPage, boolean aLiveCopy, PRCryptoUtils prCryptoUtils )
	{
		//if the page is of the wrong class, bail
		if ( !"Rule-Utility-Function".equals(aPage.getString("pxObjClass")) )
			throw new PRRuntimeException("Wrong class page passed to LibFunctionDef: " + aPage.getString("pxObjClass"));

		// Runs on the page before any property below is read.
		LibraryFunctionNameGenerator.setFunctionName(aPage);
		mFunctionClassName = LibraryFunctionNameGenerator.getUniqueGeneratedClassName(aPage,aLiveCopy);

		pxCreateDateTime = aPage.getString("pxCreateDateTime");
		pxCreateOperator = aPage.getString("pxCreateOperator");
		pxCreateOpName = aPage.getString("pxCreateOpName");
		pxCreateSystemID = aPage.getString("pxCreateSystemID").intern();
		pxInsId = aPage.getString("pxInsId");
		pxInsName = aPage.getString("pxInsName");
		pxInstanceLockedBy = aPage.getString("pxInstanceLockedBy");
		pxInstanceLockedKey = aPage.getString("pxInstanceLockedKey");
		pxInstanceLockedRuleSet = aPage.getString("pxInstanceLockedRuleSet");
		pxInstanceLockedRuleSetVersion = aPage.getString("pxInstanceLockedRuleSetVersion");
		pxCreatedInPRPCVersion = aPage.getString("pxCreatedInPRPCVersion");
		pxMoveFromSystem = aPage.getString("pxMoveFromSystem");
		pxMoveImportDateTime = aPage.getString("pxMoveImportDateTime");
		pxMoveImportOperId = aPage.getString("pxMoveImportOperId");
		pxMoveImportOperName = aPage.getString("pxMoveImportOperName");
		pxMoveOriginalRuleSet = aPage.getString("pxMoveOriginalRuleSet");
		pxMoveOriginalRuleSetVersion = aPage.getString("pxMoveOriginalRuleSetVersion");
		pxUpdateDateTime = aPage.getString("pxUpdateDateTime");
		pxUpdateOperator = aPage.getString("pxUpdateOperator");
		pxUpdateOpName = aPage.getString("pxUpdateOpName");
		pxUpdateSystemID = aPage.getString("pxUpdateSystemID").intern();
		pyCompile = aPage.getBoolean("pyCompile");
		pyDescription = aPage.getString("pyDescription");
		// Both fields are computed from the same page and crypto input. pyFunctionNameValue below
		// keeps the raw pyFunctionName property.
		pyFunctionName = buildDecoratedFunctionName(aPage,prCryptoUtils);
		pyDecoratedFunctionName = buildDecoratedFunctionName(aPage,prCryptoUtils);
		pyJavaSource = aPage.getString("pyJavaSource");
		pyLabel = aPage.getString("pyLabel");
		pyLibraryName = aPage.getString("pyLibraryName").intern();
		pyMethodName = aPage.getString("pyMethodName");
		pyFunctionNameValue = aPage.getString("pyFunctionName");
		pyReturnPageClass = aPage.getString("pyReturnPegaClass").intern();
		
		pyReturnPegaType = aPage.getString("pyReturnPegaType").intern();
		
		String returnType = aPage.getString("pyReturnType");
		// A blank return type is treated as void.
		pyReturnType = ( returnType.length() == 0 ) ? "void".intern() : returnType.intern(); 
			
		pyReturnUsage = aPage.getString("pyReturnUsage");
		mReturnDefinition = new FuncParameterDefinition(pyReturnType, pyReturnPegaType, pyReturnPageClass, pyReturnUsage);
		
		pyRuleAvailable = aPage.getString("pyRuleAvailable").intern();
		pyRuleSet = aPage.getString("pyRuleSet");
		pyRuleSetVersion = aPage.getString("pyRuleSetVersion");
		mExplicitRuleSetName = null;  // Currently not supported for Library Custom Java Functions
		mRuleRefDef = new FuncReferenceDefiniation(aPage);

		String useRuleSetVersion = pyRuleSetVersion;
		if (    pxInstanceLockedRuleSetVersion != null 
			 && pxInstanceLockedRuleSetVersion.length() > 0 )
		{
			useRuleSetVersion = pxInstanceLockedRuleSetVersion;
		}
		
		mUseRuleSetVersion = useRuleSetVersion;
		pyUsage = aPage.getString("pyUsage");
		pzInsKey = aPage.getString("pzInsKey");
		pzOriginalInstanceKey = aPage.getString("pzOriginalInstanceKey");

		// Uses the locked rule set, or pyRuleSet when that is blank, and cuts it at "_Branch_" or,
		// failing that, at "_PROJ". For example, "Sales_Branch_Dev" becomes "Sales" and
		// "Sales_PROJ7" becomes "Sales".
		String libraryRuleset = "";
		if ( libraryRuleset.length() == 0 )
		{
			libraryRuleset = pxInstanceLockedRuleSet;
			if ( libraryRuleset.length() == 0 ) libraryRuleset = pyRuleSet;
			//strip any branch or project information from the ruleset name
	        int idx = libraryRuleset.indexOf("_Branch_");
	        if ( idx < 0 ) 
	        {
	            idx = libraryRuleset.indexOf("_PROJ");
	        }            
	        if ( idx >= 0 )
	            libraryRuleset = libraryRuleset.substring(0, idx);
		}

		mDerivedLibraryRuleSetName = libraryRuleset;
		
		ClipboardProperty paramDefProp = aPage.getProperty("pyParametersDefinition");
		mParameterListDefinition = new ArrayList<FuncParameterDefinition>(paramDefProp.size());
		
		//typed holders for reflective invocation
		String returnReflectivePrefix = ""; 
		String returnReflectiveSuffix = "";
		
		//primitive return, holder for invocation
		int primitiveIdx = Arrays.binarySearch( oJavaPrimitiveTypeNames, mReturnDefinition.pyParameterType );
		if ( primitiveIdx < 0 ) 
		{
			//but if it's void in name (which is used internally) then it must also be void in code
			if ( !"void".equals( mReturnDefinition.pyParameterType ) ) 
			{ 
				returnReflectivePrefix = "return (" + mReturnDefinition.pyParameterType + ")";
			} 
		}	
		else 
		{
			returnReflectivePrefix = "return ((" + oJavaPrimitiveWrapperNames[primitiveIdx] + ")";
			returnReflectiveSuffix = ")." + oJavaPrimitiveTypeNames[primitiveIdx] + "Value()";
		}
		
		mReturnReflectivePrefix = returnReflectivePrefix;
		mReturnReflectiveSuffix = returnReflectiveSuffix;
		
		int parameterCount = 0;
		StringBuilder parameterListForCall = new StringBuilder(256);
		StringBuilder parameterListForDefinition = new StringBuilder(256);
		StringBuilder parameterListForDefinitionOldAPI = new StringBuilder(256);
		
		StringBuilder parameterListForReflection = new StringBuilder(256);
		StringBuilder parameterListForInvoke = new StringBuilder(256);
		
		StringBuilder parameterListForSignature = new StringBuilder(256);
		
		// Starts from the return value's legacy flag. Each kept parameter is ORed in below.
		boolean usesOldAPI = mReturnDefinition.mReferencesOldAPI;
		
		parameterListForSignature.append("(");
		
		Iterator paramIter = paramDefProp.iterator();
		while ( paramIter.hasNext() )
		{
			ClipboardPage paramPage = ((ClipboardProperty)paramIter.next()).getPageValue();
			String paramName = paramPage.getString("pyParameterName");
			String paramType = paramPage.getString("pyParameterType");
			//don't add empty parameters to the list
			if ( paramName.length() > 0 && paramType.length() > 0 )
			{
				FuncParameterDefinition param = new FuncParameterDefinition(paramPage);
				mParameterListDefinition.add(param);
				
				usesOldAPI |= param.mReferencesOldAPI;
				
                parameterListForCall.append(param.pyParameterName).append(", ");
                parameterListForDefinition.append(param.pyParameterType).append(" ").append(param.pyParameterName).append(", ");
                parameterListForDefinitionOldAPI.append(param.pyParameterTypeOldAPI).append(" ").append(param.pyParameterName).append(", ");
				
				parameterListForSignature.append(param.pyParameterType).append(",");
				
				parameterListForReflection.append(getParameterForReflection(param.pyParameterType, param.pyParameterName, false)).append(", ");
				
				// The index uses parameterCount, so aArgs positions count only the kept
				// parameters.
				parameterListForInvoke.append(getParameterForReflection(param.pyParameterType, "aArgs[" + parameterCount + "]", true)).append(", ");
				
				parameterCount++;
			}
		}
		mParameterCount = parameterCount;
		
		// With no parameters, every list stays empty and the signature becomes "()". Otherwise
		// each list loses its trailing two-character ", ", while the signature loses its single
		// ",".
		if ( mParameterCount > 0 ) 
		{
			//drop the trailing separators
            parameterListForCall.delete(parameterListForCall.length() - 2, parameterListForCall.length());
            parameterListForDefinition.delete(parameterListForDefinition.length() - 2, parameterListForDefinition.length());
            parameterListForDefinitionOldAPI.delete(parameterListForDefinitionOldAPI.length() - 2, parameterListForDefinitionOldAPI.length());
            
            parameterListForReflection.delete(parameterListForReflection.length() - 2, parameterListForReflection.length());
            parameterListForInvoke.delete(parameterListForInvoke.length() - 2, parameterListForInvoke.length());
            
			parameterListForSignature.deleteCharAt(parameterListForSignature.length() - 1);
		}
		
		parameterListForSignature.append(")");
				
		mUsesOldAPI = usesOldAPI;
		mParameterListForCall = parameterListForCall.toString(); 
		mParameterListForDefinition = parameterListForDefinition.toString();
		// The legacy-typed declaration list is kept only when some type was mapped. Otherwise it
		// is empty.
		mParameterListForDefinitionOldAPI = ( mUsesOldAPI ) ? parameterListForDefinitionOldAPI.toString() : "";
	
		mParameterListForReflection = parameterListForReflection.toString();
		mParameterListForSignature = parameterListForSignature.toString();
		mParameterListForInvoke = parameterListForInvoke.toString();
		// The hash is the digest of the signature text, for example of "(int,String)". It changes
		// whenever any mapped parameter type or the parameter order changes.
		mParameterListSignatureHash = prCryptoUtils.digestString(mParameterListForSignature);
		
		ClipboardProperty exDefProp = aPage.getProperty("pyThrowsException");
		pyThrowsExceptions = new ArrayList<String>(exDefProp.size());
		Iterator exIter = exDefProp.iterator();
		while ( exIter.hasNext() )
		{
			ClipboardPage exPage = ((ClipboardProperty)exIter.next()).getPageValue();
			String exception = exPage.getString("pyException");
			// Blank exception names and repeats are dropped, and first-seen order is kept.
			if ( exception.length() > 0 && !pyThrowsExceptions.contains(exception) )
			{
				pyThrowsExceptions.add(exception);
			}
		}

		ClipboardProperty importDefProp = aPage.getProperty("pyJavaPackageName");
		pyUsePackage = new ArrayList<String>(importDefProp.size());
		Iterator importsIter = importDefProp.iterator();
		while ( importsIter.hasNext() )
		{
			ClipboardPage importPage = ((ClipboardProperty)importsIter.next()).getPageValue();
			String packageName = importPage.getString("pyJavaPackageName");
			if ( packageName != null )
			{
				packageName = packageName.trim();
				// Strips trailing semicolons repeatedly, trimming after each one. For example, "
				// java.util.*;; " becomes "java.util.*".
				while ( packageName.endsWith(";") )
				{
					int len = packageName.length();
					packageName = packageName.substring(0, ((len > 0) ? (len - 1) : 0)).trim();
				}
				// Empty or repeated package names are not added.
				if ( packageName.length() != 0 && !pyUsePackage.contains(packageName) )
					pyUsePackage.add(packageName);
			}
		}
		boolean shouldGenerateMetadata = false;
		// Metadata is generated only for a void function taking exactly (PublicAPI,
		// ClipboardPage). Because the mapped types are compared, a legacy (Activity, Page)
		// declaration also qualifies. The && order ensures get(0) and get(1) run only when two
		// parameters exist.
		if (      "void".equals(pyReturnType) 
			   && mParameterCount == 2
			   && "PublicAPI".equals(mParameterListDefinition.get(0).pyParameterType)
			   && "ClipboardPage".equals(mParameterListDefinition.get(1).pyParameterType) )
		{
			shouldGenerateMetadata = true;
		}	
		mShouldGenerateMetadata = shouldGenerateMetadata;
		
	}

	/**
	 * The parameter list and its FuncParameterDefinition objects are copied, so
	 * getOldAPITypeVariant changes the mutable pyParameterType only in the copy.
	 */
	private LibFunctionDef(LibFunctionDef copyMe)
	{
		// Apart from the parameter list, fields are copied by reference. The return definition,
		// exception and package lists and rule-reference definition are shared with the original.
		mDerivedLibraryRuleSetName = copyMe.mDerivedLibraryRuleSetName;
		mExplicitRuleSetName = copyMe.mExplicitRuleSetName;
		mFunctionClassName = copyMe.mFunctionClassName;
		mParameterCount = copyMe.mParameterCount;
		mParameterListDefinition = new ArrayList<FuncParameterDefinition>(copyMe.mParameterListDefinition.size());
		for ( FuncParameterDefinition one : copyMe.mParameterListDefinition )
			mParameterListDefinition.add(new FuncParameterDefinition(one));
		mParameterListForCall = copyMe.mParameterListForCall;
		mParameterListForDefinition = copyMe.mParameterListForDefinition;
		mParameterListForDefinitionOldAPI = copyMe.mParameterListForDefinitionOldAPI;
		mParameterListForReflection = copyMe.mParameterListForReflection;
		mParameterListForSignature = copyMe.mParameterListForSignature;
		mParameterListForInvoke = copyMe.mParameterListForInvoke;
		mParameterListSignatureHash = copyMe.mParameterListSignatureHash;
		mReturnDefinition = copyMe.mReturnDefinition;
		mReturnReflectivePrefix = copyMe.mReturnReflectivePrefix;
		mReturnReflectiveSuffix = copyMe.mReturnReflectiveSuffix;
		mShouldGenerateMetadata = copyMe.mShouldGenerateMetadata;
		mUseRuleSetVersion = copyMe.mUseRuleSetVersion;
		mUsesOldAPI = copyMe.mUsesOldAPI;
		pxCreateDateTime = copyMe.pxCreateDateTime;
		pxCreateOperator = copyMe.pxCreateOperator;
		pxCreateOpName = copyMe.pxCreateOpName;
		pxCreateSystemID = copyMe.pxCreateSystemID;
		pxInsId = copyMe.pxInsId;
		pxInsName = copyMe.pxInsName;
		pxInstanceLockedBy = copyMe.pxInstanceLockedBy;
		pxInstanceLockedKey = copyMe.pxInstanceLockedKey;
		pxInstanceLockedRuleSet = copyMe.pxInstanceLockedRuleSet;
		pxInstanceLockedRuleSetVersion = copyMe.pxInstanceLockedRuleSetVersion;
		pxCreatedInPRPCVersion = copyMe.pxCreatedInPRPCVersion;
		pxMoveFromSystem = copyMe.pxMoveFromSystem;
		pxMoveImportDateTime = copyMe.pxMoveImportDateTime;
		pxMoveImportOperId = copyMe.pxMoveImportOperId;
		pxMoveImportOperName = copyMe.pxMoveImportOperName;
		pxMoveOriginalRuleSet = copyMe.pxMoveOriginalRuleSet;
		pxMoveOriginalRuleSetVersion = copyMe.pxMoveOriginalRuleSetVersion;
		pxUpdateDateTime = copyMe.pxUpdateDateTime;
		pxUpdateOperator = copyMe.pxUpdateOperator;
		pxUpdateOpName = copyMe.pxUpdateOpName;
		pxUpdateSystemID = copyMe.pxUpdateSystemID;
		pyCompile = copyMe.pyCompile;
		pyDescription = copyMe.pyDescription;
		pyFunctionName = copyMe.pyFunctionName;
		pyDecoratedFunctionName = copyMe.pyDecoratedFunctionName;
		pyJavaSource = copyMe.pyJavaSource;
		pyLabel = copyMe.pyLabel;
		pyLibraryName = copyMe.pyLibraryName;
		pyMethodName = copyMe.pyMethodName;
		pyFunctionNameValue = copyMe.pyFunctionNameValue;
		pyReturnPageClass = copyMe.pyReturnPageClass;
		pyReturnPegaType = copyMe.pyReturnPegaType;
		pyReturnType = copyMe.pyReturnType;
		pyReturnUsage = copyMe.pyReturnUsage;
		pyRuleAvailable = copyMe.pyRuleAvailable;
		pyRuleSet = copyMe.pyRuleSet;
		pyRuleSetVersion = copyMe.pyRuleSetVersion;
		pyThrowsExceptions = copyMe.pyThrowsExceptions;
		pyUsage = copyMe.pyUsage;
		pyUsePackage = copyMe.pyUsePackage;
		pzInsKey = copyMe.pzInsKey;
		pzOriginalInstanceKey = copyMe.pzOriginalInstanceKey;
		mRuleRefDef=copyMe.mRuleRefDef;
	}
	/**
	 * The match is exact and case-sensitive, so callers trim first. Empty and unrecognised names
	 * are returned unchanged. For example, "Pega.Property" becomes "ClipboardProperty", and
	 * "String" stays "String".
	 */
	public static String  mapOldAPITypesToNew( String aType )
	{
		if ( aType.length() > 0  )
		{
			if ( "Activity".equals(aType) ) 
				return "PublicAPI";
			if ( "Pega.Activity".equals(aType) ) 
				return "PublicAPI";

			if ( "Page".equals(aType) ) 
				return "ClipboardPage"; 
			if ( "Pega.Page".equals(aType) ) 
				return "ClipboardPage"; 

			if ( "Property".equals(aType) ) 
				return "ClipboardProperty"; 
			if ( "Pega.Property".equals(aType) ) 
				return "ClipboardProperty"; 

			if ( "Activity.ParameterPage".equals(aType) )
				return "ParameterPage";

			if ( "BuildStream".equals(aType) ) 
				return "StreamBuilderToolKit";

			return aType;
		}
		return aType;
	}
	
	/**
	 * Returns true if any non-null argument's class, or a superclass below Object, has one of the
	 * listed legacy binary names. A null array or all-null arguments give false.
	 */
	public static boolean  containsLegacyType( Object[] aActualArgs )
	{
		if (aActualArgs == null)
		{
			return false;
		}
		for (Object arg : aActualArgs)
		{
			if (arg == null)
			{
				continue;
			}
			Class c = arg.getClass();
			while (c != Object.class && c != null)
			{
				switch (c.getName())
				{
					case "Pega.Activity":
						return true;
					case "Pega.Page": 
						return true;
					case "Pega.Property":
						return true;
					case "Pega.BuildStream":
						return true;
					case "Activity.ParameterPage":
					    return true;
				}
				c = c.getSuperclass();
			}
		}
		return false;
	}
	
	/**
	 * Returns a new array of the same length. Each legacy object is replaced by the result of its
	 * public no-argument accessor, and every other element, including null, is copied as is. A
	 * null input returns null. Reflection failures propagate to the caller.
	 */
	public static Object[] convertLegacyTypes( Object[] aActualArgs ) 
		throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		if (aActualArgs == null)
		{
			return null;
		}
		Object[] ret = new Object[aActualArgs.length];
		for (int i = 0; i < aActualArgs.length; i++)
		{
			if (aActualArgs[i] != null)
			{
				Class c = aActualArgs[i].getClass();
				Method m = null;
				boolean changed = false;
				// The walk goes up the superclass chain and stops at the first class whose name
				// matches, so the most specific legacy class decides which accessor is used.
				while (c != Object.class && c != null)
				{
					switch (c.getName())
					{
						case "Pega.Activity":
							m = c.getMethod("getPublicAPI");
							ret[i] = m.invoke(aActualArgs[i]);
							changed = true;
							break;
						case "Pega.Page": 
							m = c.getMethod("getRefPage");
							ret[i] = m.invoke(aActualArgs[i]);
							changed = true;
							break;
						case "Pega.Property":
							m = c.getMethod("getClipboardProperty");
							ret[i] = m.invoke(aActualArgs[i]);
							changed = true;
							break;
						case "Pega.BuildStream":
							m = c.getMethod("getTools");
							ret[i] = m.invoke(aActualArgs[i]);
							changed = true;
							break;
						default:
							break;
					}
					if (changed)
					{
						break;
					}
					c = c.getSuperclass();
				}
				if (!changed)
				{
					ret[i] = aActualArgs[i];
				}
			}
			else
			{
				ret[i] = aActualArgs[i];
			}
		}
		return ret;
	}

	/**
	 * Returns null when nothing was mapped. Otherwise it returns a copy whose mapped parameters
	 * carry their legacy type names again. The prebuilt parameter strings, signature hash and
	 * shared return definition are left as they were built.
	 */
	protected LibFunctionDef getOldAPITypeVariant()
	{
		if ( !mUsesOldAPI ) return null;
		
		LibFunctionDef variant = new LibFunctionDef(this);
		
		for ( FuncParameterDefinition one : variant.mParameterListDefinition )
		{
			if ( one.mReferencesOldAPI )
			{
				one.pyParameterType = one.pyParameterTypeOldAPI;
			}
		}
		return variant;
	}
	
	/**
	 * Builds parallel arrays: entry i holds parameter i's current type and its four-part
	 * descriptor. Each row of the preallocated matrix is replaced by the parameter's own
	 * descriptor array, which may be a shared mapping-table array.
	 */
	LibraryMetadata.FunctionMetadata toFunctionMetadata( LibraryMetadata.TripletMetadata[] tripletMetas, Map ruleRefDataMap )
	{
		String[][] paramInfo = new String[mParameterListDefinition.size()][4];
		String[] paramTypes = new String[mParameterListDefinition.size()];
		
		for ( int i = 0; i < mParameterListDefinition.size(); i++ )
		{					
			paramTypes[i] = mParameterListDefinition.get(i).pyParameterType;
			paramInfo[i] = mParameterListDefinition.get(i).mQueryDescriptor;
		}
		
		LibraryMetadata.FunctionMetadata fm =				
			new LibraryMetadata.FunctionMetadata( pyFunctionName, pyMethodName, pyFunctionNameValue,
					paramTypes, pyReturnType, tripletMetas, 
					mReturnDefinition.mQueryDescriptor, paramInfo, ruleRefDataMap,
					pyThrowsExceptions.toArray( new String[]{} ));
		
		return fm;
	}
	
	/**
	 * With aObjectToType true, it casts an Object expression to the type: for example, ("long",
	 * "aArgs[1]") gives "((Long)aArgs[1]).longValue()". With it false, it boxes a typed value:
	 * "long" with x gives "Long.valueOf(x)". Non-primitive types are cast or passed through.
	 */
	protected static String getParameterForReflection(String aTypeName, String aParamName, boolean aObjectToType) 
	{
		int primitiveIdx = Arrays.binarySearch( oJavaPrimitiveTypeNames, aTypeName ); 
		if ( aObjectToType )
		{
			if ( primitiveIdx < 0 ) 
			{
				return "(" + aTypeName + ")" + aParamName;
			}
			else
			{
				return "((" + oJavaPrimitiveWrapperNames[primitiveIdx] + ")" + aParamName + ")." + aTypeName + "Value()";
			}
		}
		else
		{
			if ( primitiveIdx < 0 ) 
			{
				return aParamName;
			}
			else
			{
				return oJavaPrimitiveWrapperNames[primitiveIdx] + ".valueOf(" + aParamName + ")";
			}
		}
	}

	/**
	 * Generate the decorated function name, combining the method name with
	 * a hash of the parameter definitions.
	 * 
	 * @param aPage the function rule page
	 * @return the decorated name
	 */
	public static String buildDecoratedFunctionName( ClipboardPage aPage )
	{
		// Uses the crypto utility from the current engine executable.
		return buildDecoratedFunctionName(aPage, PREngineProvider.getExec().getPRCryptoUtils());
	}
	
	/**
	 * Passes the method name with "--" appended, together with the parameter-definition property
	 * if it is present, to the shared unique-name generator.
	 */
	public static String buildDecoratedFunctionName( ClipboardPage aPage, PRCryptoUtils crypto )
	{
		return LibraryFunctionNameGenerator.getUniqueFunctionName(
			aPage.getString("pyMethodName") + "--",  aPage.getIfPresent(".pyParametersDefinition"), crypto);
	}
}
