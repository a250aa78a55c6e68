/*
 * Funnels connection requests onto a single thread. getConnection puts a CompletableFuture into
 * mRequests and blocks on it. run takes the futures one by one, asks the data source and completes
 * each one with the connection or the failure. mManagerThread and mStopped are shared between the
 * two sides. run must be running on its thread before any request is served, and once it ends,
 * every waiting and later request fails. A request whose caller was interrupted is either skipped
 * or has its connection closed.
 */
package com.lanritec.belvarex.internal.bootstrap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

/**
 * Hands out connections of a data source from a thread of its own. The owner runs this object on
 * a daemon thread; a caller of {@link #getConnection()} queues a request and waits while that
 * thread asks the data source for the connection. Class loading that the data source triggers
 * while it builds a connection then happens on the manager thread, not inside the database read
 * of the calling thread, which breaks the recursion of a loader that reads its classes through
 * the same data source.
 */
public class JdbcJarReaderConnectionManager implements Runnable
{
  private static final String VERSION = "$Id: JdbcJarReaderConnectionManager.java $";

  private final DataSource mDataSource;

  /**
   * Unbounded, so add never blocks the caller; only run takes from it, and failPending may drain
   * it from either side.
   */
  private final BlockingQueue<CompletableFuture<Connection>> mRequests = new LinkedBlockingQueue<>();

  /** The thread running {@link #run()}, or null while it is not running. */
  private volatile Thread mManagerThread;

  /** Set once {@link #run()} has ended; later requests fail at once. */
  private volatile boolean mStopped;

  public JdbcJarReaderConnectionManager(DataSource aDataSource)
  {
    mDataSource = Objects.requireNonNull(aDataSource);
  }

  /**
   * Obtains a connection from the data source through the manager thread and waits for it. Called
   * on the manager thread itself, the data source is asked directly.
   *
   * @return a new connection, to be closed by the caller
   * @throws SQLException if the data source fails, the manager has stopped, or the wait is
   *           interrupted
   */
  public Connection getConnection() throws SQLException
  {
    // Only the manager thread takes requests, so if it queued one here it would wait on itself
    // forever; a nested connection request made while the data source builds a connection ends up
    // here.
    if (Thread.currentThread() == mManagerThread)
    {
      return mDataSource.getConnection();
    }
    if (mStopped)
    {
      throw new SQLException("The connection manager has stopped");
    }

    CompletableFuture<Connection> request = new CompletableFuture<>();
    mRequests.add(request);
    // The manager may have stopped between the check above and the add; its final drain can have
    // missed this request, so it is failed here.
    if (mStopped)
    {
      failPending();
    }

    try
    {
      // Blocks until run completes the future with a connection or an error, or until failPending
      // fails it.
      return request.get();
    }
    catch (InterruptedException e)
    {
      // A connection delivered after the cancel is closed by the manager thread.
      request.cancel(false);
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted while waiting for a database connection", e);
    }
    catch (ExecutionException e)
    {
      // An SQLException from the data source is rethrown as it is; any other failure, such as a
      // RuntimeException, is wrapped in one.
      Throwable cause = e.getCause();
      if (cause instanceof SQLException)
      {
        throw (SQLException)cause;
      }
      throw new SQLException("Unable to obtain a database connection", cause);
    }
  }

  /**
   * Serves the queued requests one after another until the thread is interrupted.
   */
  @Override
  public void run()
  {
    // Recorded before the first take, so getConnection calls made on this thread bypass the queue
    // from then on.
    mManagerThread = Thread.currentThread();
    try
    {
      while (true)
      {
        CompletableFuture<Connection> request = mRequests.take();
        // A future that was cancelled by an interrupted caller is already done and is dropped
        // without asking the data source.
        if (request.isDone())
        {
          continue; // the caller gave up waiting
        }
        Connection connection = null;
        try
        {
          connection = mDataSource.getConnection();
        }
        catch (SQLException | RuntimeException e)
        {
          request.completeExceptionally(e);
          continue;
        }
        // complete returns false when the caller cancelled between the isDone check and now; the
        // connection then has no owner and is closed here.
        if (!request.complete(connection))
        {
          // nobody takes this connection any more
          try
          {
            connection.close();
          }
          catch (SQLException e)
          {
            // ignore
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt is the only way out of the loop; the flag is restored for whoever owns the
      // thread.
      Thread.currentThread().interrupt();
    }
    finally
    {
      // mStopped is set before the drain, so a caller that adds after the drain sees it in its
      // second check and drains its own request.
      mStopped = true;
      mManagerThread = null;
      failPending();
    }
  }

  /**
   * Fails every queued future with the same message; poll hands each future to one thread only, so
   * a request is never failed twice even when both sides drain at once.
   */
  private void failPending()
  {
    CompletableFuture<Connection> request;
    while ((request = mRequests.poll()) != null)
    {
      request.completeExceptionally(new SQLException("The connection manager has stopped"));
    }
  }
}
