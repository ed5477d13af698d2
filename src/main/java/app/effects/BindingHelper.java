/*
 * Drives one scene effect that pairs a scene button with a dialog on the controller's screen and,
 * from two chosen values, picks and launches a linked button action. attach() creates the button
 * from the scene state and copies the toggle state's values, and detach() releases them. start()
 * and stop() open and close the dialog and overlay, and each step() polls screen variables in
 * processInputs(). Those variables lead to updateControls() or applyTransition(), which look up
 * the request for the current value pair in findTransition(). Instances come from a shared pool
 * and are reset by reuse() and recycle().
 */
package app.effects;

import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Button;
import app.engine.Scene;
import app.engine.SpriteListener;
import app.engine.data.ButtonData;
import app.model.LinkData;
import app.model.LinkNode;
import app.model.Names;
import app.model.PooledButton;
import app.model.SceneState;
import app.model.ToggleState;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;

/**
 * Screen variables act as one-shot flags: most are set back to the FALSE name once read, so each
 * signal is handled on a single step.
 */
public class BindingHelper extends BaseEffect implements Animatable, Updatable, SpriteListener, PlayController.Focusable {

    /**
     * The class is loaded by name once and cached in bindingClass; because that field has no
     * initializer of its own, the value assigned here is not overwritten later in static
     * initialization.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(BindingHelper.bindingClass != null ? BindingHelper.bindingClass : (BindingHelper.bindingClass = loadClass(decodeString(""))));

    /**
     * Duplicate of the button's name, used as the peer key for every later getNodeByPeer lookup;
     * null means no button is attached.
     */
    private TextBuffer stateHandle = null;
    /**
     * Owned copies of the left and right values, taken from the toggle state in attach() and
     * replaced after each applyTransition(); all handles here are deleted before reassignment.
     */
    private TextBuffer leftValueHandle = null;
    private TextBuffer rightValueHandle = null;
    /**
     * Values captured from screen variables while running; used as the left and right value only
     * when the scene state has no colorRef or fontRef.
     */
    private TextBuffer pendingLeftHandle = null;
    private TextBuffer pendingRightHandle = null;

    private boolean enabled;
    private boolean running;
    private boolean visible;

    /**
     * Calls detach() first, so attaching twice releases the previous button and handles instead of
     * leaking them.
     */
    public void attach() {
        detach();
        SceneState state = (SceneState) getHandle();
        if (state.rootRef != null) {
            // The next member of rootRef must be button data; any other kind aborts the attach
            // with an exception.
            Member source = state.rootRef.pollNext();
            if (!(source instanceof ButtonData)) {
                throw new RuntimeException(new StringBuffer(decodeString("")).append(source).toString());
            }
            stateHandle = source.getName().duplicate();
            Button button = (Button)ownerScene.createEntity((ButtonData)source);
            if (button != null) {
                // The new button takes the current enabled, running and visible flags, so an
                // effect changed before attaching still shows the right state.
                button.addListener(this);
                button.setEnabled(enabled);
                button.setPressed(running);
                button.setRepeating(visible);
            }
        }
        ToggleState current = getController().getToggleState();
        if (current != null) {
            if (leftValueHandle != null) {
                leftValueHandle.delete();
                leftValueHandle = null;
            }
            if (current.leftValue != null) {
                leftValueHandle = current.leftValue.duplicate();
            }
            if (rightValueHandle != null) {
                rightValueHandle.delete();
                rightValueHandle = null;
            }
            if (current.rightValue != null) {
                rightValueHandle = current.rightValue.duplicate();
            }
        }
    }

    /**
     * Removes the listener before the node so the effect gets no callbacks from a button that is
     * being discarded.
     */
    public void detach() {
        if (stateHandle != null) {
            Button button = (Button)ownerScene.getNodeByPeer(stateHandle);
            if (button != null) {
                button.removeListener(this);
                ownerScene.removeNode(button);
            }
            if (stateHandle != null) {
                stateHandle.delete();
                stateHandle = null;
            }
        }
        if (leftValueHandle != null) {
            leftValueHandle.delete();
            leftValueHandle = null;
        }
        if (rightValueHandle != null) {
            rightValueHandle.delete();
            rightValueHandle = null;
        }
        if (pendingLeftHandle != null) {
            pendingLeftHandle.delete();
            pendingLeftHandle = null;
        }
        if (pendingRightHandle != null) {
            pendingRightHandle.delete();
            pendingRightHandle = null;
        }
    }

