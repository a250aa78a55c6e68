/*
 * A Netty 3 upstream handler for the request step of the web server's channel pipeline, built with
 * a CORS value; it overrides messageReceived, which SimpleChannelUpstreamHandler would otherwise
 * use to hand each message on to the next handler.
 */
package com.lanritec.dsm.dnode.impl.server.web;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Request step of the stream data set web server's pipeline, answering with the given CORS
 * headers. Its content was not shipped.
 */
class RequestHandler extends SimpleChannelUpstreamHandler {

  RequestHandler( CORS cors ) {
  }

  @Override
  public void messageReceived( ChannelHandlerContext ctx, MessageEvent e ) {
    throw new UnsupportedOperationException( "RequestHandler.messageReceived: not shipped" );
  }
}
