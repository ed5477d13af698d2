package neat.system.applet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.pool.PaddedCipher;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.ThreadedTask;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * Zip loader / extractor for resource archives.
 */
public class ResourceLoader implements Recyclable, Runnable {

    // state
    private volatile boolean started; // have we started loading
    private volatile boolean finished; // have we finished loading
    private volatile boolean failed; // have we failed
    private volatile boolean cancelled; // have we been cancelled mid-load

    // inputs
    private TextBuffer sourcePath = null; // filesystem-relative input path
    private boolean rawMode; // if set we'll extract the archive instead of
                             // storing it whole
    private boolean allowOptional; // whether we'll load optional files
    private TextBuffer patchPath = null; // key for encrypted archives
    private URL baseUrl = null; // http base input file
    private TextBuffer overridePath = null; // filesystem-relative dir override

    // loader
    private ThreadedTask worker = null; // load is thread based
    private Object lock = new Object();
    private int progress; // load% for main thread.

    // outputs
    private byte[] scratchBuffer = new byte[0]; // temporary output extract
    private PooledHashMap resultMap = null; // map of outputs

    // local resources
    private byte[] rawBuffer = new byte[500000]; // raw input, grows as needed
    private byte[] patchBuffer = new byte[500000]; // decrypted input, grows as
                                                   // needed...
    private byte[] entryBuffer = new byte[500000]; // entry buffer grows as
                                                   // needed...

    // entry name suffixes
    public static final TextBuffer primaryPrefix = TextBuffer
            .obtainFrom(decrypt(""));
    public static final TextBuffer secondaryPrefix = TextBuffer
            .obtainFrom(decrypt(""));
    public static final TextBuffer optionalPrefix = TextBuffer
            .obtainFrom(decrypt(""));

    // state
    private static final boolean debugEnabled = false;

    // start loading a resource archive
    public void start(TextBuffer path, boolean usePool, boolean toRawMode,
            boolean allowOptionalFiles, TextBuffer jsonFile, URL base,
            TextBuffer filePrefix) {
        // check state
        synchronized (lock) {
            // protect from double-start
            if (started) {
                throw new RuntimeException(decrypt(""));
            }

            // starting
            started = true;
            progress = 0;
        }

        // store the inputs
        sourcePath = path.duplicate();
        rawMode = toRawMode;
        allowOptional = allowOptionalFiles;
        if (jsonFile != null) {
            patchPath = jsonFile.duplicate();
        }
        if (base != null) {
            baseUrl = base;
        }
        if (filePrefix != null) {
            overridePath = filePrefix.duplicate();
        }

        // do we do the entire load immediately?
        if (usePool) {
            try {
                loadSource();
                synchronized (lock) {
                    finished = true;
                }
            } catch (Throwable e) {
                // abort all loading
                synchronized (lock) {
                    failed = true;
                }
            }
        } else {
            // get name for threaded loader
            PooledStringBuilder string = PooledStringBuilder.obtain();
            string.append(decrypt(""));
            string.append(sourcePath);
            TextBuffer threadName = string.snapshot();

            // start threaded loader
            worker = ThreadedTask.createNamed(threadName);
            threadName.delete();
            worker.schedule(this);
        }
    }

    // start loading from a fresh data chunk - used for pack loading
    public void startWithData(TextBuffer path, ByteChunk source,
            boolean allowOptionalFiles) {
        // check state
        synchronized (lock) {
            // protect from double-start
            if (started) {
                throw new RuntimeException(decrypt(""));
            }

            // starting
            started = true;
            progress = 0;
        }

        // store the inputs
        rawMode = rawMode;
        allowOptional = allowOptionalFiles;

        // do the entire load immediately
        try {
            extractEntry(path, source);
            synchronized (lock) {
                finished = true;
            }
        } catch (Throwable e) {
            synchronized (lock) {
                failed = true;
            }
        }
    }

    // are we started
    public boolean isStarted() {
        boolean started;
        synchronized (lock) {
            started = this.started;
        }
        return started;
    }

    // are we finished
    public boolean isFinished() {
        boolean finished;
        synchronized (lock) {
            finished = this.finished;
        }
        return finished;
    }

    // get load%
    public int getProgress() {
        synchronized (lock) {
            return isStarted() ? (isFinished() ? 100 : progress) : 0;
        }
    }

