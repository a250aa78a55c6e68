/*
 * Runs one Netty HTTP server per process. instantiate keeps a single static instance. run creates
 * boss and worker pools, binds the configured host and port, and builds a fresh pipeline for each
 * connection: optional TLS, HTTP decode and encode, basic auth, then the request handler. stop
 * unbinds and closes the channel, releases the executors, and clears the singleton once the close
 * has completed. run and stop are synchronized on the instance.
 */
package com.lanritec.dsm.dnode.impl.server.web;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.StreamServiceWebService;
import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamDataSetWebService implements StreamServiceWebService {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger log = LoggerFactory.getLogger(StreamDataSetWebService.class);
  private static final String THREAD_JOB_PREFIX = "stream server";
  private StreamWebServiceConfiguration configuration;
  private Channel channel;
  private ServerBootstrap bootstrap;
  /**
   * This is cleared only by a stop that actually closed a channel; after that, instantiate can
   * build a server with a new configuration.
   */
  private static volatile StreamDataSetWebService instance;

  /**
   * Only the first configuration takes effect. Later calls log a warning and return the existing
   * instance, ignoring their argument.
   */
  public static StreamDataSetWebService instantiate(StreamWebServiceConfiguration configuration) {
    if (instance == null) {
      instance = new StreamDataSetWebService(configuration);
    } else {
      log.warn("Trying to instantiate a new server. Only one server is supported");
    }
    return instance;
  }

  private StreamDataSetWebService(StreamWebServiceConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public int getPort() {
    return configuration.getPort();
  }

  @Override
  public String getHost() {
    return configuration.getHost();
  }

  @Override
  public boolean usesSsl() {
    // The same null test decides whether getPipeline adds an ssl handler, so this flag and the
    // pipeline always agree.
    return configuration.getSsl() != null;
  }

  /**
   * Calling this again after stop builds new executors and a new bootstrap, because stop leaves
   * channel null.
   */
  public synchronized void run() {
    if (!isRunning()) {
      ThreadFactory factory = new PrpcThreadFactory(null, THREAD_JOB_PREFIX);
      ExecutorService bossExecutor = Executors.newCachedThreadPool(factory);
      ExecutorService workerExecutor = Executors.newCachedThreadPool(factory);
      // The worker count is the smaller of the executor's maximum pool size and twice the core
      // count. A cached pool's maximum is Integer.MAX_VALUE, so 8 cores give 16 workers. Those
      // threads only start when the first connection asks for a worker.
      DelayedNettyWorkerPool workerPool = new DelayedNettyWorkerPool(workerExecutor);
      NioServerSocketChannelFactory channelFactory = new NioServerSocketChannelFactory(bossExecutor, workerPool);
      bootstrap = new ServerBootstrap(channelFactory);
      bootstrap.setPipelineFactory(channelPipelineFactory());
      InetSocketAddress address = new InetSocketAddress(configuration.getHost(), configuration.getPort());
      // The bound channel is kept so isRunning and stop can check and close it.
      channel = bootstrap.bind(address);
      log.info("Started data set server on {}:{}", configuration.getHost(), configuration.getPort());
    } else {
      log.info("Server is already running");
    }
  }

  public boolean isRunning() {
    // channel is null before the first run and after any stop, so all three checks are needed.
    return channel != null && channel.isOpen() && channel.isBound();
  }


  /**
   * The order is unbind, then close, then release the executors. The finally block clears channel
   * even if releasing throws. If the server was never running, closeFuture stays null and the
   * singleton is kept.
   */
  public synchronized void stop() {
    ChannelFuture closeFuture = null;
    try {
      if (isRunning()) {
        channel.unbind();
        closeFuture = channel.close();
      }
      if (bootstrap != null) {
        bootstrap.releaseExternalResources();
      }
    } finally {
      channel = null;
      if (closeFuture != null) {
        closeFuture.awaitUninterruptibly();
        instance = null;
      }
    }
    log.info("STOPPED sink server on {}:{}", configuration.getHost(), configuration.getPort());
  }

  protected ChannelPipelineFactory channelPipelineFactory() {
    return new StreamChannelPipelineFactory(configuration);
  }

  /**
   * getPipeline is called for each accepted connection, so every connection gets its own handler
   * instances.
   */
  static class StreamChannelPipelineFactory implements ChannelPipelineFactory {

    private final StreamWebServiceConfiguration configuration;
    private final CORS cors;

    StreamChannelPipelineFactory(StreamWebServiceConfiguration configuration) {
      this.configuration = configuration;
      // The CORS mode is read once here and shared by every RequestHandler this factory creates.
      cors = configuration.getCORSHeader();
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {

      ChannelPipeline pipeline = Channels.pipeline();
      // The ssl handler goes first so that the HTTP decoder only ever sees decrypted bytes.
      if (configuration.getSsl() != null) {
        SSLEngine sslEngine = getSslEngine();
        // The engine runs in server mode and does not ask clients for certificates.
        sslEngine.setUseClientMode(false);
        sslEngine.setNeedClientAuth(false);
        pipeline.addLast("ssl", new SslHandler(sslEngine));
      }
      // Request lines, headers and chunks larger than the configured limits fail decoding instead
      // of being buffered.
      pipeline.addLast("decoder",
          new HttpRequestDecoder(
              configuration.getMaxInitialLineLength(),
              configuration.getMaxHeaderSize(),
              configuration.getMaxChunkSize()));
      pipeline.addLast("encoder", new HttpResponseEncoder());
      // The auth handler sits ahead of the request handler, so it sees each decoded request first.
      pipeline.addLast("auth", new BasicAuthenticationHandler());
      pipeline.addLast("handler", new RequestHandler(cors));
      return pipeline;
    }

    SSLEngine getSslEngine() {
      SSLContext ssl = Preconditions.checkNotNull(configuration.getSsl());
      // The host and port passed here are only peer hints for the engine; they do not change which
      // certificate the context uses.
      return ssl.createSSLEngine(configuration.getHost(), configuration.getPort());
    }
  }
}
