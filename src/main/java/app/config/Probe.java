/*
 * Pairwise check between two probes, plus resolution to a UnitVector2.
 */
package app.config;

import neat.geometry.UnitVector2;

public interface Probe {
    boolean isCompatible(int dw, int dh, Probe other, int dx, int dy);

    UnitVector2 resolve(int dw, int dh, Probe other, int dx, int dy);
}
