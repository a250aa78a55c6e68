/*
 * Three constants whose names a mapping row's text is compared against without regard to case, so
 * renaming a constant changes which row values it matches.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

/**
 * Which context a mapping row of a data stream map (its pyUpdateContextOptions) moves into: the
 * clipboard's, the data stream's (JSON), or both. The assemblers compare the row's value with
 * these names, ignoring case.
 */
public enum UpdateContextOption
{
  UPDATE_BOTH_CONTEXTS,
  UPDATE_CLIPBOARD_CONTEXT_ONLY,
  UPDATE_JSON_CONTEXT_ONLY
}
