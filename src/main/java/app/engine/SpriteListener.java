/*
 * Receives a Button on enter, exit and change events.
 */
package app.engine;

public interface SpriteListener {
	
	public void onEnter(Button b);
	public void onExit(Button b);
	public void onChange(Button b);

}
