package com.lanritec.dsm.dnode.impl.server.web;

/**
 * Selects which Access-Control-Allow-Origin value, if any, the request handler writes.
 */
public enum CORS {
  //Return the original supplied request's origin into the CORS response header.
  ORIGIN,
  // Return '*' in the CORS response header. It means all request's origins are valid.
  ALL,
  //Don't add CORS header to header response.
  NONE
}
