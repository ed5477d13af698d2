/*
 * Drives a SequenceDef's steps through a state machine, one ActionDef at a time. setState does the
 * entry work of each state and often chains straight into the next one, while runState, called
 * from step on every tick, polls the host's load status, submits or drains loaded members and
 * waits for effects to end. currentItem, activeActions, pendingActions and pendingKey carry one
 * step's data between the two methods, and activeActions is reused for both member lists.
 * attachHandle must have received a SequenceDef, and start must be called before anything happens;
 * instances come from obtain and go back through delete, with reuse and recycle resetting them.
 */
package app.engine;

import app.core.Animatable;
import app.core.event.BaseTile;
import app.engine.defs.ActionDef;
import app.engine.defs.EffectDef;
import app.engine.defs.SequenceDef;
import neat.loader.Member;
import neat.loader.ObjectLoader;
import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.AppletHost2;

/**
 * Runs a list of ActionDefs one at a time.
 *
 * The parts of one step:
 *
 *   - Load the "main" asset through the host.
 *   - Load the members of the "main" list and submit them to the engine,
 *     repeatCount per tick, or one every -repeatCount ticks when negative.
 *   - Load the "second" asset.
 *   - Load the members of the "second" list, wait for each effect among
 *     them to finish and remove it afterwards.
 *   - Hand the second asset and the pending set to the host.
 *
 * The step's loop flag decides whether the main list comes before or after
 * the second part.
 */
public class ActionSequencer extends BaseWidget implements Animatable {

  public static final boolean TRACE = false;

  /**
   * Position of the next step in the sequence's steps list; it is incremented as soon as a step is
   * taken, so it sits one past the running step.
   */
  private int currentIndex;
  /**
   * Step being run; set in STATE_NEXT_ITEM and cleared on entering STATE_ADVANCE.
   */
  private ActionDef currentItem = null;

  /**
   * The numeric order of these values matters: isReady treats every value from STATE_PLAY_SECOND
   * upwards as the second part of a step.
   */
  private int state;
  private static final int STATE_IDLE            = 0;
  private static final int STATE_NEXT_ITEM       = 1;
  private static final int STATE_PLAY_FIRST       = 10;
  private static final int STATE_APPLY_MAIN       = 20;
  private static final int STATE_PLAY_SECOND      = 30;
  private static final int STATE_APPLY_SECOND      = 31;
  private static final int STATE_PREPARE_TARGETS  = 32;
  private static final int STATE_WAIT_TARGETS    = 33;
  private static final int STATE_WAIT_EFFECT     = 34;
  private static final int STATE_FINISH          = 35;
  private static final int STATE_ADVANCE        = 40;

  /**
   * Members loaded from the main list or the second list; filled on entry to STATE_APPLY_MAIN or
   * STATE_APPLY_SECOND and drained from its end by runState.
   */
  private PooledArrayList2 activeActions = null;
  private boolean finished;
  /**
   * Set handed to the host in STATE_FINISH; created fresh on entry to STATE_PREPARE_TARGETS.
   */
  private PooledArrayList2 pendingActions = null;
  /**
   * Owned copy of the peer key of the effect being waited for; deleted when replaced or once that
   * effect is removed.
   */
  private TextBuffer pendingKey = null;

  // How many more ticks before the next looping action is applied.
  private int repeatCounter;
  private long startTime;
  private long lastTime;
  private long elapsedTime;


  /**
   * Entry work for a state is done here; asking for the current state again does nothing, so the
   * work is not repeated while a state holds.
   */
  private void setState(int newState) {
    if (newState == state) return;

    // The state is stored before the switch so that a nested setState from a case wins, and each
    // such case returns right after the nested call.
    state = newState;
    if (state == STATE_IDLE) return;

    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);

