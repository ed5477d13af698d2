/*
 * Pooled screen entry that holds fourteen TextBuffer nodes. obtain and newShadow share one static
 * pool, and RunStats supplies the node. recycle deletes and nulls every buffer still set before
 * handing off to the parent's recycle. reuse adds nothing to the parent's reset, so the buffer
 * fields are cleared only through recycle.
 */
package app.model;

import app.core.Node;
import app.effects.RunStats;
import app.engine.spec.PoolEntry;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class PooledScreen extends PoolEntry {
	/**
	 * Static fields initialize in text order, so poolClass is still null here. The ternary loads
	 * the class and stores it first.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(
			PooledScreen.poolClass != null ? PooledScreen.poolClass : (PooledScreen.poolClass = loadClass(decodeString(""))));
	/**
	 * All fourteen buffers start null, and recycle releases each one that is set.
	 */
	public TextBuffer titleNode = null;
	public TextBuffer subtitleNode = null;
	public TextBuffer backgroundNode = null;
	public TextBuffer headerNode = null;
	public TextBuffer footerNode = null;
	public TextBuffer menuNode = null;
	public TextBuffer panelNode = null;
	public TextBuffer dialogNode = null;
	public TextBuffer cursorNode = null;
	public TextBuffer scrollNode = null;
	public TextBuffer overlayNode = null;
	public TextBuffer effectNode = null;
	public TextBuffer hudNode = null;
	public TextBuffer tooltipNode = null;
	
	@Override
	public Node createNode() {return RunStats.obtain();}

	@Override
	public void release() {pool.release(this);}
	
	/**
	 * Draws from the same pool as obtain, typed as Member.
	 */
	public static Member newShadow() {return (Member) pool.acquire();}

	/**
	 * The cast holds only when the pool's class is PooledScreen or a subclass of it.
	 */
	public static PooledScreen obtain() {return (PooledScreen) pool.acquire();}
	
	@Override
	public void reuse() {
		super.reuse();
	}
	
	@Override
	public void recycle() {
		// Each of the fourteen fields is checked, deleted and nulled, so none stays set once
		// recycle returns. A repeated call skips every delete.
		if (this.titleNode != null) {this.titleNode.delete(); this.titleNode = null;}
		if (this.subtitleNode != null) {this.subtitleNode.delete(); this.subtitleNode = null;}
		if (this.backgroundNode != null) {this.backgroundNode.delete(); this.backgroundNode = null;}
		if (this.headerNode != null) {this.headerNode.delete(); this.headerNode = null;}
		if (this.footerNode != null) {this.footerNode.delete(); this.footerNode = null;}
		if (this.menuNode != null) {this.menuNode.delete(); this.menuNode = null;}
		if (this.dialogNode != null) {this.dialogNode.delete(); this.dialogNode = null;}
		if (this.panelNode != null) {this.panelNode.delete(); this.panelNode = null;}
		if (this.cursorNode != null) {this.cursorNode.delete(); this.cursorNode = null;}
		if (this.scrollNode != null) {this.scrollNode.delete(); this.scrollNode = null;}
		if (this.overlayNode != null) {this.overlayNode.delete(); this.overlayNode = null;}
		if (this.effectNode != null) {this.effectNode.delete(); this.effectNode = null;}
		if (this.hudNode != null) {this.hudNode.delete(); this.hudNode = null;}
		if (this.tooltipNode != null) {this.tooltipNode.delete(); this.tooltipNode = null;}
		// The parent's recycle runs only after all buffers have been released.
		super.recycle();
	}
	/**
	 * This field has no initializer, so it keeps the class cached during the pool field's
	 * initialization.
	 */
	private static Class poolClass;
	/**
	 * Rethrows ClassNotFoundException as NoClassDefFoundError, an Error that a static field
	 * initializer may throw.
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
		// control starts at 1 only for input of two or more characters. Otherwise the first pass
		// sets it.
		int control2 = (len <= 1) ? 0 : 1;
		int control = control2;
		for (int i = 0; (control != 0) ?
				i < len :
				true; i ++){control2 = 0;
			// Index 0 uses 31, index 3 uses 70, and the pattern repeats from index 5.
			switch (i % 5) {
				case 0:
					key = 31;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 70;
					break;
				default:
					key = 48;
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
