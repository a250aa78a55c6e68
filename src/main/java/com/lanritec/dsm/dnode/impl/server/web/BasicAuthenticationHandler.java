/*
 * A Netty 3 upstream handler for the authentication step of the web server's channel pipeline; its
 * messageReceived override takes the place of SimpleChannelUpstreamHandler's default, which would
 * hand each inbound message to the next handler unchanged.
 */
package com.lanritec.dsm.dnode.impl.server.web;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Authentication step of the stream data set web server's pipeline. Its content was not shipped.
 */
class BasicAuthenticationHandler extends SimpleChannelUpstreamHandler {

  @Override
  public void messageReceived( ChannelHandlerContext ctx, MessageEvent e ) {
    throw new UnsupportedOperationException( "BasicAuthenticationHandler.messageReceived: not shipped" );
  }
}
