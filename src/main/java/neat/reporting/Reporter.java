/*
 * Gathers run statistics in one pooled object: setters record the start parameter, the page
 * address and the loaded flag, logEvent keeps event lines, and onBuildPayload writes them all as
 * key=value lines for a subclass's publish. Errors, and in verbose mode single events, are sent at
 * once by sendPayload, each on its own background thread. reuse must run before logEvent because
 * the event list is only made there, and recycle frees every stored line.
 */
package neat.reporting;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import neat.pool.Errors;
import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.Recyclable;

/**
 * Base of the run statistics reporter: collects start, load and error events
 * and sends report payloads to the server of the page.
 */
public abstract class Reporter implements Recyclable {

    private URL documentBase = null;
    private boolean verbose;
    private String startParameter = null;
    private boolean loaded;
    private boolean autoFlush;
    private PooledArrayList2 events = null;

    public void setDocumentBase(URL url) {
        this.documentBase = url;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setStartParameter(String text) {
        this.startParameter = text;
    }

    public void logEvent(String text) {
        TextBuffer line = TextBuffer.obtainFrom(text);
        // The line stays in the list until recycle, so it appears in every later payload; verbose
        // mode also sends it right away.
        this.events.add(line);
        if (this.verbose) {
            TextBuffer header = TextBuffer.obtainFrom("event");
            sendPayload(header, line);
            header.delete();
        }
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public void recordError(String where, Throwable t) {
        TextBuffer header = TextBuffer.obtainFrom("error");
        // The error is only sent and not kept in the event list, so built payloads do not include
        // it.
        TextBuffer message = TextBuffer.obtainFrom(where + "\n" + Errors.describe(t));
        sendPayload(header, message);
        message.delete();
        header.delete();
    }

    public void finish() {
        publish();
    }

    public abstract void publish();

    public abstract void delete();

    protected void onBuildPayload(PooledStringBuilder builder) {
        // Payload shape: "start=...", "base=...", "loaded=true" or "loaded=false", then one
        // "event=..." line per logged event, in order; an unset start or base leaves the value
        // empty.
        builder.append("start=");
        if (this.startParameter != null)
            builder.append(this.startParameter);
        builder.append("\nbase=");
        if (this.documentBase != null)
            builder.append(this.documentBase.toString());
        builder.append("\nloaded=");
        builder.append(this.loaded);
        builder.append('\n');
        Poolable it = this.events.iterator();
        while (it.isInUse()) {
            builder.append("event=");
            builder.append((TextBuffer) it.getValue());
            builder.append('\n');
        }
        it.delete();
    }

    /**
     * Posts header and message to the page's server on a thread of its own;
     * nothing is sent without a document base, failures are dropped.
     */
    protected void sendPayload(TextBuffer header, TextBuffer message) {
        // Read once into a local, so the thread uses the address as it was at the time of the
        // call.
        final URL target = this.documentBase;
        if (target == null)
            return;
        // The text is built before the thread starts because callers delete header and message as
        // soon as this returns.
        final String text = header.toString() + "\n" + message.toString();
        Thread sender = new Thread() {
            public void run() {
                // Any Throwable in the exchange is caught and dropped, so a failed report never
                // reaches the caller.
                try {
                    URLConnection connection = target.openConnection();
                    // The connection is opened for output, and asking for the response stream
                    // completes the exchange; the response itself is not read.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(text.getBytes("UTF-8"));
                    out.close();
                    connection.getInputStream().close();
                } catch (Throwable t) {
                }
            }
        };
        // A daemon thread does not keep the JVM running at exit while a report is still in flight.
        sender.setDaemon(true);
        sender.start();
    }

    public void setAutoFlush(boolean flush) {
        this.autoFlush = flush;
    }

    protected void notifyChange(int kind) {
        // With auto flush on, every change publishes at once, whatever its kind.
        if (this.autoFlush)
            publish();
    }

    public void reuse() {
        this.documentBase = null;
        this.verbose = false;
        this.startParameter = null;
        this.loaded = false;
        this.autoFlush = false;
        this.events = PooledArrayList2.obtain();
    }

    public void recycle() {
        // The stored lines belong to this reporter, so they are freed before the list itself.
        this.events.deleteAll();
        this.events.delete();
        this.events = null;
        this.documentBase = null;
        this.startParameter = null;
    }
}
