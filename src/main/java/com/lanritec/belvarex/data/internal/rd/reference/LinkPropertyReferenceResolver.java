package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.model.Link;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrefixClass;
import com.lanritec.belvarex.data.internal.rd.utils.PrefixType;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.StringTokenizer;

/**
 * Resolves references that cross a link, that is a property whose dictionary entry names a gateway
 * class, recording each link in the report content so that the leaf property can be read through
 * the linked prefix.
 */
public class LinkPropertyReferenceResolver implements
		PropertyReferenceResolver {
	private static final String VERSION = ModuleVersion.register("$Id: LinkPropertyReferenceResolver.java 190067 2016-04-29 13:23:10Z JohnSample $");
	/**
	 * The logger
	 */
	static final LogHelper oLog;
	static {
		oLog = new LogHelper(LinkPropertyReferenceResolver.class);
	}

	private static final LinkPropertyReferenceResolver INSTANCE = new LinkPropertyReferenceResolver();

	private LinkPropertyReferenceResolver() {
	}

	public static LinkPropertyReferenceResolver getInstance() {
		return INSTANCE;
	}

	@Override
	public PropertyReference resolve(String reference, String className,
			ReportContent content, PRThread thread) {

		if (!ValidationUtils.isSupportedReference(reference)) {
			return null;
		}

		boolean isValidLinkPropertyReference = false;
		// The prefix and class are overwritten just below in both branches. The empty page prefix
		// and page class mean no embedded page has been entered yet.
		LinkPropContext lpContext = new LinkPropContext(className, "", "", "");

		PropertyReference.Builder refBuilder = new PropertyReference.Builder();
		refBuilder.reference(reference);
		refBuilder.type(BasePropertyReference.Type.LINK);

		// The delimiter is dropped, so ".A.B" and "P.A.B" both tokenize without an empty first
		// token. In the absolute form, the first token is the prefix itself.
		StringTokenizer tokenizer = new StringTokenizer(reference, ".");
		// If it is a relative reference, we will start with the given class and
		// the base table prefix.
		if (reference.charAt(0) == '.') {
			lpContext.klass = className;
			lpContext.prefix = content.getBasicInfo().getBaseTablePrefix();
		} else {
			// The first token is passed through the hashed-prefix lookup before classification, so
			// the prefix stored on the reference is the hashed form.
			String prefix = ResolverUtils.getHashedPrefix(content,
					tokenizer.nextToken());
			PrefixClass pc = CommonUtils.getPrefixTypeAndClass(prefix, content);
			if (pc == null) {
				return null;
			}
			// This silently skips all references which start with an index or
			// sub-report prefix.
			if (PrefixType.INDEX.equals(pc.getPrefixType())
					|| PrefixType.SUBREPORT.equals(pc.getPrefixType())) {
				return null;
			}
			lpContext.klass = pc.getClassName();
			lpContext.prefix = pc.getPrefix();
		}

		refBuilder.prefix(lpContext.prefix);
		// This tracks the class that the next token is looked up in. It moves to the gateway class
		// after a link and to the embedded page class after a page property.
		String prefixClass = lpContext.klass;
		// NOTE: we start at the FIRST token after the prefix. We have already
		// handled
		// the prefix so we can decide if it is mapped or not.
		// If the reference does not have more tokens it means it is an
		// non-existent reference. we will skip it.
		while (tokenizer.hasMoreTokens()) {
			String curToken = tokenizer.nextToken();

			// If the current token is a duplicate reference use
			// "pzDuplicateParantheses" as validation message
			if (ValidationUtils.isDuplicateParentheses(curToken)) {
				ValidationUtils
						.throwInvalidReferenceException(
								reference,
								thread.getPublicAPI()
										.getLocalizedTextForParameterizedString(
												"pxRequestor.pyMessageLabel",
												"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzDuplicateParantheses\t"
														+ curToken),
								null, content);
				// This is reached only if the throw helper returns normally. It stops the walk so
				// no later token is resolved.
				break;
			}
			String propNameWithoutIndex = curToken;
			String index = "";

			int openBraceIndex = curToken.indexOf("(");
			int closeBraceIndex = curToken.indexOf(")");

			// Only the first "(" and first ")" are used. For "Items(2)" this gives the name
			// "Items" and the index "2". A token without both braces keeps its whole text as the
			// name.
			if (openBraceIndex != -1 && closeBraceIndex != -1) {
				propNameWithoutIndex = curToken.substring(0, openBraceIndex);
				index = curToken.substring(openBraceIndex + 1, closeBraceIndex);
			}

			Dictionary dictionary = thread.getPublicAPI().getDictionary();

			String gClass = dictionary.getGatewayClass(prefixClass,
					propNameWithoutIndex);

			// If we found a link and there are more tokens after that.
			if (!gClass.equals("")
					&& (gClass.equals("") || tokenizer.hasMoreTokens())) {
				// The result is returned only if at least one link was crossed. A path made of
				// plain and embedded-page properties alone yields null.
				isValidLinkPropertyReference = true;

				if (tokenizer.hasMoreTokens()) {
					boolean linkFound = false;
					// Check to see if this link is already found. We need to do
					// so to form
					// the new prefix chain to the leaf property.
					for (Link link : content.getLinks()) {
						// A link is reused only when the source class, page path, property token
						// and prefix all match. Two references that go through the same link
						// therefore share one linked prefix instead of adding a duplicate.
						if (link.getClassName().equals(lpContext.klass)
								&& link.getPagePrefix().equals(
										lpContext.pagePrefix)
								&& link.getPropertyName().equals(curToken)
								&& link.getPrefix().equals(lpContext.prefix)) {
							linkFound = true;
							lpContext.prefix = link.getLinkedPrefix();
							break;
						}
					}
					// If its a new link, add that the content
					if (!linkFound) {
						// The name is numbered from the current link count. With three links
						// already present, the new one is "PLink4". This stays unique only while
						// links are appended and never removed.
						String linkedPrefix = "PLink"
								+ (content.getLinks().size() + 1);
						content.getLinks().add(
								new Link(lpContext.prefix, curToken,
										lpContext.klass, lpContext.pagePrefix,
										lpContext.pageClass, linkedPrefix,
										gClass));
						// The linked prefix is also registered as a page with the gateway class,
						// so that later references starting with it can resolve.
						content.getPagesAndClasses().add(
								new PageClass(linkedPrefix, gClass));
						lpContext.prefix = linkedPrefix;
					}
					lpContext.klass = gClass;
					// Crossing a link starts a fresh path in the gateway class, so any embedded
					// page path built before the link is dropped.
					lpContext.pagePrefix = "";
					lpContext.pageClass = "";

					prefixClass = lpContext.klass;
				} else {
					refBuilder = resolveScalarFields(refBuilder, lpContext,
							curToken);
				}
			}
			// Not a link followed by more tokens. Get the property and check
			// if it is an embedded page.
			else {

				ImmutablePropertyInfo propInfo = dictionary
						.getImmutablePropertyInfo(prefixClass,
								propNameWithoutIndex);
				if (propInfo == null) {
					// ERROR for missing property.
					ValidationUtils
							.throwInvalidReferenceException(
									reference,
									thread.getPublicAPI()
											.getLocalizedTextForParameterizedString(
													"pxRequestor.pyMessageLabel",
													"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzPropertyDoesnotExist\t"
															+ propNameWithoutIndex
															+ "\t" + prefixClass),
									null, content);
					break;
				}
				if (ValidationUtils.isEmptyIndexForReference(index, propInfo)) {
					// ERROR for invalid index.
					ValidationUtils
							.throwInvalidReferenceException(
									reference,
									thread.getPublicAPI()
											.getLocalizedTextForParameterizedString(
													"pxRequestor.pyMessageLabel",
													"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzLinkReferenceMisngIndex\t"),
									null, content);
					break;
				}
				if (ValidationUtils.isInvalidIndexForListReference(index,
						propInfo)) {
					// ERROR for missing index.
					ValidationUtils
							.throwInvalidReferenceException(
									reference,
									thread.getPublicAPI()
											.getLocalizedTextForParameterizedString(
													"pxRequestor.pyMessageLabel",
													"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzLinkReferenceMisngIndex\t"),
									null, content);
					break;
				}

				if (propInfo.isModePage() || propInfo.isModePageList()
						|| propInfo.isModePageGroup()) {
					prefixClass = propInfo.getEmbeddedPageClass();
					// This accumulates with a leading dot. For example, pages "Addr" then "Geo"
					// give ".Addr.Geo", which becomes the front of the final property name.
					lpContext.pagePrefix += "." + curToken;
					lpContext.pageClass = prefixClass;
				} else {
					// this is a scalar property so finish up
					refBuilder = resolveScalarFields(refBuilder, lpContext,
							curToken);
				}
			}
		} // end while

		if (isValidLinkPropertyReference) {
			return refBuilder.build();
		} else {
			return null;
		}
	} // end method

	/**
	 * For resolving Scalar Field path in property reference
	 */
	private static PropertyReference.Builder resolveScalarFields(
			PropertyReference.Builder aRefBuilder, LinkPropContext aLpContext,
			String curToken) {
		PropertyReference.Builder refBuilder = aRefBuilder;
		LinkPropContext lpContext = aLpContext;

		refBuilder.prefix(lpContext.prefix);
		refBuilder.className(lpContext.klass);

		refBuilder.propertyName("");

		if (!lpContext.pagePrefix.equals("")) {
			// This is a defensive step. Page prefixes built by resolve already begin with a dot.
			if (!lpContext.pagePrefix.startsWith(".")) {
				lpContext.pagePrefix = "." + lpContext.pagePrefix;
			}

			// For example, the page prefix ".Addr" and the token "City" give ".Addr.City".
			refBuilder.propertyName((lpContext.pagePrefix) + "." + curToken);
		} else {
			// A token that already starts with a dot leaves the property name as the empty string
			// set above.
			if (!curToken.startsWith(".")) {
				refBuilder.propertyName("." + curToken);
			}
		}

		return refBuilder;
	}

	/**
	 * Contains the information to resolve a link property reference.
	 */
	private static class LinkPropContext {
		String klass;
		String prefix;
		String pagePrefix;
		String pageClass;

		LinkPropContext(String klass, String prefix, String pagePrefix,
				String pageClass) {
			this.klass = klass;
			this.prefix = prefix;
			this.pagePrefix = pagePrefix;
			this.pageClass = pageClass;
		}
	}
}
