package neat.system.graphics;

/**
 * Interface for objects whose resources can be released
 * and created again.
 */
public interface Activatable
{
	/**
	 * Implement release to release resources that are no longer valid.
	 */
	public void release();

	/**
	 * Implements creating instances of referenced classes
	 * that have become invalid.
	 */
	public void create();
}