    // are we finished and has an exception been raised
    public boolean isFailed() {
        boolean failed;
        synchronized (lock) {
            failed = this.failed;
        }
        return failed;
    }

    // load the archive from the first of the supported sources that has it
    private void loadSource() throws InputException {
        // check the source
        InputStream source = null;
        TextBuffer overrideSource;
        if (overridePath != null) {
            PooledStringBuilder string = PooledStringBuilder.obtain();
            string.append(overridePath);
            string.append(sourcePath);
            overrideSource = string.snapshot();
        } else {
            overrideSource = sourcePath.duplicate();
        }

        search: {
            // check embedded
            try {
                ClassLoader loader = getClass().getClassLoader();
                if (loader != null) {
                    source = loader.getResourceAsStream(overrideSource.toString());

                    // load?
                    if (source != null) {
                        readStream(source, 0);
                        break search;
                    }
                }
            } catch (InputException e) {
                // pass/translate exception
                throw new RuntimeException(decrypt("")
                        + sourcePath.toString() + decrypt("")
                        + e.toString());
            } catch (Throwable e) {
                // try the next source
            }

            // check http
            try {
                if (baseUrl != null) {
                    // open connection
                    URL finalDownload = new URL(baseUrl, sourcePath.toString());

                    URLConnection connection = finalDownload.openConnection();
                    connection.setUseCaches(true);

                    int totalSize = connection.getContentLength();

                    source = finalDownload.openStream();

                    // load?
                    if (source != null) {
                        readStream(source, totalSize);
                        break search;
                    }
                }
            } catch (InputException e) {
                // pass/translate exception
                throw new RuntimeException(decrypt("")
                        + sourcePath.toString() + decrypt("")
                        + e.toString());
            } catch (Throwable e) {
                // try the next source
            }

            // check filesystem
            try {
                source = new FileInputStream(overrideSource.toString());

                // load?
                if (source != null) {
                    readStream(source, 0);
                }
            } catch (InputException e) {
                // pass/translate exception
                throw new RuntimeException(decrypt("")
                        + sourcePath.toString() + decrypt("")
                        + e.toString());
            } catch (Throwable e) {
                // no source left: the load fails
                throw new InputException(e.toString());
            }
        }

        // report
        overrideSource.delete();
        synchronized (lock) {
            progress = 100;
        }

        if (worker != null) {
            Thread.yield();
        }
    }

    // read the whole archive and interpret it
    private void readStream(InputStream source, int size) throws IOException {
        // check the stream
        if (source == null) {
            throw new IOException(decrypt(""));
        }

        // start of process
        BufferedInputStream bufferedStream = new BufferedInputStream(source);
        int got = 0;
        int readSize;
        int percent;

        while (true) {
            // time to upsize?
            if (got >= rawBuffer.length) {
                byte[] newBuff = new byte[got + 100000];
                System.arraycopy(rawBuffer, 0, newBuff, 0, got);
                rawBuffer = newBuff;
            }

            // read at most 10000 bytes at a time
            readSize = rawBuffer.length - got;
            if (readSize >= 10000) {
                readSize = 10000;
            }

            readSize = bufferedStream.read(rawBuffer, got, readSize);
            if (readSize < 0) {
                // completed
                break;
            }

            // filled
            got += readSize;

            // get percentage
            percent = 0;
            if (size > 0) {
                // it's knowable
                percent = (got * 90) / size;
            } else {
                // it's not knowable
                percent = (got * 90) / 1000000;
            }

            // report
            synchronized (lock) {
                progress = percent;
            }
            if (worker != null) {
                Thread.yield();
            }
        }

        // completed the reading, so interpret the data
        synchronized (lock) {
            progress = 90;
        }

        if (worker != null) {
            Thread.yield();
        }

        // if nonraw, then we just pass these back as results
        if (!rawMode) {
            // here's the entire zip in raw form, inserted to the results
            ByteChunk data = ByteChunk.wrap(rawBuffer, 0, got);
            synchronized (lock) {
                resultMap.remove(sourcePath.duplicate(), data);
                progress = 100;
            }
            return;
        }

        // raw mode: try to extract the zip directly
        try {
            if (extractZip(null, rawBuffer, got)) {
                // completed
                synchronized (lock) {
                    progress = 100;
                }
                return;
            }
        } catch (ZipException notZip) {
            // not a plain zip: try decrypting it
        }

        synchronized (lock) {
            progress = 95;
        }

        if (worker != null) {
            Thread.yield();
        }

        // without a key there's nothing more to try
        if (patchPath == null) {
            throw new InputException(decrypt(""));
        }

        // read the decrypted length
        PaddedCipher patchCipher = PaddedCipher.obtain(500);
        int encryptedLength = patchCipher.readLength(rawBuffer);

        if (encryptedLength < 0) {
            throw new InputException(decrypt(""));
        }

        // grow the patch buffer as needed every time read length exceeds it
        if (encryptedLength >= patchBuffer.length) {
            byte[] newBuff = new byte[encryptedLength + 100000];
            patchBuffer = newBuff;
        }

        // decrypt into the patch buffer
        boolean certain = patchCipher.decrypt(patchPath, rawBuffer, patchBuffer);

        if (!certain) {
            throw new InputException(decrypt(""));
        }

        // done with the stream and the cipher
        bufferedStream.close();
        patchCipher.delete();

        synchronized (lock) {
            progress = 98;
        }

        if (worker != null) {
            Thread.yield();
        }

        // extract the decrypted zip
        try {
            if (!extractZip(null, patchBuffer, encryptedLength)) {
                throw new InputException(decrypt(""));
            }
        } catch (ZipException e) {
            // not a zip: give up
            throw new InputException(decrypt(""));
        }
        synchronized (lock) {
            progress = 100;
        }
    }

