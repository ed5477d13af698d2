/*
 * Declares the services a resource manager offers: registering listeners, looking up raw data,
 * resolving paths, creating, loading, decoding and finding layers, and fetching cached packs.
 */
package neat.system.applet;

import neat.pool.TextBuffer;
import neat.system.graphics.renderer.SourceInfo;

public interface ResourceProvider {
    void addListener(Source source);

    void removeListener(Source source);

    boolean hasListener(Source source);

    ByteChunk findData(TextBuffer name);

    TextBuffer resolvePath(TextBuffer path);

    SourceInfo getLayer(int id);

    SourceInfo findLayer(TextBuffer name);

    SourceInfo loadLayer(TextBuffer path, int subId);

    SourceInfo loadLayerCached(TextBuffer path, int subId, boolean pingPong);

    SourceInfo createLayer(int width, int height);

    SourceInfo createLayerSized(int id, int width, int height);

    SourceInfo loadLayerSized(TextBuffer path, int idSuffix, int expectedLength);

    /**
     * PackRequest.getOrCreateLayer passes a still-packed entry here with the animation's width and
     * height; a null result makes it return null and leaves the packed bytes stored.
     */
    SourceInfo decodeLayer(ByteChunk data, int width, int height);

    PackRequest getCacheEntry(TextBuffer key);

    SourceInfo peekLayer(TextBuffer name);

    ByteChunk peekData(TextBuffer key);
}
