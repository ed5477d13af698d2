/*
 * A pooled text label that lays out a string with inline brace tags as glyph sprites under a
 * LayerRenderer parent, and keeps those sprites in step with position, clip, scale, shadow, layer
 * and tag filters. Setters return early when nothing changes. Changes that affect layout rerun
 * layoutText, while changes to appearance only call updateGlyphs. layoutText asks measureWidth to
 * cut each next line from the remaining text, creates one Sprite per drawn glyph, aligns the line
 * and merges the drawn area into textBounds and contentBounds. When the label is selected,
 * createOverlay paints the sprites into a single renderer shown by a RenderLayer and then releases
 * them. Instances come from a PooledInstanceFactory, and reuse must have allocated the clip,
 * bounds and lists before any other method is called.
 */
package app.config;

import app.config.font.GlyphMetrics;
import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;

public class TextLabel implements Recyclable {

    /**
     * Characters of the inline markup: braces enclose a tag, and the character right after the
     * open brace selects its kind.
     */
    public static final char SPACE = ' ';
    public static final char OPEN_BRACE = '{';
    public static final char CLOSE_BRACE = '}';
    /**
     * A {n...} tag ends the line in measureWidth, and the width count starts again at zero.
     */
    public static final char NEWLINE_CODE = 'n';
    /**
     * Alignment tags set lineAlignment, which stays in effect for the rest of the current line and
     * for every later line until another alignment tag appears.
     */
    public static final char LEFT_ALIGN = '<';
    public static final char CENTER_ALIGN = '=';
    public static final char RIGHT_ALIGN = '>';
    /**
     * {x40} and {y40} give an absolute target position in pixels, offset by the clip origin when a
     * clip is set.
     */
    public static final char X_TAG = 'x';
    public static final char Y_TAG = 'y';
    public static final char AT_TAG = '@';
    /**
     * {z150} gives a scale in percent, here 1.5, applied to both axes.
     */
    public static final char Z_TAG = 'z';
    /**
     * {!...} names a glyph key directly, using the same "!"-prefixed form that single characters
     * are turned into.
     */
    public static final char BANG_TAG = '!';

    /**
     * Built once at class load from decodeString.
     */
    public static final TextBuffer SHARED_TEXT = TextBuffer.obtainFrom(decodeString(""));

    /**
     * Supplies line metrics, glyph tiles, images and renderers. While it is null, layoutText draws
     * nothing and measureWidth throws.
     */
    private LayerRenderer parent = null;

    /**
     * Controls sprite and overlay visibility, and also gates layout: an inactive label defers its
     * layout until show.
     */
    private boolean active;
    private int left;
    private int top;
    /**
     * When set, the clip decides which lines are drawn, limits the wrap width, gives the width
     * used for alignment and offsets the x and y tags.
     */
    private Bounds clip = null;
    /**
     * Passed to each sprite through setOpacity and to the overlay as its z order.
     */
    private int layer;
    private float scaleX;
    private float scaleY;
    private boolean wordWrap;
    private boolean shadowEnabled;
    private int shadowColor;
    private float shadowOffsetX;
    private float shadowOffsetY;

    /**
     * Names of scene renderables added as dirty regions. A non-empty requiredTags list wins;
     * otherwise excludedTags filters every item in the scene.
     */
    public PooledArrayList2 requiredTags = null;
    public PooledArrayList2 excludedTags = null;
    /**
     * The label's own copy of the font key; null selects the parent's first image.
     */
    private TextBuffer fontKey = null;
    private boolean fontLocked;
    private TextBuffer text = null;
    /**
     * Every sprite of the current layout, emptied by releaseGlyphs.
     */
    private PooledArrayList2 glyphs = null;

    /**
     * Set when layoutText runs while the label is inactive, so that show can run the layout later.
     */
    private boolean layoutPending;

    /**
     * Unions of the laid-out sprite bounds, cleared at every layout. textBounds places and sizes
     * the overlay; contentBounds gates shiftBy and centerIn.
     */
    private Bounds textBounds = null;
    private Bounds contentBounds = null;

    private boolean selected;
    private RenderLayer overlay = null;

    /**
     * An attached label is handed to its parent through releaseSnapshot; a detached one goes
     * straight back to the pool.
     */
    public void release(SceneBase scene) {
        if (parent != null) {
            parent.releaseSnapshot(scene, this);
        } else {
            delete();
        }
    }

    // Layout management

    public void setParent(SceneBase scene, LayerRenderer newParent) {
        // Setting the same parent again does nothing. newParent must be non-null, because
        // addSubLayer is called on it.
        if (newParent == parent) return;

        // Detaching first releases sprites and the overlay renderer while the old parent is still
        // known, which releaseOverlay needs.
        removeFromParent(scene);
        parent = newParent;
        newParent.addSubLayer(this);

        layoutText(scene);
    }

    public void removeFromParent(SceneBase scene) {
        // The layout is cleared before parent is nulled, because releaseOverlay hands the renderer
        // back through parent.recycleRenderer.
        if (parent == null) return;

        clearLayout(scene);
        parent.requireSubLayer(this);
        parent = null;
    }

    /**
     * Package-level hooks that drop or rebuild the layout without changing any other state.
     */
    void unlinkLayout(SceneBase scene) {
        clearLayout(scene);
    }