    // load all the files out of a raw zip file
    private boolean extractZip(TextBuffer zipPath, byte[] zipData, int size)
            throws ZipException, IOException {
        // get results maps
        PooledHashMap texts = PooledHashMap.obtain();
        PooledHashMap mapFragments = PooledHashMap.obtain();

        ZipInputStream extractStream = new ZipInputStream(
                new ByteArrayInputStream(zipData, 0, size));
        ZipEntry entry;

        // set once any entry has been read
        boolean isZip = false;
        int read;

        // loop through all entries
        while (true) {
            // next entry
            entry = extractStream.getNextEntry();
            if (entry == null) {
                break;
            }

            // get the entry name (add the prefix)
            TextBuffer fullEntryPath = null;

            if (zipPath != null) {
                PooledStringBuilder string = PooledStringBuilder.obtain();
                string.append(zipPath);
                string.append(entry.getName());
                fullEntryPath = string.snapshot();
            } else {
                fullEntryPath = TextBuffer.obtainFrom(entry.getName());
            }

            // stuff it in the buffer, growing it as necessary
            int size2 = 0;
            while (true) {
                if (size2 >= entryBuffer.length) {
                    byte[] newBuff = new byte[size2 + size2 / 2 + 100000];
                    System.arraycopy(entryBuffer, 0, newBuff, 0, size2);
                    entryBuffer = newBuff;
                }
                read = extractStream.read(entryBuffer, size2, entryBuffer.length
                        - size2);
                if (read < 0) {
                    break;
                }
                size2 += read;
            }

            // pass off this piece of data
            ByteChunk entryData = ByteChunk.wrap(entryBuffer, 0, size2);
            if (fullEntryPath.endsWith(primaryPrefix)) {
                mapFragments.remove(fullEntryPath, entryData);
            } else if (fullEntryPath.endsWith(secondaryPrefix)) {
                texts.remove(fullEntryPath, entryData);
            } else if (fullEntryPath.endsWith(optionalPrefix) && allowOptional) {
                texts.remove(fullEntryPath, entryData);
            } else {
                synchronized (lock) {
                    resultMap.remove(fullEntryPath, entryData);
                }
            }

            // report back
            if (worker != null) {
                Thread.yield();
            }

            // next one
            extractStream.closeEntry();
            isZip = true;
        }

        // first extract the nested archives, then apply the map fragments,
        // repeating until every fragment has been applied.
        byte[] scratch = scratchBuffer;
        int scratchSize;
        Poolable scan;
        TextBuffer sourceKey;
        TextBuffer resultKey;
        TextBuffer targetKey;
        ByteChunk sourceBuff;
        ByteChunk resultEntry;
        byte[] sourceData;
        byte[] resultData;
        int mapSize;
        int srcPos, resPos;
        byte m, c;
        int insertPos;
        int scanSize, scanPos;

        if (isZip) {
            scan = texts.iterator();

            while (scan.isInUse()) {
                sourceKey = (TextBuffer) scan.getValue();

                sourceBuff = (ByteChunk) texts.get(sourceKey);

                try {
                    extractEntry(sourceKey, sourceBuff);
                } catch (ZipException e) {
                    // skip broken archives
                } catch (IOException e) {
                    // skip broken archives
                }
            }
            scan.delete();

            // address fragments for as long as we have any
            while (!mapFragments.isEmpty()) {
                scan = mapFragments.iterator();

                while (scan.isInUse()) {
                    sourceKey = (TextBuffer) scan.getValue();

                    sourceBuff = (ByteChunk) mapFragments.get(sourceKey);

                    sourceData = sourceBuff.read();
                    mapSize = sourceBuff.size();

                    // the fragment starts with the name of the entry it patches
                    srcPos = 0;
                    resultKey = null;
                    targetKey = null;
                    PooledStringBuilder string = PooledStringBuilder.obtain();
                    while (srcPos < mapSize) {
                        c = sourceData[srcPos++];
                        if (c == 0) {
                            break;
                        }
                        string.append((char) c);
                    }

                    if (string.size() != 0) {
                        resultKey = string.snapshot();

                        // copy the entry to be patched
                        scratch = scratchBuffer;
                        scratchSize = 0;
                        synchronized (lock) {
                            resultEntry = (ByteChunk) resultMap.get(resultKey);
                            if (resultEntry != null) {
                                resultData = resultEntry.read();
                                scratchSize = resultEntry.size();

                                if (scratch.length < scratchSize) {
                                    scratch = new byte[scratchSize + 10000];
                                }
                                System.arraycopy(resultData, 0, scratch, 0,
                                        scratchSize);

                                resultEntry.release();
                            }
                        }

                        if (scratchSize > 0) {
                            scratchBuffer = scratch;

                            // the patched entry is stored under the fragment
                            // name without its suffix
                            scanPos = sourceKey.lastIndexOf(primaryPrefix);
                            if (scanPos >= 0) {
                                targetKey = sourceKey.substring(0, scanPos);
                                if (targetKey.getLength() != 0) {
                                    // do the edits
                                    resPos = 0;

                                    while (srcPos < mapSize) {
                                        // fetch the fragment mode
                                        m = sourceData[srcPos++];
                                        scanSize = m & 0xff;

                                        // nil command
                                        if (m == 0) {
                                            break;
                                        }

                                        if (scanSize == 1) {
                                            // need six more bytes
                                            if (srcPos + 2 >= mapSize) {
                                                break;
                                            }

                                            // read new insert position and length...
                                            scanPos = 0;
                                            scanPos = ((sourceData[srcPos++] & 0xff) << 16)
                                                    + ((sourceData[srcPos++] & 0xff) << 8);
                                            scanPos += (sourceData[srcPos++] & 0xff);

                                            if (scanPos < 0 || scanPos >= scratchSize) {
                                                break;
                                            }

                                            if (srcPos + 2 >= mapSize) {
                                                break;
                                            }

                                            scanSize = 0;
                                            scanSize = ((sourceData[srcPos++] & 0xff) << 16)
                                                    + ((sourceData[srcPos++] & 0xff) << 8);
                                            scanSize += (sourceData[srcPos++] & 0xff);

                                            if (scanSize <= 0 || scanPos + scanSize > scratchSize
                                                    || srcPos + scanSize > mapSize) {
                                                break;
                                            }
                                        } else {
                                            // get the new position
                                            if (scanSize >= 254) {
                                                scanSize -= 254;
                                            }

                                            insertPos = resPos + scanSize;
                                            if (insertPos < 0 || insertPos >= scratchSize) {
                                                break;
                                            }

                                            if (srcPos >= mapSize) {
                                                break;
                                            }

                                            scanSize = sourceData[srcPos++] & 0xff;
                                            if (scanSize <= 0 || insertPos + scanSize > scratchSize
                                                    || srcPos + scanSize > mapSize) {
                                                break;
                                            }

                                            scanPos = insertPos;
                                        }

                                        // copy patch data over the existing data
                                        System.arraycopy(sourceData, srcPos, scratch, scanPos,
                                                scanSize);
                                        srcPos += scanSize;
                                        resPos = scanPos + scanSize;
                                    }

                                    // store the patched entry
                                    resultEntry = ByteChunk.wrap(scratch, 0, scratchSize);
                                    synchronized (lock) {
                                        resultEntry = (ByteChunk) resultMap
                                                .remove(targetKey.duplicate(), resultEntry);
                                        if (resultEntry != null) {
                                            resultEntry.delete();
                                            resultEntry = null;
                                        }
                                    }

                                    // this fragment is done
                                    sourceBuff.release();
                                    mapFragments.removeEntry(sourceKey);
                                    sourceBuff = null;
                                }
                            }
                        }
                    }

                    // clean up
                    if (sourceBuff != null) {
                        sourceBuff.release();
                    }
                    if (resultKey != null) {
                        resultKey.delete();
                    }
                    if (targetKey != null) {
                        targetKey.delete();
                    }
                }
                scan.delete();
                scan = null;
            }
        }

        // clean up
        texts.deleteAllValues();
        texts.delete();
        texts = null;
        mapFragments.deleteAllValues();
        mapFragments.delete();
        mapFragments = null;

        // was this a zip?
        return isZip;
    }

