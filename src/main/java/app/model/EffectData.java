package app.model;

import neat.loader.Member;

/**
 * A skin record attached to an actor.
 */
public abstract class EffectData extends Member {
}
