/*
 * Declares the contract for pooled entries: use and closed flags, key, value, size, reset and
 * delete.
 */
package neat.pool;

public interface Poolable {
  boolean isInUse();
  Object getValue();
  boolean isClosed();
  Object getKey();
  int getSize();
  void reset();
  void delete();
}
