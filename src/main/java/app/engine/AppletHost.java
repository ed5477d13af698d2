/*
 * Hosts a game scene either inside an AWT applet or in a native DirectX window, chosen by whether
 * the stored handle is zero. start or runForever calls initialize, which creates the log and a
 * drawing surface and then suspends a Worker obtained for this host. As a WorkerListener it builds
 * the scene and renderer in onBegin and paints or dispatches events in canStep, which depends on
 * onBegin having set the renderer. stop, onSuspend and the window close listener set the
 * lock-guarded stopped flag that waitForStop polls. Subclasses supply the scene, root node, log
 * and error hook.
 */
package app.engine;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import loader.LoaderApplet;

import neat.loader.Member;
import neat.loader.ObjectLoader;
import neat.pool.Errors;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.SuspendException;
import neat.system.Worker;
import neat.system.WorkerListener;
import neat.system.applet.AppletContext2;
import neat.system.applet.AppletHost2;
import neat.system.applet.SourceHolder;
import neat.system.graphics.AbstractPosition;
import neat.system.graphics.RenderManager;
import neat.system.graphics.renderer.Scene;
import neat.system.log.DebugPrintWriter;
import neat.system.wrapper.awt.AwtComponentService;
import neat.system.wrapper.directx.DirectXService;
import app.engine.level.SceneHost;
import app.config.SceneBase;

public abstract class AppletHost extends LoaderApplet implements ValueCallback, WorkerListener, AppletContext2 {
    /**
     * Counter shared by all instances; start and runForever each take the next value as
     * instanceId.
     */
    private static int instanceCounter;
    static Hashtable cache;
    /**
     * Debug log opened in buildScene; System.err is redirected to it, and onFail flushes and
     * closes it.
     */
    public static DebugPrintWriter logFile;

    static {
        instanceCounter = 0;
        cache = null;
    }

    /**
     * Native window handle where zero means AWT mode; it decides the surface type, whether
     * getParameter and getBuffer return null, and whether onBegin failures exit the process.
     */
    private long directXHandle;
    /**
     * Guarded by lock; set by stop, onSuspend and the window close listener, and polled by
     * waitForStop.
     */
    private boolean stopped;
    /**
     * Guarded by lock; while true, tick skips painting and only calls worker.checkSuspended.
     */
    private boolean suspended;
    private int instanceId;

    private SourceHolder surface;
    private RenderManager renderer;
    private PerfStats log;

    /**
     * When true the next tick does a full paint; paintFull sets it again, so an AWT paint call
     * forces another full redraw on the following tick.
     */
    private boolean firstFrame;

    /**
     * Twenty overlay text slots filled by onData and drawn one row per slot over the scene.
     */
    private TextBuffer[] displayItems;
    /**
     * Set by onData and cleared by consumeRepaintRequest, which also reports whether it was set.
     */
    private boolean repaintPending;

    /**
     * Monitor for stopped and suspended, which are read and written from several callers.
     */
    private Object lock;

    public AppletHost() {
        instanceId = 0;
        this.surface = null;
        this.renderer = null;
        this.log = null;
        this.firstFrame = true;
        this.displayItems = new TextBuffer[20];
        this.directXHandle = 0L;
        this.repaintPending = false;
        this.lock = new Object();
    }

    protected abstract GameScene createContext(Worker worker);
    protected abstract TextBuffer buildRootNode(boolean directXActive);
    protected abstract PerfStats createLog();
    protected abstract void onError(Throwable e);

