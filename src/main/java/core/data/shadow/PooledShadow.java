/*
 * Abstract loader record whose subclasses must return a ClassInfo describing their public fields.
 */
package core.data.shadow;

import neat.cache.ClassInfo;
import neat.loader.Member;

/**
 * A pooled loader record that can report its schema, the description of its public fields.
 */
public abstract class PooledShadow extends Member {
    public abstract ClassInfo getSchema();
}
