/*
 * Notes three requests on an exiled requestor, two of them identical, and checks that each request
 * string keeps its own count.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The per-request counts of an exiled requestor that the quiesce manager compares with its
 * identical request threshold before it stops redirecting a request.
 */
public class ExiledRequestorTest
{
  @Test
  public void identicalRequestsAreCountedApart() throws Exception
  {
    // A null first argument is enough for counting requests.
    ExiledRequestor exiled = new ExiledRequestor(null, "HABC123");
    exiled.noteRequest("pyActivity=Show");
    exiled.noteRequest("pyActivity=Show");
    exiled.noteRequest("pyActivity=Save");

    assertEquals(2, exiled.getRequestCountFor("pyActivity=Show"));
    assertEquals(1, exiled.getRequestCountFor("pyActivity=Save"));
    // A request that was never noted counts zero and raises no error.
    assertEquals(0, exiled.getRequestCountFor("pyActivity=Open"));
  }
}
