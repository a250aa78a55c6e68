/*
 * Serializes clipboard pages to JSON like JSONStream, except that value-list properties are
 * flattened. Instead of one list element, each entry is written as its own string property, named
 * after the list with a 1-based index. writeXMLProperty detects mode 'l' and calls
 * writeValueListPropertyElement once per entry. Every other mode falls through to the parent
 * unchanged.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class JSONStreamWithValueListAsIndexBased extends JSONStream{

	private static final String VERSION = ModuleVersion.register("$Id$");
	
	JSONStreamWithValueListAsIndexBased(PropertyStream aTopPropertyStream,
			boolean aAssumeValid) {
		super(aTopPropertyStream, aAssumeValid);
	}

	public JSONStreamWithValueListAsIndexBased(ClipboardPage aPage,
			String aReference, boolean aSortProperties,
			boolean aSerializeJavaProperties,
			boolean aExpandReferenceProperties, boolean aExpandVirtualList,
			Writer aTarget, boolean aProcessRuleMessages, StringMap aOptions)
			throws IOException {
		super(aPage, aReference, aSortProperties, aSerializeJavaProperties,
				aExpandReferenceProperties, aExpandVirtualList, aTarget,
				aProcessRuleMessages, aOptions);
	}
	
	@Override
	protected void writeXMLProperty(ClipboardProperty aProperty,
			boolean aInAggregate,String aRepeatingIndex, StringMap aOptions,boolean serializeJavaObjects)
			throws IOException {
		if (aProperty.getMode() == 'l') {// if property is value list then write
											// each element as "name(index)"
			Iterator listIterator = aProperty.iterator();
			// Indexes start at 1: a list "Tags" with two entries is written as "Tags(1)" and
			// "Tags(2)", and an empty list writes nothing.
			int index = 1;
			String propertyName = aProperty.getName();
			while (listIterator.hasNext()) {
				// aOptions and serializeJavaObjects are not passed on, and each entry is written
				// as a plain string value.
				writeValueListPropertyElement(aProperty, propertyName, (ClipboardProperty) listIterator.next(),
						aInAggregate,aRepeatingIndex,index);
				index++;
			}
		}else{
			super.writeXMLProperty(aProperty, aInAggregate, aRepeatingIndex, aOptions,serializeJavaObjects);
		}
	}
	
	private void writeValueListPropertyElement(ClipboardProperty aProperty, String aPropertyName,
			ClipboardProperty aValueListElement, boolean aInAggregate,String aRepeatingIndex, int index) throws IOException {
		writeIndentation();
		// Property info comes from the entry, while the empty flag and reference string come from
		// the list. A list with a reference is never marked empty, and the reference string is
		// sent only when the list is defined as a reference.
		writeXMLBeginProperty(aPropertyName + "("+index+")", ((ClipboardPropertyAPI)aValueListElement).getPropertyInfo(),
				null, aProperty.hasReference() ? false : aProperty.isEmpty(), aInAggregate,aRepeatingIndex,
				aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString() : null);
		writeXMLStringValue(aValueListElement.getStringValue(), false);
		writeXMLEndProperty(aValueListElement, aInAggregate);
	}

}