    public void enable() {
        if (enabled) {
            return;
        }
        enabled = true;
        if (stateHandle != null) {
            Button button = (Button)ownerScene.getNodeByPeer(stateHandle);
            if (button != null) {
                button.setEnabled(true);
            }
        }
    }

    public void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        stop();
        if (stateHandle != null) {
            Button button = (Button)ownerScene.getNodeByPeer(stateHandle);
            if (button != null) {
                button.setEnabled(false);
            }
        }
    }

    /**
     * Does nothing when disabled or already running, so beginOverlay() is entered once per run and
     * stays paired with endOverlay() in stop().
     */
    public void start() {
        if (!enabled) {
            return;
        }
        if (running) {
            return;
        }
        running = true;
        getController().beginOverlay();
        if (stateHandle != null) {
            Button button = (Button)ownerScene.getNodeByPeer(stateHandle);
            if (button != null) {
                button.setPressed(true);
            }
        }
        // With a screen and a dialog start line, the dialog is seeded with the stored values and
        // activated, and the method returns without applying a transition; otherwise
        // applyTransition() runs at once.
        Screen cm = getController().getScreen();
        if (cm != null) {
            SceneState state = (SceneState) getHandle();
            if (state.stateRef != null) {
                cm.startDialogFromLine(state.stateRef);
                if (state.colorRef != null && leftValueHandle != null) {
                    cm.setVariable(state.colorRef, leftValueHandle);
                }
                if (state.fontRef != null && rightValueHandle != null) {
                    cm.setVariable(state.fontRef, rightValueHandle);
                }
                // Clearing the texture variable and the pending left value keeps a value from an
                // earlier run from being read as new input by processInputs().
                if (state.textureRef != null) {
                    cm.setVariable(state.textureRef, Names.VARIABLE__BUTTON__FALSE);
                    if (pendingLeftHandle != null) {
                        pendingLeftHandle.delete();
                        pendingLeftHandle = null;
                    }
                }
                if (state.maskRef != null) {
                    cm.setVariable(state.maskRef, Names.VARIABLE__BUTTON__FALSE);
                    if (pendingRightHandle != null) {
                        pendingRightHandle.delete();
                        pendingRightHandle = null;
                    }
                }
                cm.activate();
                return;
            }
        }
        applyTransition();
    }

    /**
     * Only a running, enabled effect is stopped; the flag is cleared first so nested calls from
     * the screen return early.
     */
    public void stop() {
        if (!enabled) {
            return;
        }
        if (!running) {
            return;
        }
        running = false;
        getController().endOverlay();
        Screen screen = getController().getScreen();
        if (screen != null) {
            screen.stopDialog();
            screen.deactivate();
        }
        if (stateHandle != null) {
            Button btn = (Button)ownerScene.getNodeByPeer(stateHandle);
            if (btn != null) {
                btn.setPressed(false);
            }
        }
    }

    /** Started when it gets the focus of the controller. */
    public void show() {
        start();
    }

    /** Stopped when it loses the focus. */
    public void hide() {
        stop();
    }

    /**
     * Stored even without a button so that attach() can apply it later.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (stateHandle != null) {
            Button button = (Button) ownerScene.getNodeByPeer(stateHandle);
            if (button != null) {
                button.setRepeating(visible);
            }
        }
    }

    /**
     * Runs when the rule variable fires: re-reads the current value pair and, depending on the
     * controller's evaluation, either applies the transition at once or updates the dialog's
     * border, gradient, clip and rect variables.
     */
    private void updateControls() {
        Screen cm = getController().getScreen();
        if (cm == null) {
            return;
        }
        SceneState state = (SceneState) getHandle();
        TextBuffer text1 = null;
        if (state.colorRef != null) {
            text1 = cm.getVariable(state.colorRef);
        } else if (pendingLeftHandle != null) {
            text1 = pendingLeftHandle;
        }
        TextBuffer text2 = null;
        if (state.fontRef != null) {
            text2 = cm.getVariable(state.fontRef);
        } else if (pendingRightHandle != null) {
            text2 = pendingRightHandle;
        }
        // No request for this pair: the effect stops and, if the toggle state has a page flag, the
        // controller clears its active node and the applet host opens the page path.
        if (findTransition(text1, text2) == null) {
            stop();
            ToggleState control = getController().getToggleState();
            if (control.pageFlag != null) {
                getController().clearActiveNode();
                AppletHost2 ac = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);
                ac.openPage(control.pagePath);
            }
            return;
        }
        // This local shadows the enabled field; it holds the controller's verdict on the value
        // pair, not the effect's state.
        boolean enabled = getController().evaluate(text1, text2);
        if (!enabled) {
            applyTransition();
            return;
        }
        if (state.borderRef != null) {
            cm.setVariable(state.borderRef, enabled ? Names.VARIABLE__BUTTON__TRUE : Names.VARIABLE__BUTTON__FALSE);
        }
        if (state.gradientRef != null && state.labelRef != null) {
            cm.setVariable(state.gradientRef, Names.VARIABLE__BUTTON__FALSE);
        }
        LinkNode link = getController().getLink(text1, text2);
        if (state.clipRef != null) {
            cm.setVariable(state.clipRef, link.flipped ? Names.VARIABLE__BUTTON__TRUE : Names.VARIABLE__BUTTON__FALSE);
        }
        if (state.rectRef != null) {
            cm.removeVariable(state.rectRef);
        }
    }

    /**
     * Syncs the link's flip from the clip variable, stores the value pair, stops the effect and,
     * if the request yields a button action, copies the pair into the toggle state and starts that
     * action.
     */
    private void applyTransition() {
        Screen cm = getController().getScreen();
        if (cm == null) {
            return;
        }
        SceneState state = (SceneState) getHandle();
        TextBuffer text1 = null;
        if (state.colorRef != null) {
            text1 = cm.getVariable(state.colorRef);
        } else if (pendingLeftHandle != null) {
            text1 = pendingLeftHandle;
        }
        TextBuffer text2 = null;
        if (state.fontRef != null) {
            text2 = cm.getVariable(state.fontRef);
        } else if (pendingRightHandle != null) {
            text2 = pendingRightHandle;
        }
        TaskRequest request = findTransition(text1, text2);
        if (request == null) {
            stop();
            return;
        }
        LinkNode link = getController().getLink(text1, text2);
        if (link == null) {
            return;
        }
        boolean flipChanged = false;
        // A clip variable of TRUE means flipped; the toggle is flushed only when this changes the
        // link, so an unchanged flip costs no flush.
        if (state.clipRef != null) {
            TextBuffer flipValue = cm.getVariable(state.clipRef);
            if (flipValue != null) {
                boolean flipped = flipValue.equals(Names.VARIABLE__BUTTON__TRUE);
                if (link.flipped != flipped) {
                    link.flipped = flipped;
                    flipChanged = true;
                }
            }
        }
        if (flipChanged) {
            getController().flushToggle();
        }
        getController().applyBitmap(link.bitmapC);
        boolean labelMatched = false;
        int linkIndex = -1;
        // When the gradient variable equals the label name, the link's index is looked up for
        // startButton(); -1 means none was found, and the links are then not refreshed.
        if (Scene.flag36 && state.gradientRef != null) {
            TextBuffer gradientValue = cm.getVariable(state.gradientRef);
            if (gradientValue != null && gradientValue.equals(state.labelRef)) {
                linkIndex = getController().indexOfLink(text1, text2);
                if (linkIndex >= 0) {
                    getController().refreshLinks();
                }
                labelMatched = true;
            }
        }
        // Each local is swapped for its own duplicate, which is deleted at the end, while the
        // handle fields and the toggle state each get separate duplicates, so every owner can
        // delete its copy on its own.
        if (text1 != null) {
            text1 = text1.duplicate();
            if (leftValueHandle != null) {
                leftValueHandle.delete();
            }
            leftValueHandle = text1.duplicate();
        }
        if (text2 != null) {
            text2 = text2.duplicate();
            if (rightValueHandle != null) {
                rightValueHandle.delete();
            }
            rightValueHandle = text2.duplicate();
        }
        // Stopping before starting the action ends the overlay and dialog, so the action does not
        // start while they are still open.
        stop();
        PooledButton action = (PooledButton) request.pollNext();
        if (action != null) {
            request.clearPending();
            ToggleState control = getController().getToggleState();
            if (control != null) {
                if (control.leftValue != null) {
                    control.leftValue.delete();
                    control.leftValue = null;
                }
                if (text1 != null) {
                    control.leftValue = text1.duplicate();
                }
                if (control.rightValue != null) {
                    control.rightValue.delete();
                    control.rightValue = null;
                }
                if (text2 != null) {
                    control.rightValue = text2.duplicate();
                }
                getController().flushToggle();
            }
            getController().setLink(link);
            getController().startButton(action, text1, text2, linkIndex, labelMatched);
        }
        if (text1 != null) {
            text1.delete();
        }
        if (text2 != null) {
            text2.delete();
        }
    }

    // Finds the request linked to the given pair of values; without values, a single link is used as is.
    private TaskRequest findTransition(TextBuffer leftValue, TextBuffer rightValue) {
        SceneState state = (SceneState) getHandle();
        if (state.contextRef == null) {
            return null;
        }
        // Both values are needed to match. Example: with no values and a context holding one link,
        // that link's own left and right are used, so it matches itself if it has a request; with
        // two links and no values, the result is null.
        boolean hasValues = leftValue != null && rightValue != null;
        if (!hasValues && state.contextRef.size() == 1) {
            LinkData link = (LinkData) state.contextRef.get(0);
            leftValue = link.left;
            rightValue = link.right;
            hasValues = true;
        }
        if (!hasValues) {
            return null;
        }
        TaskRequest result = null;
        Poolable iterator = state.contextRef.iterator();
        while (iterator.isInUse()) {
            LinkData entry = (LinkData) iterator.getValue();
            // The first entry whose left and right both equal the given values and which has a
            // request wins; later matches are ignored.
            if (entry.left != null && entry.left.equals(leftValue) && entry.right != null && entry.right.equals(rightValue) && entry.request != null) {
                result = entry.request;
                break;
            }
        }
        // The iterator is deleted on every path, both after a match and after none.
        iterator.delete();
        return result;
    }

    /**
     * Public form of the lookup that also takes the request's next member, which must be a button
     * action, and clears the request's pending state before returning it.
     */
    public PooledButton getTransitionAction(TextBuffer leftValue, TextBuffer rightValue) {
        TaskRequest request = findTransition(leftValue, rightValue);
        if (request == null) {
            return null;
        }
        Member match = request.pollNext();
        if (!(match instanceof PooledButton)) {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(request).append("").toString());
        }
        PooledButton action = (PooledButton) match;
        if (action == null) {
            return null;
        }
        request.clearPending();
        return action;
    }

    /**
     * Runs when the button is entered: while running, inputs are handled first and, if still
     * running, the effect stops; when idle, the controller is asked to focus this effect instead
     * of starting it here.
     */
    private void refreshBinding() {
        if (!enabled) {
            return;
        }
        if (running) {
            processInputs();
            if (!running) {
                return;
            }
        }
        if (running) {
            stop();
        } else {
            getController().setFocusedEffect(this);
        }
    }

    /**
     * Checks the rule, texture, gradient, timer, anchor and cursor variables in that order on each
     * step; a handler that stops the effect makes the later handlers that call stop() return
     * early.
     */
    private void processInputs() {
        if (!enabled) {
            return;
        }
        if (!running) {
            return;
        }
        Screen cm = getController().getScreen();
        if (cm == null) {
            return;
        }
        SceneState state = (SceneState) getHandle();
        if (state.ruleRef != null) {
            TextBuffer value = cm.getVariable(state.ruleRef);
            if (value != null && value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                cm.setVariable(state.ruleRef, Names.VARIABLE__BUTTON__FALSE);
                updateControls();
            }
        }
        if (state.textureRef != null) {
            TextBuffer value = cm.getVariable(state.textureRef);
            // Any value other than FALSE is taken as the new pending left value, and the variable
            // is reset so it counts once.
            if (value != null && !value.equals(Names.VARIABLE__BUTTON__FALSE)) {
                if (pendingLeftHandle != null) {
                    pendingLeftHandle.delete();
                }
                pendingLeftHandle = value.duplicate();
                cm.setVariable(state.textureRef, Names.VARIABLE__BUTTON__FALSE);
                updateControls();
            }
        }
        if (state.gradientRef != null) {
            TextBuffer value = cm.getVariable(state.gradientRef);
            // The gradient variable is not reset here, so a match on the label or icon name stays
            // visible to applyTransition(), which reads it again.
            if (value != null && (value.equals(state.labelRef) || value.equals(state.iconRef))) {
                applyTransition();
            }
        }
        if (state.timerRef != null) {
            TextBuffer value = cm.getVariable(state.timerRef);
            if (value != null && value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                cm.setVariable(state.timerRef, Names.VARIABLE__BUTTON__FALSE);
                applyTransition();
            }
        }
        // The anchor flag is left set, so it keeps stopping the effect on later steps until
        // something else resets it.
        if (state.anchorRef != null) {
            TextBuffer value = cm.getVariable(state.anchorRef);
            if (value != null && value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                stop();
            }
        }
        if (state.cursorRef != null) {
            TextBuffer value = cm.getVariable(state.cursorRef);
            if (value != null && value.equals(Names.VARIABLE__BUTTON__TRUE)) {
                cm.setVariable(state.cursorRef, Names.VARIABLE__BUTTON__FALSE);
                ToggleState control = getController().getToggleState();
                if (control.pagePath != null) {
                    getController().clearActiveNode();
                    AppletHost2 ac = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);
                    ac.openPage(control.pagePath);
                }
            }
        }
    }

    public TextBuffer getLeftHandle() {
        return leftValueHandle;
    }

    public TextBuffer getRightHandle() {
        return rightValueHandle;
    }

    /**
     * Rejects any model that is not a scene state, so later casts of getHandle() to SceneState can
     * rely on it.
     */
    protected void loadFrom(BaseTile model) {
        super.loadFrom(model);
        if (!(model instanceof SceneState)) {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(model).toString());
        }
        SceneState state = (SceneState) model;
    }

    public void prepare() {
        attach();
    }

    /**
     * The elapsed time is ignored; each step only polls the screen variables.
     */
    public void step(int diff) {
        processInputs();
    }

    public void lateUpdate() {
    }

    public void onEnter(Button button) {
        if (button.getPeer().equals(stateHandle)) {
            refreshBinding();
        }
    }

    public void onExit(Button button) {
    }

    /**
     * When this effect's button changes, its handle is dropped so detach() no longer looks up or
     * removes that button.
     */
    public void onChange(Button button) {
        if (button.getPeer().equals(stateHandle)) {
            stateHandle.delete();
            stateHandle = null;
        }
    }

    public static BindingHelper obtain() {
        return (BindingHelper)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * A reused instance starts enabled, not running and not visible.
     */
    public void reuse() {
        super.reuse();
        enabled = true;
        running = false;
        visible = false;
    }

    /**
     * Detaching first releases the button and every owned handle before the instance goes back to
     * the pool.
     */
    public void recycle() {
        detach();
        super.recycle();
    }

    static private Class bindingClass;

    /**
     * A missing class is rethrown as an error, so a failure during static initialization stops
     * loading this class.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Undoes the XOR applied to string constants, with a key repeating every five characters.
    static private String decodeString(String str) {
        char[] ab = str.toCharArray();
        int len = ab.length;
        boolean skip = len > 1;
        // For strings longer than one character, each character is XORed with the key at its
        // position modulo five; a one-character string goes through the loop once.
        for (int i = 0; skip? i < len: true; i++) {
            char keychar = 'R';
            switch (i % 5) {
                case 0: keychar = 'T';
                    break;
                case 1: keychar = 'B';
                    break;
                case 2: keychar = '-';
                    break;
                case 3: keychar = 'D';
                    break;
                case 4: keychar = 'B';
                    break;
            }
            ab[i] = (char)(ab[i] ^ keychar);
            if (!skip) break;
        }
        return new String(ab);
    }
}
