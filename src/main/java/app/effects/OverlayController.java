/*
 * Drives an overlay effect tied to one scene button. Attach takes button data from the effect's
 * top track, creates the button and keeps a copy of its peer name in token, and each later method
 * finds the button again through that token. The active, visible and muted flags are copied onto
 * the button as enabled, pressed and repeating. Showing starts a dialog from the bottom track on
 * the controller's screen. Each step checks the left and right track variables and, when one reads
 * true, clears it and hides the overlay. Instances come from a shared pool: reuse resets the flags
 * and recycle detaches the button.
 */
package app.effects;

import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Button;
import app.engine.Scene;
import app.engine.SpriteListener;
import app.engine.data.ButtonData;
import app.model.Names;
import app.model.OverlayEffect;
import app.model.ToggleState;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;

public class OverlayController extends BaseEffect implements Animatable, Updatable, SpriteListener, PlayController.Focusable {
	/**
	 * The class is loaded on first use and stored in cachedClass by the assignment inside the
	 * condition.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(OverlayController.cachedClass != null ? OverlayController.cachedClass : (OverlayController.cachedClass = loadClass(sub(""))));
	
	/**
	 * Null means no button is attached; every button lookup depends on it.
	 */
	private TextBuffer token = null;
	private boolean    active;
	private boolean    visible;
	private boolean    muted;
	
	public void attach() {
		// Detaching first removes any earlier button and token, so calling attach again leaves no
		// stale button listening.
		detach();

		OverlayEffect eff = (OverlayEffect)getHandle();
		if (eff.topTrack != null) {
			Member var = eff.topTrack.pollNext();
			if (!(var instanceof ButtonData)) {
				throw new RuntimeException(sub("") + var);
			}
			token = var.getName().duplicate();
			Button button = (Button)ownerScene.createEntity((ButtonData)var);
			if (button != null) {
				button.addListener(this);
				// The new button copies the current flags, so a button attached after stop starts
				// disabled.
				button.setEnabled(active);
				button.setPressed(visible);
				button.setRepeating(muted);
			}
		}
	}
	
