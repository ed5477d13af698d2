/*
 * Marks objects that are serializable and can be deleted, and carries feature switches and a
 * default prefix as interface fields.
 */
package neat.system;

/**
 * This interface extends Persistable and declares a delete operation.
 */
public interface Releasable extends Persistable {
	
	/**
	 * Interface fields are implicitly public, static and final, so implementers such as Recyclable
	 * and its pooled classes read these values but cannot reassign them.
	 */
	public boolean ENABLE_TRACE = false;
	
	public boolean ENABLE_DEBUG = false;
	
	public boolean ENABLE_CACHE = false;
	
	public boolean ENABLE_LOGGING = false;
	
	public boolean ENABLE_TIMING = false;
	
	public boolean ENABLE_STACK = false;
	
	public boolean ENABLE_WRAP = false;
	
	public boolean ENABLE_SCROLL = false;
	
	public String DEFAULT_PREFIX = null;

	public boolean ENABLE_AUTO = false;
	
	public boolean ENABLE_FLUSH = false;
	
	public boolean DEFAULT_ENABLED = true;
	
	public boolean ENABLE_BUFFER = false;
	
	/**
	 * Deletes a releasable object.
	 */
	public void delete();
}
