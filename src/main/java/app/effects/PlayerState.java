/*
 * Declares the queries and commands for interactive, open, hidden, locked and selected states,
 * plus a level with a maximum.
 */
package app.effects;

public interface PlayerState {

	void setInteractive(boolean value);
	
	boolean isActive();
	
	int getLevel();
	
	void setLevel2(int value);
	
	int getMaxLevel();
	
	boolean isLocked();
	
	boolean isOpen();
	
	void open();
	
	boolean isHidden();
	
	void close();
	
	boolean isSelected();
	
	void select();
	
}
