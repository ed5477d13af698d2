/*
 * Pooled record of two text buffers and a request, all owned by the record. It has no primitives
 * and so no reuse override, and recycle deletes whichever of the three is set before Member's
 * recycle.
 */
package app.model;

import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * A transition between two values and the request it starts.
 */
public class LinkData extends Member {
    private static PooledInstanceFactory pool = new PooledInstanceFactory(LinkData.class);
    public TextBuffer left = null;
    public TextBuffer right = null;
    public TaskRequest request = null;

    public void release() {
        pool.release(this);
    }

    public static Member newShadow() {
        return (Member) pool.acquire();
    }

    public static LinkData obtain() {
        return (LinkData) pool.acquire();
    }

    /**
     * Each null check lets a link that holds only some of its values be recycled without a
     * NullPointerException, and each nulling makes a repeated recycle skip the field.
     */
    public void recycle() {
        if (left != null) {
            left.delete();
            left = null;
        }
        if (right != null) {
            right.delete();
            right = null;
        }
        if (request != null) {
            request.delete();
            request = null;
        }
        super.recycle();
    }
}