    void refreshLayout(SceneBase scene) {
        relayout(scene);
    }

    public LayerRenderer getParent() {
        return parent;
    }

    // Visibility management

    public void show(SceneBase scene) {
        if (active) return;

        active = true;
        // Runs a layout that was deferred while the label was hidden, then makes the sprites or
        // the overlay visible.
        flushLayout(scene);
        updateGlyphs(scene);
    }

    public void hide(SceneBase scene) {
        if (!active) return;

        // The sprites are kept and only hidden, so showing the label again does not require a new
        // layout.
        active = false;
        updateGlyphs(scene);
    }

    public boolean isActive() {
        return active;
    }

    // Clipping management

    public void setClip(SceneBase scene, int x, int y, int width, int height) {
        // The isSet test makes the first call apply even when the coordinates happen to match
        // those of an unset clip.
        if (clip.isSet() && x == clip.getX() && y == clip.getY() && width == clip.getWidth()
                && height == clip.getHeight()) {
            return;
        }

        clip.set(x, y, width, height);
        // The clip affects wrapping, line visibility and alignment, so the whole layout is
        // rebuilt.
        scheduleLayout(scene);
    }

    public void clearClip(SceneBase scene) {
        if (!clip.isSet()) return;

        clip.clear();
        scheduleLayout(scene);
    }

    public Bounds getClip() {
        return clip;
    }

    // Positioning and formatting

    public void setLayer(SceneBase scene, int layer) {
        if (this.layer == layer) return;

        // Only redraws the existing sprites; the layer does not affect layout.
        this.layer = layer;
        updateGlyphs(scene);
    }

    public int getLayer() {
        return layer;
    }

