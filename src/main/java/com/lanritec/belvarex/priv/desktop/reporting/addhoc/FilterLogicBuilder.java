package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class provides a convenient way to manage filter logic strings entered
 * by the user. Specifically, it allows you to rename the user-entered labels to
 * the correct display names, by which the filter expressions are displayed, But
 * also allows you to preserve the original labels so that after making changes
 * to the filter logic string, you can compare symbols back to the original
 * string. It assembles the filter logic string based on what tokens you
 * append.
 */
public final class FilterLogicBuilder
{
  public static final String VERSION = ModuleVersion.register("$Id: FilterLogicBuilder.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Symbols keep the order of the expression. Operators and parens are shared singletons, and
   * labels are new objects.
   */
  protected List<FilterSymbol> symbols = new LinkedList<>();
  /**
   * Maps each label as first entered to the name shown now. Every LabelSymbol resolves through
   * this map at render time.
   */
  protected Map<String, String> originalKeyToDisplayName = new HashMap<>();

  public static abstract class FilterSymbol
  {
    protected boolean spaceBefore()
    {
      return true;
    }

    protected boolean spaceAfter()
    {
      return true;
    }

    @Override
    public abstract String toString();
  }

  public final class LabelSymbol extends FilterSymbol
  {
    protected String displayName;

    protected LabelSymbol(String name)
    {
      this.displayName = name;
    }

    @Override
    public String toString()
    {
      // The lookup is keyed by the original token, so renaming through the map changes every
      // occurrence of that label at once.
      return originalKeyToDisplayName.get(this.displayName);
    }
  }

  public static final FilterSymbol OPEN_SYMBOL = new FilterSymbol()
  {
    @Override
    public boolean spaceAfter()
    {
      return false;
    }

    @Override
    public String toString()
    {
      return "(";
    }
  };

  public static final FilterSymbol CLOSE_SYMBOL = new FilterSymbol()
  {
    @Override
    public boolean spaceBefore()
    {
      return false;
    }

    @Override
    public String toString()
    {
      return ")";
    }
  };

  public static final FilterSymbol AND_SYMBOL = new FilterSymbol()
  {
    @Override
    public String toString()
    {
      return "AND";
    }
  };

  public static final FilterSymbol OR_SYMBOL = new FilterSymbol()
  {
    @Override
    public String toString()
    {
      return "OR";
    }
  };

  public FilterLogicBuilder()
  {
  }

  public FilterLogicBuilder(String filterLogic)
  {
    this();
    for (String token : scanForTokens(filterLogic))
      appendSymbol(token);
  }

  /**
   * Whitespace and parens end a token, and each paren becomes a token of its own. "(A and B)"
   * gives "(", "A", "and", "B", ")".
   */
  protected static List<String> scanForTokens(String filterLogic)
  {
    List<String> tokens = new LinkedList<>();
    String currentToken = "";
    for (char currentChar : filterLogic.toCharArray())
    {
      if (Character.isWhitespace(currentChar))
      {
        if (!currentToken.isEmpty())
        {
          tokens.add(currentToken);
          currentToken = "";
        }
      }
      else
      {
        switch (currentChar)
        {
        case '(':
        case ')':
        {
          if (!currentToken.isEmpty())
          {
            tokens.add(currentToken);
            currentToken = "";
          }
          tokens.add(Character.toString(currentChar));
          break;
        }
        default:
        {
          //Accumulate characters of the current label or operator.
          currentToken += currentChar;
          break;
        }
        }
      }
    }
    if (!currentToken.isEmpty()) tokens.add(currentToken);
    return tokens;
  }

  public FilterLogicBuilder appendSymbol(String token)
  {
    // Operators are matched without regard to case, so "and" becomes AND. Labels keep their case
    // as typed.
    switch (token.toUpperCase())
    {
    case "(":
    {
      appendOpen();
      break;
    }
    case ")":
    {
      appendClose();
      break;
    }
    case "AND":
    {
      appendAnd();
      break;
    }
    case "OR":
    {
      appendOr();
      break;
    }
    default:
    {
      //Anything else is considered an attempt to add a FilterSymbol for the specified name.
      //Defaults the display name column to the same as the token.
      if (!originalKeyToDisplayName.containsKey(token)) originalKeyToDisplayName.put(token, token);
      LabelSymbol symbol = new LabelSymbol(token);
      symbols.add(symbol);
      break;
    }
    }
    return this;
  }

  public FilterLogicBuilder appendOpen()
  {
    symbols.add(OPEN_SYMBOL);
    return this;

  }

  public FilterLogicBuilder appendClose()
  {
    symbols.add(CLOSE_SYMBOL);
    return this;
  }

  public FilterLogicBuilder appendAnd()
  {
    symbols.add(AND_SYMBOL);
    return this;
  }

  public FilterLogicBuilder appendOr()
  {
    symbols.add(OR_SYMBOL);
    return this;
  }

  public void renameFromOriginalLabel(String originalName, String newName)
  {
    originalKeyToDisplayName.put(originalName, newName);
  }

  public List<FilterSymbol> getSymbols()
  {
    return Collections.unmodifiableList(symbols);
  }

  public boolean containsOriginalLabel(String oldLabel)
  {
    return originalKeyToDisplayName.containsKey(oldLabel);
  }

  public boolean containsDisplayLabel(String newLabel)
  {
    return originalKeyToDisplayName.containsValue(newLabel);
  }

  public boolean isEmpty()
  {
    return symbols.isEmpty();
  }

  public String getFilterLogicString()
  {
    // Returning early avoids calling next() on an empty iterator.
    if (symbols.isEmpty()) return "";

    ListIterator<FilterSymbol> i = symbols.listIterator();
    FilterSymbol previous = i.next();
    String r = previous.toString();
    while (i.hasNext())
    {
      FilterSymbol current = i.next();

      //Add space between labels. Not before OR after parens.
      //Example input symbols: A, (, B, (, C, ), ), OR, (, D, E, F, ), AND, G
      //Expected output for this loop: A (B (C)) OR (D E F) AND G
      if (previous.spaceAfter() && current.spaceBefore()) r += " ";

      r += current.toString();
      previous = current;
    }
    return r;
  }

  @Override
  public String toString()
  {
    return getFilterLogicString();
  }
}
