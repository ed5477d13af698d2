/*
 * Pooled panel entry that combines animation, tint, offset and timing integers with eight resource
 * handles: seven TaskRequest fields and one TextBuffer. obtain and newShadow share the static
 * pool5, and ParticleEmitter supplies the node. reuse restores all twelve integer fields to fixed
 * defaults, while the handles are cleared only by recycle. recycle deletes the handles before the
 * parent's recycle.
 */
package app.model;

import app.core.Node;
import app.effects.ParticleEmitter;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class PooledPanel extends PoolEntry {
	/**
	 * poolClass is declared below and still null here, so the ternary loads the class and caches
	 * it before pool5 is built.
	 */
	private static PooledInstanceFactory pool5 = new PooledInstanceFactory(
			PooledPanel.poolClass != null ? PooledPanel.poolClass : (PooledPanel.poolClass = loadClass(decodeString(""))));

	public int frameIndex;
	public int frameRate; 
	public int loopCount;
	public int offsetX;
	public int offsetY;
	public int tintR;
	public int tintG;
	public TaskRequest baseTexture = null;
	/**
	 * This handle is a TextBuffer rather than a TaskRequest, but recycle releases it the same way.
	 */
	public TextBuffer overlayTexture = null;
	public int anchor;
	public TaskRequest borderTop = null;
	public TaskRequest borderLeft = null;
	public TaskRequest borderRight = null;
	public TaskRequest borderBottom = null;
	public TaskRequest shadowLayer = null;
	public TaskRequest glowLayer = null;
	public int durationMs;
	public int delayMs;
	public int startX;
	public int startY;
	
	@Override
	public Node createNode() {return ParticleEmitter.obtain();}

	@Override
	public void release() {pool5.release(this);}
	
	/**
	 * Shares pool5 with obtain and only changes the result type to Member.
	 */
	public static Member newShadow() {return (Member) pool5.acquire();}

	/**
	 * The cast succeeds only when pool5's class is PooledPanel or a subclass of it.
	 */
	public static PooledPanel obtain() {return (PooledPanel) pool5.acquire();}
	
	@Override
	public void reuse() {
		// After the parent reset, the defaults are frameIndex 9, frameRate 100, durationMs 1000
		// and anchor -1, with zero for the other eight fields.
		super.reuse();
		this.frameIndex = 9;
		this.frameRate = 100;
		this.loopCount = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.tintR = 0;
		this.tintG = 0;
		this.anchor = -1;
		this.durationMs = 1000;
		this.delayMs = 0;
		this.startX = 0;
		this.startY = 0;
	}
	
	@Override
	public void recycle() {
		// Handles are released before super.recycle. Because of the null check, a second recycle
		// does nothing for handles already cleared.
		if (this.baseTexture != null) {this.baseTexture.delete(); this.baseTexture = null;}
		if (this.overlayTexture != null) {this.overlayTexture.delete(); this.overlayTexture = null;}
		if (this.borderTop != null) {this.borderTop.delete(); this.borderTop = null;}
		if (this.borderLeft != null) {this.borderLeft.delete(); this.borderLeft = null;}
		if (this.borderRight != null) {this.borderRight.delete(); this.borderRight = null;}
		if (this.borderBottom != null) {this.borderBottom.delete(); this.borderBottom = null;}
		if (this.shadowLayer != null) {this.shadowLayer.delete(); this.shadowLayer = null;}
		if (this.glowLayer != null) {this.glowLayer.delete(); this.glowLayer = null;}
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class stored during pool5's initialization.
	 */
	private static Class poolClass;
	/**
	 * A failed lookup is rethrown as an Error, which escapes the static initializer.
	 */
	static Class loadClass(final java.lang.String name){
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// XOR-decodes the string with a repeating five-value key.
	private static String decodeString(String s){
		int key = 0;
		char[] chars = s.toCharArray();
		int len = chars.length;
		// control2 is 1 for input of two or more characters, so the len check applies from the
		// first pass.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 2 uses 3, and index 7 uses 3 again.
			switch (i % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] ^= key;
			if (len != 0) {
				control = 1;
				continue;
			}
			chars = s.toCharArray();
			len = i;
			control = control2;
			i = (control2 == 0)?1:0;
		}
		return new String(chars);
	}
}