    // extract an existing entry
    private void extractEntry(TextBuffer entryName, ByteChunk data)
            throws ZipException, IOException {
        // find the last path separator
        int size = entryName.lastIndexOf('/');
        int bslash = entryName.lastIndexOf('\\');
        if (bslash >= 0 && bslash > size) {
            size = bslash;
        }
        bslash = entryName.lastIndexOf(':');
        if (bslash >= 0 && bslash > size) {
            size = bslash;
        }

        // prefix
        TextBuffer zipPath = null;
        if (size > 0) {
            if (size + 1 < entryName.getLength()) {
                zipPath = entryName.substring(0, size + 1);
            } else {
                zipPath = entryName.substring(0);
            }
        }

        // what did we get?
        extractZip(zipPath, data.read(), data.size());
        data.release();
        data = null;

        if (zipPath != null) {
            zipPath.delete();
            zipPath = null;
        }
    }

    // get all results in one go
    public PooledHashMap takeResults() {
        synchronized (lock) {
            PooledHashMap retVal = resultMap;
            resultMap = PooledHashMap.obtain();
            return retVal;
        }
    }

    // get a single result
    public ByteChunk takeResult(TextBuffer key) {
        ByteChunk retVal = null;
        synchronized (lock) {
            retVal = (ByteChunk) resultMap.get(key);
            if (retVal != null) {
                resultMap.removeKey(key);
            }
        }
        return retVal;
    }