    public void setPosition(SceneBase scene, int newLeft, int newTop) {
        // Turns the absolute position into a delta for shiftBy. left and top are stored first, so
        // a relayout triggered inside shiftBy already uses the new origin.
        if (left == newLeft && this.top == newTop) return;

        int dx = newLeft - left;
        int dy = newTop - this.top;
        left = newLeft;
        this.top = newTop;
        shiftBy(scene, dx, dy);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public void move(SceneBase scene, int dx, int dy) {
        if (dx == 0 && dy == 0) return;

        // Unlike setPosition, move also shifts the clip, so the clip keeps its place relative to
        // the text.
        left += dx;
        top += dy;
        if (clip.isSet()) clip.setPosition(clip.getX() + dx, clip.getY() + dy);
        shiftBy(scene, dx, dy);
    }

    public void setScale(SceneBase scene, float scale) {
        setScale(scene, scale, scale);
    }

    public void setScale(SceneBase scene, float scaleX, float scaleY) {
        if (this.scaleX == scaleX && this.scaleY == scaleY) return;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Scale changes every glyph size and advance, so the layout is rebuilt.
        scheduleLayout(scene);
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int scaleWidth(int width) {
        // The effective factor is the label's own scale times the parent's origin value, and the
        // result is truncated toward zero. For example, scaleX 1.5 with parent factor 2 turns 7
        // into 21, and 0.5 with factor 1 turns 7 into 3.
        float sx = scaleX;
        if (parent != null) sx *= parent.getOriginX();
        // A factor of exactly 1 returns the width unchanged, without a float round trip.
        if (sx == 1) return width;
        return (int) (width * sx);
    }

    public int scaleHeight(int height) {
        float sy = scaleY;
        if (parent != null) sy *= parent.getOriginY();
        if (sy == 1) return height;
        return (int) (height * sy);
    }

    public void setWordWrap(SceneBase scene, boolean wordWrap) {
        if (this.wordWrap == wordWrap) return;

        this.wordWrap = wordWrap;
        scheduleLayout(scene);
    }

    // Shadow management

    public void setShadowColor(SceneBase scene, int color) {
        // Any color turns the shadow on. The call returns early only when the shadow is already on
        // with the same color.
        if (shadowEnabled && color == shadowColor) return;

        shadowEnabled = true;
        shadowColor = color;
        updateGlyphs(scene);
    }

    public void clearShadow(SceneBase scene) {
        if (!shadowEnabled) return;

        shadowEnabled = false;
        updateGlyphs(scene);
    }

    public void setShadowOffset(SceneBase scene, float offsetX, float offsetY) {
        if (shadowOffsetX == offsetX && shadowOffsetY == offsetY) return;

        shadowOffsetX = offsetX;
        shadowOffsetY = offsetY;

        updateGlyphs(scene);
    }

    public void resetShadowOffset(SceneBase scene) {
        // Restores the same offset (1, 0) that reuse sets.
        setShadowOffset(scene, 1, 0);
    }

    public void addRequiredTag(SceneBase scene, TextBuffer tag) {
        // Stores the given buffer itself, whereas addRequiredTags stores duplicates. Duplicate
        // names are not filtered out.
        requiredTags.add(tag);
        updateGlyphs(scene);
    }

    public void addRequiredTags(SceneBase scene, Poolable tags) {
        // Iteration pattern used throughout: isInUse tells whether items remain, and each getValue
        // returns the next one.
        while (tags.isInUse()) {
            TextBuffer tag = (TextBuffer) tags.getValue();
            requiredTags.add(tag.duplicate());
        }

        updateGlyphs(scene);
    }

    public void addExcludedTag(SceneBase scene, TextBuffer tag) {
        excludedTags.add(tag);
        updateGlyphs(scene);
    }

    public void addExcludedTags(SceneBase scene, Poolable tags) {
        while (tags.isInUse()) {
            TextBuffer tag = (TextBuffer) tags.getValue();
            excludedTags.add(tag.duplicate());
        }

        updateGlyphs(scene);
    }

    // Text management

    public void setFont(SceneBase scene, TextBuffer font, boolean locked) {
        // Three cases: the same font does nothing; null when no font is set does nothing;
        // otherwise the old copy is deleted and a duplicate of the new font is stored, or null
        // reverts to the first image.
        if (fontKey != null) {
            if (fontKey.equals(font)) return;

            fontKey.delete();
            fontKey = null;
        } else if (font == null) {
            return;
        }

        if (font != null) fontKey = font.duplicate();

        fontLocked = locked;
        // Only redraws the sprites with the new image; glyph positions are not computed again.
        updateGlyphs(scene);
    }

    public void setFont(SceneBase scene, TextBuffer font) {
        setFont(scene, font, false);
    }

    public void setText(SceneBase scene, TextBuffer newText) {
        if (text != null) {
            // Equal text does nothing, and null clears the text.
            if (text.equals(newText)) return;
        } else if (newText == null) {
            return;
        }
        clearText(scene);
        if (newText != null) {
            text = newText.duplicate();
            layoutText(scene);
        }
    }

    public TextBuffer getText() {
        return text;
    }

    public void clearText(SceneBase scene) {
        if (text != null) {
            // The sprites come from the text, so they are released before the text buffer is
            // deleted.
            clearLayout(scene);
            text.delete();
            text = null;
        }
    }

    /**
     * Forces a relayout.
     */
    public void relayout(SceneBase scene) {
        // Runs at once through scheduleLayout; the only deferral happens while the label is
        // inactive.
        scheduleLayout(scene);
    }

    // Text layout

    private void layoutText(SceneBase scene) {
        // The old sprites, bounds and overlay are dropped before any early return, so a hidden or
        // detached label never shows stale glyphs.
        clearLayout(scene);

        if (!isActive()) {
            layoutPending = true;
            return;
        }

        if (text != null && parent != null) {
            // Parent getters used as line metrics, each scaled: getWidth gives line height,
            // getHeight the baseline, getRowCount character spacing, getColumnCount space width
            // and getTileSize line spacing.
            int lineHeight = scaleHeight(parent.getWidth());
            int baseline = scaleHeight(parent.getHeight());
            int charSpacing = scaleWidth(parent.getRowCount());
            int spaceWidth = scaleWidth(parent.getColumnCount());
            int lineSpacing = scaleHeight(parent.getTileSize());

            // When non-null, each space is drawn as this glyph instead of only advancing the pen.
            TextBuffer defaultImageKey = parent.getCurrentKey();

            char lineAlignment = LEFT_ALIGN;

            textBounds.clear();
            contentBounds.clear();

            Drawable image = fontKey == null ? parent.getFirstImage() :
                    parent.getRenderer(fontKey);

            // Position, font and scale requested by inline tags, applied after layout
            int targetLeft = left;
            int targetTop = top;
            TextBuffer fontTag = null;
            float targetScaleX = scaleX;
            float targetScaleY = scaleY;

            // Moves down by lineHeight plus lineSpacing per line. For example, height 20 and
            // spacing 4 give line tops 0, 24 and 48 above top.
            int lineTop = top;
            TextBuffer glyphKey;
            int lineWidth;

            // textLeft is the text not yet laid out, textBuffer receives each line from
            // measureWidth, and sprites holds the current line's sprites for alignment and bounds.
            TextBuffer textLeft = text.duplicate();
            PooledStringBuilder textBuffer = PooledStringBuilder.obtain();
            PooledArrayList2 sprites = PooledArrayList2.obtain();

            while (true) {
                int lineBottom = lineTop + lineHeight;

                boolean lineVisible;
                // A line is drawn when it overlaps the clip vertically, edges included. With clip
                // y 100 and height 50, a 20-pixel line at 140 (bottom 160) is drawn, and one at
                // 160 is not, since 160 > 150.
                if (!clip.isSet()) {
                    lineVisible = true;
                } else {
                    lineVisible = (lineBottom >= clip.getY() && lineTop
                            <= clip.getY() + clip.getHeight());
                }

                // Cuts the next line into textBuffer, with word wrap applied, and returns that
                // line's width.
                lineWidth = measureWidth(textLeft, textBuffer);

                // No characters collected means the text is used up, so the layout finishes here.
                if (textBuffer.size() == 0) {
                    textLeft.delete();
                    textBuffer.delete();
                    sprites.delete();

                    // An inline z tag that changed the scale makes setScale run the whole layout
                    // again. In that second pass the tag yields the stored value, so it ends here.
                    // For example, {z150} at scale 1 gives 1.5 ≠ 1, a relayout follows, and then
                    // 1.5 == 1.5.
                    if (targetScaleX == scaleX && targetScaleY == scaleY) {
                        updateGlyphs(scene);

                        if (fontTag != null) {
                            // setFont keeps its own duplicate, so the tag buffer is deleted
                            // afterwards.
                            setFont(scene, fontTag);
                            fontTag.delete();
                        }

                        // The move goes through shiftBy, so the sprites just created are shifted
                        // by the difference from the tagged position.
                        setPosition(scene, targetLeft, targetTop);

                        // Does nothing unless the label is selected.
                        createOverlay(scene);
                        return;
                    }

                    setScale(scene, targetScaleX, targetScaleY);
                    return;
                }

                // The line is taken out before the builder is reset for the next measureWidth
                // call.
                TextBuffer lineText = textBuffer.view();
                textBuffer.setLength(0);

                // Each substring is a new buffer, so the previous remainder is deleted.
                TextBuffer newTextLeft = textLeft.substring(lineText.getLength());
                textLeft.delete();
                textLeft = newTextLeft;

                // lineOffsetX is the pen position; lineLeft and lineRight track the drawn extent
                // of the line.
                int lineOffsetX = left;
                int lineLeft = left;
                int lineRight = left;
                char c;
                for (int i = 0; i < lineText.getLength(); i++) {
                    c = lineText.charAt(i);
                    boolean tagUsed = false;
                    glyphKey = null;
                    if (c == OPEN_BRACE) {
                        // The index jumps to the closing brace. An empty pair {} is not a tag, so
                        // its open brace is drawn as the glyph "!{".
                        int openBrace = i;
                        int closeBrace = lineText.indexOfFrom(CLOSE_BRACE, openBrace);
                        // An open brace with no matching close throws, with the whole text in the
                        // message.
                        if (closeBrace == -1) {
                            throw new RuntimeException(new StringBuffer(decodeString(""))
                                    .append(text).toString());
                        }
                        i = closeBrace;
                        if (closeBrace - openBrace > 1) {
                            tagUsed = true;
                            c = lineText.charAt(openBrace + 1);
                            if (c == LEFT_ALIGN || c == CENTER_ALIGN
                                    || c == RIGHT_ALIGN) {
                                lineAlignment = c;
                            } else if (c == BANG_TAG) {
                                tagUsed = false;
                                // The key is the whole tag content including "!", so {!ab} looks
                                // up "!ab".
                                glyphKey = lineText.substring(openBrace + 1, closeBrace);
                            } else if (c == X_TAG) {
                                // The number starts after the tag character, so {x40} gives 40.
                                TextBuffer temp = lineText.substring(openBrace + 2, closeBrace);
                                targetLeft = Errors.parseInt(temp);
                                temp.delete();
                                if (clip.isSet()) targetLeft += clip.x;
                            } else if (c == Y_TAG) {
                                TextBuffer temp = lineText.substring(openBrace + 2, closeBrace);
                                targetTop = Errors.parseInt(temp);
                                temp.delete();
                                if (clip.isSet()) targetTop += clip.y;
                            } else if (c == AT_TAG) {
                                // The last @ tag in the text wins; buffers it replaces are
                                // deleted.
                                if (!fontLocked) {
                                    if (fontTag != null) {
                                        fontTag.delete();
                                    }
                                    fontTag = lineText.substring(openBrace + 2, closeBrace);
                                }
                            } else if (c == Z_TAG) {
                                TextBuffer temp = lineText.substring(openBrace + 2, closeBrace);
                                targetScaleX = Errors.parseInt(temp) / 100.0F;
                                temp.delete();
                                targetScaleY = targetScaleX;
                            }
                        }
                    }

                    // Only non-tag characters on drawn lines make sprites. Hidden lines do not
                    // move the pen, but measureWidth has already consumed their text.
                    if (lineVisible && !tagUsed) {
                        // Without a default image key, a space only advances the pen.
                        if (c == SPACE && defaultImageKey == null) {
                            lineOffsetX += spaceWidth;
                            if (lineOffsetX >= lineRight) lineRight = lineOffsetX;
                        } else {
                            if (c == SPACE && defaultImageKey != null) {
                                glyphKey = defaultImageKey.duplicate();
                            }

                            if (glyphKey == null) {
                                // A plain character becomes "!" plus the character, so 'A' looks
                                // up "!A".
                                PooledStringBuilder temp = PooledStringBuilder.obtain();

                                temp.append(BANG_TAG);
                                temp.append(c);

                                glyphKey = temp.snapshot();
                            }

                            GlyphMetrics tile = parent.getTile(glyphKey);
                            // A character with no tile draws nothing and does not move the pen.
                            if (tile != null) {
                                // The glyph sits at the pen minus its scaled x offset, and at
                                // lineTop plus the baseline minus its scaled y offset.
                                int glyphLeft = lineOffsetX - scaleWidth(tile.offsetX);
                                int glyphTop = lineTop + baseline - scaleHeight(tile.offsetY);
                                int imgw = tile.right - tile.left;
                                int imgh = tile.bottom - tile.top;
                                int dstw = scaleWidth(imgw);
                                int dsth = scaleHeight(imgh);
                                // Enlarged sizes that are exact multiples get one extra pixel
                                if (imgw != 0 && dstw > imgw) {
                                    // For example, 8 pixels at scale 2 gives 16, an exact
                                    // multiple, so 17 is used; at scale 1.5 it gives 12 and stays
                                    // 12.
                                    if (dstw % imgw == 0) dstw++;
                                }
                                if (imgh != 0 && dsth > imgh) {
                                    if (dsth % imgh == 0) dsth++;
                                }
                                // Zero-sized glyphs get no sprite, but the pen still advances by
                                // their width.
                                if (dstw > 0 && dsth > 0) {
                                    if (glyphLeft < lineLeft) lineLeft = glyphLeft;
                                    if (glyphLeft + dstw > lineRight) lineRight = glyphLeft + dstw;
                                    Sprite sprite = Sprite.obtain();
                                    sprite.attach(scene, tile);
                                    sprite.draw(image);
                                    sprite.setPosition(glyphLeft, glyphTop);
                                    sprite.resize(dstw, dsth);
                                    // glyphs keeps the sprite for the life of the layout; sprites
                                    // holds it only until this line is finished.
                                    glyphs.add(sprite);
                                    sprites.add(sprite);
                                }

                                lineOffsetX += scaleWidth(tile.advance) + charSpacing;
                            }
                        }
                    }

                    // Frees the per-character key, including the duplicate made for a space.
                    if (glyphKey != null) glyphKey.delete();
                }

                int alignX = 0;
                int displayWidth = 0;
                // The clip width is used only when the clip starts at left. Otherwise the width is
                // 0: centering then centers on left, and right alignment ends the line at left.
                if (clip.isSet() && clip.getX() == left) {
                    displayWidth = clip.getWidth();
                }

                if (lineAlignment == CENTER_ALIGN) {
                    // Example: clip at x 10 = left with width 100, and drawn extent 10..50. Then
                    // lineCenter = 30 - 10 = 20 and alignX = 50 - 20 = 30, which moves the extent
                    // to 40..80, centered on 60.
                    int lineCenter = (lineLeft + lineRight) / 2 - left;
                    alignX = displayWidth / 2 - lineCenter;
                } else if (lineAlignment == RIGHT_ALIGN) {
                    // Right alignment uses the measured width, not the drawn extent.
                    alignX = displayWidth - lineWidth;
                }

                if (alignX != 0) {
                    Poolable it = sprites.iterator();
                    while (it.isInUse()) {
                        Sprite sprite = (Sprite) it.getValue();
                        sprite.move(alignX, 0);
                    }
                    it.delete();
                }

                if (lineWidth > 0) {
                    // Unions this line's sprite bounds. A line with no sprites leaves both label
                    // bounds unchanged.
                    Bounds bounds = Bounds.obtain();
                    Poolable it = sprites.iterator();
                    while (it.isInUse()) {
                        Sprite sprite = (Sprite) it.getValue();
                        Bounds spriteBounds = sprite.getBounds();
                        if (spriteBounds.isSet()) {
                            if (bounds.isSet()) {
                                bounds.union(spriteBounds);
                            } else {
                                bounds.copyFrom(spriteBounds);
                            }
                        }
                        // getBounds hands back a pooled Bounds, which is deleted after use.
                        spriteBounds.delete();
                    }
                    it.delete();

                    if (bounds.isSet()) {
                        contentBounds.union(bounds);
                        if (lineVisible) textBounds.union(bounds);
                    }

                    bounds.delete();
                }

                lineTop = lineBottom + lineSpacing;
                // Cleared, not deleted: the sprites are still owned by glyphs.
                sprites.clear();

                lineText.delete();
            }
        }
    }

    private void releaseGlyphs(SceneBase scene) {
        // Detaches each sprite from the scene before the list deletes its contents.
        if (glyphs.isEmpty()) return;

        Poolable it = glyphs.iterator();
        while (it.isInUse()) {
            Sprite sprite = (Sprite) it.getValue();
            sprite.detach(scene);
        }
        it.delete();
        glyphs.deleteAll();
    }

    private void clearLayout(SceneBase scene) {
        releaseGlyphs(scene);
        textBounds.clear();
        contentBounds.clear();
        // Also drops the overlay, since it shows the old layout.
        releaseOverlay(scene);
    }

    private void scheduleLayout(SceneBase scene) {
        // Runs the layout immediately.
        layoutText(scene);
    }

    private void flushLayout(SceneBase scene) {
        if (layoutPending) {
            // The flag is cleared before the layout runs.
            layoutPending = false;
            scheduleLayout(scene);
        }
    }

    private void updateGlyphs(SceneBase scene) {
        // The overlay is updated even when there are no sprites, which is the case once
        // createOverlay has released them.
        updateOverlay(scene);

        if (glyphs.isEmpty()) return;

        boolean active = isActive();
        Drawable image = fontKey == null ? parent.getFirstImage() :
                parent.getRenderer(fontKey);

        Poolable it = glyphs.iterator();
        while (it.isInUse()) {
            Sprite sprite = (Sprite) it.getValue();
            // Each sprite is hidden while its image, opacity, shadow and dirty regions are
            // changed, then given the label's visibility.
            sprite.setVisible(false);
            sprite.draw(image);

            sprite.setOpacity(layer);
            sprite.setTransform(shadowEnabled, shadowColor, shadowOffsetX, shadowOffsetY);
            // Required names take priority; when that list is empty, every scene item not in
            // excludedTags is added.
            if (!requiredTags.isEmpty()) {
                Poolable it2 = requiredTags.iterator();
                while (it2.isInUse()) {
                    TextBuffer name = (TextBuffer) it2.getValue();
                    RenderObject object;
                    if ((object = scene.getRenderable(name)) != null) {
                        sprite.addDirtyRegion(object);
                    }
                }
                it2.delete();
            } else if (!excludedTags.isEmpty()) {
                Poolable it2 = scene.getItems();
                while (it2.isInUse()) {
                    TextBuffer name = (TextBuffer) it2.getValue();
                    if (!excludedTags.contains(name)) {
                        RenderObject object;
                        if ((object = scene.getRenderable(name)) != null) {
                            sprite.addDirtyRegion(object);
                        }
                    }
                }
                it2.delete();
            }
            sprite.setVisible(active);
        }
        it.delete();
    }

    // Layout manipulation

    public void shiftBy(SceneBase scene, int offsetX, int offsetY) {
        // With nothing laid out, or no parent, only the caller's stored position changes.
        if (!contentBounds.isSet() || parent == null) return;

        contentBounds.setPosition(contentBounds.getX() + offsetX, contentBounds.getY()
                + offsetY);
        if (textBounds.isSet()) {
            textBounds.setPosition(textBounds.getX() + offsetX, textBounds.getY() + offsetY);
        }

        if (clip.isSet()) {
            if (textBounds.isSet()) {
                int lineHeight = scaleHeight(parent.getWidth());
                int lineSpacing = scaleHeight(parent.getTileSize());
                int containerTop = clip.getY();
                int containerBottom = containerTop + clip.getHeight();
                int textTop = textBounds.getY();
                int textBottom = textTop + textBounds.getHeight();
                int contentTop = contentBounds.getY();
                int contentBottom = contentTop + contentBounds.getHeight();
                int totalLineHeight = lineHeight + lineSpacing;
                // Lines entering or leaving the clip need a new layout
                if ((textTop - lineSpacing > containerTop && contentTop
                        < textTop)
                        || (textBottom + lineSpacing < containerBottom && contentBottom
                        > textBottom)
                        || textTop + totalLineHeight < containerTop
                        || textBottom - totalLineHeight > containerBottom) {
                    scheduleLayout(scene);
                    return;
                }
            } else if (clip.intersects(contentBounds)) {
                scheduleLayout(scene);
                return;
            }
        }

        // With no relayout needed, the sprites and the overlay are just shifted.
        Poolable it = glyphs.iterator();
        while (it.isInUse()) {
            Sprite sprite = (Sprite) it.getValue();
            sprite.move(offsetX, offsetY);
        }
        it.delete();

        moveOverlay(scene, offsetX, offsetY);
    }

    public void centerIn(SceneBase scene, boolean horizontally, boolean vertically) {
        if (!contentBounds.isSet() || !clip.isSet()) return;

        int dx = 0;
        // Example: clip x 0 and width 200, content x 30 and width 100, give dx = 0 + 50 - 30 = 20.
        // Integer division truncates an odd leftover.
        if (horizontally) dx = clip.getX() + (clip.getWidth() - contentBounds.getWidth()) / 2
                - contentBounds.getX();

        int dy = 0;
        if (vertically) dy = clip.getY() + (clip.getHeight() - contentBounds.getHeight()) / 2
                - contentBounds.getY();

        // Goes through setPosition, so the stored left and top shift along with the sprites.
        if (dx != 0 || dy != 0) setPosition(scene, left + dx, top + dy);
    }

    public Bounds getTextBounds() {
        return textBounds;
    }

    public int getTextWidth() {
        if (text == null) return 0;

        // Without a builder, measureWidth never stops at a line break or a wrap, so the result is
        // the widest drawn span across all lines, each starting at 0.
        return measureWidth(text, null);
    }

    public int measureWidth(TextBuffer text) {
        return measureWidth(text, null);
    }

    /**
     * Measures the first line of the text. When a result builder is given,
     * the characters of that line are appended to it.
     */
    public int measureWidth(TextBuffer text, PooledStringBuilder result) {
        // The metrics come from the parent, so a detached label cannot be measured.
        if (parent == null) {
            throw new RuntimeException(decodeString(""));
        }

        boolean collect = result != null;

        int maxWidth;
        // A negative maxWidth means there is no wrap limit.
        if (clip.isSet()) {
            maxWidth = clip.getWidth();
        } else {
            maxWidth = -1;
        }

        // Stays true until the first space is passed; until then, any character can be a break
        // point.
        boolean first = true;

        int charSpacing = scaleWidth(parent.getRowCount());
        int spaceWidth = scaleWidth(parent.getColumnCount());
        int lineWidth = 0;
        int i = 0;
        int lineLeft = 0;
        int lineRight = 0;
        // wordWrapDst is the builder length at the last break point, saved together with the drawn
        // extent at that point.
        int wordWrapDst = 0;
        int wordWrapLeftSave = 0;
        int wordWrapRightSave = 0;
        char c;
        TextBuffer glyphKey;
        while (i < text.getLength()) {
            boolean lineBreak = false;
            boolean tagUsed = false;
            glyphKey = null;
            int startI = i;
            c = text.charAt(i);
            if (c == OPEN_BRACE) {
                int openBrace = i;
                int closeBrace = text.indexOfFrom(CLOSE_BRACE, openBrace);
                if (closeBrace == -1) {
                    throw new RuntimeException(new StringBuffer(decodeString(""))
                            .append(text).toString());
                }
                i = closeBrace;
                if (closeBrace - openBrace > 1) {
                    tagUsed = true;
                    c = text.charAt(openBrace + 1);
                    // With a builder, the tag text is still appended, and then the loop stops
                    // after this tag.
                    if (c == NEWLINE_CODE) {
                        lineWidth = 0;
                        lineBreak = true;
                    } else if (c == BANG_TAG) {
                        tagUsed = false;
                        glyphKey = text.substring(openBrace + 1, closeBrace);
                    }
                }
            }
            if (c == SPACE) {
                lineWidth += spaceWidth;
            } else if (!tagUsed) {
                if (glyphKey == null) {
                    PooledStringBuilder temp = PooledStringBuilder.obtain();

                    temp.append(BANG_TAG);
                    temp.append(c);

                    glyphKey = temp.snapshot();
                }

                GlyphMetrics tile = parent.getTile(glyphKey);
                if (tile != null) {
                    // Drawn extent in line coordinates, starting at 0. The result is lineRight -
                    // lineLeft, not the sum of the advances.
                    int glyphLeft = lineWidth - scaleWidth(tile.offsetX);
                    int glyphRight = glyphLeft + scaleWidth(tile.right - tile.left);
                    if (lineLeft > glyphLeft) lineLeft = glyphLeft;
                    if (lineRight < glyphRight) lineRight = glyphRight;

                    lineWidth += scaleWidth(tile.advance) + charSpacing;
                }
            }
            // Moves past the character, or past the closing brace of a tag.
            i++;

            if (glyphKey != null) glyphKey.delete();

            // Without a builder, nothing is collected or cut.
            if (!collect) continue;

            // Line too wide: cut back to the last break position
            if (maxWidth >= 0 && wordWrapDst > 0 && lineRight - lineLeft > maxWidth) {
                lineLeft = wordWrapLeftSave;
                lineRight = wordWrapRightSave;
                result.setLength(wordWrapDst);
                break;
            }

            // Appends the source characters of the unit, including the whole tag.
            for (int j = startI; j < i; j++) {
                result.append(text.charAt(j));
            }

            if (lineBreak) break;

            // A break point always follows a space. It also follows any non-tag character when
            // wrap is off, which gives per-character wrapping, or before the first space, so that
            // a long first word can still be split.
            boolean breakWord = false;
            if (c == SPACE) {
                breakWord = true;
            } else if (!wordWrap || first) {
                breakWord = !tagUsed;
            }
            if (breakWord) {
                wordWrapDst = i;
                wordWrapLeftSave = lineLeft;
                wordWrapRightSave = lineRight;
            }
            if (c == SPACE) first = false;
        }

        return lineRight - lineLeft;
    }

    // Overlay methods

    public void setSelected(SceneBase scene, boolean selected) {
        // A scene with overlays disabled forces the label to stay unselected.
        if (scene.isOverlayDisabled()) selected = false;

        if (this.selected == selected) return;

        this.selected = selected;
        // Selecting bakes the current sprites into an overlay. Deselecting runs layoutText, which
        // releases the overlay and rebuilds the sprites.
        if (selected) createOverlay(scene);
        else layoutText(scene);
    }

    /**
     * Renders the glyphs into one cached image shown by a single overlay.
     */
    private void createOverlay(SceneBase scene) {
        // If overlays became disabled while the label was selected, the overlay is dropped and the
        // label is deselected.
        if (scene.isOverlayDisabled() && selected) {
            releaseOverlay(scene);
            selected = false;
            return;
        }

        // layoutText calls this at the end of every layout, so an unselected label returns here.
        if (!selected) return;

        // With no drawn text there is nothing to cache.
        if (!textBounds.isSet()) return;

        int width = textBounds.getWidth();
        int height = textBounds.getHeight();

        int effect = parent.getFlags();

        Drawable renderer = null;

        // A flags value other than -1 requests an effect renderer. Otherwise, the image's frame
        // override, if it has one, becomes the background.
        if (effect != -1) {
            renderer = parent.acquireRenderer(scene, width, height, effect, -1);

        } else {
            Drawable image = fontKey == null ? parent.getFirstImage() :
                    parent.getRenderer(fontKey);

            int background = -1;

            if (image.isFrameOverridden()) {
                background = image.getFrameOverride();
            }

            renderer = parent.acquireRenderer(scene, width, height, -1, background);
        }

        if (renderer == null) {
            // With no renderer available, setSelected(false) runs layoutText, so the label falls
            // back to plain sprites.
            setSelected(scene, false);
            return;
        }

        Poolable it = glyphs.iterator();
        while (it.isInUse()) {
            Sprite glyph = (Sprite) it.getValue();
            // Each glyph is drawn into the renderer relative to the textBounds origin.
            glyph.drawClipped(renderer, width, height, textBounds.getX(),
                    textBounds.getY());
        }
        it.delete();

        // Create overlay node
        overlay = scene.createOverlay();
        overlay.setDrawable(renderer);
        overlay.setBounds(0, 0, width, height);
        overlay.setPosition(width, height);
        updateOverlay(scene);
        // The overlay replaces the sprites. From here on, shiftBy and updateGlyphs act only on the
        // overlay, while textBounds stays set.
        releaseGlyphs(scene);
    }

    private void releaseOverlay(SceneBase scene) {
        if (overlay == null) return;

        // The renderer is taken before clearDrawable and given back to the parent after the
        // overlay is released, so parent must still be set.
        Drawable renderer = overlay.getDrawable();

        overlay.clearDrawable();
        scene.releaseOverlay(overlay);
        overlay = null;

        parent.recycleRenderer(scene, renderer);
    }

    private void updateOverlay(SceneBase scene) {
        if (overlay == null) return;

        // Receives the textBounds origin. moveOverlay later shifts these values by the move delta.
        overlay.setSize(textBounds.getX(), textBounds.getY());

        overlay.setZOrder(layer);

        // With the shadow on, setRotation gets the shadow color and offsets; otherwise setScale
        // gets the offsets alone.
        if (shadowEnabled) {
            overlay.setRotation(shadowColor, shadowOffsetX, shadowOffsetY);
        } else {
            overlay.setScale(shadowOffsetX, shadowOffsetY);
        }

        // Dirty regions follow the same required-then-excluded rule as the sprites in
        // updateGlyphs.
        if (!requiredTags.isEmpty()) {
            Poolable it = requiredTags.iterator();
            while (it.isInUse()) {
                TextBuffer name = (TextBuffer) it.getValue();
                RenderObject object;
                if ((object = scene.getRenderable(name)) != null) {
                    overlay.addDirtyRegion(object);
                }
            }
            it.delete();
        } else if (!excludedTags.isEmpty()) {
            Poolable it = scene.getItems();
            while (it.isInUse()) {
                TextBuffer name = (TextBuffer) it.getValue();
                if (!excludedTags.contains(name)) {
                    RenderObject object;
                    if ((object = scene.getRenderable(name)) != null) {
                        overlay.addDirtyRegion(object);
                    }
                }
            }
            it.delete();
        }
        overlay.setEnabled(isActive());
    }

    private void moveOverlay(SceneBase scene, int offsetX, int offsetY) {
        if (overlay == null) return;

        // Adds the move delta to the values written by updateOverlay.
        overlay.setSize(overlay.getWidth() + offsetX, overlay.getHeight()
                + offsetY);
    }

    public void refreshOverlay(SceneBase scene) {
        if (overlay == null) return;

        // Only a cacheable overlay is rebuilt, through a full layout.
        if (!overlay.isCacheable()) return;

        layoutText(scene);
    }

    // Pooling

    private static Class ownerClass;

    /**
     * The class name comes from decodeString; the loaded class is kept in ownerClass for the pool
     * factory.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(ownerClass != null ? ownerClass : (ownerClass = loadClass(decodeString(""))));

    public static TextLabel obtain() {
        // The returned instance must have been through reuse, since clip, bounds and lists are
        // null otherwise.
        return (TextLabel) pool.acquire();
    }

    @Override
    public void delete() {
        // Returns the label to the pool directly; release goes through the parent instead.
        pool.release(this);
    }

    @Override
    public void reuse() {
        // Pool defaults: hidden, scale 1, word wrap on, shadow off with offset (1, 0), and new
        // bounds and lists.
        active = false;
        clip = Bounds.obtain();
        layer = 0;
        scaleX = 1;
        scaleY = 1;
        wordWrap = true;
        shadowEnabled = false;
        shadowOffsetX = 1;
        shadowOffsetY = 0;

        requiredTags = PooledArrayList2.obtain();
        excludedTags = PooledArrayList2.obtain();

        fontLocked = false;

        glyphs = PooledArrayList2.obtain();

        layoutPending = false;

        textBounds = Bounds.obtain();
        contentBounds = Bounds.obtain();

        selected = false;
    }

    @Override
    public void recycle() {
        // Frees the buffers, lists and bounds the label owns and nulls each reference it frees.
        parent = null;
        left = 0;
        top = 0;
        clip.delete();
        clip = null;
        if (text != null) {
            text.delete();
            text = null;
        }

        requiredTags.deleteAll();
        requiredTags.delete();
        requiredTags = null;

        excludedTags.deleteAll();
        excludedTags.delete();
        excludedTags = null;

        if (fontKey != null) {
            fontKey.delete();
            fontKey = null;
        }

        glyphs.delete();
        glyphs = null;

        textBounds.delete();
        textBounds = null;

        contentBounds.delete();
        contentBounds = null;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrows as an unchecked error, so the static pool initializer can call this method.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decodeString(String string) {
        // Each character is XORed with a key that cycles through five values by index mod 5. Since
        // XOR reverses itself, the same routine also encodes.
        char[] chars = string.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 0x7F;
                    break;
                case 1:
                    key = 0x48;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 0x3C;
                    break;
                default:
                    key = 0x14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        return new String(chars);
    }
}
