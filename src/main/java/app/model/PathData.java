/*
 * Holds the settings of a PathSprite as a pooled record, and createNode hands out a pooled
 * PathSprite for it. Records come from one shared pool through obtain or newShadow and go back
 * through release. reuse restores the numeric defaults, and recycle deletes the owned name and
 * image list.
 */
package app.model;

import app.effects.PathSprite;
import app.engine.Sprite;
import app.engine.spec.SpriteSpec;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * Record of a PathSprite: one of its images, chosen at random, shown for lifetime ms, with scale and alpha
 * going from start to mid (at midTime) to end.
 */
public class PathData extends SpriteSpec {
	private static PooledInstanceFactory pool = new PooledInstanceFactory(PathData.class);

	public int lifetime;
	public int midTime;
	public float startScale;
	public float midScale;
	public float endScale;
	public float startAlpha;
	public float midAlpha;
	public float endAlpha;
	public TextBuffer name = null;
	public ItemList images = null;

	@Override
	public Sprite createNode() {
		return PathSprite.obtain();
	}

	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	public static PathData obtain() {
		return (PathData) pool.acquire();
	}

	public void reuse() {
		super.reuse();
		// midTime equals lifetime by default, so the start-to-mid stage spans the whole one-second
		// life and every scale and alpha stays 1.
		lifetime = 1000;
		midTime = 1000;
		startScale = 1;
		midScale = 1;
		endScale = 1;
		startAlpha = 1;
		midAlpha = 1;
		endAlpha = 1;
	}

	public void recycle() {
		// Each owned object is deleted and then nulled, so a repeated recycle deletes nothing
		// twice; the base record recycles last.
		if (name != null) {
			name.delete();
			name = null;
		}
		if (images != null) {
			images.delete();
			images = null;
		}
		super.recycle();
	}
}
