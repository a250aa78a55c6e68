/*
 * Collects scan entries in memory and writes them through Commons CSV when render is called. The
 * column list sets both the heading line and which value of each entry goes in each cell, so every
 * addEntry call has to come before render.
 */
package com.lanritec.belvarex.updatemanager.scan.csv;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes rows of a scan result as a CSV file: a heading line of the columns, then one line per
 * entry in the order they were added.
 */
public class HotfixCSVRenderer
{
  /**
   * Held as passed, not copied: a change to the caller's list before render changes the output.
   */
  private final List<HotfixCSVColumn> mColumns;

  private final List<HotfixCSVEntry> mEntries = new ArrayList<>();

  public HotfixCSVRenderer(List<HotfixCSVColumn> aColumns)
  {
    mColumns = aColumns;
  }

  public void addEntry(HotfixCSVEntry aEntry)
  {
    mEntries.add(aEntry);
  }

  /**
   * Writes the heading line and the rows to the writer, which stays open.
   */
  public void render(Writer aWriter) throws IOException
  {
    // CSVFormat.DEFAULT separates values with commas. The printer is flushed but never closed,
    // which is what leaves the writer open.
    CSVPrinter printer = new CSVPrinter(aWriter, CSVFormat.DEFAULT);
    List<String> headings = new ArrayList<>();
    for (HotfixCSVColumn column : mColumns)
      headings.add(column.getHeading());
    printer.printRecord(headings);
    for (HotfixCSVEntry entry : mEntries)
    {
      List<String> values = new ArrayList<>();
      for (HotfixCSVColumn column : mColumns)
        values.add(entry.getValue(column));
      printer.printRecord(values);
    }
    printer.flush();
  }
}
