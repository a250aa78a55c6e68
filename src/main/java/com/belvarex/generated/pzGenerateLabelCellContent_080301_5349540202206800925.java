/*
 * Emits the Java source that renders one label cell of a layout into an output stream. A single
 * static method reads the cell page and writes statements and fragments through the assembler
 * taken from the generation page's pyFUAInstance object. The fragments form the inside of an
 * opening tag (a class value, its closing quote, an optional for attribute and the closing >),
 * then an optional required-marker span, the label text and the required-field text. Several
 * emitted runtime variables (chartRuntimeDataPageClass, showstar, isSecCellReadOnly, paramName)
 * are declared by earlier emitted lines and read by later ones, so the order of the emit calls
 * must be kept.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Callable both through invoke with an argument array and directly through the static method;
 * pzGetMetaData returns the shared metadata array.
 */
public class pzGenerateLabelCellContent_080301_5349540202206800925 extends
		pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function 
{
	/**
	 * Unpacks arguments by position: cell page, localize flag, generation page; the Boolean at
	 * index 1 is unboxed, so it must not be null.
	 */
	public Object invoke(Object[] args) throws Exception 
	{
		pzGenerateLabelCellContent08_03_01 ((com.lanritec.belvarex.pub.clipboard.ClipboardPage) args[0] , 
			(Boolean) args[1] , 
			(com.lanritec.belvarex.pub.clipboard.ClipboardPage) args[2] );

		return null;
	}

	/**
	 * Decides most branches at generation time from the cell's properties, and emits runtime
	 * checks only where the result depends on runtime state (when conditions, parameters, property
	 * values).
	 */
	public static final void pzGenerateLabelCellContent08_03_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, final boolean bLocalize, 
		final com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava)
	{
		PRThread thrHandle = ThreadContainer.get();

		// This API serves the generation step; the emitted code refers to its own runtime variable
		// also named tools.
		PublicAPI tools = thrHandle.getPublicAPI();

		IAssemblyStreamSupport assembler = null;
		if(pyGenJava != null){
			assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		}

		String pyType = pg_thisCell.getString ( "pyType") . trim ( );
		String strOrigValue = pg_thisCell.getString ( "pyValue") . trim ( );
		// With flexBoxDL true and a type of "" or LABEL, the class value, its closing quote and
		// the closing > are all left out.
		boolean flexBoxDL = "true".equals(tools.getParamValue("flexBoxDL"));

		if ( ( "" . equals ( pyType))) 
		{
			// An untyped cell whose parent page is a LAYOUT is handled as a LAYOUT, so it later
			// takes the section-label fallback.
			String strTypeCheck = pg_thisCell . getParentPage ( ) . getString ( "pyType");
			if ( ( "LAYOUT" . equals ( strTypeCheck))) 
			{
				pyType = "LAYOUT";
			}

		}

		//check if this is part of internal virtual data flow chart configuration 
		boolean bInternalVirtualChart = false;
		try
		{
			// Any failure while reading this nested path leaves the flag false and the normal
			// label path is used.
			bInternalVirtualChart = ( pg_thisCell.getString ( ".pyModes(2).pyChart.pzInternalVirtualConfiguration" ) . length ( ) > 0);
		}
		catch( Exception e)
		{
		}

		String sLabelFormat = "";
		if(bInternalVirtualChart)
		{
			String pzInternalVirtualConfiguration = pg_thisCell . getString ( ".pyModes(2).pyChart.pzInternalVirtualConfiguration" );

			assembler.emitln( "String strBaseClassRead = \"dataLabelRead\";");
			// Examples: "primary" uses the step page; ".pyResults" (dot at 0) is read from the
			// step page; "D_Data.pxResults" (dot at 6) finds page "D_Data" and then reads
			// ".pxResults", because substring(ix) keeps the dot; a name with no dot is looked up
			// directly.
			int ix = pzInternalVirtualConfiguration.indexOf(".");
			if("primary".equalsIgnoreCase(pzInternalVirtualConfiguration))
			{
				assembler.emitln( "ClipboardPage chartRuntimeDataPageClass = tools.getStepPage();");
			}
			else if(ix == 0)
			{
				assembler.emitln( "ClipboardPage chartRuntimeDataPageClass = tools.getStepPage().getPage(\""+ pzInternalVirtualConfiguration + "\");");
			}
			else if(ix > 0)
			{
				assembler.emitln( "ClipboardPage chartRuntimeDataPageClass = tools.findPage(\""+ pzInternalVirtualConfiguration.substring(0,ix) + "\").getPage(\"" + pzInternalVirtualConfiguration.substring(ix) + "\");");
			}
			else
			{
				// we will only support page name if its findable on the active clipboard
				assembler.emitln( "ClipboardPage chartRuntimeDataPageClass = tools.findPage(\""+ pzInternalVirtualConfiguration + "\");");
			}

			// The class is chosen at runtime from the data page's parent: "Bold Text" becomes
			// "bold text" and then "dataLabelRead bold_text_dataLabelRead"; empty, "standard" and
			// "standard (label)" keep the plain class.
			assembler.emitln( "String sLabelFormat = chartRuntimeDataPageClass.getParentPage().getString(\"pyLabelFormat\").trim().toLowerCase();");
			assembler.emitln( "if(sLabelFormat.length() > 0 && !\"standard (label)\".equals(sLabelFormat) && !\"standard\".equals(sLabelFormat)) {");

			assembler.increaseIndent();
			assembler.emitln( "strBaseClassRead = strBaseClassRead +\" \"+sLabelFormat.replace(' ', '_')+\"_\"+strBaseClassRead;");
			assembler.decreaseIndent();

			assembler.emitln( "}");

			assembler.emitAS( "strBaseClassRead");
		}
		else if( !flexBoxDL || (flexBoxDL && !pyType.equals("") && !pyType.equals("LABEL")) ){ //Get value of the class	
			
			// A LABEL cell gets "dataLabelRead"/"dataLabelWrite"; any other type gets the
			// "dataLabelFor" pair.
			String baseClassRead = "dataLabel"+ ( ("LABEL".equals(pyType)) ? "":"For") + "Read";
			String baseClassWrite = "dataLabel"+ ( ("LABEL".equals(pyType)) ? "":"For") + "Write";
			
			sLabelFormat = pg_thisCell . getString ( "pyLabelFormat" ) . trim ( ) . toLowerCase ( );
			// Custom formats append a format-specific class, e.g. "Bold Text" on a FIELD cell
			// gives "dataLabelForRead bold_text_dataLabelForRead".
			if ( ( "other" . equals ( sLabelFormat))) 
			{
				sLabelFormat = pg_thisCell . getString ( "pyLabelFormatOther" ) . trim ( ) . toLowerCase ( ) . replace ( ' ' , '_' );
				baseClassRead = baseClassRead + " " + sLabelFormat +"_" + baseClassRead;
				baseClassWrite = baseClassWrite + " " + sLabelFormat +"_" + baseClassWrite;
			}
			else if ( ( "standard (label for field)" . equals ( sLabelFormat))){
				// This format forces the "For" classes even when the cell is a LABEL.
				baseClassRead = "dataLabelForRead";
				baseClassWrite = "dataLabelForWrite";
			}
			else if ( ( ("standard". equals ( sLabelFormat) ) || ("standard (label)". equals ( sLabelFormat) ) )){
			}
			else 
			{
				sLabelFormat = sLabelFormat . replace ( ' ' , '_' );
				baseClassRead = baseClassRead + " " + sLabelFormat + "_" + baseClassRead;
				baseClassWrite = baseClassWrite + " " + sLabelFormat +  "_" + baseClassWrite;
			}
		
			String editMode = pg_thisCell . getString ( "pyEditOptions" );
			String strReadOnlyWhen = pg_thisCell . getPage ( "pyUserData" ) . getString ( "pyReadOnlyCondition" );
			// With a read-only condition, the emitted code uses the read class when the condition
			// holds, and otherwise lets getCustomStyle choose between the read and write classes.
			if (("Read-only". equals ( editMode) )  && (!"".equals(strReadOnlyWhen)))	
			{		       
				assembler.emitln( "if(pzAuto.evaluateWhen(\"" + StringUtils . escapeIntoJavaString ( strReadOnlyWhen )  + "\",null, true)) {" ).increaseIndent();
				assembler.emitASconst( baseClassRead );
				assembler.decreaseIndent().emitln( "} else {" ).increaseIndent();
				assembler.emitASraw( "pzSection.getCustomStyle(false, \"\",\""+ baseClassRead + "\",\"" + baseClassWrite + "\")" );
				assembler.decreaseIndent().emitln( "}");
			}
			else if (("Read-only". equals ( editMode)))	
			{		       
				assembler.emitASconst( baseClassRead );
			}
			else if (("editable". equals ( editMode)))	
			{		       
				assembler.emitASconst( baseClassWrite );
			}
			else
			{
				// Modes other than "Read-only" and "editable" leave the choice to getCustomStyle
				// at runtime.
				assembler.emitASraw( "pzSection.getCustomStyle(false, \"\",\""+ baseClassRead + "\",\"" + baseClassWrite + "\")" );
			}
		}
		// Same test as the class branch, so the closing quote is written only when a class value
		// was written.
		if( !flexBoxDL || (flexBoxDL && !pyType.equals("") && !pyType.equals("LABEL")) ){
			assembler.emitASconst( "' ");
		}
		if ( ( "FIELD" . equals ( pyType))) 
		{
			String pyUseLabelDesc = pg_thisCell . getString ( "pyUseLabelDesc" );
			if ( ( "true" . equals ( pyUseLabelDesc)  ) )
			{
				// A label-description cell shows the field's description, not pyValue; with no
				// pyLabelFor the text stays empty.
				strOrigValue = "";
				if ( ( ! "" . equals ( pg_thisCell . getString ( "pyLabelFor" ) ) ) ) 
				{
					ClipboardPage topLevelPg = pg_thisCell . getTopLevelPage ( );
					String strSectionClassName = topLevelPg . getString ( "pyClassName" );
					ClipboardProperty pagesAndClasses = topLevelPg . getProperty ( ".pyPagesAndClasses" );
					String strInput = pg_thisCell . getString ( "pyValue" );
					// Looks up the description from the section's class name, its
					// pages-and-classes list and the raw pyValue.
					strOrigValue = pzGetFieldDescription ( strSectionClassName,  pagesAndClasses,  strInput ) ;
				}
			}
			else
			{
				strOrigValue = pg_thisCell . getString ( "pyLabelFieldValue" ) . trim ( );
			}
		}
		else if ( ( "SUB_SECTION" . equals ( pyType) || "LAYOUT".equals ( pyType ))) 
		{
			//The label falls back to the pyLabelFieldValue of the first section
			strOrigValue = pg_thisCell. getString("pyLabelFieldValue").trim ( );
			if ("".equals ( strOrigValue )) 
			{
				ClipboardPage pg_thisSection = pg_thisCell.getPage ( "pySections(1)" ); 
				strOrigValue = pg_thisSection.getString("pyLabelFieldValue").trim ( );
			}
		}   

		String strValue = strOrigValue;

		boolean bParam = pega_procom_harness.IsParam ( strValue );

		boolean isNotJSP = pega_procom_harness.IsNotJSP ( strValue );
		boolean hasAmpersand = ( strValue . indexOf ( "&" ) ) > -1;
		// The two flags cannot both hold: the key is built now for non-param, non-localized text,
		// and at runtime when the text is a parameter or is localized; both need non-JSP text
		// containing "&".
		boolean bGetAKeyGen = ( isNotJSP && !bParam && !bLocalize && hasAmpersand );
		boolean bGetAKeyRun = ( isNotJSP && ( bParam || bLocalize ) && hasAmpersand );

		if(bGetAKeyGen) 
		{
			pega_uiengine_harness.pzGenAKey ( strValue );
		}
		else if ( bGetAKeyRun ) 
		{
			assembler.emitln( "pega_uiengine_harness.pzGetAKey(\".pyCaption\", \"" + StringUtils . escapeIntoJavaString ( strValue ) + "\"," +  bParam + ");" );
		}

		//Use for attribute if the cell holds a field
		String strFieldName = pg_thisCell . getString ( "pyValue" );

		if( "FIELD".equals( pyType )) 
		{
			String propName = pg_thisCell . getString ( "pyValue" );

			// An empty pyValue falls back to the label text as the field reference.
			if ( "" . equals ( strFieldName ) ) 
			{
				strFieldName = strOrigValue ;
			}

			if ( strFieldName.startsWith ( "." ) ) 
			{
				strFieldName = strFieldName.substring ( 1 );
			}

			if ( ! "" . equals ( strFieldName ) ) 
			{
				String propertyName = strFieldName;            
				final int iDotLocation = strFieldName.lastIndexOf (".") ;
				// Only the last segment names the target: ".Address.City" becomes "Address.City"
				// and then "City"; a dot at index 0 is not possible here because the leading dot
				// was stripped.
				if (iDotLocation != -1 && iDotLocation > 0) 
				{
					propertyName = strFieldName.substring(iDotLocation + 1, strFieldName.length());
				}
			
				// The emitted for attribute is skipped at runtime when the pzIsCellReadOnly
				// parameter is "true".
				assembler.emitln("if(!\"true\".equals(tools.getParamValue(\"pzIsCellReadOnly\"))){");
			
				if ( "true" . equals ( pg_thisCell . getString ( "pyAutoHTML" ) ) || "true" . equals ( pg_thisCell . getString ( "pyGenerateUniqueIdForLabel" ))) 
				{
					//we need to put appropriate rowctx in the clipboard to find the property
					assembler.emitln("\n\tClipboardProperty propActivePrev = tools.getActive();");
					assembler.emitln("tools.putActive(tools.getStepPage().getProperty(\"" + propName + "\"));");
				
					assembler.emitASconst("for='");
					assembler.emitASraw("tools.getHTMLIDForProperty(true,\"label\")");
					assembler.emitASconst("'");      
					//put back the previously active property
					assembler.emitln("\n\ttools.putActive(propActivePrev);");
				}
				else
				{            
					// Without auto HTML or unique IDs, the ID is the property's last segment
					// followed by the runtime value of pega_RLindex.
					assembler.emitASconst("for='"+ propertyName);
					assembler.emitASraw("tools.getParamValueCSF(\"pega_RLindex\")" );
					assembler.emitASconst("'");
				}
			
				assembler.emitln("}");
			}         
		}

		if( !flexBoxDL || (flexBoxDL && !pyType.equals("") && !pyType.equals("LABEL")) ){
			if ( bGetAKeyGen ) 
			{
				// The key is read from the generation-time parameter and written as a constant.
				assembler.emitASconst(tools.getParamValue( "pzAKey"));
			}
			else if ( bGetAKeyRun ) 
			{
				assembler.emitASraw( "pega_uiengine_harness.pzGetAKey(\".pyCaption\", \"" + StringUtils . escapeIntoJavaString ( strValue )  + "\"," + bParam + ")");
			}

			assembler.emitASconst( ">");
		}
		
		if ( bParam ) 
		{
			String paramName = "";
			// Takes the text after the first dot, e.g. "param.Title" gives "Title"; the emitted
			// hidden input carries that parameter's runtime value.
			paramName = strValue.substring ( strValue . indexOf ( "." ) + 1 );
			assembler.emitln( "String paramName = \"" + StringUtils . escapeIntoJavaString ( paramName )  + "\";" );
			assembler.emitln( "String paramValue = tools.getParamValueCSF(paramName);" );

			assembler.emitASconst( "<input type=\"hidden\" name=\"");
			assembler.emitAS( "paramName" );
			assembler.emitASconst( "\" value='" );
			assembler.emitAS( "paramValue" );
			assembler.emitASconst( "' >" );
		}
		boolean isRequired =pg_thisCell.getProperty("pyRequired").toBoolean();
		String requiredWhen = pg_thisCell . getString (".pyModes(1).pyRequiredWhen");

		// showstar starts true and is cleared at runtime only by a failing required-when
		// condition; "never" instead turns off the required marker at generation time.
		assembler.emitln( "boolean showstar = true;");
	   
		if(!"".equals(requiredWhen) && !"always".equals(requiredWhen) )
		{
			if( "never".equals(requiredWhen))
			{
				isRequired =false;
			}
			else
			{
				com.lanritec.belvarex.pub.util.StringMap whenKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
				whenKeys .putString ( "pyBlockName" , requiredWhen); 
				assembler.emitln( "if(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"" + 
					StringUtils . escapeIntoJavaString (  requiredWhen)  +
					  "\", null, false)) { showstar = false; }" );
			}
		}
	  
		String celleditMode = pg_thisCell . getString ( "pyEditOptions" );
		String cellstrReadOnlyWhen = pg_thisCell . getPage ( "pyUserData" ) . getString ( "pyReadOnlyCondition" );

		// "Editable" is matched ignoring case, while "Read-only" and "Auto" must match exactly;
		// any other mode leaves the emitted flag false.
		assembler.emitln( "boolean isSecCellReadOnly = false;");
		if (celleditMode.equalsIgnoreCase("Editable"))	
		{
			assembler.emitln( "isSecCellReadOnly = false;" );
		}
		else if(celleditMode.equals("Read-only")){
			if(!cellstrReadOnlyWhen.equals("")){
				assembler.emitln( "\n isSecCellReadOnly = !pzAuto.getSection().getControl().isControlEditable(true, \"" + StringUtils . escapeIntoJavaString ( cellstrReadOnlyWhen ) + "\");" );
			}else{
				assembler.emitln( "isSecCellReadOnly = true;" );
			}           
		}
		else if(celleditMode.equals("Auto")) {
			assembler.emitln( "\n isSecCellReadOnly = !pzAuto.getSection().getControl().isControlEditable(false, null);" );
		}

		// The marker span is written only for required cells with label text; when the star is
		// hidden its class moves to data-class, e.g. format "bold_text" gives "iconRequired
		// bold_text_iconRequired".
		if ( isRequired && !"".equals(strValue)) 
		{
			assembler.emitln( "String spanAttr = \"class\";" );
			assembler.emitln( "if(!showstar){ spanAttr = \"data-class\"; }" );
			assembler.emitASconst( "<span ");
			assembler.emitln( "if(!isSecCellReadOnly){" );
			assembler.emitAS("spanAttr");
			assembler.emitASconst("='iconRequired "+ sLabelFormat + "_iconRequired' ");
			assembler.emitln( "}");
			assembler.emitASconst( ">" );
	   
		}

		// Text labels are emitted inline; other labels are compiled into a separate support method
		// and only a call to it is emitted here.
		if ( isNotJSP )
		{
			if ( bGetAKeyRun ) 
			{
				assembler.emitASraw( "tools.getParamValue(\"pzULabel\")" );
			}
			else if ( bParam ) 
			{
				String paramName = "";
				paramName = strValue.substring ( strValue . indexOf ( "." ) + 1 );
				if ( bLocalize ) 
				{
					assembler.emitASraw(
					 "StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\"pyCaption\", tools.getParamValue(\"" +
					 paramName + "\")) )" );
				}
				else 
				{
					assembler.emitASraw( "tools.getParamValueCSF(\"" + paramName + "\")" );
				}
			}
			else if(bInternalVirtualChart)
			{
				if ( bLocalize ) 
				{
					assembler.emitASraw(
					 "StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\"pyCaption\",chartRuntimeDataPageClass.getParentPage().getString(\"pyLabelFieldValue\")))");
				}
				else 
				{				
					assembler.emitASraw(
					 "StringUtils.crossScriptingFilter(chartRuntimeDataPageClass.getParentPage().getString(\"pyLabelFieldValue\"))");
				}
			}
			else if ( bLocalize ) 
			{
									
				// Strips one pair of surrounding quotes, splits on the two-character sequence
				// backslash-t, escapes each piece and rejoins with backslash-t, so escaping does
				// not double the separator's backslash.
				String [] labelStrArr = strValue.replaceAll("^\"(.*)\"$", "$1").split("\\\\t");
				for (int i=0;i<labelStrArr.length;i++) 
				{
					labelStrArr[i] = StringUtils.escapeIntoJavaString(labelStrArr[i]);
				}
				StringBuilder labelsbStr = new StringBuilder();
				int il = labelStrArr.length;
				for (int i=0;i<il;i++) 
				{
					if(i>0) 
					{
						labelsbStr.append("\\t");
					}
					labelsbStr.append(labelStrArr[i]);
				}
				String newlabelStr = labelsbStr.toString();
				// A non-literal value is taken as a property reference; if the emitted property
				// read throws at runtime, the catch block supplies the fallback text.
				if ( ! StringUtils.isLiteral(strOrigValue) ) 
				{
					assembler.emitln("try{");
					assembler.emitASraw(
					 "StringUtils.crossScriptingFilter(tools.getLocalizedTextForParameterizedString(\"pyCaption\",tools.getProperty(\"" +
					 strOrigValue + "\").getStringValue()))" );
					assembler.emitln( "}catch(Exception ex){" );

					ClipboardProperty fvParamsGrpProp = pg_thisCell . getProperty ( "pyFieldValueParams" );
					// Cells with field-value parameters delegate the emitted text to
					// pzGenerateFieldValueApi instead of the plain localized literal.
					if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 ){
						pega_uiengine_pzcontrol.pzGenerateFieldValueApi(pg_thisCell, null, "pyCaption", "pyValue" ,pyGenJava); 
					}else{
						if(!strValue.equals("")){
							pega_uiengine_pzcontrol.pzValidateFieldValue(".pyCaption", strValue, pg_thisCell, tools);
						}
						// Even if the property lookup throws an exception, show the
						// literal that was specified in the cell content
						assembler.emitASraw("tools.getLocalizedTextForString(\"pyCaption\",\"" + newlabelStr + "\")" );
					}

					assembler.emitln( "}" );
				} 
				else 
				{
					boolean bFVParams = false;
					ClipboardProperty fvParamsGrpProp = pg_thisCell.getProperty("pyFieldValueParams");
					// In the literal case, parameters count only when the pyValue page exists and
					// its pyFieldValueParamsList is non-empty.
					if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0) 
					{
						ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue("pyValue");
						if(fvParamsPage != null) 
						{
							ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty("pyFieldValueParamsList");
							if(fvParamsPageListProp.size() > 0 ) {
								bFVParams = true;
							}
						}
					}	
					if(bFVParams) 
					{
						pega_uiengine_pzcontrol.pzGenerateFieldValueApi(pg_thisCell, null, "pyCaption", "pyValue" ,pyGenJava); 
					}else{
						if(!strValue.equals("")){
							pega_uiengine_pzcontrol.pzValidateFieldValue(".pyCaption", strValue, pg_thisCell, tools);
						}
						assembler.emitASraw(
						 "tools.getLocalizedTextForString(\"pyCaption\",\"" + newlabelStr + "\")" );
					}
				}
			}
			else 
			{
				// Without localization, a property reference is read at runtime and the raw text
				// is the fallback; a literal is written as a constant.
				if ( ! StringUtils.isLiteral(strOrigValue) ) 
				{
					assembler.emitln("try{");
					assembler.emitASraw("StringUtils.crossScriptingFilter(tools.getProperty(\"" + strOrigValue + "\").getStringValue())" );
					assembler.emitln( "}catch(Exception ex){" );
					assembler.emitASconst( strValue );
					assembler.emitln( "}" );
				}
				else 
				{
					assembler.emitASconst( strValue);
				}
			}
		}
		else 
		{
			// Focus moves to the support area so the method body is emitted there; restoreFocus
			// must come after close so the call lands back in the main stream.
			assembler.focusOnSupport() ;

			IGeneratedMethod labelMethod = assembler.createMethod( "GeneralLabelJSPFragment", true );
			assembler.emitln( "public void " );
			labelMethod.insertMethodName( labelMethod.put( "" ) );
			assembler.emitln( "() {" );
			assembler.generateJSPFragment ( strValue );
			assembler.emitln( "}" );
			String methodName = labelMethod.close();
			assembler.restoreFocus() ;
			assembler.emitln( methodName + "();" );

		}
	   
		// Closes the marker span, then adds the "Required" text (localized when requested) unless
		// the cell is read-only; display-none hides it when the star is hidden.
		if ( isRequired && !"".equals(strValue)) 
		{
			assembler.emitASconst("</span>");
			assembler.emitln("String reqString = \"Required\";");
			if( bLocalize){
				assembler.emitln("reqString = tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"Required\");");
			}
			assembler.emitln( "if(!isSecCellReadOnly){" );
			assembler.emitASconst("<strong class=\"required-field-accessibility");
			assembler.emitln( "if(!showstar){ ");
			assembler.emitASconst(" display-none");
			assembler.emitln( "}");
			assembler.emitASconst("\" >");
			assembler.emitAS( "reqString" );
			assembler.emitASconst( "</strong>" );
			assembler.emitln( "}");

		}
	   
	}

	/**
	 * Entries at index 4 and 2 are returned by getRuleSetForUnqualifiedVersion.
	 */
	private static final String[] pzMetadataString =
	{
		"pzGenerateLabelCellContent",
		"RULE-UTILITY-FUNCTION HARNESS PZGENERATELABELCELLCONTENT #20190410T165241.183 GMT",
		"08-03-01", 
		"20190410T165241.183 GMT",
		"Pega-UIEngine", "Final"
	};
	public final String[] pzGetMetaData()
	{
		return pzMetadataString; 
	}

	/**
	 * Builds a new two-element array on each call instead of returning the shared metadata array.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() 
	{
		return new String[] 
		{
			pzMetadataString[4], // ruleSet
				pzMetadataString[2] // version
				};
	}

	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

}

// end class pzGenerateLabelCellContent_080301_5349540202206800925
