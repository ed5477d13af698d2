/*
 * Declares a hit test at a mouse position, plus show and hide callbacks.
 */
package app.effects;

public interface InputHandler {

	boolean contains(int mouseX, int mouseY);
	
	void onShow();
	
	void onHide();
	
}
