package app.effects;

import app.config.LayerRenderer;
import app.config.SceneBase;
import app.config.TextLabel;
import app.config.dialog.DialogConfig;
import app.core.Animatable;
import app.core.ClickHandler;
import app.core.CommandHandler;
import app.core.KeyHandler;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.model.ImageNode;
import app.model.Names;
import app.model.ParticleSystem;
import app.model.ToggleState;
import neat.pool.Errors;
import neat.pool.Poolable;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.loader.Member;
import neat.loader.ObjectLoader;
import neat.loader.TaskRequest;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;
import neat.system.applet.PooledKeyPress;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseEventA;
import neat.system.applet.PooledMouseEventB;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Drawable;
import neat.system.graphics.renderer.RenderLayer;
import neat.system.graphics.renderer.RenderObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class Screen extends BaseEffect
        implements
            Animatable,
            Updatable,
            TouchHandler,
            KeyHandler,
            ClickHandler,
            CommandHandler {
    private static final int STATE_NONE = -1, STATE_FIRST = 0,
            STATE_SECOND = 1, STATE_THIRD = 2, STATE_FOURTH = 3,
            STATE_FIFTH = 4, STATE_SIXTH = 5;
    private static final TextBuffer scopeName = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer separatorText = TextBuffer.obtainFrom(decode(""));
    private static TextBuffer[] introScript = {TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(new StringBuffer()
            .append(decode(""))
            .append(SceneBase.debugEnabled ? decode("") : "").append(decode("")).toString()),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom("")};
    private static TextBuffer[] outroScript = {TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(new StringBuffer()
            .append(decode(""))
            .append(SceneBase.debugEnabled ? decode("") : "").append(decode("")).toString()),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom(decode("")),
            TextBuffer.obtainFrom(decode("")), TextBuffer.obtainFrom("")};
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            Screen.pooledClass != null ? Screen.pooledClass : (Screen.pooledClass = loadClass(decode(""))));
    private int state;
    private RenderObject backgroundObject = null;
    private RenderLayer baseRender = null;
    private int baseX, baseY, baseWidth, baseHeight;
    private RenderLayer leftEdge = null;
    private RenderLayer rightEdge = null;
    private RenderLayer topEdge = null;
    private RenderLayer bottomEdge = null;
    private int leftEdgeHeight, rightEdgeHeight, topEdgeWidth, bottomEdgeWidth;
    private RenderLayer leftArrow = null;
    private RenderLayer rightArrow = null;
    private RenderLayer upArrow = null;
    private RenderLayer downArrow = null;
    private int leftArrowHeight, rightArrowHeight, upArrowWidth, downArrowWidth;
    private LayerRenderer defaultPage = null;
    private LayerRenderer alternatePage = null;
    private LayerRenderer thirdPage = null;
    public int boundsX, boundsY, boundsWidth, boundsHeight;
    private int offsetX, offsetY;
    private boolean active;
    private CommandLayer session = null;
    private TextLabel messageView = null;
    private PooledHashMap commandLines = null;
    private PooledHashMap spareLines = null;
    private RenderLayer markerSprite = null;
    private int mouseX, mouseY;
    private boolean positionChanged;
    private int reservedCounter;
    private int blinkTimer;
    private boolean cursorVisible;
    private int cursorPosition;
    private PooledHashMap variables = null;
    private boolean hasPendingCommand;
    private int cooldown;
    private static Class pooledClass;
    private static Class resourceClass;
    private static Class handlerClass;

    private void setState(int newState) {
        if (newState == state) {
            return;
        }
        clearSprites();
        ParticleSystem particles = (ParticleSystem) getHandle();
        TaskRequest track = null;
        switch (newState) {
            case Screen.STATE_NONE:
                return;
            case Screen.STATE_FIRST:
                track = particles.colorTrack;
                break;
            case Screen.STATE_SECOND:
                track = particles.alphaTrack;
                break;
            case Screen.STATE_THIRD:
                track = particles.sizeTrack;
                break;
            case Screen.STATE_FOURTH:
                track = particles.velocityTrack;
                break;
            case Screen.STATE_FIFTH:
                track = particles.forceTrack;
                break;
            case Screen.STATE_SIXTH:
                track = particles.rotationTrack;
                break;
            default:
                break;
        }
        if (track == null) {
            throw new RuntimeException(new StringBuffer().append(decode(""))
                    .append(newState).append(decode(""))
                            .append(particles).append("").toString());
        }
        Member member = track.pollNext();
        if (!(member instanceof ImageNode)) {
            throw new RuntimeException(new StringBuffer().append(decode(""))
                    .append(newState).append(decode("")).append(track).append("")
                            .toString());
        }
        ImageNode image = (ImageNode) member;
        if (image.layerA != null) {
            backgroundObject = ownerScene.resolveRenderable(image.layerA);
            if (backgroundObject == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerA)
                        .toString());
            }
            backgroundObject.setVisible(true);
        }
        if (image.layerB != null) {
            baseRender = ownerScene.resolveOverlay(image.layerB);
            if (baseRender == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerB)
                        .toString());
            }
            baseRender.setEnabled(false);
            baseX = baseRender.getWidth();
            baseY = baseRender.getHeight();
            baseWidth = baseRender.getX();
            baseHeight = baseRender.getY();
        }
        if (image.layerC != null) {
            leftEdge = ownerScene.resolveOverlay(image.layerC);
            if (leftEdge == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerC)
                        .toString());
            }
            leftEdge.setEnabled(false);
            leftEdgeHeight = leftEdge.getY();
        }
        if (image.layerD != null) {
            rightEdge = ownerScene.resolveOverlay(image.layerD);
            if (rightEdge == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerD)
                        .toString());
            }
            rightEdge.setEnabled(false);
            rightEdgeHeight = rightEdge.getY();
        }
        if (image.layerE != null) {
            topEdge = ownerScene.resolveOverlay(image.layerE);
            if (topEdge == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerE)
                        .toString());
            }
            topEdge.setEnabled(false);
            topEdgeWidth = topEdge.getX();
        }
        if (image.layerF != null) {
            bottomEdge = ownerScene.resolveOverlay(image.layerF);
            if (bottomEdge == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerF)
                        .toString());
            }
            bottomEdge.setEnabled(false);
            bottomEdgeWidth = bottomEdge.getX();
        }
        if (image.layerG != null) {
            leftArrow = ownerScene.resolveOverlay(image.layerG);
            if (leftArrow == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerG)
                        .toString());
            }
            leftArrow.setScale(-1.0f, 1.0f);
            leftArrow.setEnabled(false);
            leftArrowHeight = leftArrow.getY();
        }
        if (image.layerH != null) {
            rightArrow = ownerScene.resolveOverlay(image.layerH);
            if (rightArrow == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerH)
                        .toString());
            }
            rightArrow.setScale(-1.0f, 1.0f);
            rightArrow.setEnabled(false);
            rightArrowHeight = rightArrow.getY();
        }
        if (image.layerI != null) {
            upArrow = ownerScene.resolveOverlay(image.layerI);
            if (upArrow == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerI)
                        .toString());
            }
            upArrow.setScale(-1.0f, 1.0f);
            upArrow.setEnabled(false);
            upArrowWidth = upArrow.getX();
        }
        if (image.layerJ != null) {
            downArrow = ownerScene.resolveOverlay(image.layerJ);
            if (downArrow == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(image.layerJ)
                        .toString());
            }
            downArrow.setScale(-1.0f, 1.0f);
            downArrow.setEnabled(false);
            downArrowWidth = downArrow.getX();
        }
        if (image.left < 0 || image.top < 0 || image.right <= 0 || image.bottom <= 0) {
            throw new RuntimeException(new StringBuffer().append(decode("")).append(image).toString());
        }
        boundsX = image.left;
        boundsY = image.top;
        boundsWidth = image.right;
        boundsHeight = image.bottom;
        image.delete();
        image = null;
        if (newState >= Screen.STATE_SECOND && baseRender != null) {
            setBackground(0, baseRender.getDrawable());
        }
        state = newState;
        layoutSprites();
    }

    private void clearSprites() {
        state = Screen.STATE_NONE;
        if (baseRender != null) {
            ownerScene.releaseOverlay(baseRender);
            baseRender = null;
        }
        if (leftEdge != null) {
            ownerScene.releaseOverlay(leftEdge);
            leftEdge = null;
        }
        if (rightEdge != null) {
            ownerScene.releaseOverlay(rightEdge);
            rightEdge = null;
        }
        if (topEdge != null) {
            ownerScene.releaseOverlay(topEdge);
            topEdge = null;
        }
        if (bottomEdge != null) {
            ownerScene.releaseOverlay(bottomEdge);
            bottomEdge = null;
        }
        if (leftArrow != null) {
            ownerScene.releaseOverlay(leftArrow);
            leftArrow = null;
        }
        if (rightArrow != null) {
            ownerScene.releaseOverlay(rightArrow);
            rightArrow = null;
        }
        if (upArrow != null) {
            ownerScene.releaseOverlay(upArrow);
            upArrow = null;
        }
        if (downArrow != null) {
            ownerScene.releaseOverlay(downArrow);
            downArrow = null;
        }
        clearBackgrounds();
    }

    // The frame image becomes the background of the renderer's root at the given layer.
    private void setBackground(int layer, Drawable image) {
        RenderObject root = ownerScene.getRenderer().getRootNode();
        root.setParent(image);
        root.setLayer(layer);
        root.setVisible(true);
    }

    private void clearBackgrounds() {
        ownerScene.getRenderer().getRootNode().removeParent();
    }

    public void show() {
        hide();
        setState(Screen.STATE_FIRST);
        ParticleSystem particles = (ParticleSystem) getHandle();
        if (particles.alternatePageRef != null) {
            defaultPage = ownerScene.createNode(particles.alternatePageRef);
            if (defaultPage == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(particles.alternatePageRef)
                        .toString());
            }
        }
        if (particles.valueRef != null) {
            alternatePage = ownerScene.createNode(particles.valueRef);
            if (alternatePage == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(particles.valueRef)
                        .toString());
            }
        }
        if (particles.thirdRef != null) {
            thirdPage = ownerScene.createNode(particles.thirdRef);
            if (thirdPage == null) {
                throw new RuntimeException(new StringBuffer().append(decode("")).append(particles.thirdRef)
                        .toString());
            }
        }
        deactivate();
    }

    public void hide() {
        stopDialog();
        if (defaultPage != null) {
            ownerScene.releaseLayer(defaultPage);
            defaultPage = null;
        }
        if (alternatePage != null) {
            ownerScene.releaseLayer(alternatePage);
            alternatePage = null;
        }
        if (thirdPage != null) {
            ownerScene.releaseLayer(thirdPage);
            thirdPage = null;
        }
    }

    public void setFadeLevel(float fade) {
        if (baseRender != null) {
            baseRender.setScale(fade, 1.0f - fade);
        }
        if (leftEdge != null) {
            leftEdge.setScale(fade, 1.0f - fade);
        }
        if (rightEdge != null) {
            rightEdge.setScale(fade, 1.0f - fade);
        }
        if (topEdge != null) {
            topEdge.setScale(fade, 1.0f - fade);
        }
        if (bottomEdge != null) {
            bottomEdge.setScale(fade, 1.0f - fade);
        }
        if (leftArrow != null) {
            leftArrow.setScale(-fade, 1.0f);
        }
        if (rightArrow != null) {
            rightArrow.setScale(-fade, 1.0f);
        }
        if (upArrow != null) {
            upArrow.setScale(-fade, 1.0f);
        }
        if (downArrow != null) {
            downArrow.setScale(-fade, 1.0f);
        }
    }

    public void resetFade() {
        setFadeLevel(1.0f);
    }

    LayerRenderer pageFor(int pageIndex) {
        if (pageIndex == 2 && alternatePage != null) {
            return alternatePage;
        } else if(pageIndex == 3 && thirdPage != null){
            return thirdPage;
        }
        return defaultPage;
    }

    LayerRenderer getDefaultPage() {
        return defaultPage;
    }

    void showPage(LayerRenderer page, TextBuffer text) {
        page.selectKey(ownerScene, text);
    }

    void showDefaultPage(LayerRenderer page) {
        ParticleSystem particles = (ParticleSystem) getHandle();
        page.selectKey(ownerScene, particles.mainStage);
    }

    private void layoutSprites() {
        if (baseRender == null) {
            return;
        }
        int inset = 0;
        int border = getOffsetY();
        int x0 = baseX + inset;
        int y0 = baseY + border;
        int x1 = baseX + baseWidth - inset;
        int y1 = baseY + baseHeight - border;
        baseRender.setSize(x0, y0);
        baseRender.setBounds(0, 0, x1 - x0, y1 - y0);
        baseRender.setPosition(x1 - x0, y1 - y0);
        int leftPanelWidth = 0;
        if (leftEdge != null) {
            int pieceWidth = leftEdge.getX();
            int pieceHeight = (leftEdgeHeight - (border * 2));
            leftEdge.setSize(x0 - pieceWidth, y0);
            leftEdge.setBounds(0, 0, pieceWidth, pieceHeight);
            leftEdge.setPosition(pieceWidth, pieceHeight);
            leftPanelWidth = pieceWidth;
        }
        if (rightEdge != null) {
            int pieceWidth = rightEdge.getX();
            int pieceHeight = rightEdgeHeight - (border * 2);
            rightEdge.setSize(x1, y0);
            rightEdge.setBounds(0, 0, pieceWidth, pieceHeight);
            rightEdge.setPosition(pieceWidth, pieceHeight);
        }
        if (topEdge != null) {
            topEdge.setSize(x0 - leftPanelWidth, y0 - topEdge.getY());
        }
        if (bottomEdge != null) {
            bottomEdge.setSize(x0 - leftPanelWidth, y1);
        }
        int rightPanelWidth = 0;
        if (leftArrow != null) {
            int pieceWidth = leftArrow.getX();
            int pieceHeight = leftArrowHeight - (border * 2);
            leftArrow.setSize(x0 - pieceWidth, y0);
            leftArrow.setBounds(0, 0, pieceWidth, pieceHeight);
            leftArrow.setPosition(pieceWidth, pieceHeight);
            rightPanelWidth = pieceWidth;
        }
        if (rightArrow != null) {
            int pieceWidth = rightArrow.getX();
            int pieceHeight = rightArrowHeight - (border * 2);
            rightArrow.setSize(x1, y0);
            rightArrow.setBounds(0, 0, pieceWidth, pieceHeight);
            rightArrow.setPosition(pieceWidth, pieceHeight);
        }
        if (upArrow != null) {
            upArrow.setSize(x0 - rightPanelWidth, y0 - upArrow.getY());
        }
        if (downArrow != null) {
            downArrow.setSize(x0 - rightPanelWidth, y1);
        }
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    void setOffset(int newX, int newY) {
        if (offsetX != newX || offsetY != newY) {
            int dx = (newX - offsetX);
            int dy = (newY - offsetY);
            offsetX = newX;
            offsetY = newY;
            moveBy(dx, dy);
        }
    }

    public void activate() {
        if (active) {
            return;
        }
        active = true;
        PointerController pointer = getController().getPointer();
        if (pointer != null) {
            pointer.restart();
        }
        TriggerAnimator trigger = getController().getTriggerAnimator();
        if (trigger != null) {
            trigger.stop();
        }
    }

    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        refresh();
    }

    public boolean isActive() {
        return active;
    }

    private void refresh() {
        layoutDialog();
    }

    public CommandLayer startDialogFromLine(TaskRequest request) {
        Member config = request.pollNext();
        if (!(config instanceof DialogConfig)) {
            throw new RuntimeException(new StringBuffer().append(decode(""))
                    .append(config).toString());
        }
        CommandLayer layer = startDialog((DialogConfig) config);
        request.clearPending();
        return layer;
    }

    public CommandLayer startDialog(DialogConfig config) {
        stopDialog();
        session = CommandLayer.obtain(this);
        session.load(config);
        session.setVisible(true);
        resetFade();
        return session;
    }

    public void stopDialog() {
        clearCommands();
        releaseMarker();
        if (session != null) {
            session.delete();
            session = null;
            layoutDialog();
        }
        clearSprites();
    }

    public boolean isDialogOpen() {
        return (session != null);
    }

    public void setVariable(TextBuffer key, TextBuffer value) {
        if (session == null) {
            return;
        }
        session.setVariable(key, value);
    }

    public TextBuffer getVariable(TextBuffer key) {
        if (session == null) {
            return null;
        }
        return session.getVariable(key);
    }

    public void removeVariable(TextBuffer key) {
        if (session != null) {
            session.removeVariable(key);
        }
    }

    public void runCommand(TextBuffer command) {
        if (session == null) {
            return;
        }
        session.jumpTo(command);
    }

    public void closeDialog() {
        advanceDialog(0);
    }

    private void advanceDialog(int delta) {
        if (session != null) {
            session.step(delta);
            TextBuffer closeValue = getVariable(Names.VARIABLE__BUTTON__CLOSE_DEFAULT);
            if (closeValue != null
                    && closeValue.equals(Names.VARIABLE__BUTTON__TRUE)) {
                deactivate();
                stopDialog();
            }
            updateBlink(delta);
            animateLines(delta);
        }
        endPendingCommand(delta);
    }

    private void moveBy(int dx, int dy) {
        layoutSprites();
        if (messageView != null) {
            messageView.move(ownerScene, dx, dy);
        }
        if (markerSprite != null) {
            markerSprite.setSize(markerSprite.getWidth() + dx, markerSprite
                    .getHeight() + dy);
        }
        Poolable iterator = commandLines.iterator();
        while (iterator.isInUse()) {
            TextBuffer key = (TextBuffer) iterator.getValue();
            CommandLineElement line = (CommandLineElement) commandLines.get(key);
            if (line.handle != null) {
                line.handle.move(ownerScene, dx, dy);
            }
            if (line.sprite != null) {
                line.sprite.setSize(line.sprite.getWidth() + dx, line.sprite
                        .getHeight() + dy);
            }
            if (line.buttonBody != null) {
                line.buttonBody.setSize(line.buttonBody.getWidth() + dx, line.buttonBody
                        .getHeight() + dy);
            }
            if (line.buttonEnd != null) {
                line.buttonEnd.setSize(line.buttonEnd.getWidth() + dx, line.buttonEnd
                        .getHeight() + dy);
            }
            if (line.buttonRight != null) {
                line.buttonRight.setSize(line.buttonRight.getWidth() + dx, line.buttonRight
                        .getHeight() + dy);
            }
            if (line.buttonBottom != null) {
                line.buttonBottom.setSize(line.buttonBottom.getWidth() + dx, line.buttonBottom
                        .getHeight() + dy);
            }
        }
        iterator.delete();
    }

    void layoutDialog() {
        boolean hasSession = false;
        if (active && session != null) {
            hasSession = session.isVisible();
        }
        if (hasSession) {
            setState(session.getLayer());
        }
        if (baseRender != null) {
            baseRender.setEnabled(active);
        }
        if (leftEdge != null) {
            leftEdge.setEnabled(active);
        }
        if (rightEdge != null) {
            rightEdge.setEnabled(active);
        }
        if (topEdge != null) {
            topEdge.setEnabled(active);
        }
        if (bottomEdge != null) {
            bottomEdge.setEnabled(active);
        }
        if (leftArrow != null) {
            leftArrow.setEnabled(active);
        }
        if (rightArrow != null) {
            rightArrow.setEnabled(active);
        }
        if (upArrow != null) {
            upArrow.setEnabled(active);
        }
        if (downArrow != null) {
            downArrow.setEnabled(active);
        }
        LayerRenderer page = getDefaultPage();
        if (hasSession) {
            page = pageFor(session.getFontIndex());
        }
        TextBuffer text = null;
        if (hasSession) {
            text = session.getBackground();
            TextBuffer font = session.getFont();
            if (font == null) {
                showDefaultPage(page);
            } else {
                showPage(page, font);
            }
        }
        ParticleSystem particles = (ParticleSystem) getHandle();
        int x = boundsX + getOffsetX();
        int y = boundsY + getOffsetY();
        int width = boundsWidth;
        int height = boundsHeight;
        if (session != null) {
            int fontWidth = session.getClipWidth();
            if (fontWidth > 0) {
                x += (width - fontWidth) / 2;
                width = fontWidth;
            }
            int fontHeight = session.getClipHeight();
            if (fontHeight > 0) {
                y += (height - fontHeight) / 2;
                height = fontHeight;
            }
        }
        if (messageView != null) {
            messageView.release(ownerScene);
            messageView = null;
        }
        if (text != null) {
            if (messageView == null) {
                messageView = page.createSnapshot(ownerScene);
            }
            messageView.setPosition(ownerScene, x, y);
            messageView.setClip(ownerScene, x, y, width, height);
            messageView.setText(ownerScene, text);
            messageView.show(ownerScene);
            messageView.setSelected(ownerScene, true);
        }
        releaseMarker();
        if (hasSession) {
            TextBuffer marker = session.getSprite();
            if (marker != null && particles.curveTrack != null) {
                TaskRequest request = (TaskRequest) particles.curveTrack.lookup(marker);
                if (request != null) {
                    markerSprite = ownerScene.resolveOverlay(request);
                    if (markerSprite != null) {
                        markerSprite.setSize(x
                                + markerSprite.getWidth(), y
                                + markerSprite.getHeight());
                        markerSprite.setEnabled(true);
                    }
                }
            }
        }
        clearCommands();
        if (hasSession) {
            cursorVisible = true;
            blinkTimer = 0;
            cursorPosition = -1;
            Poolable lines = session.getSprites();
            while (lines.isInUse()) {
                PooledHashMap entry = (PooledHashMap) lines.getValue();
                TextBuffer nameKey = (TextBuffer) entry.get(Names.COMMAND__LINE__NAME);
                if (nameKey == null) {
                    continue;
                }
                CommandLineElement line = CommandLineElement
                        .obtain(ownerScene);
                commandLines.remove(nameKey.duplicate(), line);
                line.name = nameKey.duplicate();
                line
                        .load(
                                (TextBuffer) entry
                                        .get(Names.COMMAND__LINE__TYPE),
                                entry);
                line.text = (TextBuffer) entry.get(Names.COMMAND__LINE__TEXT);
                if (line.text == null) {
                    TextBuffer textVariable = (TextBuffer) entry.get(Names.COMMAND__LINE__TEXT_VARIABLE);
                    if (textVariable != null) {
                        line.text = getVariable(textVariable);
                    }
                }
                if (line.text != null) {
                    line.text = line.text.duplicate();
                }
                line.normalText = (TextBuffer) entry
                        .get(Names.COMMAND__LINE__NORMAL_TEXT);
                if (line.normalText != null) {
                    line.normalText = line.normalText.duplicate();
                }
                line.activeText = (TextBuffer) entry
                        .get(Names.COMMAND__LINE__ACTIVE_TEXT);
                if (line.activeText != null) {
                    line.activeText = line.activeText.duplicate();
                }
                line.x = -1;
                TextBuffer xText = (TextBuffer) entry.get(Names.COMMAND__LINE__X);
                if (xText != null) {
                    line.x = Errors.parseInt(xText);
                }
                if (line.x >= 0) {
                    line.x += x;
                }
                line.y = -1;
                TextBuffer yText = (TextBuffer) entry.get(Names.COMMAND__LINE__Y);
                if (yText != null) {
                    line.y = Errors.parseInt(yText);
                }
                if (line.y >= 0) {
                    line.y += y;
                }
                line.clipX = x;
                line.clipY = y;
                line.clipWidth = width;
                line.clipHeight = height;
                TextBuffer bodyFlag = (TextBuffer) entry.get(Names.COMMAND__LINE__IS_BUTTON_BODY);
                boolean bodyEnabled = true;
                if (bodyFlag != null) {
                    bodyEnabled = Errors.parseBoolean(bodyFlag,
                            true);
                }
                TextBuffer buttonSize = (TextBuffer) entry.get(Names.COMMAND__LINE__BUTTON_SIZE);
layoutBody: 
                {
                    if (buttonSize == null) {
                        break layoutBody;
                    }
                    int sizeValue = Errors.parseInt(buttonSize,
                            0);
                    if (sizeValue <= 0) {
                        break layoutBody;
                    }
                    int offsetXValue;
                    int offsetYValue;
                    if (line.kind == 7) {
                        if (particles.wideBody == null) {
                            break layoutBody;
                        }
                        line.buttonBody = ownerScene.resolveOverlay(particles.wideBody);
                        if (line.buttonBody == null) {
                            throw new RuntimeException(new StringBuffer()
                                    .append(decode(""))
                                    .append(particles.wideBody).append("")
                                    .toString());
                        }
                        if (particles.wideFrame != null) {
                            line.buttonEnd = ownerScene.resolveOverlay(particles.wideFrame);
                            if (line.buttonEnd == null) {
                                throw new RuntimeException(new StringBuffer()
                                        .append(decode(""))
                                        .append(particles.wideFrame).append("")
                                        .toString());
                            }
                        }
                        offsetXValue = particles.offsetX;
                        offsetYValue = particles.offsetY;
                    } else {
                        if (particles.buttonBody == null) {
                            break layoutBody;
                        }
                        line.buttonBody = ownerScene.resolveOverlay(particles.buttonBody);
                        if (line.buttonBody == null) {
                            throw new RuntimeException(new StringBuffer()
                                    .append(decode(""))
                                    .append(particles.buttonBody).append("")
                                    .toString());
                        }
                        if (particles.buttonEnd != null) {
                            line.buttonEnd = ownerScene.resolveOverlay(particles.buttonEnd);
                            if (line.buttonEnd == null) {
                                throw new RuntimeException(new StringBuffer()
                                        .append(decode(""))
                                        .append(particles.buttonEnd).append("")
                                        .toString());
                            }
                        }
                        if (particles.buttonRight != null) {
                            line.buttonRight = ownerScene.resolveOverlay(particles.buttonRight);
                            if (line.buttonRight == null) {
                                throw new RuntimeException(new StringBuffer()
                                        .append(decode(""))
                                        .append(particles.buttonRight).append("")
                                        .toString());
                            }
                        }
                        if (particles.buttonBottom != null) {
                            line.buttonBottom = ownerScene.resolveOverlay(particles.buttonBottom);
                            if (line.buttonBottom == null) {
                                throw new RuntimeException(new StringBuffer()
                                        .append(decode(""))
                                        .append(particles.buttonBottom).append("")
                                        .toString());
                            }
                        }
                        offsetXValue = particles.buttonOffsetX;
                        offsetYValue = particles.buttonOffsetY;
                    }
                    int bodyWidth = line.buttonBody.getX();
                    if (sizeValue < bodyWidth) {
                        bodyWidth = sizeValue;
                    } else if (!bodyEnabled) {
                        bodyWidth = sizeValue;
                    }
                    int bodyHeight = line.buttonBody.getY();
                    line.clipX = line.x;
                    if (line.clipX < 0) {
                        line.clipX = (x + width / 2);
                    }
                    line.clipY = line.y;
                    if (line.clipY < 0) {
                        line.clipY = (y + height / 2);
                    }
                    line.clipWidth = bodyWidth;
                    line.clipHeight = bodyHeight;
                    if (line.buttonEnd != null) {
                        line.clipWidth += line.buttonEnd.getX();
                    }
                    line.clipX -= line.clipWidth / 2;
                    line.clipY -= line.clipHeight / 2;
                    line.x = line.clipX;
                    line.y = line.clipY;
                    int bodyLeft = line.clipX + offsetXValue;
                    int bodyTop = line.clipY + offsetYValue;
                    line.buttonBody.setBounds(0, 0, bodyWidth,
                            bodyHeight);
                    line.buttonBody.setPosition(bodyWidth,
                            bodyHeight);
                    line.buttonBody.setSize(bodyLeft, bodyTop);
                    line.buttonBody.setEnabled(bodyEnabled);
                    int afterBodyX = (bodyLeft + bodyWidth);
                    int afterBodyY = (bodyTop + bodyHeight);
                    int afterFrameX = afterBodyX;
                    int afterFrameY = afterBodyY;
                    if (line.buttonEnd != null) {
                        afterFrameX += line.buttonEnd.getX();
                        line.buttonEnd.setSize(afterBodyX, bodyTop);
                        line.buttonEnd.setEnabled(bodyEnabled);
                    }
                    if (line.buttonRight != null) {
                        line.buttonRight.setSize(afterFrameX,
                                bodyTop);
                        line.buttonRight.setScale(-1.0f, 1.0f);
                        line.buttonRight.setEnabled(bodyEnabled);
                    }
                    if (line.buttonBottom != null) {
                        line.buttonBottom
                                .setBounds(
                                        0,
                                        0,
                                        afterFrameX
                                                - bodyLeft,
                                        line.buttonBottom.getY());
                        line.buttonBottom.setPosition(
                                afterFrameX - bodyLeft,
                                        line.buttonBottom.getY());
                        line.buttonBottom.setSize(bodyLeft,
                                afterFrameY);
                        line.buttonBottom.setScale(-1.0f,
                                        1.0f);
                        line.buttonBottom.setEnabled(bodyEnabled);
                    }
                    int iconLeft = 0;
                    int iconRight = 0;
                    if (line.kind == 4) {
                        if (particles.checkboxIcon != null) {
                            line.leftIcon = ownerScene
                                    .resolveOverlay(particles.checkboxIcon);
                            line.leftIcon.setSize(bodyLeft
                                    + particles.checkboxIconX, bodyTop
                                    + particles.checkboxIconY);
                            line.leftIcon.setEnabled(true);
                            iconLeft = (line.leftIcon
                                    .getX() + particles.checkboxIconX);
                            if (line.buttonEnd != null) {
                                iconLeft -= line.buttonEnd
                                        .getX();
                            }
                        }
                    } else if (line.kind == 5) {
                        if (particles.radioIcon != null) {
                            line.leftIcon = ownerScene
                                    .resolveOverlay(particles.radioIcon);
                            line.leftIcon.setSize(bodyLeft
                                    + particles.radioIconX, bodyTop
                                    + particles.radioIconY);
                            line.leftIcon.setEnabled(true);
                            iconLeft = (line.leftIcon
                                    .getX() + particles.radioIconX);
                            if (line.buttonEnd != null) {
                                iconLeft -= line.buttonEnd
                                        .getX();
                            }
                        }
                    } else if (line.kind == 6) {
                        if (particles.pageLeftIcon != null) {
                            line.leftIcon = ownerScene
                                    .resolveOverlay(particles.pageLeftIcon);
                            line.leftIcon.setSize(bodyLeft
                                    + particles.pageIconX, bodyTop
                                    + particles.pageIconY);
                            line.leftIcon.setEnabled(true);
                            iconLeft = (line.leftIcon
                                    .getX() + particles.pageIconX);
                            if (line.buttonEnd != null) {
                                iconLeft -= line.buttonEnd
                                        .getX();
                            }
                        }
                        if (particles.pageRightIcon != null) {
                            line.rightIcon = ownerScene
                                    .resolveOverlay(particles.pageRightIcon);
                            line.rightIcon.setSize(bodyLeft
                                    + bodyWidth - 1
                                    + (line.buttonEnd != null ? line.buttonEnd.getX() : 0)
                                    - particles.pageIconX
                                    - line.rightIcon.getX(),
                                    bodyTop
                                            + particles.pageIconY);
                            line.rightIcon.setEnabled(true);
                            iconRight = line.rightIcon
                                    .getX() + particles.pageIconX;
                            if (line.buttonEnd != null) {
                                iconRight -= line.buttonEnd
                                        .getX();
                            }
                        }
                    }
                    line.x += iconLeft;
                    line.clipX += iconLeft;
                    line.clipWidth -= iconLeft + iconRight;
                }
                line.priority = -1;
                TextBuffer priorityText = (TextBuffer) entry.get(Names.COMMAND__LINE__PRIORITY);
                if (priorityText != null) {
                    line.priority = Errors.parseInt(priorityText,
                            -1);
                }
                TextBuffer spriteKey = (TextBuffer) entry.get(Names.COMMAND__LINE__SPRITE);
                if (spriteKey != null && particles.curveTrack != null) {
                    if (((TaskRequest) particles.curveTrack.lookup(spriteKey)) == null) {
                        TextBuffer replaced = session
                                .getVariable(spriteKey);
                        if (replaced != null) {
                            line.spriteVariable = spriteKey.duplicate();
                            spriteKey = replaced;
                            TaskRequest resolved = (TaskRequest) particles.curveTrack
                                    .lookup(spriteKey);
                        }
                    }
                    line.spriteX = line.x;
                    line.spriteY = line.y;
                    line.spriteName = spriteKey.duplicate();
                    line.animation = (TextBuffer) entry.get(Names.COMMAND__LINE__SPRITE_ANIM);
                    if (line.animation != null) {
                        line.animation = line.animation.duplicate();
                    }
                    line.animationPos = 0;
                    line.animationTime = 0;
                    line.stepsDone = 0;
                    line.loopsLeft = 0;
                    layoutLineSprite(line);
                }
                if (line.x < 0) {
                    line.x = x;
                }
                if (line.y < 0) {
                    line.y = y;
                }
                TextBuffer fontName = (TextBuffer) entry.get(Names.COMMAND__LINE__FONT);
                int fontIndex;
                if (fontName != null) {
                    fontIndex = Errors.parseInt(fontName);
                } else {
                    fontIndex = session.getFontIndex();
                }
                LayerRenderer labelPage = pageFor(fontIndex);
                int clipOffset = Errors.parseInt((TextBuffer) entry.get(Names.COMMAND__LINE__CLIP_OFFSET),
                        0);
                line.handle = labelPage.createSnapshot(ownerScene);
                line.handle.setPosition(ownerScene, line.x
                        + clipOffset, line.y);
                line.handle.setClip(ownerScene, line.clipX
                        + clipOffset, line.clipY, line.clipWidth
                        - clipOffset * 2, line.clipHeight);
                line.handle.show(ownerScene);
                if (!((TextBuffer) entry.get(Names.COMMAND__LINE__TYPE))
                        .equals(Names.COMMAND__LINE__TYPE__INPUT)) {
                    line.handle.setSelected(ownerScene, true);
                }
                if (line.priority >= 0) {
                    line.handle.setLayer(ownerScene, line.priority);
                }
                line.valid = false;
                line.hovered = false;
                TextBuffer inputVariable = (TextBuffer) entry.get(Names.COMMAND__LINE__TYPE__INPUT__VARIABLE);
                if (inputVariable != null) {
                    line.inputValue = getVariable(inputVariable);
                    if (line.inputValue != null) {
                        line.inputValue = line.inputValue.duplicate();
                    }
                }
                if (line.inputValue == null) {
                    line.inputValue = TextBuffer.obtain();
                }
            }
            lines.delete();
            lines = null;
            refreshCommands();
        }
    }

    private void clearCommands() {
        commandLines.deleteAllValues();
    }

    private void refreshCommands() {
        if (active && session != null) {
            Poolable cmds = commandLines.iterator();
            while (cmds.isInUse()) {
                TextBuffer key = (TextBuffer) cmds.getValue();
                CommandLineElement line = (CommandLineElement) commandLines.get(key);
                boolean hovered = false;
                if (line.handle != null && line.handle.getText() != null) {
                    Bounds bounds = line.handle.getTextBounds();
                    if (bounds.isSet()) {
                        hovered = mouseX >= bounds.getX()
                                && mouseY >= bounds.getY()
                                && mouseX < bounds.getX()
                                        + bounds.getWidth()
                                && mouseY < bounds.getY()
                                        + bounds.getHeight();
                    }
                }
                if (line.sprite != null) {
                    hovered |= line.sprite.isEnabled()
                            && mouseX >= line.sprite
                                    .getWidth()
                            && mouseY >= line.sprite
                                    .getHeight()
                            && mouseX < line.sprite.getWidth()
                                    + line.sprite
                                            .getX()
                            && mouseY < line.sprite.getHeight()
                                    + line.sprite
                                            .getY();
                }
                if (line.buttonBody != null) {
                    hovered |= line.buttonBody.isEnabled()
                            && mouseX >= line.buttonBody
                                    .getWidth()
                            && mouseY >= line.buttonBody
                                    .getHeight()
                            && mouseX < line.buttonBody.getWidth()
                                    + line.buttonBody
                                            .getX()
                            && mouseY < line.buttonBody.getHeight()
                                    + line.buttonBody
                                            .getY();
                }
                if (line.buttonEnd != null) {
                    hovered |= line.buttonEnd.isEnabled()
                            && mouseX >= line.buttonEnd
                                    .getWidth()
                            && mouseY >= line.buttonEnd
                                    .getHeight()
                            && mouseX < line.buttonEnd.getWidth()
                                    + line.buttonEnd
                                            .getX()
                            && mouseY < line.buttonEnd.getHeight()
                                    + line.buttonEnd
                                            .getY();
                }
                if (line.leftIcon != null) {
                    hovered |= line.leftIcon.isEnabled()
                            && mouseX >= line.leftIcon
                                    .getWidth()
                            && mouseY >= line.leftIcon
                                    .getHeight()
                            && mouseX < line.leftIcon.getWidth()
                                    + line.leftIcon
                                            .getX()
                            && mouseY < line.leftIcon.getHeight()
                                    + line.leftIcon
                                            .getY();
                }
                if (line.rightIcon != null) {
                    hovered |= line.rightIcon.isEnabled()
                            && mouseX >= line.rightIcon
                                    .getWidth()
                            && mouseY >= line.rightIcon
                                    .getHeight()
                            && mouseX < line.rightIcon.getWidth()
                                    + line.rightIcon
                                            .getX()
                            && mouseY < line.rightIcon.getHeight()
                                    + line.rightIcon
                                            .getY();
                }
                int selectedFlag = 0;
                if (line.kind == 5) {
                    TextBuffer selected = session.getVariable(line.radioVariable);
                    if (selected != null
                            && selected.equals(line.name)) {
                        selectedFlag = 1;
                    }
                } else if (line.kind == 7) {
                    if (line.isFocus) {
                        hovered = true;
                    }
                }
                if (selectedFlag != 0) {
                    hovered = true;
                }
                if (line.hovered != hovered) {
                    line.hovered = hovered;
                    line.valid = false;
                }
                if (!line.valid) {
                    line.valid = true;
                    if (line.kind == 5) {
                        TextBuffer selected = session.getVariable(line.radioVariable);
                        if (selected != null
                                && selected.equals(line.name)) {
                            selectedFlag = 1;
                        }
                    }
                    PooledStringBuilder builder = PooledStringBuilder
                            .obtain();
                    int bodyFlags = 0;
                    int iconFlags = 0;
                    if (line.hovered) {
                        if (line.activeText != null) {
                            builder.append(line.activeText);
                        }
                    } else if (line.normalText != null) {
                        builder.append(line.normalText);
                    }
                    if (line.text != null) {
                        builder.append(line.text);
                    }
                    if (line.kind != 0) {
                        if (line.kind == 2) {
                            if (line.variable != null) {
                                TextBuffer value = session
                                        .getVariable(line.variable);
                                if (value != null) {
                                    builder.append(value);
                                }
                            }
                        } else if (line.kind == 4) {
                            bodyFlags = 1;
                            boolean checked = false;
                            if (line.checkVariable != null) {
                                TextBuffer value = session
                                        .getVariable(line.checkVariable);
                                if (value != null && value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                                    checked = true;
                                }
                            }
                            if (checked) {
                                if (line.trueValue != null) {
                                    builder.append(line.trueValue);
                                }
                                iconFlags = 1;
                            } else if (line.falseValue != null) {
                                builder.append(line.falseValue);
                            }
                        } else if (line.kind == 5) {
                            bodyFlags = 1;
                            if (selectedFlag != 0) {
                                iconFlags = 1;
                            }
                        } else if (line.kind == 6) {
                            bodyFlags = 1;
                            if (line.valuePrefix != null) {
                                builder.append(line.valuePrefix);
                            }
                            TextBuffer value = session
                                    .getVariable(line.valueVariable);
                            if (value == null) {
                                builder.append("");
                            } else {
                                builder.append(value);
                            }
                            if (line.valueSuffix != null) {
                                builder.append(line.valueSuffix);
                            }
                        } else if (line.kind == 7) {
                            TextBuffer value = null;
                            // shorten the input until it fits the label
                            while (true) {
                                value = line.inputValue;
                                if (line.handle != null) {
                                    PooledStringBuilder trial = PooledStringBuilder
                                            .obtain();
                                    trial.append(value);
                                    trial.append("");
                                    TextBuffer trialText = trial
                                            .snapshot();
                                    PooledStringBuilder measure = PooledStringBuilder
                                            .obtain();
                                    int lineCount = line.handle
                                            .measureWidth(
                                                    trialText,
                                                    measure);
                                    int overflow = trialText
                                            .getLength()
                                            - measure.size();
                                    trialText.delete();
                                    if (overflow > 0
                                            || (line.maxLines >= 0 && line.maxLines < lineCount)) {
                                        int cut = measure.size()
                                                - 1;
                                        if (line.maxLines >= 0
                                                && line.maxLines < lineCount) {
                                            --cut;
                                        }
                                        if (cut < 0) {
                                            break;
                                        }
                                        measure.setLength(cut);
                                        if (line.inputValue != null) {
                                            line.inputValue.delete();
                                        }
                                        line.inputValue = measure
                                                .snapshot();
                                        continue;
                                    }
                                    measure.delete();
                                }
                                break;
                            }
                            int textLength = value.getLength();
                            int cursorAt;
                            if (line.isFocus) {
                                if (cursorPosition < 0
                                        || cursorPosition > textLength) {
                                    cursorPosition = textLength;
                                }
                                cursorAt = cursorPosition;
                            } else {
                                cursorAt = textLength;
                            }
                            TextBuffer before = null;
                            if (cursorAt > 0) {
                                before = value.substring(
                                        0,
                                        cursorAt);
                            }
                            TextBuffer after = null;
                            if (cursorAt < textLength) {
                                after = value
                                        .substring(cursorAt);
                            }
                            if (before != null) {
                                builder.append(before);
                                before.delete();
                            }
                            if (line.isFocus
                                    && cursorVisible) {
                                builder
                                        .append(Names.COMMAND__LINE__TYPE__INPUT__CURSOR_ON);
                            } else {
                                builder
                                        .append(Names.COMMAND__LINE__TYPE__INPUT__CURSOR_OFF);
                            }
                            if (after != null) {
                                builder.append(after);
                                after.delete();
                            }
                            if (line.inputVariable != null) {
                                setVariable(line.inputVariable, value);
                            }
                        }
                    }
                    TextBuffer built = builder.snapshot();
                    if (line.handle != null) {
                        line.handle.setText(ownerScene, built);
                    }
                    built.delete();
                    layoutLineSprite(line);
                    if (line.sprite != null && line.animation == null) {
                        int flags = 0;
                        int frames = line.sprite.getFrameCount();
                        if (frames > 0) {
                            if (frames >= 2
                                    && line.hovered) {
                                flags |= 1;
                            }
                            if (frames >= 4
                                    && bodyFlags != 0) {
                                flags |= 2;
                            }
                            line.sprite.setFrame(flags);
                        }
                    }
                    if (line.buttonBody != null) {
                        int flags = 0;
                        int frames = line.buttonBody.getFrameCount();
                        if (frames > 0) {
                            if (frames >= 2
                                    && line.hovered) {
                                flags |= 1;
                            }
                            if (frames >= 4
                                    && bodyFlags != 0) {
                                flags |= 2;
                            }
                            line.buttonBody.setFrame(flags);
                        }
                    }
                    if (line.buttonEnd != null) {
                        int flags = 0;
                        int frames = line.buttonEnd.getFrameCount();
                        if (frames > 0) {
                            if (frames >= 2
                                    && line.hovered) {
                                flags |= 1;
                            }
                            if (frames >= 4
                                    && bodyFlags != 0) {
                                flags |= 2;
                            }
                            line.buttonEnd.setFrame(flags);
                        }
                    }
                    if (line.leftIcon != null) {
                        int flags = 0;
                        int frames = line.leftIcon.getFrameCount();
                        if (frames > 0) {
                            if (frames >= 2
                                    && line.hovered) {
                                flags |= 1;
                            }
                            if (frames >= 4
                                    && iconFlags != 0) {
                                flags |= 2;
                            }
                            line.leftIcon.setFrame(flags);
                        }
                    }
                    if (line.rightIcon != null) {
                        int flags = 0;
                        int frames = line.rightIcon.getFrameCount();
                        if (frames > 0) {
                            if (frames >= 2
                                    && line.hovered) {
                                flags |= 1;
                            }
                            if (frames >= 4
                                    && iconFlags != 0) {
                                flags |= 2;
                            }
                            line.rightIcon.setFrame(flags);
                        }
                    }
                }
            }
            cmds.delete();
            cmds = null;
        }
    }

    private boolean handleClickInternal() {
        boolean handled = false;
        // a click into the top left corner opens the built-in script
        if (active && mouseX < 10 && mouseY < 50) {
            submit();
            handled = true;
        }
        if (active && session != null) {
            int changed = 0;
            int focusTaken = 0;
            int commandRun = 0;
            ParticleSystem particles = (ParticleSystem) getHandle();
            int left = boundsX;
            int top = boundsY;
            int width = boundsWidth;
            int height = boundsHeight;
            Poolable cmds = commandLines.iterator();
            while (cmds.isInUse()) {
                TextBuffer key = (TextBuffer) cmds.getValue();
                CommandLineElement line = (CommandLineElement) commandLines.get(key);
                if (line.name == null || line.kind == 0) {
                    continue;
                }
                Bounds area = Bounds.obtain();
                if (line.handle != null) {
                    if (line.kind == 7) {
                        area.set(left, line.handle.getTop(), width, line.handle.getParent().getWidth());
                    }
                    if (line.handle.getText() != null) {
                        Bounds textBounds = line.handle.getTextBounds();
                        if (textBounds.isSet()) {
                            if (area.isSet()) {
                                area.union(textBounds);
                            } else {
                                area.copyFrom(textBounds);
                            }
                        }
                    }
                }
                if (line.sprite != null && line.sprite.isEnabled()) {
                    Bounds part = Bounds.obtain();
                    part.set(line.sprite.getWidth(), line.sprite.getHeight(), line.sprite.getX(), line.sprite.getY());
                    if (area.isSet()) {
                        area.union(part);
                    } else {
                        area.copyFrom(part);
                    }
                    part.delete();
                }
                if (line.buttonBody != null && line.buttonBody.isEnabled()) {
                    Bounds part = Bounds.obtain();
                    part.set(line.buttonBody.getWidth(), line.buttonBody.getHeight(), line.buttonBody.getX(),
                            line.buttonBody.getY());
                    if (area.isSet()) {
                        area.union(part);
                    } else {
                        area.copyFrom(part);
                    }
                    part.delete();
                }
                if (line.buttonEnd != null && line.buttonEnd.isEnabled()) {
                    Bounds part = Bounds.obtain();
                    part.set(line.buttonEnd.getWidth(), line.buttonEnd.getHeight(), line.buttonEnd.getX(),
                            line.buttonEnd.getY());
                    if (area.isSet()) {
                        area.union(part);
                    } else {
                        area.copyFrom(part);
                    }
                    part.delete();
                }
                if (line.leftIcon != null && line.leftIcon.isEnabled()) {
                    Bounds part = Bounds.obtain();
                    part.set(line.leftIcon.getWidth(), line.leftIcon.getHeight(), line.leftIcon.getX(),
                            line.leftIcon.getY());
                    if (area.isSet()) {
                        area.union(part);
                    } else {
                        area.copyFrom(part);
                    }
                    part.delete();
                }
                if (line.rightIcon != null && line.rightIcon.isEnabled()) {
                    Bounds part = Bounds.obtain();
                    part.set(line.rightIcon.getWidth(), line.rightIcon.getHeight(), line.rightIcon.getX(),
                            line.rightIcon.getY());
                    if (area.isSet()) {
                        area.union(part);
                    } else {
                        area.copyFrom(part);
                    }
                    part.delete();
                }
                int hit = 0;
                if (area.isSet()) {
                    hit = mouseX >= area.getX() && mouseY >= area.getY() && mouseX < area.getX() + area.getWidth()
                            && mouseY < area.getY() + area.getHeight() ? 1 : 0;
                }
                area.delete();
                int lineChanged = 0;
                if (hit != 0) {
                    handled = true;
                    if (line.kind == 4) {
                        if (line.checkVariable != null) {
                            TextBuffer value = session.getVariable(line.checkVariable);
                            if (value != null) {
                                getController().playSound(particles.clickSound);
                                if (value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                                    session.setVariable(line.checkVariable, Names.VARIABLE__BUTTON__FALSE);
                                    lineChanged = 1;
                                } else if (value.equals(Names.VARIABLE__BUTTON__FALSE)) {
                                    session.setVariable(line.checkVariable, Names.VARIABLE__BUTTON__TRUE);
                                    lineChanged = 1;
                                }
                            }
                        }
                    } else if (line.kind == 3) {
                        if (line.selectVariable != null && line.selectValue != null) {
                            if (session.hasVariable(line.selectVariable)) {
                                getController().playSound(particles.clickSound);
                                session.jumpTo(line.selectVariable);
                                commandRun = 1;
                                break;
                            }
                            TextBuffer value = session.getVariable(line.selectVariable);
                            if (!line.selectValue.equals(value)) {
                                getController().playSound(particles.clickSound);
                                session.setVariable(line.selectVariable, line.selectValue);
                                lineChanged = 1;
                            }
                        }
                    } else if (line.kind == 5) {
                        if (line.radioVariable != null && line.name != null) {
                            TextBuffer value = session.getVariable(line.radioVariable);
                            if (!line.name.equals(value)) {
                                getController().playSound(particles.clickSound);
                                session.setVariable(line.radioVariable, line.name);
                                lineChanged = 1;
                            }
                        }
                    } else if (line.kind == 6) {
                        if (line.valueVariable != null) {
                            int current = Errors.parseInt(session.getVariable(line.valueVariable), 0);
                            int next;
                            // the left half of the button decreases, the right half increases
                            if (mouseX < area.getX() + area.getWidth() / 2) {
                                next = current - line.valueChange;
                            } else {
                                next = current + line.valueChange;
                            }
                            if (next < line.valueMin) {
                                next = line.valueMin;
                            } else if (next > line.valueMax) {
                                next = line.valueMax;
                            }
                            TextBuffer value = TextBuffer.fromInt(next);
                            session.setVariable(line.valueVariable, value);
                            value.delete();
                            getController().playSound(particles.clickSound);
                            lineChanged = 1;
                        }
                    } else if (line.kind == 7 && !line.isFocus) {
                        getController().playSound(particles.clickSound);
                        line.isFocus = true;
                        lineChanged = 1;
                        focusTaken = 1;
                        cursorVisible = true;
                        blinkTimer = 0;
                        cursorPosition = -1;
                    }
                }
                if (lineChanged != 0) {
                    changed = 1;
                    line.valid = false;
                }
            }
            cmds.delete();
            if (commandRun != 0) {
                return handled;
            }
            if (focusTaken != 0) {
                // drop the focus from every other input field
                Poolable others = commandLines.iterator();
                while (others.isInUse()) {
                    TextBuffer key = (TextBuffer) others.getValue();
                    CommandLineElement line = (CommandLineElement) commandLines.get(key);
                    if (line.name == null || line.kind == 0 || line.kind != 7 || !line.isFocus || !line.valid) {
                        continue;
                    }
                    line.isFocus = false;
                    line.valid = false;
                }
                others.delete();
            }
            if (changed != 0) {
                refreshCommands();
            }
            return handled;
        }
        return handled;
    }

    private boolean isInsideBounds(int x, int y) {
        if (active && session != null) {
            int left = boundsX;
            int top = boundsY;
            int width = boundsWidth;
            int height = boundsHeight;
            return x >= left && x < left + width && y >= top && y < top + height;
        }
        return false;
    }

    private void releaseMarker() {
        if (markerSprite != null) {
            ownerScene.releaseOverlay(markerSprite);
            markerSprite = null;
        }
    }

    private void setMousePosition(int x, int y) {
        if (mouseX == x && mouseY == y) {
            return;
        }
        mouseX = x;
        mouseY = y;
        positionChanged = true;
    }

    private void flushMouseMove() {
        if (positionChanged) {
            positionChanged = false;
            refreshCommands();
        }
    }

    private void deactivateOverlay() {
        if (messageView != null) {
            messageView.refreshOverlay(ownerScene);
        }
        if (commandLines != null) {
            Poolable cmds = commandLines.iterator();
            while (cmds.isInUse()) {
                TextBuffer key = (TextBuffer) cmds.getValue();
                CommandLineElement line = (CommandLineElement) commandLines.get(key);
                if (line.handle != null && line.handle.getText() != null) {
                    line.handle.refreshOverlay(ownerScene);
                }
            }
            cmds.delete();
            return;
        }
    }

    private void layoutLineSprite(CommandLineElement line) {
        ParticleSystem particles = (ParticleSystem) getHandle();
        if (particles.curveTrack == null) {
            return;
        }
        int reset = 0;
        if (line.sprite == null) {
            reset = 1;
        }
        if (line.spriteVariable != null) {
            TextBuffer bound = session.getVariable(
                            line.spriteVariable);
            if (bound == null) {
                if (line.spriteName != null) {
                    line.spriteName.delete();
                    line.spriteName = null;
                    reset = 1;
                }
            } else if (!bound.equals(line.spriteName)) {
                if (line.spriteName != null) {
                    line.spriteName.delete();
                }
                line.spriteName = bound.duplicate();
                reset = 1;
            }
        }
        if (reset == 0) {
            return;
        }
        if (line.sprite != null) {
            ownerScene.releaseOverlay(line.sprite);
            line.sprite = null;
        }
        if (line.spriteName != null) {
            TaskRequest request = (TaskRequest) particles.curveTrack.lookup(line.spriteName);
            if (request != null) {
                line.sprite = ownerScene.resolveOverlay(request);
                if (line.sprite != null) {
                    int baseLeft = boundsX;
                    int baseTop = boundsY;
                    int baseW = boundsWidth;
                    int baseH = boundsHeight;
                    int spriteX;
                    if (line.spriteX < 0) {
                        spriteX = baseLeft + baseW / 2 - line.sprite.getX() / 2;
                    } else {
                        spriteX = line.spriteX;
                    }
                    int spriteY;
                    if (line.spriteY < 0) {
                        spriteY = baseTop + baseH / 2 - line.sprite.getY() / 2;
                    } else {
                        spriteY = line.spriteY;
                    }
                    line.sprite.setSize(spriteX, spriteY);
                    line.sprite.setEnabled(true);
                    if (line.priority >= 0) {
                        line.sprite.setZOrder(line.priority);
                    }
                    animateLine(line, 0);
                }
            }
        }
    }

    // Runs the sprite animation script: "step:delay" entries separated by commas,
    // "!r<n>[...]" and "!l<n>[...]" nested blocks and "!v" visibility toggles.
    private void animateLine(CommandLineElement line, int deltaTime) {
        if (line.sprite == null) {
            return;
        }
        if (line.animation == null) {
            return;
        }
        if (line.animation.getLength() == 0) {
            return;
        }
        int frameCount = line.sprite.getFrameCount();
        if (frameCount <= 0) {
            return;
        }
        int frameIndex = line.sprite.getFrame();
        boolean enabled = line.sprite.isEnabled();
        while (true) {
            if (line.animationPos >= line.animation.getLength()) {
                if (line.loopsLeft > 0) {
                    line.loopsLeft--;
                }
                if (line.outerAnimation != null
                        && line.loopsLeft <= 0) {
                    line.animation.delete();
                    line.animation = line.outerAnimation;
                    line.outerAnimation = null;
                    line.animationPos = line.outerPos;
                    line.stepsDone = 0;
                    line.animationTime = 0;
                    continue;
                }
                line.animationPos = 0;
            }
            if (line.animationPos == 0) {
                enabled = true;
            }
            if (line.animation.charAt(line.animationPos) == '!') {
                line.animationPos++;
                if (line.animationPos >= line.animation.getLength()) {
                    continue;
                }
                char command = line.animation.charAt(line.animationPos++);
                if (command == 'r' || command == 'l') {
                    if (line.animationPos >= line.animation.getLength()) {
                        continue;
                    }
                    int open = line.animation.indexOfFrom('[', line.animationPos);
                    if (open < 0) {
                        continue;
                    }
                    int close = line.animation.indexOfFrom(']', open);
                    if (close < 0) {
                        continue;
                    }
                    int comma = line.animation.indexOfFrom(',', close);
                    TextBuffer amountText = line.animation.substring(line.animationPos, open);
                    int amount = Errors.parseInt(amountText, -1);
                    amountText.delete();
                    if (comma < 0) {
                        line.animationPos = 0;
                    } else {
                        line.animationPos = comma + 1;
                    }
                    if (amount < 0) {
                        continue;
                    }
                    if (command == 'r') {
                        if (ownerScene.getTimeOf(amount) != 0) {
                            continue;
                        }
                    } else if (command == 'l') {
                        line.loopsLeft = amount;
                    }
                    if (line.outerAnimation != null) {
                        continue;
                    }
                    line.outerAnimation = line.animation;
                    line.outerPos = line.animationPos;
                    line.animation = line.outerAnimation.substring(open + 1, close);
                    line.animationPos = 0;
                    line.stepsDone = 0;
                    line.animationTime = 0;
                    enabled = true;
                } else if (command == 'v') {
                    int commaAt = line.animation.indexOfFrom(',', line.animationPos);
                    if (commaAt < 0) {
                        line.animationPos = 0;
                    } else {
                        line.animationPos = commaAt + 1;
                    }
                    enabled = !enabled;
                }
                continue;
            } else {
                int colon = line.animation.indexOfFrom(':', line.animationPos);
                if (colon < 0 || colon >= line.animation.getLength() - 1) {
                    return;
                }
                TextBuffer valueText = line.animation.substring(line.animationPos, colon);
                int step = Errors.parseInt(valueText, -1);
                valueText.delete();
                int negative = 0;
                if (step < 0) {
                    negative = 1;
                    step = -step;
                }
                colon++;
                int comma = line.animation.indexOfFrom(',', colon);
                if (comma < 0) {
                    comma = line.animation.getLength();
                }
                TextBuffer countText = line.animation.substring(colon, comma);
                int count = Errors.parseInt(countText, -1000);
                countText.delete();
                if (count == -1000) {
                    return;
                }
                if (step == 0) {
                    frameIndex = 0;
                    line.stepsDone = 0;
                    line.animationTime = -ownerScene.getTimeOf(count);
                } else if (count == 0) {
                    if (negative != 0) {
                        frameIndex = frameIndex - step;
                    } else {
                        frameIndex = frameIndex + step;
                    }
                    line.stepsDone += step;
                } else if (count > 0 && deltaTime > 0) {
                    line.animationTime += deltaTime;
                    deltaTime = 0;
                    if (line.animationTime >= count) {
                        int extra = line.animationTime / count;
                        line.animationTime = line.animationTime % count;
                        if (negative != 0) {
                            frameIndex = frameIndex - extra;
                        } else {
                            frameIndex = frameIndex + extra;
                        }
                        line.stepsDone += extra;
                    }
                }
                if (line.stepsDone >= step) {
                    line.stepsDone -= step;
                    line.animationPos = comma + 1;
                    continue;
                }
                int wrapped = frameIndex % frameCount;
                if (wrapped < 0) {
                    wrapped = frameCount + wrapped;
                }
                line.sprite.setFrame(wrapped);
                line.sprite.setEnabled(enabled);
                return;
            }
        }
    }

    private void animateLines(int deltaTime) {
        if ( active && session != null ) {
            Poolable cmds = commandLines.iterator();
            while ( cmds.isInUse() ) {
                TextBuffer key = (TextBuffer)cmds.getValue();
                CommandLineElement line = (CommandLineElement)commandLines.get(key);
                if ( line.name != null && line.kind != 0) {
                    if ( line.sprite != null ) {
                        animateLine(line,deltaTime);
                    }
                }
            }
            cmds.delete();
            cmds = null;
        }
    }

    private void updateBlink(int deltaTime) {
        if (active && session!=null) {
            blinkTimer+=deltaTime;
            if (blinkTimer>=350) {
                blinkTimer=0;
                cursorVisible=!cursorVisible;
                int changed=0;
                Poolable cmds=commandLines.iterator();
                while (cmds.isInUse()) {
                    TextBuffer key=(TextBuffer)cmds.getValue();
                    CommandLineElement line=(CommandLineElement)commandLines.get(key);
                    if (line.name!=null&&line.kind!=0) {
                        int isInput=0;
                        if (line.kind==7) {
                            if (line.isFocus) {
                                isInput=1;
                            }
                        }
                        if (isInput!=0) {
                            changed=1;
                            line.valid=false;
                        }
                    }
                }
                cmds.delete();
                cmds=null;
                if (changed!=0) {
                    refreshCommands();
                }
            }
        }
    }

    private boolean handleKey(int modifiers, int keyCode, char keyChar) {
        if (active && session!=null) {
            boolean consumed=false;
            int submitted=0;
            Poolable cmds=commandLines.iterator();
            while (cmds.isInUse()) {
                TextBuffer key=(TextBuffer)cmds.getValue();
                CommandLineElement line=(CommandLineElement)commandLines.get(key);
                if ( line.name == null || line.kind == 0 ) {
                    continue;
                }
                int inputChanged=0;
                if (line.kind==7) {
                    if (line.isFocus) {
                        inputChanged=1;
                        TextBuffer text=line.inputValue;
                        int length=text.getLength();
                        int savedPosition=cursorPosition;
                        if (cursorPosition<0||cursorPosition>length) {
                            cursorPosition=length;
                        }
                        PooledStringBuilder builder=PooledStringBuilder.obtain();
                        builder.append(text);
                        if (keyCode=='\b') {
                            if (length>0) {
                                TextBuffer before=null;
                                if (cursorPosition-1>0) {
                                    before=text.substring(0,cursorPosition-1);
                                }
                                TextBuffer after=null;
                                if (cursorPosition<length) {
                                    after=text.substring(cursorPosition);
                                }
                                builder.setLength(0);
                                if (before!=null) {
                                    builder.append(before);
                                    before.delete();
                                }
                                if (after!=null) {
                                    builder.append(after);
                                    after.delete();
                                }
                                if (cursorPosition>0) {
                                    --cursorPosition;
                                }
                            }
                        }
                        else if (keyCode==37) {
                            if (cursorPosition>0) {
                                --cursorPosition;
                            }
                        }
                        else if (keyCode==39) {
                            if (cursorPosition<length) {
                                ++cursorPosition;
                            }
                        }
                        else if (keyCode==36) {
                            cursorPosition=0;
                        }
                        else if (keyCode==35) {
                            cursorPosition=length;
                        }
                        else if (keyCode==9) {
                            submitted=1;
                        } else if (keyCode==10) {
                            if (line.submitVariable!=null) {
                                session.setVariable(line.submitVariable,Names.VARIABLE__BUTTON__TRUE);
                            }
                            else {
                                submitted=1;
                            }
                        }
                        else if (keyCode==127) {
                            if (cursorPosition<length) {
                                TextBuffer before=null;
                                if (cursorPosition>0) {
                                    before=text.substring(0,cursorPosition);
                                }
                                TextBuffer after=null;
                                if (cursorPosition+1<length) {
                                    after=text.substring(cursorPosition+1);
                                }
                                builder.setLength(0);
                                if (before!=null) {
                                    builder.append(before);
                                    before.delete();
                                }
                                if (after!=null) {
                                    builder.append(after);
                                    after.delete();
                                }
                            }
                        }
                        else if (keyCode==86&&(modifiers&2)!=0) {
                            try {
                                Toolkit toolkit=Toolkit.getDefaultToolkit();
                                Clipboard board=toolkit.getSystemClipboard();
                                Transferable contents=board.getContents(this);
                                if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                                    String transferData=(String)contents.getTransferData(DataFlavor.stringFlavor);
                                    builder.setLength(0);
                                    int pasteLength=transferData.length();
                                    for (int i=0;i<pasteLength&&builder.size()<line.width;i++) {
                                        char pasted=transferData.charAt(i);
                                        boolean keep = false;
                                        if (pasted>='0'&&pasted<='9') {
                                            keep=true;
                                        }
                                        else if (pasted>='a'&&pasted<='z') {
                                            keep=true;
                                        }
                                        else if (pasted>='A'&&pasted<='Z') {
                                            keep=true;
                                        }
                                        if (keep) {
                                            if (pasted>='a'&&pasted<='z') {
                                                pasted-=32;
                                            }
                                            builder.append(pasted);
                                        }
                                    }
                                    cursorPosition=builder.size();
                                }
                            } catch (Throwable ignored) {}
                        }
                        else {
                            char typed='\u0000';
                            if (line.allowSmallLetters||line.allowBigLetters) {
                                if ((keyChar>='a'&&keyChar<='z')||(keyChar>='A'&&keyChar<='Z')) {
                                    char letter=keyChar;
                                    if (!line.allowBigLetters) {
                                        typed=Character.toLowerCase(letter);
                                    } else if(!line.allowSmallLetters){
                                        typed=Character.toUpperCase(letter);
                                    }
                                    else if ((modifiers&java.awt.event.KeyEvent.SHIFT_MASK)!=0) {
                                        typed=Character.toUpperCase(letter);
                                    }
                                    else {
                                        typed=Character.toLowerCase(letter);
                                    }
                                }
                            }
                            if (line.allowDigits) {
                                if (keyChar>='0'&&keyChar<='9') {
                                    typed=keyChar;
                                }
                            }
                            if (line.allowSpace) {
                                if (keyChar==' '||keyChar=='\t') {
                                    typed=' ';
                                }
                            }
                            if (line.allowSpecials) {
                                if (keyChar=='*'||keyChar=='!'||keyChar=='?'||keyChar==':'||keyChar==','||keyChar=='.'||keyChar==';'||keyChar=='-'||keyChar=='&'||keyChar=='@'||keyChar=='_'||keyChar=='+'||keyChar=='/'||keyChar=='%'||keyChar=='~'||keyChar=='('||keyChar==')'||keyChar=='^') {
                                    typed=keyChar;
                                }
                            }
                            if (line.allowNickAndEmailSpecials) {
                                if (keyChar=='.'||keyChar=='-'||keyChar=='@'||keyChar=='_') {
                                    typed=keyChar;
                                }
                            }
                            if (typed!='\u0000'&&length<line.width) {
                                builder.setLength(0);
                                TextBuffer before=null;
                                if (cursorPosition>0) {
                                    before=text.substring(0,cursorPosition);
                                }
                                TextBuffer after=null;
                                if (cursorPosition<length) {
                                    after=text.substring(cursorPosition);
                                }
                                if (before!=null) {
                                    builder.append(before);
                                    before.delete();
                                }
                                builder.append(typed);
                                if (cursorPosition<builder.size()) {
                                    ++cursorPosition;
                                }
                                if (after!=null) {
                                    builder.append(after);
                                    after.delete();
                                }
                            }
                        }
                        TextBuffer result=builder.snapshot();
                        if (!text.equals(result)) {
                            if (line.inputValue!=null) {
                                line.inputValue.delete();
                            }
                            line.inputValue=result.duplicate();
                            blinkTimer=0;
                            cursorVisible=true;
                        }
                        else if (savedPosition!=cursorPosition) {
                            blinkTimer=0;
                            cursorVisible=true;
                        }
                        result.delete();
                        result=null;
                    }
                }
                if (inputChanged!=0) {
                    consumed=true;
                    line.valid=false;
                }
            }
            cmds.delete();
            cmds=null;
            if (submitted!=0) {
                // move the focus on to the next input field, wrapping to the first
                CommandLineElement first=null;
                int foundActive=0;
                CommandLineElement second=null;
                cmds=commandLines.iterator();
                while (cmds.isInUse()) {
                    TextBuffer key=(TextBuffer)cmds.getValue();
                    CommandLineElement candidate=(CommandLineElement)commandLines.get(key);
                    if (candidate.name==null||candidate.kind==0) {
                        continue;
                    }
                    int touched=0;
                    if (candidate.kind==7) {
                        if (first==null) {
                            first=candidate;
                        }
                        if (foundActive!=0) {
                            second=candidate;
                            break;
                        }
                        if (candidate.isFocus) {
                            candidate.isFocus=false;
                            foundActive=1;
                            touched=1;
                        }
                    }
                    if (touched!=0) {
                        consumed=true;
                        candidate.valid=false;
                    }
                }
                cmds.delete();
                cmds=null;
                if (second==null) {
                    second=first;
                }
                if (second!=null) {
                    second.isFocus=true;
                    second.valid=false;
                    consumed=true;
                    cursorVisible=true;
                    blinkTimer=0;
                    cursorPosition=-1;
                }
            }
            if (consumed) {
                refreshCommands();
            }
            return consumed;
        }
        return false;
    }

    private void initVariables() {
        if (variables!=null) {
            return;
        }
        variables=PooledHashMap.obtain();
        defineVariables(introScript);
        defineVariables(outroScript);
    }

    // The first entry is the key, the remaining entries form the script text.
    private void defineVariables(TextBuffer[] lines) {
        if (lines==null) {
            throw new RuntimeException(decode(""));
        }
        if (lines.length<2) {
            throw new RuntimeException(decode(""));
        }
        PooledStringBuilder builder=PooledStringBuilder.obtain();
        for (int i=1;i<lines.length;i++) {
            builder.append(lines[i]);
            builder.append("\n");
        }
        TextBuffer joined=builder.snapshot();
        TextBuffer className=TextBuffer.obtainFrom((resourceClass!=null? resourceClass:(resourceClass = loadClass(decode(""))))
                .getName());
        TextBuffer merged=Errors.replace(joined,separatorText,className);
        className.delete();
        joined.delete();
        variables.remove(lines[0].duplicate(),merged);
    }

    private void disposeVariables() {
        if (variables!=null) {
            variables.deleteAllValues();
            variables.delete();
            variables=null;
        }
    }

    private void startScript(TextBuffer name) {
        TextBuffer variable=(TextBuffer)variables.get(name);
        if (variable==null) {
            throw new RuntimeException(decode(""));
        }
        ObjectLoader loader=ObjectLoader.obtain();
        loader.setDefaultClass(handlerClass!=null?handlerClass:(handlerClass = loadClass(decode(""))));
        loader.setScope(ownerScene.getKeyA());
        loader.setListener((AppletHost2)ownerScene.lookup(AppletHost2.contextKey));
        TextBuffer rootName=TextBuffer.obtainFrom(decode(""));
        Member member=loader.loadRoot(scopeName,variable,rootName);
        rootName.delete();
        loader.delete();
        loader=null;
        if (!(member instanceof DialogConfig)) {
            throw new RuntimeException(decode(""));
        }
        getController().setFocusedEffect((BaseEffect)null);
        stopDialog();
        deactivate();
        startDialog((DialogConfig)member);
        activate();
        getController().beginOverlay();
        hasPendingCommand=true;
    }

    private void endCommand() {
        if (hasPendingCommand) {
            hasPendingCommand=false;
            stopDialog();
            deactivate();
            getController().endOverlay();
        }
    }

    private void endPendingCommand(int deltaTime) {
        if (hasPendingCommand&&!active) {
            endCommand();
        }
    }

    public void submit() {
        initVariables();
        TextBuffer empty=TextBuffer.obtainFrom(decode(""));
        TextBuffer key=Errors.combine(empty,ownerScene.getKeyA());
        empty.delete();
        startScript(key);
        key.delete();
    }

    private void tickCooldown(int deltaTime) {
        if (cooldown>0) {
            cooldown-=deltaTime;
            if (cooldown<0) {
                cooldown=0;
            }
        }
    }

    private boolean handleSpecialKey(PooledKeyPress keyPress) {
        if (keyPress.keyCode=='\n') {
            if ((keyPress.modifiers&8)!=0) {
                if (cooldown<=0) {
                    ToggleState toggle=getController().getToggleState();
                    if (toggle!=null) {
                        toggle.enabled=!toggle.enabled;
                        getController().applyToggleState();
                        cooldown=500;
                    }
                }
                return true;
            }
        }
        return false;
    }

    protected void loadFrom(BaseTile definition) {
        super.loadFrom(definition);
        if (!(definition instanceof ParticleSystem)) {
            throw new RuntimeException(new StringBuffer()
                    .append(decode(""))
                    .append(definition).toString());
        }
        ParticleSystem particles = (ParticleSystem)definition;
    }

    public void prepare() {
        show();
    }

    public void step(int deltaTime) {
        advanceDialog(deltaTime);
        tickCooldown(deltaTime);
    }

    public void lateUpdate() {
        deactivateOverlay();
        flushMouseMove();
    }

    public boolean handleTouchStart(PooledMouseEventC event) {
        setMousePosition(event.x, event.y);
        if (isInsideBounds(event.x, event.y)) {
            return true;
        }
        return false;
    }

    public boolean handle(PooledMouseEventD event) {
        setMousePosition(event.x, event.y);
        if (handleClickInternal()) {
            return true;
        }
        if (isInsideBounds(event.x, event.y)) {
            return true;
        }
        return false;
    }

    public boolean handleKeyDown(PooledMouseEventB event) {
        setMousePosition(event.x, event.y);
        return false;
    }

    public boolean handleKeyUp(PooledMouseEventA event) {
        setMousePosition(event.x, event.y);
        return false;
    }

    public boolean handleClick(PooledKeyPress keyPressedEvent) {
        if (handleSpecialKey(keyPressedEvent)) {
            return true;
        }
        return handleKey(keyPressedEvent.modifiers, keyPressedEvent.keyCode, keyPressedEvent.keyChar);
    }

    public boolean handleRelease(PooledKeyRelease keyReleasedEvent) {
        return false;
    }

    public static Screen obtain() {
        return (Screen) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        state = Screen.STATE_NONE;
        active = false;
        positionChanged = false;
        mouseX = -1;
        mouseY = -1;
        commandLines = PooledHashMap.obtain();
        spareLines = PooledHashMap.obtain();
        hasPendingCommand = false;
        offsetX = 0;
        offsetY = 0;
        cooldown = 0;
    }

    public void recycle() {
        hide();
        disposeVariables();
        commandLines.delete();
        commandLines = null;
        spareLines.delete();
        spareLines = null;
        super.recycle();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e1) {
            throw new NoClassDefFoundError(e1.getMessage());
        }
    }

    // XOR with a repeating five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean pending = length > 1;
        while (true) {
            if (pending) {
                if (index >= length) {
                    return new String(chars);
                }
                pending = false;
                continue;
            }
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
            pending = true;
        }
    }
}
