package app.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * Pooled helper that fetches a page over a URL connection on its own worker
 * task.
 */
public class HttpFetcher implements Recyclable, Runnable {
  
  /** Time to wait before retrying a submit while a request is pending. */
  public static final long POLL_WAIT_MS = 3000L;
  
  public static final long LONG_TIMEOUT_MS = 20000L;
  
  
  private static PooledInstanceFactory pool = new PooledInstanceFactory(
      ((HttpFetcher.loadedClass != null) ? HttpFetcher.loadedClass : (HttpFetcher.loadedClass =
      loadClass(decodeString("")))));
  
  private Object lock = new Object();
  
  private ThreadedTask worker = null;
  
  private boolean pending;
  
  private TextBuffer request = null;
  
  private int requestType = -1;
  
  private TextBuffer body = null;
  
  private boolean post = false;
  
  private boolean done;
  
  private TextBuffer result = null;
  
  /**
   * Starts this fetcher. If already started nothing is done.
   */
  public void start() {
    synchronized (lock) {
      if (worker == null) {
        clearRequest();
        clearResult();
        TextBuffer name = (TextBuffer.obtainFrom(
            decodeString("")));
        worker = (ThreadedTask.createNamed(name));
        name.delete();
        worker.schedule(this);
      }
    }
  }
  
  /**
   * Stops this fetcher. It does nothing if already stopped.
   */
  public void stop() {
    synchronized (lock) {
      if (worker != null) {
        worker.cancel();
        worker.delete();
        worker = null;
        clearRequest();
        clearResult();
      }
    }
  }
  
  private void clearRequest() {
    synchronized (lock) {
      if (pending) {
        pending = false;
        if (request != null) {
          request.delete();
          request = null;
        }
        requestType = -1;
        if (body != null) {
          body.delete();
          body = null;
        }
        post = false;
      }
    }
  }
  
  private void clearResult() {
    synchronized (lock) {
      if (done) {
        done = false;
        if (result != null) {
          result.delete();
          result = null;
        }
      }
    }
  }
  
  /**
   * Submits a single request. If a request is still pending after a short
   * wait, <code>false</code> is returned.
   *
   *@param   serviceUrl
   *           contains the host to connect to.
   *@param   serviceType
   *           with the port, or a negative value for port 80.
   *@param   messageUri
   *           contains the file part of the url; when posting, the text
   *           after '?' is sent as the post data.
   *@param   method
   *           <code>true</code> to post the data.
   *@return  <code>true</code> if the submit procedure was successful.
   */
  public final boolean submit(TextBuffer serviceUrl, int serviceType, 
                              TextBuffer messageUri, boolean method) {
    boolean s;
    synchronized (lock) {
      s = pending;
    }
    if (s) {
      Thread.yield();
      ThreadedTask.sleepQuietly(POLL_WAIT_MS);
    }
    synchronized (lock) {
      if (!pending) {
        pending = true;
        if (request != null) {
          request.delete();
          request = null;
        }
        if (serviceUrl != null) {
          request = serviceUrl.duplicate();
        }
        requestType = serviceType;
        if (body != null) {
          body.delete();
          body = null;
        }
        if (messageUri != null) {
          body = messageUri.duplicate();
        }
        post = method;
        clearResult();
        lock.notify();
        return true;
      }
      else {
        return false;
      }
    }
  }
  
  /**
   * Tells if there is a request pending.
   *
   *@return  <code>true</code> if the equest is active at the moment
   */
  public boolean isPending() {
    synchronized (lock) {
      return pending;
    }
  }
  
  /**
   * Tells if a result of a request is done.
   *
   *@return  <code>true</code> if the result of the latest request is
   *         available
   */
  public boolean isDone() {
    synchronized (lock) {
      return done;
    }
  }
  
  /**
   * Returns the result of a request.
   *
   *@return  a string buffer with the fetched result or <code>null</code> if not
   *         available
   */
  public final TextBuffer getResult() {
    synchronized (lock) {
      return done ? result : null;
    }
  }
  
