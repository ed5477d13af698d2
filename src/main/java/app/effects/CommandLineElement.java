/*
 * A pooled, recyclable record that describes one line of a command screen. load reads the line's
 * type text and sets kind from it, then copies only that kind's settings out of a map, duplicating
 * every text value it keeps. obtain takes an instance from the shared pool and binds a scene to
 * it. reuse resets the int and boolean state. recycle deletes the owned text buffers, releases the
 * handle and the render layers through the bound scene, and then clears the scene. Because recycle
 * needs the scene for those releases, an instance must come from obtain before it is recycled.
 */
package app.effects;

import app.config.TextLabel;
import app.engine.Scene;
import app.model.Names;
import neat.pool.Errors;
import neat.pool.PooledHashMap;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.RenderLayer;

public class CommandLineElement implements Recyclable {
	/**
	 * These are the values of kind set by load, one per recognised type name; 0 means the type
	 * matched none of them.
	 */
	public static final int KIND_NONE = 0;
	public static final int KIND_TEXT = 1;
	public static final int KIND_VARIABLE = 2;
	public static final int KIND_SELECT = 3;
	public static final int KIND_CHECKBOX = 4;
	public static final int KIND_RADIO = 5;
	public static final int KIND_VALUE = 6;
	public static final int KIND_INPUT = 7;

	/**
	 * The shared instance pool. Its class is resolved through loadClass and cached in cachedClass
	 * while this initializer runs.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(CommandLineElement.cachedClass != null
			? CommandLineElement.cachedClass
			: (CommandLineElement.cachedClass = loadClass(toText(""))));

	/**
	 * This is the scene given to obtain. recycle releases the handle and every render layer
	 * through it, so it must remain set until those releases are done.
	 */
	private Scene scene = null;
	public TextBuffer prompt = null;
	public int kind;
	public TextBuffer text = null;
	public TextBuffer hint = null;
	public TextBuffer label = null;
	/**
	 * Unlike the text fields, the handle is released with the scene as argument rather than
	 * deleted.
	 */
	public TextLabel handle = null;
	public int spacing;
	public int margin;
	public int padding;
	public int rows;
	public int columns;
	public int lineCount;
	public boolean ready;
	public boolean done;
	public TextBuffer variable = null;
	public TextBuffer selectVariable = null;
	public TextBuffer selectValue = null;
	public TextBuffer checkVariable = null;
	public TextBuffer trueValue = null;
	public TextBuffer falseValue = null;
	public TextBuffer radioVariable = null;
	public TextBuffer valueVariable = null;
	/**
	 * These are the step, lower bound and upper bound of a value line. load parses them with
	 * fallbacks of 1, 0 and 100 passed to Errors.parseInt.
	 */
	public int valueChange;
	public int valueMin;
	public int valueMax;
	public TextBuffer valuePrefix = null;
	public TextBuffer valueSuffix = null;
	public TextBuffer inputVariable = null;
	public boolean isFocus;
	public int width;
	public int pixelWidth;
	public boolean allowSmallLetters;
	public boolean allowBigLetters;
	public boolean allowDigits;
	public boolean allowSpace;
	public boolean allowSpecials;
	public boolean allowNickAndEmailSpecials;
	public TextBuffer enterVariable = null;
	public TextBuffer submitVariable = null;
	public RenderLayer sprite = null;
	public TextBuffer hintVariable = null;
	public TextBuffer valueBinding = null;
	/**
	 * reuse starts these indices at -1, not 0.
	 */
	public int selectedIndex;
	public int focusIndex;
	public TextBuffer caption = null;
	public int cursor;
	public TextBuffer placeholder = null;
	public int inputPos;
	public int inputLength;
	public int scrollPos;
	public int scrollMax;
	public RenderLayer thumbSprite = null;
	public RenderLayer trackSprite = null;
	public RenderLayer knobSprite = null;
	public RenderLayer frameSprite = null;
	public RenderLayer iconSprite = null;
	public RenderLayer borderSprite = null;
	public int activeIndex;
	public TextBuffer name = null;
	public TextBuffer normalText = null;
	public TextBuffer activeText = null;
	public TextBuffer spriteVariable = null;
	public TextBuffer spriteName = null;
	public TextBuffer animation = null;
	public TextBuffer outerAnimation = null;
	public TextBuffer inputValue = null;
	public int x;
	public int y;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int priority;
	public int spriteX;
	public int spriteY;
	public int animationPos;
	public int animationTime;
	public int stepsDone;
	public int loopsLeft;
	public int outerPos;
	/**
	 * reuse starts this at -1, like the index fields above.
	 */
	public int maxLines;
	public boolean valid;
	public boolean hovered;
	public RenderLayer buttonBody = null;
	public RenderLayer buttonEnd = null;
	public RenderLayer buttonRight = null;
	public RenderLayer buttonBottom = null;
	public RenderLayer leftIcon = null;
	public RenderLayer rightIcon = null;
	/**
	 * This field is assigned inside the pool's initializer. Because it is declared without an
	 * initializer of its own, that assignment is not overwritten afterwards.
	 */
	private static Class cachedClass;

