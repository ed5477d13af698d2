/*
 * Supplies a mouse event whose modifiers, coordinates and timestamp all read as zero, built on a
 * new Canvas.
 */
package neat.system.wrapper.directx;

import java.awt.Canvas;
import java.awt.event.MouseEvent;

class DummyMouseEvent extends MouseEvent {

	
	public int getModifiers() {
		return 

0;
	}


	public int getX() {

		return 

0;
	}


	public int getY() {

		return 

0;
	}


	public long getWhen() {

		return 

0L;
	}


	DummyMouseEvent() {
		super(new Canvas(), 0, 0L, 0, 0, 0, 0, false);
	}

}
