package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.pub.PRException;

import java.io.IOException;

public interface Import
{

  /**
   * <b>Purpose:</b>Imports the rules from a Pega archive into the database.
   * 
   * @param archive the (already created) archive for handling the import
   * @throws IOException if warranted by errors reading from the archive
   * @throws PRException if warranted by errors writing to the database
   */
  void importPegaArchive(PegaArchive archive) throws IOException, PRException;

  /**
   * Log of records moved and errors for this import.
   */
  MgmtLog getLog();

}
