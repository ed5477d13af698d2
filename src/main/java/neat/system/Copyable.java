package neat.system;

/**
 * This interface must be implemented by objects to be cloned.
 */
public interface Copyable extends Cloneable {
	
	/**
	 * Clones an object.
	 * @return a clone of the object.
	 * @exception CloneNotSupportedException if the clone could not be completed.
	 */
	public Object clone() throws CloneNotSupportedException;
}
