/*
 * Holds at most one Document, which accept takes from a request entry. The controller owns it
 * until it is replaced or the controller is recycled. The current source is that document's name,
 * or null while nothing is shown.
 */
package app.engine;

import app.engine.defs.RequestInfo;
import app.engine.model.Document;

import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * The scene's page widget: shows the document a request entry refers to.
 */
public class PageController extends BaseWidget {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(PageController.class);

	private Document document = null;

	/**
	 * Key of the page shown, null while no page is shown.
	 */
	public TextBuffer getCurrentSource() {
		if (document == null) {
			return null;
		}
		return document.getName();
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Shows the page the entry refers to; false when it refers to no document.
	 */
	public boolean accept(RequestInfo entry) {
		// The polled member is owned here: a non-Document is deleted at once and false is
		// returned, leaving the current page shown.
		Member page = entry.pollNext();
		if (!(page instanceof Document)) {
			if (page != null) {
				page.delete();
			}
			return false;
		}
		releaseDocument();
		document = (Document) page;
		return true;
	}

	private void releaseDocument() {
		if (document != null) {
			document.delete();
			document = null;
		}
	}

	public static PageController obtain() {
		return (PageController) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void recycle() {
		releaseDocument();
		super.recycle();
	}
}
