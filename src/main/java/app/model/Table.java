/*
 * Pooled keyed container of TextBuffer entries, the type named by _default, with a lookup typed
 * for those entries.
 */
package app.model;

import neat.loader.DefaultMember;
import neat.loader.Member;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * A keyed map of name to text.
 */
public class Table extends DefaultMember {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(Table.class);

    /**
     * Type of the entries.
     */
    public static transient TextBuffer _default;

    /**
     * Casts the inherited lookup result to TextBuffer; a null result passes through the cast
     * unchanged.
     */
    public TextBuffer lookup(TextBuffer name) {
        return (TextBuffer) super.lookup(name);
    }

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static Table obtain() {
        return (Table) pool.acquire();
    }
}
