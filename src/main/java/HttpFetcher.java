/*
 * Downloads a URL with HTTP GET on a background thread and leaves the result in public fields for
 * the caller to poll. fetch waits until no earlier download is busy, closes any leftover
 * connection, builds the URL and starts a worker thread that executes run. run opens the
 * connection and treats any status other than 200 as failure. It then reads the body in 16-byte
 * chunks into body (as text) and data (as bytes). The caller and the worker share the busy, failed
 * and cancelled flags, and close2 ends a download and clears busy.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
  private boolean enabled = true;
  private String url;
  private Thread worker;
  private HttpConnection connection;
  private InputStream input;
  private OutputStream output;
  public String body;
  private byte[] data;
  private boolean finished;
  boolean busy = false;
  private boolean cancelled;
  public boolean failed = false;
  
  private int responseCode;
  private String responseMessage;

  public HttpFetcher() {
    this(true);
  }
  
  /**
   * The argument is ignored, so enabled keeps its field initializer value of true.
   */
  private HttpFetcher(boolean enabled) {  }
  
  public final synchronized void close2()
  {
    // cancelled makes close2 act once per download. Later calls return at once until fetch clears
    // the flag again.
    if (!cancelled) {
      cancelled = true;
      if (connection != null) {
        if (input != null) {
          try {
            synchronized (connection) {
              input.close();
            }
          }
          catch (Exception localException1) {}
        }
        if (connection != null) {
          try {
            synchronized (connection) {
              connection.close();
            }
          }
          catch (Exception localException2) {}
        }
        if (output != null) {
          try {
            synchronized (output) {
              output.close();
            }
          }
          catch (Exception localException3) {}
        }
        output = null;
      }
      // These resets happen whether or not a connection was open, so busy is cleared even when no
      // request was made.
      input = null;
      connection = null;
      busy = false;
      worker = null;
      System.gc();
    }
  }
  
  public final void fetch(String host, String query) {
    finished = false;
    System.gc();
    // Polls in 50 ms steps until the previous worker clears busy, so a call made during a download
    // waits for that download to end.
    while (busy)
    {
      try {
        synchronized (this) {
          wait(50L);
        }
      }
      catch (Exception localException) {}
    }
    // close2 runs before cancelled is cleared. If the last download already closed itself,
    // cancelled is still true and this call does nothing.
    close2();
    body = null;
    data = null;
    busy = true;
    cancelled = false;
    
    // query is appended directly to host with no separator added.
    url = new StringBuffer().append(host).append(query).toString();
    
    failed = false;
    worker = new Thread(this);
    worker.start();
  }
  
  public final void run()
  {
    // Calling run with no prior fetch has no url, so it ends as a failure.
    if (url == null) {
      failed = true;
      close2();
      busy = false;
      return;
    }
    try {
      failed = false;
      // cancelled is checked before connecting, after the headers and before each chunk. A close2
      // from another thread therefore stops the download at those points without setting failed.
      if (cancelled) {
        busy = false;
        return;
      }
      // Mode 3 is Connector.READ_WRITE.
      connection = ((HttpConnection)Connector.open(url, 3));
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Connection", "close");
      responseCode = connection.getResponseCode();
      responseMessage = connection.getResponseMessage();
      connection.getDate();
      // Any status other than 200 counts as a failure, and no body is read. failed is set before
      // close2 clears busy, so a caller polling busy sees the failure.
      if (responseCode != 200) {
        failed = true;
        close2();
        busy = false;
        return;
      }
      if (cancelled) {
        busy = false;
        return;
      }
      synchronized (connection) {
        input = connection.openInputStream();
      }
      Thread.yield();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[16];
      int chunkLen = 0;
      while (chunkLen != -1) {
        if (cancelled) {
          busy = false;
          return;
        }
        // The chunk is zeroed first.
        for (int i = 0; i < 16; i++) {
          chunk[i] = 0;
        }
        chunkLen = input.read(chunk, 0, 16);
        if (chunkLen == -1) break;
        // keep exactly the bytes that were read, zero bytes included
        
        buffer.write(chunk, 0, chunkLen);
      }
      
      // ByteArrayOutputStream.toString decodes with the platform default encoding.
      body = buffer.toString();
      data = buffer.toByteArray();
    } catch (Exception e) {
      // Any exception during connecting or reading marks the download failed, and the finally
      // block still runs close2.
      failed = true;
      busy = false;
      return;
    } finally {
      close2();
    }
    return;
  }
}
