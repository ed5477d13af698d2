/*
 * Runs the dialog commands of a script and keeps the display state a Screen lays out: visibility,
 * background, font, clip size, a list of sprite lines, a single sprite id and a layer number.
 * Commands arrive either through executeSimple (name plus one argument) or executeCommand (name
 * plus a map of named arguments), and anything not recognised falls through to ScriptRunner.
 * step(timeDelta) counts down a timed wait, then drives the inherited script step with the shared
 * context builder until a command starts a wait or the script ends. Instances come from a pool:
 * obtain binds the stage, reuse sets defaults and allocates buffers, recycle frees them.
 */
package app.effects;

import app.config.ScriptRunner;
import app.config.dialog.DialogConfig;
import app.model.Names;
import neat.pool.Errors;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class CommandLayer extends ScriptRunner {

	/**
	 * Only obtain calls this, so every pooled instance is bound to a stage before any command
	 * reaches stage methods.
	 */
	private void setStage(Screen stage) {
		this.stage = stage;
	}

	public void load(DialogConfig dialog) {
		super.load(dialog);
	}

	/**
	 * Returning early on an unchanged value skips a needless relayout.
	 */
	void setVisible(boolean visible) {
		if (this.visible == visible) {
			return;
		}
		this.visible = visible;
		stage.layoutDialog();
	}

	boolean isVisible() {
		return visible;
	}

	boolean isWaiting() {
		return waiting;
	}

	/**
	 * Clearing both flags lets the next step call resume the script, whether the wait was timed or
	 * not.
	 */
	void cancelWait() {
		waiting = false;
		timedWait = false;
		stage.layoutDialog();
	}

	/**
	 * With waitTime 100, a delta of 60 leaves 40 and a later delta of 50 leaves -10, which ends
	 * the wait so the loop below runs in that same call. A wait started with a negative time never
	 * counts down and lasts until cancelWait.
	 */
	void step(int timeDelta) {
		if (timedWait && waitTime >= 0) {
			waitTime -= timeDelta;
			if (waitTime <= 0) {
				timedWait = false;
				waiting = false;
			}
		}
		// A false result from the script step means the script has ended, so the dialog is stopped
		// and the loop left; otherwise steps continue until a command sets waiting.
		while (!waiting) {
			if (!step(context)) {
				stage.stopDialog();
				break;
			}
		}
	}

	/**
	 * The inherited hook is used here to end any current wait.
	 */
	protected void onStep() {
		cancelWait();
	}

	/**
	 * Brings the layer back to the defaults reuse sets, but keeps the context and sprite list
	 * objects and only empties them; each line's values are deleted before the list entries.
	 */
	public void reset() {
		super.reset();
		cancelWait();
		context.setLength(0);
		if (background != null) {
			background.delete();
			background = null;
		}
		if (font != null) {
			font.delete();
			font = null;
		}
		fontIndex = 1;
		Poolable i = sprites.iterator();
		while (i.isInUse()) {
			PooledHashMap line = (PooledHashMap) i.getValue();
			line.deleteAllValues();
		}
		i.delete();
		sprites.deleteAll();
		layer = 0;
	}

	/**
	 * Returns true when the command was handled here; SHOW and WAIT return false while a wait is
	 * running instead of acting.
	 */
	protected boolean executeSimple(TextBuffer name, TextBuffer arg,
			PooledStringBuilder dataResult) {
		if (name.equals(Names.COMMAND__FONT)) {
			setFont(arg);
		} else if (name.equals(Names.COMMAND__FONT_INDEX)) {
			// Passes 1, the same font index that reset and clearScreen restore.
			int value = Errors.parseInt(arg, 1);
			setFontIndex(value);
		} else if (name.equals(Names.COMMAND__SHOW)) {
			if (isWaiting()) {
				return false;
			}
			// SHOW ON reads the background id from text already gathered in dataResult, empties
			// dataResult so that id is not also returned as data, and deletes the view once
			// setBackground has duplicated it; any other argument clears the background and with
			// it the screen.
			if (arg.equals(Names.COMMAND__SHOW__ON)) {
				TextBuffer id = dataResult.view();
				dataResult.setLength(0);
				setBackground(id);
				id.delete();
			} else {
				setBackground(null);
			}
		} else if (name.equals(Names.COMMAND__WAIT)) {
			if (isWaiting()) {
				return false;
			}
			// The isWaiting check above keeps startWait from throwing here.
			int value = Errors.parseInt(arg);
			startWait(value);
		} else if (name.equals(Names.COMMAND__SPRITE)) {
			// An empty argument releases the current sprite instead of setting one.
			if (arg.getLength() == 0) {
				releaseSprite();
			} else {
				setSprite(arg);
			}
		} else if (name.equals(Names.COMMAND__CLEAR)) {
			clearScreen();
		} else if (name.equals(Names.COMMAND__GET_SCORE)) {
			// Reports the controller's effect length as the command's data.
			dataResult.append(stage.getController().getEffectLength());
		} else if (name.equals(Names.COMMAND__BG)) {
			// Passes 0, the same layer that reset and clearScreen restore.
			int newLayer = Errors.parseInt(arg, 0);
			setLayer(newLayer);
		} else {
			return super.executeSimple(name, arg, dataResult);
		}
		return true;
	}

	protected boolean executeCommand(TextBuffer name, PooledHashMap args,
			PooledStringBuilder dataResult) {
		if (name.equals(Names.COMMAND__CLIP)) {
			// A missing width or height stays -1, the same value reuse sets; setClip rejects only
			// 0.
			int width = -1;
			TextBuffer v = (TextBuffer) args.get(Names.COMMAND__CLIP__WIDTH);
			if (v != null) {
				width = Errors.parseInt(v);
			}
			int height = -1;
			v = (TextBuffer) args.get(Names.COMMAND__CLIP__HEIGHT);
			if (v != null) {
				height = Errors.parseInt(v);
			}
			setClip(width, height);
		} else if (name.equals(Names.COMMAND__BUTTON)) {
			// accepted without any effect
		} else if (name.equals(Names.COMMAND__LINE)) {
			// Duplicates of each non-null argument name and value go into a new map, so the stored
			// line holds its own buffers apart from args; clearSprites and reset later delete
			// them.
			PooledHashMap line = PooledHashMap.obtain();
			Poolable i = args.iterator();
			while (i.isInUse()) {
				TextBuffer argName = (TextBuffer) i.getValue();
				TextBuffer argValue = (TextBuffer) args.get(argName);
				if (argValue != null) {
					line.remove(argName.duplicate(), argValue.duplicate());
				}
			}
			i.delete();
			addSprite(line);
		} else if (name.equals(Names.COMMAND__OFFSET)) {
			// Missing coordinates default to 0, and the offset goes straight to the stage without
			// a relayout.
			int x = 0;
			TextBuffer v = (TextBuffer) args.get(Names.COMMAND__OFFSET__X);
			if (v != null) {
				x = Errors.parseInt(v);
			}
			int y = 0;
			v = (TextBuffer) args.get(Names.COMMAND__OFFSET__Y);
			if (v != null) {
				y = Errors.parseInt(v);
			}
			setOffset(x, y);
		} else {
			return super.executeCommand(name, args, dataResult);
		}
		return true;
	}

	public static CommandLayer obtain(Screen stage) {
		CommandLayer result = (CommandLayer) pool.acquire();
		result.setStage(stage);
		return result;
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * context and sprites exist only between reuse and recycle, which deletes and nulls them.
	 */
	public void reuse() {
		super.reuse();
		context = PooledStringBuilder.obtain();
		visible = false;
		waiting = false;
		timedWait = false;
		clipWidth = -1;
		clipHeight = -1;
		sprites = PooledArrayList.obtain();
		fontIndex = 1;
		layer = 0;
	}

	/**
	 * Sprite lines are cleared while the list still exists, and the stage reference is dropped
	 * last.
	 */
	public void recycle() {
		clearSprites();
		super.recycle();
		releaseSprite();
		context.delete();
		context = null;
		sprites.delete();
		sprites = null;
		stage = null;
	}

	/**
	 * A null argument just clears the stored font; the stage is told to show its default page with
	 * the given font either way.
	 */
	private void setFont(TextBuffer font) {
		if (this.font != null) {
			this.font.delete();
			this.font = null;
		}
		if (font != null) {
			this.font = font.duplicate();
		}
		stage.showPage(stage.getDefaultPage(), font);
	}

	TextBuffer getFont() {
		return font;
	}

	private void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
		stage.layoutDialog();
	}

	int getFontIndex() {
		return fontIndex;
	}

	/**
	 * executeSimple checks isWaiting first, so this only throws when called another way.
	 */
	private void startWait(int time) {
		if (waiting) {
			throw new RuntimeException(decodeString(""));
		}
		waiting = true;
		timedWait = true;
		waitTime = time;
	}

	/**
	 * Clearing the background also clears the screen; setting one leaves sprites in place.
	 */
	private void setBackground(TextBuffer background) {
		if (waiting) {
			throw new RuntimeException(decodeString(""));
		}
		if (this.background != null) {
			this.background.delete();
			this.background = null;
		}
		if (background != null) {
			this.background = background.duplicate();
		} else {
			clearScreen();
		}
		stage.layoutDialog();
	}

	TextBuffer getBackground() {
		return background;
	}

	/**
	 * Zero in either dimension is refused, while negative values, such as the -1 used for a
	 * missing argument, are stored.
	 */
	private void setClip(int width, int height) {
		if (width == 0 || height == 0) {
			throw new RuntimeException(decodeString(""));
		}
		clipWidth = width;
		clipHeight = height;
		stage.layoutDialog();
	}

	int getClipWidth() {
		return clipWidth;
	}

	int getClipHeight() {
		return clipHeight;
	}

	private void clearSprites() {
		Poolable i = sprites.iterator();
		while (i.isInUse()) {
			PooledHashMap line = (PooledHashMap) i.getValue();
			line.deleteAllValues();
		}
		i.delete();
		sprites.deleteAll();
	}

	private void addSprite(PooledHashMap line) {
		sprites.add(line);
	}

	/**
	 * Each call returns a new iterator; this class deletes every iterator it takes once its loop
	 * is done.
	 */
	Poolable getSprites() {
		return sprites.iterator();
	}

	private void releaseSprite() {
		if (sprite != null) {
			sprite.delete();
			sprite = null;
		}
	}

	private void setSprite(TextBuffer sprite) {
		releaseSprite();
		if (sprite != null) {
			this.sprite = sprite.duplicate();
		}
	}

	TextBuffer getSprite() {
		return sprite;
	}

	/**
	 * Resets sprite lines, sprite, font index, layer and stage offset, but leaves background and
	 * font as they are.
	 */
	private void clearScreen() {
		clearSprites();
		releaseSprite();
		fontIndex = 1;
		layer = 0;
		stage.setOffset(0, 0);
		stage.layoutDialog();
	}

	private void setOffset(int x, int y) {
		stage.setOffset(x, y);
	}

	private void setLayer(int layer) {
		this.layer = layer;
		stage.layoutDialog();
	}

	int getLayer() {
		return layer;
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so it can run inside the static pool
	 * initializer.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 53;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

	private Screen stage = null;
	/**
	 * Buffer handed to the inherited script step on every step call; reset empties it.
	 */
	private PooledStringBuilder context = null;

	private boolean visible;
	/**
	 * waiting blocks the step loop; timedWait marks a wait that step counts down through waitTime.
	 */
	private boolean waiting;
	private boolean timedWait;
	private int waitTime;
	private TextBuffer background = null;
	private TextBuffer font = null;
	private int fontIndex;
	/**
	 * -1 means no clip was given for that dimension.
	 */
	private int clipWidth;
	private int clipHeight;
	private PooledArrayList sprites = null;
	private TextBuffer sprite = null;
	private int layer;
	private static Class classRef$ = null;
	/**
	 * The pool is built during class initialization, with classRef$ caching the class that
	 * loadClass resolves.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			classRef$ != null ? classRef$
					: (classRef$ = loadClass(decodeString(""))));

}
