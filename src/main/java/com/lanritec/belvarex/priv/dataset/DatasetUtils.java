/*
 * Static helpers that keep no state of their own and read and write clipboard pages.
 * getNLPMetadata serializes a dataset's list fields to a JSON string, or returns an empty string
 * when the name is not a dataset. processFilterLogicString turns numbered alias logic into
 * prefixed labels and lets FilterLogic.processLogicString work on that form. It then strips the
 * prefix to refresh both the alias logic and each filter's label alias.
 */
package com.lanritec.belvarex.priv.dataset;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.FilterLogic;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class DatasetUtils 
{

	private static final String PY_FILTER = "pyFilter";
	private static final String PY_LOGIC_LABEL = "pyLogicLabel";
	private static final String PY_LOGIC_LABEL_ALIAS = "pyLogicLabelAlias";
	private static final String LABEL = "label";
	private static final String NAME = "name";
	private static final String ALIAS = "alias";
	private static final String FIELDS = "fields";
	private static final String CONTROL = "control";
	private static final String PY_LIST_FIELDS = "pyListFields";
	private static final String PY_FIELD_LABEL = "pyFieldLabel";
	private static final String PY_DATA_TYPE = "pyDataType";
	private static final String DATA_TYPE = "dataType";
	private static final String PY_FIELD_NAME = "pyFieldName";
	private static final String PY_STREAM_NAME = "pyStreamName";
	/**
	 * Captures each digit run as group 1, so $1 in a replacement restores the number.
	 */
	private static final String FILTER_LOGIC_REGEX = "(\\d+)";
	private static final String PY_FILTER_LOGIC = "pyFilterLogic";
	private static final String PY_FILTER_LOGIC_ALIAS = "pyFilterLogicAlias";
	private static final String PY_FILTER_LABEL_PREFIX = "pyFilterLabelPrefix";
	private static final String EMPTY = "";
	
	public static String getNLPMetadata(PublicAPI pegaPublic, String datasetName)
	{
		// Throws ClassCastException if the PublicAPI given is not a PegaAPI.
		PegaAPI pega = (PegaAPI)pegaPublic;
		String datasetLabel = datasetName;
		DeclarativePageUtils oDPU = pega.getDeclarativePageUtils();
        boolean isDataSet = oDPU.isDataSet(datasetName);
        if(!isDataSet)
        {
        	return EMPTY;
        }        
        String strClassName = oDPU.getEmbeddedClassOfDeclarePage(datasetName);        
        ClipboardProperty queryInfo = oDPU.getDataSetQueryInfo(datasetName);
        JsonObject metadata = new JsonObject();        
        metadata.addProperty(LABEL, datasetLabel);
        JsonArray fieldList = new JsonArray();
        // The array is attached before it is filled, and Gson keeps the reference, so entries
        // added in the loop still appear in the output.
        metadata.add(FIELDS, fieldList);
        // Fields come from pyListFields on the query info's page at index 1. Each becomes an
        // object with label, dataType, name, control and an empty alias array.
        Iterator propIter = queryInfo.getPageValue(1).getProperty(PY_LIST_FIELDS).iterator();
        while(propIter.hasNext())
        {
        	JsonObject fieldjson = new JsonObject();
        	ClipboardProperty filed = (ClipboardProperty)propIter.next();
        	ClipboardPage fieldPage = filed.getPageValue();
        	String filedName = fieldPage.getStringIfPresent(PY_FIELD_NAME);
        	fieldjson.addProperty(LABEL, fieldPage.getStringIfPresent(PY_FIELD_LABEL));
        	fieldjson.addProperty(DATA_TYPE, fieldPage.getStringIfPresent(PY_DATA_TYPE));
        	fieldjson.addProperty(NAME, filedName);
        	// The control is the pyStreamName from the field's property definition in the
        	// dataset's embedded class.
        	String controlName = pega.getDictionary().fromDefinition(strClassName, filedName, PY_STREAM_NAME);
        	fieldjson.addProperty(CONTROL, controlName);
        	JsonArray alias = new JsonArray();
        	fieldjson.add(ALIAS, alias);
        	fieldList.add(fieldjson);
        }
		return metadata.toString();
	}

	public static void processFilterLogicString(PublicAPI tools, ClipboardPage filtersPage) 
	{	
		if (filtersPage != null)
		{
			String logicLabelPrefix = filtersPage.getString(PY_FILTER_LABEL_PREFIX);
			String filterLogicAlias = filtersPage.getString(PY_FILTER_LOGIC_ALIAS);			
			
			//building the logic string by prefixing each alias number with the logic label prefix
			if(StringUtils.isNotBlank(filterLogicAlias))
			{
				// With prefix F, alias 1 AND (2 OR 10) becomes F1 AND (F2 OR F10). A blank alias
				// leaves pyFilterLogic as it was.
				filtersPage.putString(PY_FILTER_LOGIC, filterLogicAlias.replaceAll(FILTER_LOGIC_REGEX, logicLabelPrefix+"$1"));
			}
			
			FilterLogic.processLogicString(tools, filtersPage);
			
			//Now replacing logic labels with aliases
			String currentFilterLogic = filtersPage.getString(PY_FILTER_LOGIC);
			// In the reverse step, prefix plus digits become the digits alone, so F1 AND F2 is
			// stored as 1 AND 2.
			filtersPage.putString(PY_FILTER_LOGIC_ALIAS, currentFilterLogic.replaceAll(logicLabelPrefix+FILTER_LOGIC_REGEX, "$1"));
			
			Iterator<ClipboardProperty> filtersItr = filtersPage.getProperty(PY_FILTER).iterator();
			while(filtersItr.hasNext())
			{
				ClipboardPage filterPage = filtersItr.next().getPageValue();
				// This is a literal replace of every occurrence of the prefix, so a label F3
				// yields alias 3.
				filterPage.putString(PY_LOGIC_LABEL_ALIAS, filterPage.getString(PY_LOGIC_LABEL).replace(logicLabelPrefix, EMPTY));
			}			
		}
	}

}
