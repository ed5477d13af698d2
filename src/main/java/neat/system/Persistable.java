/*
 * Adds no members to Serializable and only marks implementers as serializable.
 */
package neat.system;

import java.io.Serializable;

public interface Persistable extends Serializable {
}
