/*
 * Parses HTML fragments with jsoup to replace or read the inner HTML of elements matched by a CSS
 * selector, to extract plain text, to filter markup through one of six numbered whitelists, and to
 * strip scripting from rich-text editor content. Each public method parses its input into a fresh
 * Document, so calls share no state except the static whitelist table, which is built once at
 * class load. Pretty printing is turned off wherever markup is serialised, so the output keeps the
 * caller's whitespace. replaceContent also repairs tag-name casing on its output, and
 * cleanRTEContent runs cleanElements on every iframe and body element before it neutralises anchor
 * hrefs.
 */
package com.lanritec.belvarex.session.internal.htmlparser;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Implementation of IHtmlParserUtility which uses JSoup library to parse html and 
 * perform all the html operations in Rules tier
 *
 */
public class JSoupParserUtility implements IHtmlParserUtility {
	
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Maps the integer whitelistType accepted by clean to a jsoup Whitelist, from 1 (no tags kept)
	 * to 6 (relaxed plus a few extras). Any other key makes clean return null. The map is filled
	 * once in the static block and only read afterwards.
	 */
	private static Map<Integer, Whitelist> whitelistTypes = new HashMap<Integer, Whitelist>();

	static
	{
		whitelistTypes.put(1, Whitelist.none());
		whitelistTypes.put(2, Whitelist.simpleText());
		whitelistTypes.put(3, Whitelist.basic());
		whitelistTypes.put(4, Whitelist.basicWithImages());
		whitelistTypes.put(5, Whitelist.relaxed());
		whitelistTypes.put(6, Whitelist.relaxed()
				.addAttributes("a", "target")
				.addTags("hr", "del")
				.addAttributes("strong", "class")); //relaxed plus anchor target, hr, del and strong class
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String replaceContent(String inputHtml, String selector, String replaceHtml)
	{
		// Empty input is returned as it is, without parsing; only non-empty markup goes through
		// jsoup.
		if (!inputHtml.isEmpty()) {

			// Jsoup.parse wraps a fragment in html, head and body elements, so the returned
			// outerHtml is a whole document rather than the original fragment.
			Document inputDocumentObject = Jsoup.parse(inputHtml);
			// Without setting prettyPrint in out put settings all the html
			// elements are pretty printed by default
			inputDocumentObject.outputSettings().prettyPrint(false);

			Elements selectedElements = inputDocumentObject.select(selector);

			// even if the selected element could be more than 1 still we are able to handle that
			// case here as we are replacing HTML only for each element selected
			for (int i = 0; i < selectedElements.size(); i++) {
				Element element = selectedElements.get(i);
				// html(...) replaces every child of the matched element with the parsed
				// replacement, so each match gets its own parsed copy of replaceHtml; when nothing
				// matches, the document is serialised unchanged.
				element.html(replaceHtml);
			}

			// The HTML parser lowercases tag names, so three namespaced tag names are put back
			// into camel case after serialising.
			return fixPegaJSPTagCasing(inputDocumentObject.outerHtml());
		} else {
			return inputHtml;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getElementHtml(String inputHtml, String selector) {
		if (!inputHtml.isEmpty()) {

			Document inputDocumentObject = Jsoup.parse(inputHtml);

			Elements selectedElements = inputDocumentObject.select(selector);

			// if anything found, return the inner HTML of the element
			// we are expecting selector used here will have only one tag in selected elements
			if (!selectedElements.isEmpty()) {
				Element element = selectedElements.get(0);
				// Only the first match is read and later matches are ignored; null comes back both
				// for empty input and for no match, so a caller can't tell the two apart.
				return element.html();
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String decodeText(String inputHtml) {
		if (!inputHtml.isEmpty()) {
			// text() decodes entities and collapses whitespace, e.g. "a &amp;  b" gives "a & b";
			// empty input gives null rather than an empty string.
			return Jsoup.parse(inputHtml).text();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String clean(String inputHtml, int whitelistType) {
		// Valid whitelist keys are 1 to 6; an unknown type returns null without touching the
		// input.
		if (whitelistTypes.get(whitelistType) != null) {
			// Only pretty print as false is supported, see replaceContent
			Document.OutputSettings settings = new Document.OutputSettings();
			settings.prettyPrint(false);
			// Jsoup.clean returns only the filtered body content, serialised with the non-pretty
			// settings built just above.
			return Jsoup.clean(inputHtml, "", whitelistTypes.get(whitelistType), settings);
		} else {
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String cleanRTEContent(String inputHtml) {
		
		// Empty input returns an empty string, unlike decodeText and getElementHtml, which return
		// null; non-empty input returns only the cleaned body's inner HTML, so anything jsoup
		// placed in head is dropped.
		if (!inputHtml.isEmpty()) {

			try {
	            Document inputDoc = Jsoup.parse(inputHtml);
	            // Indentation and pretty printing are both turned off so that the returned body
	            // HTML is not reformatted.
	            inputDoc.outputSettings().indentAmount(0).prettyPrint(false);

	            //removes javascript enabling code statements
	            inputDoc.select("script").remove();

	            //removes the object element from input dom structure as well as its inner subelement     
	            inputDoc.select("object").remove();
	            
	            //remove base element from it
	            inputDoc.select("base").remove();

	            //removes the iframe element of contains javascript enabling code as well as its inner subelement 
	            Elements frames = inputDoc.select("iframe");
	            int length=frames.size();
	            for (int i = 0; i < length; i++) {
	                Element frame = frames.get(i);
	                String temp = frame.attr("src");
	                // The src is lowercased and stripped of whitespace and control characters
	                // before matching, so a value such as "Java Script:x" still reads as
	                // "javascript:x" and the whole iframe is removed.
	                if(temp.toLowerCase().replaceAll("[\\s\\x00-\\x1f\\x7f]", "").matches(".*javascript:.*")){
	                    frame.remove();
	                }else{
	                    //Removes onclick etc other javascript code snippet 
	                    //from body elements this method is define below
	                    cleanElements(frame);
	                }
	            }

	            //loop through all elements of the body content
	            Elements elems = inputDoc.select("body").select("*");
	            // Selecting * under body includes body itself, so its own handlers are stripped
	            // too; iframes kept above are cleaned a second time with no further effect.
	            int elemsLength = elems.size();            
	            for (int i = 0; i < elemsLength; i++) {
	               Element frame = elems.get(i);

	                //Removes onclick etc other javascript code snippet
	                //from body elements this method is define below
	                cleanElements(frame);
	            }

	            //neutralise anchor hrefs which could run js code
	            Elements anchorElems = inputDoc.select("a[href]");
	            int size = anchorElems.size();
	            for(int i = 0; i < size; i++){
	                Element anchor = anchorElems.get(i);
	                String href = anchor.attr("href");
	                if (href != null) {
	                    //check ... javascript: or ( or ) --should be case insensitive query
	                    //Convert text to lowercase text
	                    //Drop whitespace and control characters which browsers ignore inside a scheme
	                    href = href.toLowerCase().replaceAll("[\\s\\x00-\\x1f\\x7f]", "");
	                    // The same normalisation as for iframes applies. javascript: and vbscript:
	                    // match anywhere, data: only at the start, and any parenthesis also resets
	                    // the href, e.g. "page(2).html" becomes "#".
	                    if (href.indexOf("javascript:") >= 0 || href.indexOf("vbscript:") >= 0 || href.startsWith("data:")
	                            || href.indexOf("(") >= 0 || href.indexOf(")") >= 0){
	                        anchor.attr("href", "#");
	                    }
	                }
	            }

	            //return the cleaned body content
	            return inputDoc.body().html();
	        } catch (Exception e) {
	            // Any exception during cleaning falls back to returning the input unchanged.
	            return inputHtml;
	        }
		} else {
			return "";
		}
	}
	
    /**
     * Projection of all onEvent type of handlers on input element
     */
    private void cleanElements(Element frame){
        //define all javascript keyword need to check from input element
        String[] eventHandlers = { "data-click", "data-dblclick", "data-rightclick",
            "data-focus", "data-blur", "data-keypress", "data-keyup",
            "data-keydown", "data-msdwn", "data-paste",
            "data-cut", "data-change", "data-hover", "formaction"
        };

        // iterate over a copy so removing attributes does not skip any
        Iterator<Attribute> attributes = frame.attributes().asList().iterator();
        // Every attribute whose name starts with "on" is removed, e.g. onclick or onmouseover,
        // whatever event it names.
        while (attributes.hasNext()) {
            String attribute = attributes.next().getKey();

            //remove javascript snippet code from on<event>="" handlers if exists
            if(attribute.startsWith("on")){
                frame.removeAttr(attribute);
            }
        }

        // After that, the fixed list of data-* handler names and formaction is removed wherever
        // present.
        for (String hndlr : eventHandlers) {
            if(frame.hasAttr(hndlr)){
                frame.removeAttr(hndlr);
            }
        }

        // escaping js code snippet to avoid xss attack
        // from attributes
        List<Attribute> attrList = frame.attributes().asList();
        for (Attribute attr : attrList) {
        	String attrValue = attr.getValue();
            // A value that still holds a closing script tag in any letter case is rewritten with
            // JavaScript string escaping, which backslash-escapes quotes and the slash, so
            // "</script>" becomes "<\/script>".
            if(null != attrValue && attrValue.toLowerCase().contains("</script>")){
                String escapedValue = StringEscapeUtils.escapeJavaScript(attrValue);
                frame.attr(attr.getKey(), escapedValue);
            }

        }
    } 	

	/**
	 * Fix issue when tag pega:withPage gets converted to pega:withpage unconditionally, also for pega:withEmbedded and
	 * pega:forEach.
	 */
	private String fixPegaJSPTagCasing(String inputHtml)
	{
		// replaceAll takes a regex, but these patterns hold no metacharacters, so they match
		// literally; every lowercase occurrence in the output is replaced, including occurrences
		// in text content.
		String re = "pega:withpage";
		inputHtml = inputHtml.replaceAll(re, "pega:withPage");

		re = "pega:withembedded";
		inputHtml = inputHtml.replaceAll(re, "pega:withEmbedded");

		re = "pega:foreach";
		inputHtml = inputHtml.replaceAll(re, "pega:forEach");

		return inputHtml;
	}

}
