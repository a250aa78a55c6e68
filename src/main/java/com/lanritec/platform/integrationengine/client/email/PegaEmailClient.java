/*
 * Declares the clipboard-facing email operations that take a PublicAPI: creating, sending and
 * reading email, testing an account connection, fetching send status and extracting correlation
 * data from a locked item key. Results come back as ClipboardPage values, as lists of them, or as
 * a ReadEmailStatus.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.email.EmailRequest;
import com.lanritec.platform.integrationengine.automation.email.ReadEmailStatus;

import java.util.List;

public interface PegaEmailClient
{
  public ClipboardPage createEmail(PublicAPI tools, EmailRequest request, ClipboardPage messageFormatPage);

  public ClipboardPage sendEmail(PublicAPI tools, ClipboardPage emailPage, ClipboardPage messageFormatPage);

  public ClipboardPage testConnection(PublicAPI pegaTools, ClipboardPage accountPage, String emailAccountKey);

  public String extractCorrelationData(String lockedItemKey);
  
  /**
   * This overload works from a context page and returns a list of pages rather than one, and it
   * takes six boolean switches whose meaning is set by the implementation.
   */
  public List<ClipboardPage> sendEmail(PublicAPI tools, ClipboardPage contextPage,
      ClipboardPage emailPage, boolean useHTML, boolean firstOption, boolean secondOption, boolean thirdOption,
      boolean fourthOption, boolean fifthOption);
  
  public List<ClipboardPage> getEmailStatus(PublicAPI tools, ClipboardProperty requestProperty);
  
  ReadEmailStatus readEmail(PublicAPI tools, String message);

}
