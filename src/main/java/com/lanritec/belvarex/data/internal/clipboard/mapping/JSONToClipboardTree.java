/*
 * Indexes mappings by their JSON side for inbound lookups, which EntityMapImpl uses to find the
 * clipboard target for incoming JSON. Each method takes a name, depth and context from the
 * JSONEntity and passes them to the MappingTree method of the same role. Names always go through
 * lookupName, so storing and searching use the same key.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

class JSONToClipboardTree extends MappingTree<JSONEntity>
{

	/**
	 * EntityMapImpl.addJsonMapping calls this after find returns null, which keeps one shared
	 * Mapping per JSON key.
	 */
	public void addMapping(Mapping<JSONEntity> aMapping) {
		JSONEntity json = aMapping.getDataStream();
		setMapping(lookupName(json), json.getDepth(), json.getContext(), aMapping);
	}

	Mapping<JSONEntity> find(Mapping<JSONEntity> aMapping) {
		JSONEntity json = aMapping.getDataStream();
		// This lookup uses lookupName, so a blank-named CURRENT entity is searched under the
		// same type name it is stored under.
		return find(lookupName(json), json.getDepth(), json.getContext(), aMapping);
	}

	List<ClipboardEntity> getClipboardEntities(JSONEntity aJson) {
		return getClipboardEntities(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	List<Mapping<JSONEntity>> lookup(JSONEntity aJson) {
		return lookup(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	Mapping<JSONEntity> lookup1st(JSONEntity aJson) {
		return lookupFirst(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	ClipboardEntity getClipboard(JSONEntity aJson) {
		return getClipboard(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	JSONEntity getDataStream(JSONEntity aJson) {
		return getDataStream(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	boolean isAutoMap(JSONEntity aJson) {
		return isAutoMap(lookupName(aJson), aJson.getDepth(), aJson.getContext());
	}

	/**
	 * A blank name falls back to the property type's text: name "" with type CURRENT gives
	 * CURRENT's string, while a blank name with a null type returns that blank name unchanged.
	 */
	static String lookupName(JSONEntity aJson) {
		String name = aJson.getName();
		if (StringUtils.isBlank(name) && (null != aJson.getJSONPropertyType())) {
			name = aJson.getJSONPropertyType().toString();
		}
		return name;
	}
}
