package app.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import neat.pool.TextBuffer;
import neat.pool.ThreadedTask;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

// sends reports on its own thread, which sleeps until a report is ready
public class Reporter implements Recyclable,Runnable
{
	public static final long WAIT_MS = 3*1000; // = 3s
	public static final long TIMEOUT_MS = 20*1000;
	
	// instance pool
	private static PooledInstanceFactory pool = new PooledInstanceFactory((Reporter.classRef == null)?(Reporter.classRef = loadClass(unscramble(""))):Reporter.classRef);
	
	private Object lock = new Object();
	private ThreadedTask session = null;
	
	private boolean busy;
	private TextBuffer pendingHost = null;
	private int port = -1;
	private TextBuffer pendingPath = null;
	private Vector lines = null;
	
	public Reporter()
	{
	}
	
	public void start()
	{
		synchronized (lock)
		{
			if (session == null)
			{
				reset();
				
				TextBuffer name = TextBuffer.obtainFrom(unscramble(""));
				session = ThreadedTask.createNamed(name);
				name.delete();
				session.schedule(this); // this is the thread-function
			}
		}
	}
	public void stop()
	{
		synchronized (lock)
		{
			if (session != null)
			{
				session.cancel();
				session.delete();
				session = null;
				
				reset();
			}
		}
	}
	private void reset()
	{
		synchronized (lock)
		{
			if (busy)
			{
				busy = false;
				
				if (pendingHost != null) {
					pendingHost.delete();
					pendingHost = null;
				}
				
				port = -1;
				
				if (pendingPath != null) {
					pendingPath.delete();
					pendingPath = null;
				}
				
				lines = null; // we only drop the reference, the lines are not deleted
			}
		}
	}
	
	public final boolean submit(TextBuffer host, int port, TextBuffer path, Vector lines) // if we're not busy, then give this work to the Reporter's thread
	{
		// if we're busy, give the worker some time before trying
		boolean desp = false;
		synchronized (lock)
		{
			desp = busy;
		}
		if (desp)
		{
			Thread.yield();
			ThreadedTask.sleepQuietly(WAIT_MS);
		}
		
		synchronized (lock)
		{
			if (!busy)
			{
				busy = true;
				
				pendingHost = host.duplicate();
				this.port = port;
				pendingPath = path.duplicate();
				this.lines = lines; // must stay valid until the worker-thread has sent it
				
				lock.notify(); // wake the worker-thread
				return true;
			}
		}
		
		return false;
	}
	public boolean isBusy()
	{
		synchronized (lock)
		{
			return busy;
		}
	}
	
	// posts one report, called by the worker-thread
	private static final void postReport(TextBuffer rootURL, int port, TextBuffer path, Vector report)
	{
		if (SceneBase.flag18 == false)
		{
			return; // avoid generating network traffic
		}
		
		try
		{
			if (rootURL == null) // just some minimal safety...
			{
				return;
			}
			
			if (port < 0) {
				port = 80;
			}
			URL url = new URL(unscramble(""), rootURL.toString(), port, path.toString());
			URLConnection c = url.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setRequestProperty(unscramble(""), unscramble(""));
			
			OutputStream os = c.getOutputStream();
			PrintWriter writer = new PrintWriter(os);
			for (int i = 0; i < report.size(); i++)
			{
				String line = (String)report.elementAt(i);
				writer.println(line); // write all report-lines
			}
			writer.close();
			// read result (if any)
			InputStream stream = c.getInputStream();
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader in = new BufferedReader(reader);
			// read result
			in.readLine();
			in.close();
		} catch (Throwable e) {	
		
		}
	}
	
	// worker-thread
	public void run()
	{
		// the task this thread belongs to
		ThreadedTask sideTask = session;
		while(true)
		{
			TextBuffer hostname;
			int port = -1;
			TextBuffer gpath;
			Vector data;
			
			synchronized (lock)
			{
				if (sideTask != session)
				{
					return; // threadedtask exhausted/dead
				}
				
				// no data to send, wait until we get some
				if (!busy)
				{
					try
					{
						lock.wait(1000);
					} catch (InterruptedException e) {
					
					}
					continue;
				}
				
				// generate report (cloned for concurrency issues)
				hostname = (pendingHost != null) ? pendingHost.duplicate() : null;
				port = this.port;
				gpath = (pendingPath != null) ? pendingPath.duplicate() : null;
				data = this.lines;
			}
			
			postReport(hostname, port, gpath, data);
			
			synchronized (lock)
			{
				if (sideTask != session)
				{
					return; // threadedtask exhausted/dead
				}
				
				// data sent, we can take new data now
				busy = false;
				
				lock.notify(); // notify any waiters that we're done with the job
			}
		}
	}
	
	public static Reporter obtain()
	{
		return (Reporter)pool.acquire();
	}
	
	public void delete()
	{
		pool.release(this);
	}
	
	public void reuse()
	{
		reset();
	}
	public void recycle()
	{
		stop();
	}

	private static Class classRef;
	static Class loadClass(String classLoc)
	{
		Class c = null;
		try
		{
			c = Class.forName(classLoc);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
	}
	
	// decodes an XOR-obfuscated string literal
	private static String unscramble(String str)
	{
		boolean t = 1<str.length();
		char c[] = str.toCharArray();
		for (int i = 0;;)
		{
			if (t)
			{
				if (i >= c.length)
				{
					break;
				}
				t = false;
				continue;
			}
			int g = 0;
			switch(i%5)
			{
				case 0: g = 0x2b;
				break;
				
				case 1: g = 0x67;
				break;
				
				case 2: g = 0x59;
				break;
				
				case 3: g = 0x69;
				break;
				
				default:
				g = 0x6f;
			}
			c[i] ^= g;
			if (c.length != 0)
			{
				t = true;
				i++;
			}
		}
		return new String(c);
	}
}