    // discard any and all results
    private void clearResults() {
        synchronized (lock) {
            resultMap.deleteAllValues();
        }
    }

    // loader-side update
    public void run() {
        try {
            loadSource();
            synchronized (lock) {
                finished = true;
            }
        } catch (Throwable e) {
            // mark as failed
            synchronized (lock) {
                failed = true;
            }
        }
        boolean isCancelled;
        synchronized (lock) {
            isCancelled = cancelled;
        }
        // a cancelled load recycles itself once done
        if (isCancelled) {
            delete();
        }
    }

    private static Class loaderClass;

    // fetch an existing object or create one if missing
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            ((loaderClass != null) ? loaderClass : (loaderClass = loadClass(decrypt(""))))
            );

    public static ResourceLoader obtain() {
        ResourceLoader loader = (ResourceLoader) pool.acquire();
        return loader;
    }

    // clean up and recycle myself
    public void delete() {
        synchronized (lock) {
            if (started && !failed && !finished) {
                // still loading: recycle when the load ends
                cancelled = true;
                return;
            }
        }

        // recycles these objects & closes up
        pool.release(this);
    }

    // reset for reuse
    public void reuse() {
        started = false;
        finished = false;
        failed = false;
        cancelled = false;

        rawMode = false;

        resultMap = PooledHashMap.obtain();
    }

    // clean up
    public void recycle() {
        if (worker != null) {
            worker.delete();
            worker = null;
        }

        clearResults();
        resultMap.delete();
        resultMap = null;

        if (sourcePath != null) {
            sourcePath.delete();
            sourcePath = null;
        }
        if (patchPath != null) {
            patchPath.delete();
            patchPath = null;
        }
        baseUrl = null;
        if (overridePath != null) {
            overridePath.delete();
            overridePath = null;
        }
    }

    // look up a class by name
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // decodes an obfuscated string constant
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 62;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