	public void detach() {
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.removeListener(this);
				ownerScene.removeNode(button);
			}
			token.delete();
			token = null;
		}
	}
	
	public void start() {
		if (active) return;
		active = true;
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.setEnabled(true);
			}
		}
	}
	
	public void stop() {
		if (!active) return;
		active = false;
		// Hide runs before active is cleared, because hide returns early once the effect is
		// inactive.
		hide();
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.setEnabled(false);
			}
		}
	}

	public void show() {
		if (!active) return;
		// This guard keeps each beginOverlay matched by exactly one endOverlay in hide.
		if (visible) return;
		visible = true;
		getController().beginOverlay();
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.setPressed(true);
			}
		}
		
		Screen screen = getController().getScreen();
		if (screen != null) {
			OverlayEffect eff = (OverlayEffect)getHandle();
			if (eff.bottomTrack != null) {
				screen.startDialogFromLine(eff.bottomTrack);
				screen.activate();
			}
		}
	}
	
	public void hide() {
		if (!active) return;
		if (!visible) return;
		visible = false;
		getController().endOverlay();
		Screen screen = getController().getScreen();
		if (screen != null) {
			screen.stopDialog();
			screen.deactivate();
		}
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.setPressed(false);
			}
		}
	}
	
	public void setMuted(boolean muted) {
		this.muted = muted;
		if (token != null) {
			Button button = (Button)ownerScene.getNodeByPeer(token);
			if (button != null) {
				button.setRepeating(muted);
			}
		}
	}
	
	/**
	 * A press on the button toggles the overlay: a visible overlay closes, and a hidden one asks
	 * the controller to focus this effect.
	 */
	private void refreshState() {
		if (!active) return;
		if (visible) {
			hide();
		} else {
			getController().setFocusedEffect(this);
		}
	}
	
	private void onButtonStateChanged() {
		if (!active) return;
		if (!visible) return;
		Screen screen = getController().getScreen();
		if (screen == null) return;
		OverlayEffect eff = (OverlayEffect)getHandle();
		if (eff.leftTrack != null) {
			TextBuffer state = screen.getVariable(eff.leftTrack);
			// The variable is set back to FALSE before acting, so one press is handled only once.
			if (state != null && state.equals(Names.VARIABLE__BUTTON__TRUE)) {
				screen.setVariable(eff.leftTrack, Names.VARIABLE__BUTTON__FALSE);
				hide();
				boolean doAction = true;
				// With Scene.flag37 set and work pending in the scene, the URL is skipped but the
				// application still exits.
				if (Scene.flag37 && ownerScene.hasPending()) {
					doAction = false;
				}
				if (doAction) {
					ToggleState toggleState = getController().getToggleState();
					if (toggleState.url != null) {
						getController().clearActiveNode();
						AppletHost2 par = (AppletHost2)ownerScene.lookup(AppletHost2.contextKey);
						par.openUrl(toggleState.url, ownerScene.isFlagged());
						// An unflagged scene returns right after opening the URL and skips
						// exitApplication; a flagged scene opens the URL and then exits.
						if (!ownerScene.isFlagged()) {
							return;
						}
					}
				}
				ownerScene.exitApplication();
				return;
			}
		}
		// The right track is checked only when the left one did not fire; it only clears the
		// variable and hides the overlay.
		if (eff.rightTrack != null) {
			TextBuffer state = screen.getVariable(eff.rightTrack);
			if (state != null && state.equals(Names.VARIABLE__BUTTON__TRUE)) {
				screen.setVariable(eff.rightTrack, Names.VARIABLE__BUTTON__FALSE);
				hide();
			}
		}
	}
	
	protected void loadFrom(BaseTile model) {
		super.loadFrom(model);
		if (!(model instanceof OverlayEffect)) {
			throw new RuntimeException(sub("") + model);
		}
		OverlayEffect eff = (OverlayEffect)model;
	}
	
	public void prepare() {
		attach();
	}
	
	/**
	 * The elapsed time is ignored; each step only checks the track variables.
	 */
	public void step(int millis) {
		onButtonStateChanged();
	}
	
	public void lateUpdate() {
	}
	
	public void onEnter(Button button) {
		// Events from other buttons are ignored by comparing each button's peer with token.
		if (button.getPeer().equals(token)) {
			refreshState();
		}
	}

	public void onExit(Button button) {
	}

	public void onChange(Button button) {
		if (button.getPeer().equals(token)) {
			// Clearing the token here makes detach and the flag setters skip the button
			// afterwards.
			token.delete();
			token = null;
		}
	}

	public static OverlayController getInstance() {
		return (OverlayController)pool.acquire();
	}
	
	public void delete() {
		pool.release(this);
	}
	
	public void reuse() {
		super.reuse();
		// A pooled instance restarts as active, hidden and not muted.
		active = true;
		visible = false;
		muted = false;
	}

	public void recycle() {
		// Detach runs while the token is still held, so the button and its listener are removed
		// before the superclass recycles.
		detach();
		super.recycle();
	}

    
    //
    // Loads a class by name; a missing class is rethrown as an error.
    //
		static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // XORs each character with a repeating five-value key
    private static String sub(String s) {
        char[] cArray = s.toCharArray();
        int cArrayLen = cArray.length;
        for (int i = 0; cArrayLen > 1 ? (i < cArrayLen) : (i == 0);
            cArray[i] = (char) (cArray[i] ^ ((i % 5) == 0 ? 'U' : ((i % 5) == 1 ? 'c' : ((i % 5) == 2 ? 'O' : ((i % 5) == 3 ? 'x' : ',')))
                )), i++) ;
        return new String(cArray);
    }
    private static Class cachedClass;
}
