/*
 * Declares a change callback that passes a ScalingSprite and an int position.
 */
package app.effects;

public interface ItemListener {

	void onItemChanged(ScalingSprite source, int position);
	
}
