/*
 * Pooled document record of six switches and six owned text buffers. It has no typed obtain, only
 * newShadow. reuse turns every switch off, and recycle deletes each non-null buffer, nulls it, and
 * then lets the Document base recycle.
 */
package app.model;

import app.engine.model.Document;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * The host/dialog state document: switches, the two bound values and the
 * pages and address it opens.
 */
public class ToggleState extends Document {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(ToggleState.class);

	public boolean clipping;
	public boolean enabled;
	public boolean loop;
	public boolean hold;
	public boolean flag;
	public boolean reverse;
	public TextBuffer leftValue = null;
	public TextBuffer rightValue = null;
	public TextBuffer pageFlag = null;
	public TextBuffer pageKey = null;
	public TextBuffer pagePath = null;
	public TextBuffer url = null;

	@Override
	public void release() {
		pool.release(this);
	}

	public static Member newShadow() {
		return (Member) pool.acquire();
	}

	@Override
	public void reuse() {
		super.reuse();
		// All six switches start off; the text fields are left to recycle, which nulls them.
		clipping = false;
		enabled = false;
		loop = false;
		hold = false;
		flag = false;
		reverse = false;
	}

	@Override
	public void recycle() {
		// Each buffer is checked for null because any of them may be unset, and nulling after
		// delete keeps a second recycle from deleting it again.
		if (leftValue != null) {
			leftValue.delete();
			leftValue = null;
		}
		if (rightValue != null) {
			rightValue.delete();
			rightValue = null;
		}
		if (pageFlag != null) {
			pageFlag.delete();
			pageFlag = null;
		}
		if (pageKey != null) {
			pageKey.delete();
			pageKey = null;
		}
		if (pagePath != null) {
			pagePath.delete();
			pagePath = null;
		}
		if (url != null) {
			url.delete();
			url = null;
		}
		super.recycle();
	}
}