	/**
	 * load compares type against each known type name in turn and reads only the keys that match
	 * the kind it finds. Each text value it keeps is a duplicate, so the element owns copies that
	 * recycle can delete without touching the map's entries. A missing text key simply leaves its
	 * field null. Any type that matches no name sets kind to 0 and copies nothing.
	 */
	public void load(TextBuffer type, PooledHashMap values) {
		if (type.equals(Names.COMMAND__LINE__TYPE__TEXT))
			kind = 1;
		else if (type.equals(Names.COMMAND__LINE__TYPE__VARIABLE)) {
			kind = 2;
			variable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VARIABLE__VARIABLE);
			if (variable != null)
				variable = variable.duplicate();
		} else if (type.equals(Names.COMMAND__LINE__TYPE__SELECT)) {
			kind = 3;
			selectVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__SELECT__VARIABLE);
			if (selectVariable != null)
				selectVariable = selectVariable.duplicate();
			selectValue = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__SELECT__VALUE);
			if (selectValue != null)
				selectValue = selectValue.duplicate();
		} else if (type.equals(Names.COMMAND__LINE__TYPE__CHECKBOX)) {
			kind = 4;
			checkVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__CHECKBOX__VARIABLE);
			if (checkVariable != null)
				checkVariable = checkVariable.duplicate();
			trueValue = (TextBuffer) values.get(Names.VARIABLE__BUTTON__TRUE);
			if (trueValue != null)
				trueValue = trueValue.duplicate();
			falseValue = (TextBuffer) values.get(Names.VARIABLE__BUTTON__FALSE);
			if (falseValue != null)
				falseValue = falseValue.duplicate();
		} else if (type.equals(Names.COMMAND__LINE__TYPE__RADIO)) {
			kind = 5;
			radioVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__RADIO__VARIABLE);
			if (radioVariable != null)
				radioVariable = radioVariable.duplicate();
		} else if (type.equals(Names.COMMAND__LINE__TYPE__VALUE)) {
			kind = 6;
			valueVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__VARIABLE);
			if (valueVariable != null)
				valueVariable = valueVariable.duplicate();
			// The second argument to Errors.parseInt is the fallback for each setting. With no
			// keys present at all, a value line therefore gets step 1, range 0 to 100.
			valueChange = Errors.parseInt((TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__CHANGE),
					1);
			valueMin = Errors.parseInt((TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__MIN), 0);
			valueMax = Errors.parseInt((TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__MAX), 100);
			valuePrefix = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__PREFIX);
			if (valuePrefix != null)
				valuePrefix = valuePrefix.duplicate();
			valueSuffix = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__VALUE__EXT);
			if (valueSuffix != null)
				valueSuffix = valueSuffix.duplicate();
		} else if (type.equals(Names.COMMAND__LINE__TYPE__INPUT)) {
			kind = 7;
			inputVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__INPUT__VARIABLE);
			if (inputVariable != null)
				inputVariable = inputVariable.duplicate();
			// The flag keys for an input line are dereferenced directly, so the map must hold
			// every one of them or a NullPointerException follows. A flag is true only when its
			// stored value equals the true marker name.
			isFocus = values.get(Names.COMMAND__LINE__TYPE__INPUT__IS_FOCUS).equals(Names.VARIABLE__BUTTON__TRUE);
			// Width and pixel width use the one-argument parse, so no fallback value is given
			// here.
			width = Errors.parseInt((TextBuffer) values.get(Names.COMMAND__LINE__TYPE__INPUT__WIDTH));
			pixelWidth = Errors.parseInt((TextBuffer) values.get(Names.COMMAND__LINE__TYPE__INPUT__PIXEL_WIDTH));
			allowSmallLetters = values.get(Names.COMMAND__LINE__TYPE__INPUT__ARE_SMALL_LETTERS)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			allowBigLetters = values.get(Names.COMMAND__LINE__TYPE__INPUT__ARE_BIG_LETTERS)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			allowDigits = values.get(Names.COMMAND__LINE__TYPE__INPUT__ARE_DIGITS)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			allowSpace = values.get(Names.COMMAND__LINE__TYPE__INPUT__IS_SPACE)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			allowSpecials = values.get(Names.COMMAND__LINE__TYPE__INPUT__ARE_SPECIALS)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			allowNickAndEmailSpecials = values.get(Names.COMMAND__LINE__TYPE__INPUT__ARE_NICK_AND_EMAIL_SPECIALS)
					.equals(Names.VARIABLE__BUTTON__TRUE);
			// enterVariable and submitVariable each receive their own duplicate, so recycle can
			// delete both fields without deleting one buffer twice.
			enterVariable = (TextBuffer) values.get(Names.COMMAND__LINE__TYPE__INPUT__ENTER_VARIABLE);
			if (enterVariable != null)
				enterVariable = enterVariable.duplicate();
			// Enter sets the variable the line names (Screen reads it as submitVariable)
			if (enterVariable != null)
				submitVariable = enterVariable.duplicate();
		} else
			kind = 0;
	}

	/**
	 * Takes an instance from the shared pool and binds it to scene. The scene must be set before
	 * recycle runs.
	 */
	public static CommandLineElement obtain(Scene scene) {
		CommandLineElement element = (CommandLineElement) pool.acquire();
		element.scene = scene;
		return element;
	}

	/**
	 * Hands this element back to the shared pool.
	 */
	public void delete() {
		pool.release(this);
	}

	/**
	 * Resets every int and boolean field to its starting value. selectedIndex, focusIndex,
	 * activeIndex and maxLines start at -1; all the others start at 0 or false. Reference fields
	 * are left for recycle to clear.
	 */
	public void reuse() {
		kind = 0;
		spacing = 0;
		margin = 0;
		padding = 0;
		rows = 0;
		columns = 0;
		lineCount = 0;
		ready = false;
		done = false;
		valueChange = 0;
		valueMin = 0;
		valueMax = 0;
		isFocus = false;
		width = 0;
		pixelWidth = 0;
		allowSmallLetters = false;
		allowBigLetters = false;
		allowDigits = false;
		allowSpace = false;
		allowSpecials = false;
		allowNickAndEmailSpecials = false;
		selectedIndex = -1;
		focusIndex = -1;
		cursor = 0;
		inputPos = 0;
		inputLength = 0;
		scrollPos = 0;
		scrollMax = 0;
		activeIndex = -1;
		x = 0;
		y = 0;
		clipX = 0;
		clipY = 0;
		clipWidth = 0;
		clipHeight = 0;
		priority = 0;
		spriteX = 0;
		spriteY = 0;
		animationPos = 0;
		animationTime = 0;
		stepsDone = 0;
		loopsLeft = 0;
		outerPos = 0;
		maxLines = -1;
		valid = false;
		hovered = false;
	}

	/**
	 * Deletes each owned text buffer and releases the handle and every render layer through scene.
	 * Each reference is nulled, so a pooled instance carries nothing over from its previous use.
	 * scene is cleared last because the releases above depend on it.
	 */
	public void recycle() {
		if (prompt != null) {
			prompt.delete();
			prompt = null;
		}
		if (text != null) {
			text.delete();
			text = null;
		}
		if (hint != null) {
			hint.delete();
			hint = null;
		}
		if (label != null) {
			label.delete();
			label = null;
		}
		if (handle != null) {
			handle.release(scene);
			handle = null;
		}
		if (variable != null) {
			variable.delete();
			variable = null;
		}
		if (selectVariable != null) {
			selectVariable.delete();
			selectVariable = null;
		}
		if (selectValue != null) {
			selectValue.delete();
			selectValue = null;
		}
		if (checkVariable != null) {
			checkVariable.delete();
			checkVariable = null;
		}
		if (trueValue != null) {
			trueValue.delete();
			trueValue = null;
		}
		if (falseValue != null) {
			falseValue.delete();
			falseValue = null;
		}
		if (radioVariable != null) {
			radioVariable.delete();
			radioVariable = null;
		}
		if (valueVariable != null) {
			valueVariable.delete();
			valueVariable = null;
		}
		if (valuePrefix != null) {
			valuePrefix.delete();
			valuePrefix = null;
		}
		if (valueSuffix != null) {
			valueSuffix.delete();
			valueSuffix = null;
		}
		if (inputVariable != null) {
			inputVariable.delete();
			inputVariable = null;
		}
		if (enterVariable != null) {
			enterVariable.delete();
			enterVariable = null;
		}
		if (submitVariable != null) {
			submitVariable.delete();
			submitVariable = null;
		}
		if (sprite != null) {
			scene.releaseOverlay(sprite);
			sprite = null;
		}
		if (hintVariable != null) {
			hintVariable.delete();
			hintVariable = null;
		}
		if (valueBinding != null) {
			valueBinding.delete();
			valueBinding = null;
		}
		if (caption != null) {
			caption.delete();
			caption = null;
		}
		if (placeholder != null) {
			placeholder.delete();
			placeholder = null;
		}
		if (thumbSprite != null) {
			scene.releaseOverlay(thumbSprite);
			thumbSprite = null;
		}
		if (trackSprite != null) {
			scene.releaseOverlay(trackSprite);
			trackSprite = null;
		}
		if (knobSprite != null) {
			scene.releaseOverlay(knobSprite);
			knobSprite = null;
		}
		if (frameSprite != null) {
			scene.releaseOverlay(frameSprite);
			frameSprite = null;
		}
		if (iconSprite != null) {
			scene.releaseOverlay(iconSprite);
			iconSprite = null;
		}
		if (borderSprite != null) {
			scene.releaseOverlay(borderSprite);
			borderSprite = null;
		}
		if (name != null) {
			name.delete();
			name = null;
		}
		if (normalText != null) {
			normalText.delete();
			normalText = null;
		}
		if (activeText != null) {
			activeText.delete();
			activeText = null;
		}
		if (spriteVariable != null) {
			spriteVariable.delete();
			spriteVariable = null;
		}
		if (spriteName != null) {
			spriteName.delete();
			spriteName = null;
		}
		if (animation != null) {
			animation.delete();
			animation = null;
		}
		if (outerAnimation != null) {
			outerAnimation.delete();
			outerAnimation = null;
		}
		if (inputValue != null) {
			inputValue.delete();
			inputValue = null;
		}
		if (buttonBody != null) {
			scene.releaseOverlay(buttonBody);
			buttonBody = null;
		}
		if (buttonEnd != null) {
			scene.releaseOverlay(buttonEnd);
			buttonEnd = null;
		}
		if (buttonRight != null) {
			scene.releaseOverlay(buttonRight);
			buttonRight = null;
		}
		if (buttonBottom != null) {
			scene.releaseOverlay(buttonBottom);
			buttonBottom = null;
		}
		if (leftIcon != null) {
			scene.releaseOverlay(leftIcon);
			leftIcon = null;
		}
		if (rightIcon != null) {
			scene.releaseOverlay(rightIcon);
			rightIcon = null;
		}
		scene = null;
	}

	/**
	 * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError.
	 * Because of this, a failed lookup in a static initializer surfaces as an Error.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}

	// XORs each character with a repeating five-value key; the first character is always processed.
	private static String toText(String hash) {
		// The loop works on a copy of the characters, so the argument string itself is never
		// changed.
		char[] data = hash.toCharArray();
		int length = data.length;
		// index % 5 chooses the key value. For example, index 7 gives 2 and uses 0x1F, while index
		// 5 reuses the value for index 0.
		for (int index = 0; index == 0 || index < length; index++)
			data[index] ^= (index % 5) == 0 ? 0x0C : ((index % 5) == 1 ? 0x18 : ((index % 5) == 2 ? 0x1F
					: ((index % 5) == 3 ? 0x54 : 0x33)));
		return new String(data);
	}
}
