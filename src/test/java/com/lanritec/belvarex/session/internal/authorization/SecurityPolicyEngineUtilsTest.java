package com.lanritec.belvarex.session.internal.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Masking of secured property values by the masking options of a Property Read policy, and the
 * recognition of policy conditions that can never hold.
 */
public class SecurityPolicyEngineUtilsTest
{
  private static ClipboardPage page(String... aNamesAndValues)
  {
    final Map<String, String> values = new HashMap<String, String>();
    for (int i = 0; i < aNamesAndValues.length; i += 2)
    {
      values.put(aNamesAndValues[i], aNamesAndValues[i + 1]);
    }
    ClipboardPage page = mock(ClipboardPage.class);
    when(page.getString(anyString())).thenAnswer(inv -> {
      String name = inv.getArgument(0);
      String value = values.get(name.startsWith(".") ? name.substring(1) : name);
      return value == null ? "" : value;
    });
    return page;
  }

  @Test
  public void textKeepsTheLastCharactersAndMaskingAgainChangesNothing()
  {
    ClipboardPage options = page("pyStreamType", "Text", "pyRestrictionMethod", "ShowLast", "pyUnmaskedCount", "4",
        "pyDisplayLengthOption", "MatchesValue", "pySubstitutionValue", "#");
    String masked = SecurityPolicyEngineUtils.applyMasking("4111222233334444", options, null);
    assertEquals("############4444", masked);
    assertEquals(masked, SecurityPolicyEngineUtils.applyMasking(masked, options, null));
  }

  @Test
  public void textWithFixedDisplayShowsTheMaskStringForTheHiddenPart()
  {
    ClipboardPage options = page("pyStreamType", "Text", "pyRestrictionMethod", "ShowFirst", "pyUnmaskedCount", "2",
        "pyDisplayLengthOption", "Fixed", "pyMaskString", "XXX");
    assertEquals("joXXX", SecurityPolicyEngineUtils.applyMasking("johnsmith", options, null));
  }

  @Test
  public void dateSubstitutesTheGivenPartsInStoredForm()
  {
    ClipboardPage options = page("pyStreamType", "Date", "pyRestrictionMethod", "Substitute", "pySubstitutionDay", "1",
        "pySubstitutionMonth", "1");
    assertEquals("19750101", SecurityPolicyEngineUtils.applyMasking("19751224", options, null, true));
  }

  @Test
  public void conditionWithFalseFilterLogicIsAlwaysFalse()
  {
    ClipboardPage filters = page("pyFilterLogic", "CanSeeSalary_FALSE");
    ClipboardProperty filtersProperty = mock(ClipboardProperty.class);
    when(filtersProperty.getPageValue()).thenReturn(filters);
    ClipboardPage content = mock(ClipboardPage.class);
    when(content.getIfPresent(".pyFilters")).thenReturn(filtersProperty);

    assertTrue(SecurityPolicyEngineUtils.isLogicAlwaysFalse("CanSeeSalary", content));
    assertFalse(SecurityPolicyEngineUtils.isLogicAlwaysFalse("CanSeeBonus", content));
  }
}
