/*
 * Checks that clipboard queries turn their recorded steps and parameters into a property reference
 * and ask the page for it. The operations list mirrors what the builder records, as the comment
 * above each test shows, and the parameters list holds one value per step. A property query with a
 * null parameter takes its index at resolve time. A page list query resolves to the list property.
 * Its failure handling passes a missing property through unchanged and wraps every other exception
 * with a description of the query and the page.
 */
package com.lanritec.platform.clipboard.query.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.platform.clipboard.query.PageListQuery;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Clipboard queries over a page: the steps of a query (as the query builder records them) and its
 * dynamic parameters make the reference that the page is asked for.
 */
public class ClipboardQueryTest {

    /**
     * Both are Mockito mocks: the page only returns what each test stubs for an exact reference,
     * and pega is passed through as the first argument.
     */
    private final PegaAPI pega = mock(PegaAPI.class);
    private final ClipboardPage page = mock(ClipboardPage.class);

    @Test
    public void propertyQueryResolvesThePathWithItsDynamicIndex() {
        // page("Customer").pageList("Addresses").scalarProperty("City").buildPropertyQuery()
        List<Operation> operations = new ArrayList<>(Arrays.asList(
                Operation.Type.PAGE.operation(), Operation.Type.PAGELIST.operation(),
                Operation.Type.SCALARVALUE.operation().asPropertyOperation()));
        // The null is the index slot of the page list step, filled by the extra argument of
        // resolve. For example, resolve(pega, page, 2) with "Customer", "Addresses", 2, "City"
        // gives ".Customer.Addresses(2).City".
        List<Object> parameters = new ArrayList<>(Arrays.asList("Customer", "Addresses", null, "City"));
        PropertyQuery query = PropertyQueryImpl.create(operations, parameters, null, false, false);

        ClipboardProperty second = mock(ClipboardProperty.class);
        ClipboardProperty third = mock(ClipboardProperty.class);
        when(page.getProperty(pega, ".Customer.Addresses(2).City")).thenReturn(second);
        when(page.getProperty(pega, ".Customer.Addresses(3).City")).thenReturn(third);

        // Two resolves on one query with different indexes must give different properties, so the
        // index is taken per call and not kept in the query.
        assertSame(second, query.resolve(pega, page, 2));
        assertSame(third, query.resolve(pega, page, 3));
    }

    @Test
    public void pageListQueryResolvesToTheListAndReportsFailures() {
        // page("Order").buildPageListQuery("Lines")
        List<Operation> operations = new ArrayList<>(Arrays.asList(
                Operation.Type.PAGE.operation(), Operation.Type.PROPERTY.operation()));
        // With no dynamic index, the two parameters give the reference ".Order.Lines", the one
        // stubbed below.
        List<Object> parameters = new ArrayList<>(Arrays.asList("Order", "Lines"));
        PageListQuery query = ListQueryImpl.createPageList(operations, parameters, null, false, false);

        ClipboardProperty lines = mock(ClipboardProperty.class);
        when(page.getProperty(pega, ".Order.Lines")).thenReturn(lines);
        assertSame(lines, query.resolve(pega, page));

        // A missing property goes to the caller as it is; any other failure is wrapped with the
        // query's description.
        ClipboardPage missing = mock(ClipboardPage.class);
        MissingPropertyException notThere = new MissingPropertyException(missing, ".Order.Lines");
        when(missing.getProperty(pega, ".Order.Lines")).thenThrow(notThere);
        try {
            query.resolve(pega, missing);
            fail();
        } catch (MissingPropertyException e) {
            // The very exception thrown by the page must arrive, not a copy or a wrapper, so
            // callers can handle a missing property on their own.
            assertSame(notThere, e);
        }

        ClipboardPage broken = mock(ClipboardPage.class);
        // getName is stubbed because the wrapped message names the page the query ran on.
        when(broken.getName()).thenReturn("pyWorkPage");
        when(broken.getProperty(pega, ".Order.Lines")).thenThrow(new IllegalStateException("page is read only"));
        try {
            query.resolve(pega, broken);
            fail();
        } catch (RuntimeException e) {
            // The message starts with a fixed prefix, then names the reference and the page, and
            // the original exception is kept as the cause.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered an error while executing a PageList query"));
            assertTrue(e.getMessage(), e.getMessage().contains(".Order.Lines, on page 'pyWorkPage'"));
            assertEquals(IllegalStateException.class, e.getCause().getClass());
        }
    }
}
