package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.index.name.prefix.IndexNamePrefixProvider;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.inject.Inject;

/**
 * Responsible for prefixing index name using custom prefix and
 * specified delimiter.
 */
public class ESIndexNameProvider {
	private static final String VERSION = ModuleVersion.register(
			"$Id:$");
	private static final LogHelper oLog = new LogHelper("ESIndexNameHelper.class");
	
	/**
	 * The platform default charset decides byte length, so the same name can measure differently
	 * on machines with different defaults.
	 */
	private static final String CHARACTERSET = Charset.defaultCharset().toString();
	private static final int MAXINDEXLENGTH = 255;
	private static final int DELIMITERLENGTH = 1;
	private static final String DELIMITER = ":";
	private IndexNamePrefixProvider prefixProvider;

	@Inject
	public ESIndexNameProvider(IndexNamePrefixProvider prefixProvider) {
		this.prefixProvider = prefixProvider;
	}

	/**
	 * prefixes index name based on custom prefix provided to this classes's object.
	 * 
	 * @param indexName
	 * @return String qualified index name, or indexName unchanged if it is null, empty or already prefixed
	 * @throws InvalidIndexNameException if length of the indexName + prefix + delimiter is more than 255 bytes
	 */
	public String generateIndexName(final String indexName) {
		String qualifiedIndexName = null;
		// Null, empty and already prefixed names pass through unchanged, so calling this twice on
		// one name does not prefix it twice.
		if (null != indexName && !indexName.isEmpty() && !isIndexNamePrefixed(indexName)) {
			String aPrefix = getPrefix();
			qualifiedIndexName = aPrefix + DELIMITER + indexName;
			// The byte length of the name is measured, but the prefix counts in chars; e.g. prefix
			// "abc" leaves 255 - 4 = 251 bytes, so a 252-byte name throws.
			if (0 < (getStringLengthInBytesForCharset(indexName, CHARACTERSET)
					- (MAXINDEXLENGTH - (aPrefix.length() + DELIMITERLENGTH)))) {
				throw new InvalidIndexNameException(
						"The size of the index name with prefix and delimiter exceeds maximum of " + MAXINDEXLENGTH
								+ " bytes allowed: " + qualifiedIndexName);
			}
			// Lowercasing happens after the length check and covers the prefix too.
			return qualifiedIndexName.toLowerCase();
		} else {
			qualifiedIndexName = indexName;
			// return indexName if it is already prefixed OR is null OR is empty
			return qualifiedIndexName;
		}
	}

	/**
	 * @return prefix, without delimiter
	 */
	public String getPrefix() {
		return prefixProvider.get();
	}
	/**
	 * @param indexName
	 *            Name which needs to checked if prefixed
	 * @return true if indexName contains indexNamePrefix and delimiter,
	 *         otherwise false
	 */
	private boolean isIndexNamePrefixed(String indexName) {
		boolean isPrefixed = false;
		
		//we construct here one char longer string than the prefix
		//to ensure we don't match by mistake only prefix of the string
		String prefixAndDelimiter = getPrefix() + DELIMITER;
		if(indexName.regionMatches(true, 0, prefixAndDelimiter, 0, prefixAndDelimiter.length())) {
			isPrefixed = true;
		}

		return isPrefixed;
	}
	
	private int getStringLengthInBytesForCharset(String identifier, String charsetName) {
		int length = 0;
		try {
			length = identifier.getBytes(charsetName).length;
			return length;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getIndexNameNameWithoutPrefix(String prefixedIndexName) {
		if (!isIndexNamePrefixed(prefixedIndexName)) {
			throw new IllegalArgumentException("Provided index name does not have prefix to remove");
		}
		// The prefix is used as a regex unquoted, so a prefix with regex metacharacters may not
		// match what isIndexNamePrefixed accepted.
		String prefixAndDelimeterRegex = "(?iu)^" + this.getPrefix() + DELIMITER;
		return prefixedIndexName.replaceFirst(prefixAndDelimeterRegex, "");
	}

}