    switch (state) {

      // With no steps list the state stays at STATE_NEXT_ITEM; past the last step the sequence
      // goes to STATE_ADVANCE.
      case STATE_NEXT_ITEM:
        SequenceDef seq = (SequenceDef) getHandle();

        if (seq.steps == null) {
          return;
        }

        if (currentIndex >= seq.steps.size()) {
          setState(STATE_ADVANCE);
          return;
        }

        currentItem = (ActionDef) seq.steps.get(currentIndex);
        currentIndex++;

        setState(STATE_PLAY_FIRST);
        return;

      case STATE_PLAY_FIRST:
        // Load the "main" asset.
        // If there is no main asset, move straight on.
        if (currentItem.mainAsset == null) {
          // A looping step runs its main list first, so it goes to STATE_APPLY_MAIN; any other
          // step starts with its second part.
          if (currentItem.loop) {
            setState(STATE_APPLY_MAIN);
          } else {
            setState(STATE_PLAY_SECOND);
          }
          return;
        }
        TextBuffer assetKey = Errors.combine(currentItem.mainAsset, ownerScene.getKeyA());
        host.load(assetKey, false);
        assetKey.delete();
        break;

      // Collects the members of each path in the main list into activeActions, emptied first when
      // it survives from an earlier part; a path that loads to null adds nothing.
      case STATE_APPLY_MAIN:
        if (currentItem.mainList == null) {
          // With no main list a looping step goes on to its second part, while a non-looping step,
          // which runs its main list last, is done.
          if (currentItem.loop) {
            setState(STATE_PLAY_SECOND);
          } else {
            setState(STATE_ADVANCE);
          }
          return;
        }

        if (activeActions != null) {
          activeActions.deleteAll();
        } else {
          activeActions = PooledArrayList2.obtain();
        }

        ObjectLoader loader = ObjectLoader.obtain();
        loader.setScope(ownerScene.getKeyA());

        Poolable it = currentItem.mainList.iterator();
        while (it.isInUse()) {
          TextBuffer actionPath = (TextBuffer) it.getValue();
          PooledArrayList2 actions = loader.loadCollectionWithListener(
            (AppletHost2) ownerScene.lookup(AppletHost2.contextKey),
            ownerScene.getKeyA(), actionPath
          );
          if (actions != null) {
            Poolable ait = actions.iterator();
            while (ait.isInUse()) {
              activeActions.add(ait.getValue());
            }
            ait.delete();
            actions.delete();
          }
        }
        it.delete();
        loader.delete();

        // Starting at zero makes the first tick of a negative repeatCount submit at once.
        repeatCounter = 0;

        break;

      // Without a second asset there is nothing to wait for, so the second list is loaded straight
      // away.
      case STATE_PLAY_SECOND:
        if (currentItem.secondAsset == null) {
          setState(STATE_APPLY_SECOND);
          return;
        }
        TextBuffer secondKey = Errors.combine(currentItem.secondAsset, ownerScene.getKeyA());
        host.load(secondKey, false);
        secondKey.delete();
        break;

      // Loads the second list the same way as the main list; STATE_PREPARE_TARGETS then takes its
      // members one per tick.
      case STATE_APPLY_SECOND:
        if (currentItem.secondList == null) {
          setState(STATE_FINISH);
          return;
        }

        if (activeActions != null) {
          activeActions.deleteAll();
        } else {
          activeActions = PooledArrayList2.obtain();
        }

        loader = ObjectLoader.obtain();
        loader.setScope(ownerScene.getKeyA());

        it = currentItem.secondList.iterator();
        while (it.isInUse()) {
          TextBuffer actionPath = (TextBuffer) it.getValue();
          PooledArrayList2 actions = loader.loadCollectionWithListener((AppletHost2) ownerScene.lookup(AppletHost2.contextKey), ownerScene.getKeyA(), actionPath);
          if (actions != null) {
            Poolable ait = actions.iterator();
            while (ait.isInUse()) {
              activeActions.add(ait.getValue());
            }
            ait.delete();
            actions.delete();
          }
        }
        loader.delete();
        break;

      // A fresh pending set for this step. STATE_WAIT_TARGETS is a separate value so that coming
      // back from an effect does not rerun this and drop the set.
      case STATE_PREPARE_TARGETS:
        if (pendingActions != null) {
          pendingActions.deleteAll();
          pendingActions.delete();
          pendingActions = null;
        }

        pendingActions = PooledArrayList2.obtain();
        break;

      // A step with a second asset and a non-empty pending set stays here one tick so runState can
      // hand the set to the host; the other cases move on now, to STATE_ADVANCE for looping steps
      // and to the main list for the rest.
      case STATE_FINISH:
        if (currentItem.secondAsset == null) {
          // Nothing to hand to the host; drop the pending set.
          if (pendingActions != null) {
            pendingActions.deleteAll();
            pendingActions.delete();
            pendingActions = null;
          }

          if (currentItem.loop) {
            setState(STATE_ADVANCE);
          } else {
            setState(STATE_APPLY_MAIN);
          }

          return;
        }

        if (pendingActions.isEmpty()) {
          if (currentItem.loop) {
            setState(STATE_ADVANCE);
          }else {
            setState(STATE_APPLY_MAIN);
          }
          return;
        }

        break;

      // Past the last step the sequencer rests in STATE_ADVANCE, which isActive reports as
      // inactive and start does not leave.
      case STATE_ADVANCE:
        currentItem = null;
        SequenceDef seq1 = (SequenceDef) getHandle();
        if (seq1.steps == null) return;
        if (currentIndex >= seq1.steps.size()) return;
        setState(STATE_NEXT_ITEM);
        return;

    }
  }

  /**
   * Per-tick work of the current state; the repeat pacing below counts calls rather than time.
   */
  private void runState(int delta) {
    if (state == STATE_IDLE) return;

    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);

    int count = 0;

    switch (state) {

      case STATE_PLAY_FIRST:
        // Waits while the host is still ready with the main asset; once it is not, the step goes
        // on as if there were no main asset. A host reporting completion here ends in a
        // RuntimeException.
        host.getProgress();

        if (host.isComplete()) {
          throw new RuntimeException(unscramble4(""));
        }
        if (!host.isReady()) {
          if (currentItem.loop) setState(STATE_APPLY_MAIN);
          else setState(STATE_PLAY_SECOND);
          return;
        }
        break;

      case STATE_APPLY_MAIN:
        if (activeActions == null) {
          if (currentItem.loop) setState(STATE_PLAY_SECOND);
          else setState(STATE_ADVANCE);
          return;
        }

        // With repeatCount -3 the first tick takes repeatCounter from 0 to -1 and submits,
        // resetting it to 3; the next two ticks count it down to 1 without submitting and the
        // fourth reaches 0 and submits again, so one member goes every third tick. A non-negative
        // value submits that many per tick.
        if (currentItem.repeatCount < 0) {
          repeatCounter--;
          if (repeatCounter > 0) {
            break;
          }
          repeatCounter = -currentItem.repeatCount;
          count = 1;
        } else {
          count = currentItem.repeatCount;
        }

        int i = 0;
        for (; i < count; i++) {
          // An empty list ends the main part, handled the same way as a missing main list.
          if (activeActions.isEmpty()) {
            if (currentItem.loop) setState(STATE_PLAY_SECOND);
            else setState(STATE_ADVANCE);
            return;
          }

          // Members are taken from the end, so they are submitted in reverse of load order.
          Member member = (Member) activeActions.removeLast();
          ownerScene.preloadOverlayTexture(member, false);
        }
        break;

      case STATE_PLAY_SECOND:
        host.getProgress();

        // Unlike the first asset, the wait for the second asset also ends when the host reports
        // completion.
        if (host.isComplete() || !host.isReady()) {
          setState(STATE_APPLY_SECOND);
          return;
        }

        break;

      case STATE_APPLY_SECOND:
        // The tick after the second list is loaded, the pending set is created and member
        // processing begins.
        setState(STATE_PREPARE_TARGETS);
        break;

      // One member is taken per tick; members that are not effects are dropped, and so is an
      // effect the scene does not create.
      case STATE_PREPARE_TARGETS:
      case STATE_WAIT_TARGETS:
        if (activeActions == null) {
          setState(STATE_FINISH);
          return;
        }
        if (activeActions.isEmpty()) {
          setState(STATE_FINISH);
          return;
        }

        Member member = (Member) activeActions.removeLast();
        if ((member instanceof EffectDef)) {
          EffectDef def = (EffectDef) member;
          EffectPlayer eff = (EffectPlayer) ownerScene.createEntity(def);
          if (eff == null) return;

          // Effects that keep their asset loaded are removed right away
          // instead of being waited for.
          if (eff.isRepeating()) {
            ownerScene.removeNode(eff);
            break;
          }

          // prepare(false) starts the effect's asset load; the sequencer then waits in
          // STATE_WAIT_EFFECT until isRunning turns false.
          eff.prepare(false);

          if (pendingKey != null) pendingKey.delete();
          // The node is found again by this key on later ticks; this class owns the duplicate and
          // deletes it.
          pendingKey = eff.getPeer().duplicate();
          setState(STATE_WAIT_EFFECT);
        }

        break;

      case STATE_WAIT_EFFECT:
        if (pendingKey == null) {
          // No key saved — nothing to remove, go back to the loop.
          setState(STATE_WAIT_TARGETS);
          return;
        }

        EffectPlayer eff = (EffectPlayer) ownerScene.getNodeByPeer(pendingKey);

        if (eff == null) {
          // Node was already removed — just go back to the loop.
          setState(STATE_WAIT_TARGETS);
          return;
        }

        // Still loading: check again next tick.
        if (eff.isRunning()) return;

        // Detach the finished effect.
        ownerScene.removeNode(eff);
        eff = null;

        pendingKey.delete();
        pendingKey = null;

        setState(STATE_WAIT_TARGETS);
        return;

      case STATE_FINISH:
        // Hands the step's second asset and the pending set to the host, then frees the set.
        host.loadEntries(currentItem.secondAsset, pendingActions);

        pendingActions.deleteAll();
        pendingActions.delete();
        pendingActions = null;

        if (currentItem.loop) {
          setState(STATE_ADVANCE);
        }else {
          setState(STATE_APPLY_MAIN);
        }

        return;
    }
  }

  // ---------- public API ----------

  public void start() {
    // Only an idle sequencer starts; after a full run it rests in STATE_ADVANCE, and reuse is what
    // returns it to STATE_IDLE.
    if (state == STATE_IDLE) setState(STATE_NEXT_ITEM);
  }

  /**
   * True from start until the sequence comes to rest in STATE_ADVANCE.
   */
  public boolean isActive() {
    return state != STATE_IDLE && state != STATE_ADVANCE;
  }

  /**
   * The main list of a non-looping step, which runs after its second part, does not block; every
   * other running state does.
   */
  public boolean isBlocked() {
    if (state == STATE_IDLE || state == STATE_ADVANCE) return false;
    if (!currentItem.loop && state == STATE_APPLY_MAIN) return false;
    return true;
  }

  /**
   * Not ready during the second part of a looping step; a non-looping step is ready throughout.
   */
  public boolean isReady() {
    if (state == STATE_IDLE || state == STATE_ADVANCE)
      return false;

    if (currentItem.loop && state >= STATE_PLAY_SECOND)
      return false;

    return true;
  }

  /**
   * Clears the host's shared buffers only; the state machine keeps its state.
   */
  public void cancel() {
    AppletHost2 host = (AppletHost2) ownerScene.lookup(AppletHost2.contextKey);
    host.clearSharedBuffers();
  }

  // ---------- lifecycle ----------

  protected void attachHandle(BaseTile definition) {
    // Rejects any definition other than a SequenceDef, since the states read the handle as one.
    super.attachHandle(definition);
    if (!(definition instanceof SequenceDef)) {
      throw new RuntimeException(new StringBuffer(unscramble4(""))
          .append(definition).toString());
    }
    SequenceDef def = (SequenceDef) definition;
  }

  public void prepare() {}

  public void step(int delta) {
    runState(delta);
  }

  // ---------- pool ----------

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class loadedClass;

  /**
   * XORs the characters with one of five keys chosen by position modulo 5.
   */
  private static String unscramble4(String s) {
    char[] c = s.toCharArray();
    int n = c.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0: key = 33; break;
        case 1: key = 75; break;
        case 2: key = 10; break;
        case 3: key = 113; break;
        default: key = 46; break;
      }
      c[i] = (char) ((int) c[i] ^ key);
      i++;
    } while (i < n);
    return new String(c);
  }

  /**
   * The pool is built once, at class initialisation, from the class found by name.
   */
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(loadedClass != null ? loadedClass : (loadedClass = loadClass(unscramble4(""))));

  public static ActionSequencer obtain() {
    return (ActionSequencer) POOL.acquire();
  }

  public void delete() {
    POOL.release(this);
  }

  /**
   * Resets position and state so a pooled instance begins at the first step in STATE_IDLE.
   */
  public void reuse() {
    super.reuse();
    currentIndex = 0;
    state = STATE_IDLE;
    finished = false;
  }

  /**
   * Frees the member list and pending set held by this instance before the base class recycles it.
   */
  public void recycle() {
    currentItem = null;
    if (activeActions != null) {
      activeActions.deleteAll();
      activeActions.delete();
      activeActions = null;
    }
    if (pendingActions != null) {
      pendingActions.delete();
      pendingActions = null;
    }
    super.recycle();
  }
}