  /**
   * Fetches the page specified by an url.
   *
   *@param   serviceUrl
   *           contains the host to connect to.
   *@param   serviceType
   *           with the port, or a negative value for port 80.
   *@param   fileName
   *           contains the file name to use.
   *@param   postData
   *           <code>true</code> to post the text after '?' of the file name.
   *@return  the fetched result or <code>null</code> if the operation was not
   *         successful
   */
  private static final TextBuffer fetch(TextBuffer serviceUrl, int serviceType,
                                        TextBuffer fileName, boolean postData) {
    if (!SceneBase.flag18) {
      return null;
    }
    try {
      if (serviceUrl == null) {
        return null;
      }
      
      TextBuffer s = fileName.duplicate();
      TextBuffer query = null;
      int i;
      if (postData == true) {
        i = s.lastIndexOf('?');
        if (i >= 0) {
          TextBuffer path = s.substring(0, i);
          query = s.substring(i+1);
          s.delete();
          s = path;
        }
      }
      
      int port = serviceType;
      if (port < 0) {
        port = 80;
      }
      
      String text = s.toString();
      s.delete();
      
      String postText;
      if (query == null) {
        postText = null;
      }
      else {
        postText = query.toString();
        query.delete();
      }
      
      URL url = new URL(decodeString(""),
        serviceUrl.toString(), port, text);
      URLConnection conn = url.openConnection();
      
      conn.setDoOutput(postData);
      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty(decodeString(""),
        decodeString(""));
      
      { // Send post data
        if (postData) {
          try {
            PrintWriter writer =
              new PrintWriter(conn.getOutputStream());
            if (postText != null) {
              writer.print(postText);
            }
            else {
              writer.println();
            }
            writer.flush();
          }
          catch (Throwable o) {
            // Ignore
          }
        }
      }
      
      // Retrieve the response
      
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(conn.getInputStream()));
      
      String line;
      PooledStringBuilder response = PooledStringBuilder.obtain();
      for (; ; ) {
        line = reader.readLine();
        if (line == null) {
          break;
        }
        response.append(line);
        response.append("\n");
      }
      reader.close();
      return response.snapshot();
    }
    catch (Throwable o) {
      // Ignore
    }
    return null;
  }
  
  /**
   * Main task implementation. Serves requests until this task is no longer
   * the fetcher's worker.
   */
  public void run() {
    ThreadedTask worker = this.worker;
    TextBuffer host, userName;
    boolean usePost;
    int serviceType;
    
    for (; ; ) {
      host = null;
      userName = null;
      serviceType = -1;
      
      synchronized (lock) {
        if (worker != this.worker) {
          return;
        }
        if (!pending) {
          try {
            lock.wait(1000L);
          }
          catch (InterruptedException o) {
            // Ignore
          }
          continue;
        }
        if (request != null) {
          host = request.duplicate();
        }
        serviceType = requestType;
        if (body != null) {
          userName = body.duplicate();
        }
        usePost = post;
      }
      
      // Fetch the data
      TextBuffer result =
        fetch(host, serviceType, userName, usePost);
      if (host != null) {
        host.delete();
        host = null;
      }
      if (userName != null) {
        userName.delete();
        userName = null;
      }
      
      synchronized (lock) {
        if (worker != this.worker) {
          if (result != null) {
            result.delete();
            result = null;
          }
          return;
        }
        pending = false;
        if (request != null) {
          request.delete();
          request = null;
        }
        serviceType = -1;
        if (body != null) {
          body.delete();
          body = null;
        }
        if (this.result != null) {
          this.result.delete();
          this.result = null;
        }
        if (result != null) {
          this.result = result.duplicate();
        }
        done = true;
        lock.notify();
      }
      
      if (result != null) {
        result.delete();
        result = null;
      }
    }
  }
  
  /**
   * Gets a new instance from this fetcher's class pool.
   *
   *@return  a new instance of this fetcher
   */
  public static HttpFetcher getInstance() {
    return ((HttpFetcher) pool.acquire());
  }
  
  public void delete() {
    pool.release(this);
  }
  
  /**
   * Resets this fetcher's state.
   */
  public void reuse() {
    clearRequest();
    clearResult();
  }
  
  public void recycle() {
    stop();
  }
  
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException o) {
      throw new NoClassDefFoundError(o.getMessage());
    }
  }
  
  /** Decodes a string by XOR-ing each character with a five-character key. */
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = '[';
          break;
        case 1:
          key = '\r';
          break;
        case 2:
          key = 'b';
          break;
        case 3:
          key = '6';
          break;
        default:
          key = 'r';
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String(chars);
  }

  private static Class loadedClass;
}
