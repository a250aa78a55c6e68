/*
 * Tests two static helpers of the parser base. The first builds a parser from a parse rule:
 * deep-stubbed mocks supply the rule page and the Java class name it holds. The second parses a
 * small XML string and looks up a child element of its root by name.
 */
package Pega;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The parser of a parse rule that opens is the class the rule names, and it finds elements of a
 * parsed document by name.
 */
public class XMLParserBaseTest {

    /**
     * Public and static, so it can be created from its class name alone, with no enclosing test
     * instance.
     */
    public static class OrderParser extends XMLParserBase {
        public OrderParser(Activity aContext) {
            super(aContext);
        }

        public void parseElement(Element aElement, Page aPage) {
        }
    }

    @Test
    public void theParserOfAnOpenedRuleIsItsNamedClass() throws Exception {
        PegaAPI tools = mock(PegaAPI.class, RETURNS_DEEP_STUBS);
        ClipboardPage rule = mock(ClipboardPage.class, RETURNS_DEEP_STUBS);
        // Deep stubs let this one line stub the page the thread creates; calls with any other
        // arguments return a fresh mock instead.
        when(tools.getThread().createPage("Rule-Parse-XML", "TempParseRulePage")).thenReturn(rule);
        when(rule.getString("pyJavaClassName")).thenReturn(OrderParser.class.getName());
        Activity caller = new Activity(tools) {
            public void perform() {
            }
        };

        assertTrue(XMLParserBase.getParserInstance(caller, "Data-Order", "ns", "Order") instanceof OrderParser);
    }

    @Test
    public void aChildElementOfAParsedDocumentIsFoundByName() throws Exception {
        assertNotNull(XMLParserBase.getChildElement(XMLParserBase.parseDocument("<a><b/></a>").getDocumentElement(), "b"));
    }
}
