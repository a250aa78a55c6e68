/*
 * Checks two parts of the automation layer. The first test builds a small injector that binds the
 * proxy, a mocked e-mail client and the status automation under its resource key, then runs it:
 * the parameters name a page whose pxResults list goes to the client, the list is cleared, and
 * each returned status is copied into a newly appended entry. The second test calls the input
 * validation helper directly, with a numeric string typed as Double and a page whose class
 * descends from the required class.
 */
package com.lanritec.platform.integrationengine.automation;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.email.GetEmailStatusAutomation;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;

import java.util.Collections;

import org.junit.Test;
import org.mockito.InOrder;

/**
 * The get e-mail status automation run through the automation proxy, bound as the integration
 * engine module binds it: the statuses the e-mail client reports replace the entries of the
 * message ID list that the parameters name.
 */
public class AutomationProxyImplTest {

    @Test
    public void getEmailStatusReplacesTheListEntriesWithTheClientsStatuses() {
        PegaEmailClient client = mock(PegaEmailClient.class);
        AutomationProxy proxy = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(PegaEmailClient.class).toInstance(client);
                bind(AutomationProxy.class).to(AutomationProxyImpl.class);
                // The automation map holds only the status automation, so the proxy has exactly
                // this one binding to run.
                MapBinder.newMapBinder(binder(), IAutomation.class, Automation.class, Names.named("automationBinder"))
                        .addBinding(AutomationResource.EMAIL.GET_EMAIL_STATUS).to(GetEmailStatusAutomation.class);
            }
        }).getInstance(AutomationProxy.class);

        PublicAPI tools = mock(PublicAPI.class);
        ClipboardPage list = mock(ClipboardPage.class);
        ClipboardProperty pxResults = mock(ClipboardProperty.class);
        ClipboardProperty newEntry = mock(ClipboardProperty.class);
        ClipboardPage entry = mock(ClipboardPage.class);
        ClipboardPage status = mock(ClipboardPage.class);
        // The parameter value Sent is the name of the page that findPage resolves.
        when(tools.findPage("Sent")).thenReturn(list);
        when(list.getProperty("pxResults")).thenReturn(pxResults);
        // The entry reached through index -1 is where the test expects the status fields to be
        // written.
        when(pxResults.getPropertyValue(-1)).thenReturn(newEntry);
        when(newEntry.getPageValue()).thenReturn(entry);
        when(status.getString("pyGeneratedEmailID")).thenReturn("DATA-CORR-EMAIL 7");
        when(status.getString("pyStatusValue")).thenReturn("SENT");
        // The client is stubbed only for this tools object and this list property; other arguments
        // would get Mockito's empty list and no entry would be written.
        when(client.getEmailStatus(tools, pxResults)).thenReturn(Collections.singletonList(status));

        ParameterPage parameters = new ParameterPage();
        parameters.putString("EmailMessageIDList", "Sent");
        // executeAutomation hands back the very parameter page it was given.
        assertSame(parameters, proxy.executeAutomation(AutomationResource.EMAIL.GET_EMAIL_STATUS, parameters, tools));

        // The order check holds the sequence: the status lookup on the list comes before the list
        // is cleared.
        InOrder order = inOrder(client, pxResults);
        order.verify(client).getEmailStatus(tools, pxResults);
        order.verify(pxResults).clearValue();
        // Both status fields of the returned page are copied onto the appended entry as strings.
        verify(entry).putString("pyGeneratedEmailID", "DATA-CORR-EMAIL 7");
        verify(entry).putString("pyStatusValue", "SENT");
    }

    @Test
    public void aDoubleInputAndAPageOfADescendantClassPassTheInputValidation() {
        PublicAPI tools = mock(PublicAPI.class);
        Dictionary dictionary = mock(Dictionary.class);
        ClassInfo party = mock(ClassInfo.class);
        ClipboardPage customer = mock(ClipboardPage.class);
        when(tools.getDictionary()).thenReturn(dictionary);
        when(dictionary.getClassInfo("Data-Party")).thenReturn(party);
        // The dictionary says Data-Party is an ancestor of the customer's class, which is what
        // lets the page pass a check against Data-Party.
        when(party.isAncestorOf("Data-Party-Person")).thenReturn(true);
        when(customer.getClassName()).thenReturn("Data-Party-Person");

        ParameterPage parameters = new ParameterPage();
        parameters.putString("Rate", "1.5");
        parameters.putObject("Customer", customer);
        // validateInput reads the named inputs from the parameter page that tools returns.
        when(tools.getParameterPage()).thenReturn(parameters);

        // The text 1.5 is accepted for an input typed Double.
        assertTrue(AutomationUtils.validateInput("Rate", "Double", null, true, tools, Collections.emptyList(), ""));
        // The page's class, Data-Party-Person, is not Data-Party itself but descends from it, and
        // the input still passes.
        assertTrue(AutomationUtils.validateInput("Customer", "Page", "Data-Party", true, tools, Collections.emptyList(), ""));
    }
}
