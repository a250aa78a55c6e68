package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of a service response: text values, lists of text values, embedded pages and
 * lists of embedded pages, each kept with its {@link PageType}. A missing name reads as null; a
 * value read as another type than it was added with throws IllegalAccessException.
 */
public class Page {

	private static final Page[] NO_PAGES = new Page[0];

	private final Map<String, Value> values = new LinkedHashMap<>();

	public void add(String name, String value) {
		values.put(name, new Value(PageType.STRING, value));
	}

	public void add(String name, String[] list) {
		values.put(name, new Value(PageType.STRING_LIST, list));
	}

	public void add(String name, Page page) {
		values.put(name, new Value(PageType.PAGE, page));
	}

	public void add(String name, Page[] pages) {
		values.put(name, new Value(PageType.PAGE_LIST, pages));
	}

	public String get(String name) throws IllegalAccessException {
		return (String) valueOf(name, PageType.STRING);
	}

	public String[] getList(String name) throws IllegalAccessException {
		return (String[]) valueOf(name, PageType.STRING_LIST);
	}

	public Page getPage(String name) throws IllegalAccessException {
		return (Page) valueOf(name, PageType.PAGE);
	}

	public Page[] getPageList(String name) throws IllegalAccessException {
		return (Page[]) valueOf(name, PageType.PAGE_LIST);
	}

	public Page[] getPageListOrEmpty(String name) throws IllegalAccessException {
		Page[] pages = getPageList(name);
		return pages != null ? pages : NO_PAGES;
	}

	private Object valueOf(String name, PageType type) throws IllegalAccessException {
		Value value = values.get(name);
		if (value == null) {
			return null;
		}
		if (value.type() != type) {
			throw new IllegalAccessException(name + " is a " + value.type() + ", not a " + type);
		}
		return value.value();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Value> entry : values.entrySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			Object v = entry.getValue().value();
			sb.append(entry.getKey()).append('=')
					.append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}
}
