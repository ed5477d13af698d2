package neat.system;

/**
 * This interface is implemented by pooled objects which are reset when obtained and cleared when released.
 */
public interface Recyclable extends Releasable {
	
	public void delete();

	// Reset an object to the blank state
	public void reuse();
	
	// Prepare an object for reuse
	public void recycle();
}