    /**
     * Standalone entry point: it gives the instance an id, does nothing unless isStandalone,
     * initializes with the given handle and then blocks the calling thread.
     */
    public final void runForever(long directXHandle) {
        instanceId = instanceCounter++;
        if (!isStandalone()) return;
        initialize(directXHandle);
        // Only the AWT path needs a close hook; walk up the parents to the enclosing Window, if
        // any, so that closing it sets stopped and waits.
        if (directXHandle == 0L) {
            Component window = getDisplayComponent();
            while (window != null && !(window instanceof Window)) {
                window = window.getParent();
            }
            if (window != null) {
                ((Window) window).addWindowListener(new WindowCloseListener(this));
            }
        }
        // Sleep in long slices and ignore interrupts, so this method never returns normally.
        while (true) {
            try {
                Thread.sleep(10000000L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static final void exitProcess() {
        System.exit(0);
    }

    /**
     * Clears stopped, records the handle, creates the log through the subclass and creates the
     * surface last, since that step suspends the worker.
     */
    private void initialize(long directXHandle) {
        synchronized (lock) {
            stopped = false;
        }
        this.directXHandle = directXHandle;
        log = createLog();
        if (SceneBase.loggingEnabled) {
            log.setDocumentBase(getDocumentBase());
            log.setVerbose(SceneBase.verboseEnabled);
            String param = getParameter(xorDecodeString(""));
            // A missing parameter, or one equal to the compared value, reaches the log as an empty
            // script.
            String script = param == null ? "" : (param.equals(xorDecodeString("")) ? "" : param);
            log.setStartParameter(script);
        }
        createSurface();
    }

    /**
     * Sets suspended so tick stops painting, then polls stopped every 100 ms; once stopped,
     * DirectX mode exits the process while AWT mode just returns.
     */
    private void waitForStop() {
        markSuspended();
        while (true) {
            boolean shouldStop;
            synchronized (lock) {
                shouldStop = stopped;
            }
            if (shouldStop) {
                if (directXHandle != 0L) {
                    System.exit(0);
                }
                return;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The AWT surface takes the applet's current width and height; the DirectX surface needs only
     * the handle.
     */
    private void createSurface() {
        if (directXHandle == 0L) {
            if (SceneBase.loggingEnabled && SceneBase.verboseEnabled) {
                log.logEvent(xorDecodeString(""));
            }
            surface = AwtComponentService.obtain(getDisplayComponent(), this, getSize().width, getSize().height);
        } else {
            surface = DirectXService.newDirectXService(directXHandle);
        }
        // Clear suspended before suspending the worker so that later ticks paint instead of only
        // checking suspension.
        synchronized (lock) {
            suspended = false;
        }
        Worker.obtain(this).suspend();
    }

    private void markSuspended() {
        synchronized (lock) {
            suspended = true;
        }
    }

    private void requestRepaint() {
        repaint();
    }

    /**
     * Incremental paint used by update: the loader screen while it is visible, otherwise a
     * non-full software render plus the overlay text; DirectX rendering draws nothing here.
     */
    private void paintFrame(Graphics g) {
        if (g == null) return;
        if (isLoaderVisible()) {
            updateLoader(g);
            return;
        }
        if (renderer != null && renderer.isSoftware()) {
            renderer.paint(g, false);
        }
        drawDisplayItems(g);
    }

    /**
     * Like paintFrame but with the full flag and the loader's paint; it also sets firstFrame so
     * the next tick repaints fully too.
     */
    private void paintFull(Graphics g) {
        if (g == null) return;
        if (isLoaderVisible()) {
            paintLoader(g);
            return;
        }
        if (renderer != null && renderer.isSoftware()) {
            firstFrame = true;
            renderer.paint(g, true);
        }
        drawDisplayItems(g);
    }

    /**
     * Runs from onBegin and assembles everything a tick needs; renderer is assigned only near the
     * end, so tick must not run before this completes.
     */
    private void buildScene(Worker worker) {
        try {
            // Opening the debug log or redirecting System.err may fail; both failures are
            // swallowed so the scene still loads.
            logFile = DebugPrintWriter.openLog(new StringBuffer().append(getClass().getName()).append(xorDecodeString("")).toString());
        } catch (IOException e) {
        }
        try {
            System.setErr(logFile.printStream);
        } catch (Throwable e) {
        }
        GameScene scene = createContext(worker);
        scene.setActive(directXHandle != 0L, directXHandle);

        TextBuffer rootPath = buildRootNode(directXHandle != 0L);

        scene.setStateBlob(rootPath);

        // Seven named parameters become seed buffers; a missing one, and every one in DirectX mode
        // since getParameter returns null there, becomes an empty buffer, and the host deletes all
        // seven right after setSeeds.
        if (SceneBase.flag42) {
            String h1 = getParameter(SceneBase.text22.toString());
            if (h1 == null) h1 = "";
            TextBuffer nodeA = TextBuffer.obtainFrom(h1);
            String h2 = getParameter(SceneBase.text23.toString());
            if (h2 == null) h2 = "";
            TextBuffer nodeB = TextBuffer.obtainFrom(h2);
            String h3 = getParameter(SceneBase.text24.toString());
            if (h3 == null) h3 = "";
            TextBuffer nodeC = TextBuffer.obtainFrom(h3);
            String h4 = getParameter(SceneBase.text25.toString());
            if (h4 == null) h4 = "";
            TextBuffer nodeD = TextBuffer.obtainFrom(h4);
            String h5 = getParameter(SceneBase.text26.toString());
            if (h5 == null) h5 = "";
            TextBuffer nodeE = TextBuffer.obtainFrom(h5);
            String h6 = getParameter(SceneBase.text27.toString());
            if (h6 == null) h6 = "";
            TextBuffer nodeF = TextBuffer.obtainFrom(h6);
            String h7 = getParameter(SceneBase.text28.toString());
            if (h7 == null) h7 = "";
            TextBuffer nodeG = TextBuffer.obtainFrom(h7);
            scene.setSeeds(nodeA, nodeB, nodeC, nodeD, nodeE, nodeF, nodeG);
            nodeA.delete();
            nodeB.delete();
            nodeC.delete();
            nodeD.delete();
            nodeE.delete();
            nodeF.delete();
            nodeG.delete();
        }

        ObjectLoader factory = null;
        AppletHost2 resolver = (AppletHost2) worker.resolve(AppletHost2.contextKey);

        // Root paths come from the scene's two seeds when both exist; the flag44 pair is applied
        // afterwards and so takes precedence.
        if (SceneBase.flag42) {
            TextBuffer seedA = scene.getSeedA();
            TextBuffer seedB = scene.getSeedB();
            if (seedA != null && seedB != null) {
                resolver.setRootPaths(seedA, seedB);
            }
        }
        if (SceneBase.flag44 && SceneBase.text30 != null && SceneBase.text31 != null) {
            resolver.setRootPaths(SceneBase.text30, SceneBase.text31);
        }

        // Each module name is combined with rootPath and the name buffer deleted at once; this
        // first path is loaded eagerly and a copy kept as hiddenKey for logging.
        TextBuffer modNameA = TextBuffer.obtainFrom(xorDecodeString(""));
        TextBuffer modulePathA = Errors.combine(modNameA, rootPath);
        modNameA.delete();
        resolver.load(modulePathA, true);
        TextBuffer hiddenKey = modulePathA.duplicate();
        modulePathA.delete();

        TextBuffer modNameB = TextBuffer.obtainFrom(xorDecodeString(""));
        TextBuffer resolverKey = Errors.combine(modNameB, rootPath);
        modNameB.delete();
        // A key the resolver cannot map is fatal, and the exception message includes the key.
        TextBuffer resolvedA = resolver.resolvePath(resolverKey);
        if (resolvedA == null) {
            throw new RuntimeException(new StringBuffer(xorDecodeString("")).append(resolverKey).toString());
        }
        // Copies outlive resolverKey, which is deleted here; loadRoot gets the copies, and they
        // are deleted once it returns.
        TextBuffer resolvedA2 = resolvedA.duplicate();
        TextBuffer resolverKey2 = resolverKey.duplicate();
        resolverKey.delete();

        TextBuffer modNameC = TextBuffer.obtainFrom(xorDecodeString(""));
        TextBuffer modulePathB = Errors.combine(modNameC, rootPath);
        modNameC.delete();

        ObjectLoader loader = ObjectLoader.obtain();
        // Scope is set only for a non-null root path; the resolver also listens to the load.
        if (rootPath != null) {
            loader.setScope(rootPath);
        }
        loader.setListener(resolver);
        Member member = loader.loadRoot(resolverKey2, resolvedA2, modulePathB);
        modulePathB.delete();
        modulePathB = null;
        resolvedA2.delete();
        resolvedA2 = null;
        resolverKey2.delete();
        resolverKey2 = null;
        loader.delete();
        loader = null;

        // The loaded root must be a SceneHost whose next content entry is an AbstractPosition;
        // either mismatch throws, and onBegin turns that into a failure.
        if (!(member instanceof SceneHost)) {
            throw new RuntimeException(xorDecodeString(""));
        }

        SceneHost sceneHost = (SceneHost) member;
        Member rootMember = sceneHost.content.pollNext();
        if (!(rootMember instanceof AbstractPosition)) {
            throw new RuntimeException(new StringBuffer(xorDecodeString("")).append(rootMember).toString());
        }
        AbstractPosition root = (AbstractPosition) rootMember;

        // Once the scene holds the host, rootPath is no longer needed, so its buffer is deleted.
        scene.setContext(sceneHost);
        rootPath.delete();
        rootPath = null;

        // Verbose mode logs hiddenKey in full, otherwise only a loaded mark; hiddenKey is deleted
        // whether or not logging is on.
        if (SceneBase.loggingEnabled) {
            if (SceneBase.verboseEnabled) {
                log.logEvent(new StringBuffer(xorDecodeString("")).append(hiddenKey.toString()).toString());
            } else {
                log.markLoaded();
            }
        }

        if (SceneBase.loggingEnabled) {
            log.setExtraData(hiddenKey);
        }
        hiddenKey.delete();
        hiddenKey = null;

        scene.setPerfStats(log);

        // Both parameters must be present, otherwise setInputs is never called.
        if (SceneBase.flag43) {
            String paramA = getParameter(SceneBase.TEXT_A.toString());
            String paramB = getParameter(SceneBase.TEXT_B.toString());
            if (paramA != null && paramB != null) {
                TextBuffer inputA = null;
                if (paramA != null) {
                    inputA = TextBuffer.obtainFrom(paramA);
                }
                TextBuffer inputB = null;
                if (paramB != null) {
                    inputB = TextBuffer.obtainFrom(paramB);
                }
                // First input: 1-10 chars; second: address-like text; invalid ones become empty
                for (int i = 0; i < 2; i++) {
                    TextBuffer current = (i == 0) ? inputA : inputB;
                    if (current != null) {
                        int len = current.getLength();
                        boolean valid = false;
                        if (i == 0) {
                            // Example: an 11-character first input fails and is replaced by an
                            // empty buffer.
                            valid = len >= 1 && len <= 10;
                        } else {
                            valid = len >= 5 && len <= 36;
                            if (valid) {
                                int atIdx = current.indexOf('@');
                                valid = atIdx >= 1 && atIdx + 3 < len;
                                if (valid) {
                                    int lastDot = current.lastIndexOf('.');
                                    valid = lastDot >= atIdx + 2 && lastDot + 1 < len;
                                }
                            }
                        }
                        if (valid) {
                            // Every character must be an ASCII letter, digit, space, dot, hyphen,
                            // at sign or underscore; any other character empties the whole input.
                            for (int c = 0; c < len; c++) {
                                char ch = current.charAt(c);
                                boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                                        || (ch >= '0' && ch <= '9') || ch == ' ' || ch == '.'
                                        || ch == '-' || ch == '@' || ch == '_';
                                if (!ok) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // An invalid input is replaced by a fresh empty buffer rather than
                        // dropped, so setInputs receives two non-null buffers.
                        if (!valid) {
                            current.delete();
                            current = TextBuffer.obtain();
                        }
                        if (i == 0) {
                            inputA = current;
                        } else {
                            inputB = current;
                        }
                    }
                }
                scene.setInputs(inputA, inputB);
                if (inputA != null) inputA.delete();
                if (inputB != null) inputB.delete();
            }
        }

        // The renderer runs on the worker's clock and draws the root position; its backend matches
        // the surface type chosen in createSurface.
        renderer = RenderManager.obtain(worker.getClock());
        Scene rendererService = Scene.obtain(worker, renderer);
        rendererService.setSurface(root);

        if (surface instanceof DirectXService) {
            renderer.setDirectX((DirectXService) surface);
        } else if (surface instanceof AwtComponentService) {
            renderer.setBackend((AwtComponentService) surface);
            // In AWT mode take focus and queue repaints so the first frame shows without waiting
            // for a tick.
            requestFocus();
            repaint();
            repaint();
        }
    }

    /**
     * Called for each step through canStep and returns true on both paths; it uses renderer
     * without a null check.
     */
    private boolean tick(Worker worker) {
        boolean suspendedLocal;
        synchronized (lock) {
            suspendedLocal = suspended;
        }
        if (suspendedLocal) {
            worker.checkSuspended();
            return true;
        }
        worker.backoff();
        if (renderer.isSoftware()) {
            // The first active frame is a full paint; later ones are incremental until paintFull
            // sets firstFrame again.
            if (firstFrame) {
                paintFull(getGraphics());
                firstFrame = false;
            } else {
                paintFrame(getGraphics());
            }
        } else if (renderer.isDirectX()) {
            ((DirectXService) surface).dispatchEvents();
        }
        return true;
    }

    /**
     * Reports and clears a pending overlay change in one step; a second call returns false until
     * onData runs again.
     */
    private boolean consumeRepaintRequest() {
        if (!repaintPending) return false;
        repaintPending = false;
        return true;
    }

    /**
     * Each of the 20 slots owns one row even when empty, so slot i sits at i times the line
     * height; with a 15-pixel line, slot 3 is drawn at y 45, as cyan text on a black box 4 pixels
     * wider than the string.
     */
    private void drawDisplayItems(Graphics g) {
        if (g == null) return;
        Font font = g.getFont();
        FontMetrics fm = g.getFontMetrics();
        if (fm == null || font == null) return;
        int y = 0;
        int lineHeight = fm.getMaxAscent() + fm.getMaxDescent();
        for (int i = 0; i < displayItems.length; i++) {
            TextBuffer item = displayItems[i];
            if (item != null) {
                String text = item.toString();
                int w = fm.stringWidth(text);
                g.setColor(Color.black);
                g.fillRect(10, y, w + 4, lineHeight);
                g.setColor(Color.cyan);
                g.drawString(text, 12, y + fm.getMaxAscent());
            }
            y += lineHeight;
        }
    }

    public synchronized void logError(String message, Throwable error) {
    }

    public static void noop() {
    }

    /**
     * Out-of-range indexes are ignored; otherwise the host takes ownership of value and deletes
     * the buffer it replaces, so value must not be the buffer already in that slot.
     */
    public final void onData(int index, TextBuffer value) {
        if (index < 0 || index >= displayItems.length) return;
        TextBuffer old = displayItems[index];
        displayItems[index] = value;
        if (old != null) old.delete();
        repaintPending = true;
    }

    /**
     * Applet start always runs in AWT mode with a zero handle.
     */
    public final void start() {
        instanceId = instanceCounter++;
        initialize(0L);
    }

    /**
     * Finishes and drops the log, sets stopped, then blocks in waitForStop, which ends at its
     * first check and exits the process in DirectX mode.
     */
    public final void stop() {
        if (SceneBase.loggingEnabled) {
            log.logEvent(xorDecodeString(""));
        }
        if (SceneBase.loggingEnabled) {
            log.finish();
        }
        log = null;
        synchronized (lock) {
            stopped = true;
        }
        waitForStop();
    }

    public final void update(Graphics g) {
        paintFrame(g);
    }

    public final void paint(Graphics g) {
        paintFull(g);
    }

    public final void paintAll(Graphics g) {
        paintFull(g);
    }

    /**
     * In DirectX mode there is no applet page, so every parameter reads as null and callers fall
     * back to empty values.
     */
    public final String getParameter(String name) {
        if (directXHandle != 0L) return null;
        return super.getParameter(name);
    }

    public final SourceHolder getTask() {
        return surface;
    }

    /**
     * SuspendException passes through unchanged; any other failure is logged, handed to onError
     * and reported, then rethrown as a SuspendException. In DirectX mode the error text is
     * reported and a key registered with the pool Scene before the process exits, and errors in
     * that reporting are ignored.
     */
    public final void onBegin(Worker worker) {
        try {
            buildScene(worker);
        } catch (SuspendException se) {
            throw se;
        } catch (Throwable t) {
            if (SceneBase.loggingEnabled && log != null) {
                log.recordError(xorDecodeString(""), t);
            } else {
                // logError has an empty body, so without logging the failure reaches only onError.
                logError(xorDecodeString(""), t);
            }
            onError(t);
            if (directXHandle != 0L) {
                try {
                    PooledStringBuilder sb = PooledStringBuilder.obtain();
                    sb.append(xorDecodeString(""));
                    sb.append(Errors.describe(t));
                    TextBuffer text = sb.snapshot();
                    Errors.report(xorDecodeString(""), text);
                    text.delete();
                    TextBuffer key = null;
                    if (isStandalone()) {
                        key = TextBuffer.obtainFrom(xorDecodeString(""));
                    } else {
                        key = TextBuffer.obtainFrom(xorDecodeString(""));
                    }
                    ((Scene) worker.resolve(Scene.poolKey)).registerKey(key);
                    key.delete();
                } catch (Throwable ignored) {
                }
                System.exit(0);
            } else {
                if (isStandalone()) {
                    handleStandaloneFailure();
                } else {
                    handleAppletFailure();
                }
            }
            throw new SuspendException(xorDecodeString(""));
        }
    }

    /**
     * Same failure handling as onBegin, except that DirectX mode does not exit here; the thrown
     * SuspendException ends the step either way.
     */
    public final boolean canStep(Worker worker) {
        try {
            return tick(worker);
        } catch (SuspendException se) {
            throw se;
        } catch (Throwable t) {
            if (SceneBase.loggingEnabled && log != null) {
                log.recordError(xorDecodeString(""), t);
            } else {
                logError(xorDecodeString(""), t);
            }
            onError(t);
            if (directXHandle != 0L) {
                try {
                    PooledStringBuilder sb = PooledStringBuilder.obtain();
                    sb.append(xorDecodeString(""));
                    sb.append(Errors.describe(t));
                    TextBuffer text = sb.snapshot();
                    Errors.report(xorDecodeString(""), text);
                    text.delete();
                    TextBuffer key = null;
                    if (isStandalone()) {
                        key = TextBuffer.obtainFrom(xorDecodeString(""));
                    } else {
                        key = TextBuffer.obtainFrom(xorDecodeString(""));
                    }
                    ((Scene) worker.resolve(Scene.poolKey)).registerKey(key);
                    key.delete();
                } catch (Throwable ignored) {
                }
            } else {
                if (isStandalone()) {
                    handleStandaloneFailure();
                } else {
                    handleAppletFailure();
                }
            }
            throw new SuspendException(xorDecodeString(""));
        }
    }

    /**
     * Setting stopped lets a running waitForStop loop return.
     */
    public final void onSuspend() {
        noop();
        synchronized (lock) {
            stopped = true;
        }
    }

    /**
     * Flushes and closes the debug log opened in buildScene, if it was opened.
     */
    public final void onFail() {
        if (logFile != null) {
            logFile.flush();
            logFile.close();
        }
    }

    /**
     * Opens url in the named target through the applet context; without a context nothing happens.
     */
    public final void store(URL url, TextBuffer target) {
        AppletContext ctx = getAppletContext();
        if (ctx != null) {
            ctx.showDocument(url, target.toString());
        }
    }

    /**
     * Returns the code base host as a new buffer, or null in DirectX mode, without a code base, or
     * when the host is empty.
     */
    public final TextBuffer getBuffer() {
        if (directXHandle != 0L) return null;
        URL codeBase = getCodeBase();
        if (codeBase == null) return null;
        String host = codeBase.getHost();
        if (host == null || host.length() == 0) return null;
        return TextBuffer.obtainFrom(host);
    }

    public final boolean isActive() {
        return super.isActive();
    }

    /**
     * Static accessors let WindowCloseListener reach the private lock and flag; callers hold the
     * lock around setStopped.
     */
    static Object getLock(AppletHost host) { return host.lock; }
    static boolean isStopped(AppletHost host) { return host.stopped; }
    static void setStopped(AppletHost host, boolean val) { host.stopped = val; }
    static void awaitStop(AppletHost host) { host.waitForStop(); }

    // XOR each char with a repeating five-value key
    private static String xorDecodeString(String encoded) {
        // Position i uses key i % 5, so positions 0, 5 and 10 share a key.
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int keyIndex = i % 5;
            int key;
            switch (keyIndex) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
