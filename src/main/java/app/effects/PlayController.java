/*
 * Ties a level's panels together and drives its rounds. onAttach and the scene listener bind each
 * known panel class to a field and hand widgets their skins; onDetached clears those fields.
 * prepare arms the start and lateUpdate runs it. Each step checks the end conditions of a running
 * round, waits for the end sequences, then starts the next scroll-view entry or marks the level
 * finished. Rule getters read the applied ActionRecord. Batch calls feed resolved pieces to the
 * stage. Owned lists and buffers are made in reuse and freed in recycle.
 */
package app.effects;

import app.config.LayerRenderer;
import app.core.Animatable;
import app.core.Node;
import app.core.NodeListener;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.EffectPlayer;
import app.engine.EventResolver;
import app.engine.PageController;
import app.engine.defs.NodeDef;
import app.engine.defs.RequestInfo;
import app.engine.model.Document;
import app.model.ActionRecord;
import app.model.EffectData;
import app.model.ItemList;
import app.model.LinkNode;
import app.model.PooledButton;
import app.model.SceneNode;
import app.model.ToggleState;
import neat.loader.Member;
import neat.loader.TaskRequest;
import neat.pool.EmptyCursor;
import neat.pool.PooledArrayList2;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

/**
 * The game-play controller of a level, kept by the scene as its dialog node. It knows the
 * one node of each panel class of the world, holds the round rules of the applied action
 * record, the play time and bonus tallies, the open modal UI and the links of the binding
 * helpers, and routes sounds, overlays and events. Keyed things (event handlers, paths,
 * parts, pieces by name) are found in the index of its definition.
 */
public class PlayController extends EventResolver implements NodeListener, Animatable, Updatable {

	/**
	 * One static pool serves every instance. obtain8 hands one out and delete gives it back.
	 */
	private static PooledInstanceFactory pool = new PooledInstanceFactory(PlayController.class);

	// the panels of the world
	private PuzzleScene scene = null;
	private BoardController board = null;
	private PointerController pointer = null;
	private BonusGame bonus = null;
	private TriggerAnimator triggerAnimator = null;
	private Screen screen = null;
	private ContentScrollView scrollView = null;
	private PlayStage stage = null;
	private ScorePanel scorePanel = null;
	private Popup popup = null;
	private ModeController mode = null;
	private PageFlipper flipper = null;
	private RunStats stats = null;

	// round flow: armed by prepare(), a round runs from its start until its panels end it (won,
	// lost or bonus) and their end sequences are over; the level finishes when no round is left
	private boolean starting;
	/**
	 * running stays true through the end sequences and ending marks them, so a round counts as
	 * playing only while running && !ending.
	 */
	private boolean running;
	private boolean ending;
	/** The scene's check failed on a settled, unblocked board on the step before. */
	private boolean stuck;
	/**
	 * Set only by nextRound when the scroll view has no next entry; cleared only by reuse.
	 */
	private boolean finished;

	// round rules
	private Member action = null;

	// board bookkeeping
	private PooledArrayList2 widgets = null;
	/**
	 * Nesting depth of beginUpdate/endUpdate. Only the outermost pair clears and reports
	 * batchCount, batchX and batchY, where the last two are sums of piece centres.
	 */
	private int updateDepth;
	private boolean nestedPending;
	/**
	 * Merges repaint requests: any number of them before lateUpdate cause one invalidate pass.
	 */
	private boolean repaintPending;
	private int batchCount;
	private int batchX;
	private int batchY;

	// play time and tallies
	private int playTime;
	/**
	 * Follows the score panel's count through updateCount when a panel exists; otherwise addPoints
	 * raises it directly.
	 */
	private int score;
	private int effectCount;
	/**
	 * Both tallies count in percent of a board. The getters divide by 100, and the remainder waits
	 * for later awards.
	 */
	private int percentA;
	private int percentB;

	// modal UI, focus and exits
	private int overlayDepth;
	private BaseEffect focusedEffect = null;
	private boolean exiting;
	private int lastExitIndex;

	// links of the binding helpers
	private PooledArrayList2 links = null;
	/**
	 * links, linkLefts and linkRights are parallel lists: entry i of each belongs to the same
	 * pair. The key copies and LinkNodes are owned here and freed in recycle.
	 */
	private PooledArrayList2 linkLefts = null;
	private PooledArrayList2 linkRights = null;
	private LinkNode currentLink = null;
	private TextBuffer bitmap = null;
	/**
	 * Movable objects reported off the ground by notifyTouching. The list references them but does
	 * not own them.
	 */
	private PooledArrayList2 falling = null;

	// current track and the repeated sound
	private TextBuffer track = null;
	private TextBuffer repeatSound = null;
	/**
	 * repeatDelay counts down the milliseconds to the next play of repeatSound. repeatStep is
	 * added back after each play, and repeatLoops counts the plays left.
	 */
	private int repeatDelay;
	private int repeatStep;
	private int repeatLoops;

	// the search values of the round layer
	private int searchIndex;
	private int searchCount;
	private int searchStep;
	private int searchOffset;

	public static PlayController obtain8() {
		return (PlayController) pool.acquire();
	}

	// ---------------------------------------------------------------- siblings

	protected void onAttach() {
		super.onAttach();
		// Binds the nodes already in the scene, since the listener registered below reports only
		// nodes attached later.
		Poolable it = ownerScene.nodeIterator();
		while (it.isInUse()) {
			onAttached((Node) it.getValue());
		}
		// The cursor is pooled and must be deleted after the walk.
		it.delete();
		ownerScene.addListener(this);
	}

	protected void onDetach() {
		// The listener is removed first, so no attach or detach call arrives while the panel
		// fields are being cleared.
		ownerScene.removeListener(this);
		clearPanels();
		super.onDetach();
	}

	public void onAttached(Node node) {
		// The chain uses else-if, so a node of several panel classes binds only to the first one
		// tested. A second node of the same class replaces the first in its field. The skin step
		// below runs for every Widget, whatever its panel class.
		if (node instanceof PuzzleScene) {
			scene = (PuzzleScene) node;
		} else if (node instanceof BoardController) {
			board = (BoardController) node;
		} else if (node instanceof PointerController) {
			pointer = (PointerController) node;
		} else if (node instanceof BonusGame) {
			bonus = (BonusGame) node;
		} else if (node instanceof TriggerAnimator) {
			triggerAnimator = (TriggerAnimator) node;
		} else if (node instanceof Screen) {
			screen = (Screen) node;
		} else if (node instanceof ContentScrollView) {
			scrollView = (ContentScrollView) node;
		} else if (node instanceof PlayStage) {
			stage = (PlayStage) node;
		} else if (node instanceof ScorePanel) {
			scorePanel = (ScorePanel) node;
		} else if (node instanceof Popup) {
			popup = (Popup) node;
		} else if (node instanceof ModeController) {
			mode = (ModeController) node;
		} else if (node instanceof PageFlipper) {
			flipper = (PageFlipper) node;
		} else if (node instanceof RunStats) {
			stats = (RunStats) node;
		}
		if (node instanceof Widget) {
			applySkin((Widget) node);
		}
	}

	/**
	 * Hands the widget the skin that its label names in the index of the definition, as its
	 * own copy (the widget deletes the skin it holds).
	 */
	private void applySkin(Widget widget) {
		// The handle must be a NodeDef; the cast throws otherwise. A widget without a label, or a
		// definition without an index, gets no skin.
		NodeDef def = (NodeDef) getHandle();
		if (widget.getLabel() == null || def.index == null) {
			return;
		}
		RequestInfo entry = findRenderer(widget.getLabel());
		// The polled member now belongs to this method. An EffectData goes to the widget, and
		// anything else is deleted here so no polled member is left undeleted.
		Member skin = entry == null ? null : entry.pollNext();
		if (skin instanceof EffectData) {
			widget.setSkin((EffectData) skin);
		} else if (skin != null) {
			skin.delete();
		}
	}

	public void onDetached(Node node) {
		// Fields are compared by identity, so detaching a node that was never bound, such as a
		// second node of a class, leaves the field alone.
		if (node == scene) {
			scene = null;
		} else if (node == board) {
			board = null;
		} else if (node == pointer) {
			pointer = null;
		} else if (node == bonus) {
			bonus = null;
		} else if (node == triggerAnimator) {
			triggerAnimator = null;
		} else if (node == screen) {
			screen = null;
		} else if (node == scrollView) {
			scrollView = null;
		} else if (node == stage) {
			stage = null;
		} else if (node == scorePanel) {
			scorePanel = null;
		} else if (node == popup) {
			popup = null;
		} else if (node == mode) {
			mode = null;
		} else if (node == flipper) {
			flipper = null;
		} else if (node == stats) {
			stats = null;
		}
		// Checked apart from the panel chain because the focused effect may also be a panel.
		if (node == focusedEffect) {
			focusedEffect = null;
		}
		if (node instanceof Widget) {
			// The widget is dropped from both lists so neither keeps a detached node.
			widgets.remove(node);
			falling.remove(node);
		}
	}

	/**
	 * Used by onDetach and recycle. Lists and buffers are left for recycle to free.
	 */
	private void clearPanels() {
		scene = null;
		board = null;
		pointer = null;
		bonus = null;
		triggerAnimator = null;
		screen = null;
		scrollView = null;
		stage = null;
		scorePanel = null;
		popup = null;
		mode = null;
		flipper = null;
		stats = null;
		focusedEffect = null;
	}

	public PuzzleScene getScene() {
		return scene;
	}

	public BoardController getBoard() {
		return board;
	}

	public PointerController getPointer() {
		return pointer;
	}

	public BonusGame getBonus() {
		return bonus;
	}

	public TriggerAnimator getTriggerAnimator() {
		return triggerAnimator;
	}

	public Screen getScreen() {
		return screen;
	}

	public ContentScrollView getScrollView() {
		return scrollView;
	}

	public PlayStage getStage() {
		return stage;
	}

	/** The view of the active round, selected in the scroll view. */
	public TweenedSprite getRoundState() {
		// Returns null without a scroll view, which makes isDetached false.
		if (scrollView == null) {
			return null;
		}
		return scrollView.getSelectedView();
	}

	/** The state document of the host, when the toolbar shows one. */
	public ToggleState getToggleState() {
		// Returns null when there is no toolbar or its document is not a ToggleState;
		// applyToggleState then changes nothing.
		PageController toolbar = ownerScene.getToolbar();
		if (toolbar == null) {
			return null;
		}
		Document document = toolbar.getDocument();
		if (!(document instanceof ToggleState)) {
			return null;
		}
		return (ToggleState) document;
	}

	public EffectPlayer getPlayer(TextBuffer key) {
		// A node of another type counts as no player, so sound calls with an unknown name are
		// ignored.
		Node node = ownerScene.getNodeByPeer(key);
		if (!(node instanceof EffectPlayer)) {
			return null;
		}
		return (EffectPlayer) node;
	}

	// ---------------------------------------------------------------- round rules

	/** Keeps the rule record of the round (mode, limits, durations, piece types). */
	public void applyAction(Member record) {
		// Stores the reference with no copy and no type check. The rule getters read it only when
		// it is an ActionRecord.
		action = record;
	}

	public Member getAction() {
		return action;
	}

	/**
	 * True for any non-null record, even one that is not an ActionRecord and so gives zero rules.
	 */
	public boolean hasBoardData() {
		return getAction() != null;
	}

	private ActionRecord rules() {
		// instanceof is also false for null, so one test covers both a missing record and a record
		// of another type.
		if (!(action instanceof ActionRecord)) {
			return null;
		}
		return (ActionRecord) action;
	}

	private int getMode() {
		ActionRecord r = rules();
		// Without rules the mode is 0: every isMode check is false and hasBorder is true.
		return r == null ? 0 : r.mode;
	}

	public boolean isModeA() {
		return getMode() == 1;
	}

	public boolean isModeB() {
		return getMode() == 2;
	}

	public boolean isModeC() {
		return getMode() == 3;
	}

	public boolean isModeD() {
		return getMode() == 4;
	}

	public boolean isModeE() {
		return getMode() == 5;
	}

	public boolean isModeF() {
		return getMode() == 6;
	}

	/** False when the top row is reserved for the incoming pieces. */
	public boolean hasBorder() {
		// Example: mode 3 gives false; modes 0, 5 and 6 give true.
		return !(isModeA() || isModeB() || isModeC() || isModeD());
	}

	public int getMaxPieces() {
		ActionRecord r = rules();
		return r == null ? 0 : r.maxPieces;
	}

	/** Duration of a round in milliseconds. */
	public int getRoundDuration() {
		ActionRecord r = rules();
		return r == null ? 0 : r.roundDuration;
	}

	public int getTypeCount() {
		ActionRecord r = rules();
		return r == null ? 0 : r.typeCount;
	}

	public int getMaxProgress() {
		ActionRecord r = rules();
		return r == null ? 0 : r.maxProgress;
	}

	/** Time limit of the round in seconds. */
	public int getTimeLimit() {
		ActionRecord r = rules();
		return r == null ? 0 : r.timeLimit;
	}

	public boolean shouldResetDelay() {
		ActionRecord r = rules();
		return r != null && r.resetDelay;
	}

	/** True if the key names a piece of its own rather than a variant of a type. */
	public boolean isStandalone(TextBuffer key) {
		ActionRecord r = rules();
		// A missing standalone list counts as no match.
		return r != null && r.standalone != null && r.standalone.contains(key);
	}

	/** The piece-type records of the round. */
	public Poolable iterateNodes() {
		ActionRecord r = rules();
		if (r == null || r.pieceTypes == null) {
			// A shared empty cursor is returned instead of null, so callers can loop without a
			// null check.
			return EmptyCursor.INSTANCE;
		}
		return r.pieceTypes.iterator();
	}

	/** The piece-type record at the index, or null. */
	public SceneNode getEntryAt(int index) {
		ActionRecord r = rules();
		// Indexes out of range, negative ones included, give null instead of throwing.
		if (r == null || r.pieceTypes == null || index < 0 || index >= r.pieceTypes.size()) {
			return null;
		}
		return (SceneNode) r.pieceTypes.get(index);
	}

	public int getFrameCount() {
		ActionRecord r = rules();
		return r == null || r.pieceTypes == null ? 0 : r.pieceTypes.size();
	}

	/** Number of slots the letters of the round layer are spread over: the count it hands in. */
	public int getSlotCount() {
		return searchCount;
	}

	// ---------------------------------------------------------------- pieces

	/** Creates the node of the record the request or member gives. */
	public Node createPiece(Member type) {
		Member record = type;
		if (type instanceof TaskRequest) {
			// A request is polled for its next member, and the scene builds from that record, not
			// from the request.
			record = ((TaskRequest) type).pollNext();
		}
		// Anything that is not a BaseTile, null included, creates no node.
		if (!(record instanceof BaseTile)) {
			return null;
		}
		return ownerScene.createEntity((BaseTile) record);
	}

	/** Creates a piece of the round's piece record with the given type. */
	public MovableObject createById(int type) {
		ActionRecord r = rules();
		if (r == null || r.pieceType == null) {
			return null;
		}
		Node node = createPiece(r.pieceType);
		// Only a StateActor gets the frame. The result is cast to MovableObject, so the piece
		// record must produce one or null, or the cast throws.
		if (node instanceof StateActor) {
			applyFrame((StateActor) node, type);
		}
		return (MovableObject) node;
	}

	/** Creates the node the index of the definition names under the key. */
	public Node createByKey(TextBuffer key) {
		RequestInfo entry = findRenderer(key);
		if (entry == null) {
			return null;
		}
		// pollNext may give null or a non-tile; createPiece returns null for both.
		return createPiece(entry.pollNext());
	}

	public Node createVariant(TextBuffer key, int type) {
		Node node = createByKey(key);
		if (node instanceof StateActor) {
			applyFrame((StateActor) node, type);
		}
		return node;
	}

	/** Attaches the part named by the key. */
	public void addPart(TextBuffer key) {
		// The created node is neither kept nor returned.
		createByKey(key);
	}

	/** Gives the actor the piece type of the index and its animation (StateActor.setOwnerListener). */
	public void applyFrame(StateActor actor, int frame) {
		// The index is stored even when no type record exists there. Example: frame 7 with five
		// piece types sets page 7 and no listener.
		actor.setPageIndex(frame);
		SceneNode type = getEntryAt(frame);
		if (type != null) {
			actor.setOwnerListener(type);
		}
	}

	// ---------------------------------------------------------------- events and paths

	/** Creates the handler node the index of the definition names for the event. */
	public void emit(TextBuffer event) {
		// An event with no handler in the index creates nothing.
		NodeDef handler = findHandler(event);
		if (handler != null) {
			ownerScene.createEntity(handler);
		}
	}

	public void post(TextBuffer event) {
		// Same as emit; no queue is involved.
		emit(event);
	}

	/** A new list of copies of the keys the index names under the key, or null. */
	public PooledArrayList2 loadPath(TextBuffer key) {
		if (key == null) {
			return null;
		}
		RequestInfo entry = findRenderer(key);
		if (entry == null) {
			return null;
		}
		// The polled list is read but not kept or deleted here. Each element is cast to TextBuffer
		// and duplicated.
		Member member = entry.pollNext();
		if (!(member instanceof ItemList)) {
			return null;
		}
		ItemList list = (ItemList) member;
		// The caller owns the new list and its copies and must delete both.
		PooledArrayList2 path = PooledArrayList2.obtain();
		for (int i = 0; i < list.size(); i++) {
			path.add(((TextBuffer) list.get(i)).duplicate());
		}
		return path;
	}

	/** The names of the index of the definition. */
	public Poolable keyIterator() {
		NodeDef def = (NodeDef) getHandle();
		// Returns null when the definition has no index, so callers must check before walking and
		// delete the cursor afterwards.
		if (def.index == null) {
			return null;
		}
		return def.index.keys();
	}

	/** The first name of the index that starts with the letter, or null. */
	public TextBuffer textFor(char key) {
		Poolable it = keyIterator();
		if (it == null) {
			return null;
		}
		TextBuffer found = null;
		while (it.isInUse()) {
			TextBuffer name = (TextBuffer) it.getValue();
			// Compares the lower-cased first letter with the key exactly as given, so 'b' finds
			// "Bonus" or "bonus" while 'B' finds neither. Empty names are skipped, and later
			// matches never replace the first.
			if (found == null && name.getLength() > 0 && Character.toLowerCase(name.charAt(0)) == key) {
				found = name;
			}
		}
		// The cursor is deleted after the walk. The returned name is the index's own key, not a
		// copy.
		it.delete();
		return found;
	}

	public void setIndex(int index) {
		searchIndex = index;
	}

	public void setCount(int count) {
		searchCount = count;
	}

	public void setStep(int step) {
		searchStep = step;
	}

	public void setOffset(int offset) {
		searchOffset = offset;
	}

	// ---------------------------------------------------------------- coordinates

	/** Board x to screen x. */
	public int adjustUp(int boardX) {
		// Without a scroll view, board and screen coordinates are the same, so all four
		// conversions pass their values through.
		return scrollView == null ? boardX : scrollView.toScreenX(boardX);
	}

	/** Board y to screen y. */
	public int adjustDown(int boardY) {
		return scrollView == null ? boardY : scrollView.toScreenY(boardY);
	}

	/** Screen x to board x. */
	public int toPixelX(int x) {
		return scrollView == null ? x : scrollView.toContentX(x);
	}

	/** Screen y to board y. */
	public int toPixelY(int y) {
		return scrollView == null ? y : scrollView.toContentY(y);
	}

	/**
	 * Cell coordinates go through the same conversion as board coordinates, with no cell-size
	 * scaling.
	 */
	public int cellToPixelX(int cellX) {
		return adjustUp(cellX);
	}

	public int cellToPixelY(int cellY) {
		return adjustDown(cellY);
	}

	// ---------------------------------------------------------------- state

	/** The world is paused or a modal UI is open. */
	public boolean isPaused() {
		// Either a pending world pause in the scene or any open modal UI counts.
		return ownerScene.hasPending() || overlayDepth > 0;
	}

	public boolean isBusy() {
		return stage != null && stage.isBusy();
	}

	/** A round runs: from its start until its end. */
	public boolean isPlaying() {
		return running && !ending;
	}

	/** A round runs and the stage takes the next move: it is not busy, nothing modal is open. */
	public boolean isReady() {
		// Example: during a round with a busy stage, isPlaying is true but isReady is false.
		return running && !ending && !isBusy() && !isPaused();
	}

	/** No piece on the board runs an effect. */
	public boolean isStable() {
		// Without a board, the board counts as settled.
		return board == null || board.allSettled();
	}

	/** The board is settled: no effect runs and every movable object has landed. */
	public boolean isIdleRunning() {
		// One airborne object in the falling list keeps this false.
		return isStable() && falling.count() == 0;
	}

	public boolean isIdleAllowed() {
		return !isPaused() && !exiting;
	}

	public boolean isRemovable() {
		return !isPaused() && !isBusy();
	}

	public boolean isBlocked() {
		return overlayDepth > 0;
	}

	public boolean isInputEnabled() {
		return isPlaying() && !isPaused();
	}

	/** Pieces land while a round runs, from the stage's fill on. */
	public boolean isPlacementAllowed() {
		// Same test as isPlaying.
		return running && !ending;
	}

	public boolean isPlacementBlocked() {
		return isBlocked() || !isStable();
	}

	/** No round is left: the level ends. */
	public boolean isFinishing() {
		return finished;
	}

	/** An actor is leaving the level (startPause .. clearStatus). */
	public boolean isHalted() {
		return exiting;
	}

	public boolean isBonusMode() {
		return isModeF();
	}

	/** The level is running: a round runs or plays its end sequence. */
	public boolean isActive() {
		return running;
	}

	public boolean canSpawn() {
		return !isPaused();
	}

	/** While the world is paused the widgets are neither drawn nor active. */
	public boolean isFrozen() {
		return ownerScene.hasPending();
	}

	/** Panels are laid out apart from the board only in a round shown by a texture layer. */
	public boolean isDetached() {
		// Also false without a scroll view, since instanceof is false for null.
		return getRoundState() instanceof TextureLayer;
	}

	/**
	 * checkA to checkE only forward to the predicates they call.
	 */
	public boolean checkA() {
		return isPlaying();
	}

	public boolean checkB() {
		return isReady();
	}

	public boolean checkC() {
		return isFinishing();
	}

	public boolean checkD() {
		return isBonusMode();
	}

	public boolean checkE() {
		return isPaused();
	}

	// ---------------------------------------------------------------- input

	/** Drops the pending pointer input. */
	public void resetInput() {
		if (pointer != null) {
			pointer.softReset();
		}
	}

	/** Shows the reject feedback of the pointer. */
	public void flashReject() {
		if (pointer != null) {
			pointer.onCancel();
		}
	}

	// ---------------------------------------------------------------- time and tallies

	/**
	 * The score panel of the scene (its ParticleEmitter): it counts the points, reports the
	 * count back through updateCount and floats the effect texts.
	 */
	public interface ScorePanel {
		/**
		 * addPoints does not read the returned count; the score comes back through updateCount.
		 */
		int addCount(int delta);

		void spawnEffect(TextBuffer label, int x, int y, int echoMode);

		void startEmission();

		/**
		 * While true, step keeps an ending round from moving on.
		 */
		boolean isEmitting();
	}

	/** The popup of the scene (its AnimatedEffect) that plays the effect a request gives. */
	public interface Popup {
		void setup(TaskRequest request);

		void halt();
	}

	/** The score. */
	public int getEffectLength() {
		return score;
	}

	/** Elapsed part of the round, in percent. */
	public int getFrame() {
		int duration = getRoundDuration();
		if (duration <= 0) {
			return 0;
		}
		// Widened to long so playTime * 100 cannot overflow. Example: 45000 ms into a 60000 ms
		// round gives 75. A round with no duration reads 0.
		return (int) ((long) playTime * 100 / duration);
	}

	public void setEffectCount(int count) {
		effectCount = count;
	}

	/** The score panel's count, which is the score. */
	public void updateCount(int count) {
		score = count;
	}

	private void addPoints(int points) {
		// Zero and negative points are ignored.
		if (points <= 0) {
			return;
		}
		if (scorePanel != null) {
			// With a panel, the score changes only when the panel reports back through
			// updateCount; without one, it is raised here.
			scorePanel.addCount(points);
		} else {
			score += points;
		}
	}

	public void addPercentA(int percent) {
		percentA += percent;
	}

	public void addPercentB(int percent) {
		percentB += percent;
	}

	/** Bonus boards won, whole. */
	public int getBonusCount() {
		// Integer division: percentA 250 gives 2 and keeps 50 toward the next board.
		return percentA / 100;
	}

	/** Cleared boards not yet awarded. */
	public int getClearBonus() {
		return percentB / 100;
	}

	/** Awards cleared boards: each scores a point. */
	public void addClearBonus(int count) {
		addPoints(count);
		// Example: percentB 350 gives getClearBonus 3; addClearBonus(3) adds 3 points and leaves
		// 50.
		percentB -= count * 100;
	}

	// ---------------------------------------------------------------- feedback

	/** Starts the bubble script of the trigger animator named by the text. */
	public void showMessage(TextBuffer text) {
		if (triggerAnimator != null) {
			triggerAnimator.startTrigger(text, false);
		}
	}

	/** Plays the popup effect the request gives, in place of the current one. */
	public void showOverlay(TaskRequest request) {
		if (popup != null) {
			popup.setup(request);
		}
	}

	/** Takes the current popup effect down. */
	public void restartOverlay() {
		if (popup != null) {
			popup.halt();
		}
	}

	/**
	 * Scores the points and floats the effect text (else the points) at the screen position;
	 * the mode picks the score panel's echo style.
	 */
	public void showEffect(int count, TextBuffer effect, int x, int y, int mode) {
		addPoints(count);
		if (scorePanel == null) {
			return;
		}
		if (effect != null) {
			// A given effect text is shown instead of the number. With neither text nor positive
			// points nothing floats, and without a panel the points were still added above.
			scorePanel.spawnEffect(effect, x, y, mode);
		} else if (count > 0) {
			// The number is turned into a temporary buffer, which is deleted right after the spawn
			// call.
			TextBuffer points = TextBuffer.fromInt(count);
			scorePanel.spawnEffect(points, x, y, mode);
			points.delete();
		}
	}

	public void playSound(TextBuffer name) {
		EffectPlayer player = getPlayer(name);
		if (player != null) {
			player.nextFrame();
		}
	}

	/** Plays the sound loops times: after the gap, then each step milliseconds. */
	public void playSound(TextBuffer name, int gap, int step, int loops) {
		if (repeatSound != null) {
			// A new request replaces any sound still repeating.
			repeatSound.delete();
			repeatSound = null;
		}
		if (name == null || loops <= 0) {
			return;
		}
		// The name is duplicated, so the caller keeps its own buffer.
		repeatSound = name.duplicate();
		repeatDelay = gap;
		repeatStep = step;
		repeatLoops = loops;
		// Plays at once when gap is 0 or less.
		advanceSound(0);
	}

	private void advanceSound(int delta) {
		if (repeatSound == null) {
			return;
		}
		// The loop catches up, so one long delta can play several times. Example with gap 0, step
		// 200, loops 3: the first play comes at once. Delta 250 then brings the delay to -50 and
		// plays the second. Delta 150 brings it to 0 and plays the third, after which the name is
		// freed.
		repeatDelay -= delta;
		while (repeatDelay <= 0 && repeatLoops > 0) {
			// Calls the one-argument overload, which plays once and leaves the repeat state alone.
			playSound(repeatSound);
			repeatLoops--;
			// A step of 0 or less is raised to 1 ms, so each pass moves the delay forward and the
			// loop ends.
			repeatDelay += repeatStep > 0 ? repeatStep : 1;
		}
		if (repeatLoops <= 0) {
			repeatSound.delete();
			repeatSound = null;
		}
	}

	/** Stops the current track and starts the named one. */
	public void playTrack(TextBuffer name) {
		if (track != null) {
			// The old player is stopped before its key is deleted, because the key is needed to
			// find it.
			EffectPlayer old = getPlayer(track);
			if (old != null) {
				old.stopAll();
			}
			track.delete();
			track = null;
		}
		if (name == null) {
			return;
		}
		// The track key is a copy, kept until the next playTrack or recycle.
		track = name.duplicate();
		playSound(track);
	}

	// ---------------------------------------------------------------- board

	/** Starts a batch of resolved pieces. */
	public void beginUpdate() {
		// Post-increment: only the call that takes the depth from 0 to 1 clears the tallies.
		if (updateDepth++ == 0) {
			batchCount = 0;
			batchX = 0;
			batchY = 0;
		}
	}

	/**
	 * Ends a batch; a nested board change asks for a repaint. The outer batch of a running
	 * round feeds its pieces to the stage from their centre and counts it in the run.
	 */
	public void endUpdate() {
		if (updateDepth > 0) {
			// Clamped so an unmatched endUpdate cannot take the depth below 0.
			updateDepth--;
		}
		// Nested changes wait until the outermost batch closes, then become one repaint request.
		if (updateDepth == 0 && nestedPending) {
			nestedPending = false;
			requestRepaint();
		}
		// Outside a running round the tallies stay, and the next outer beginUpdate clears them.
		if (updateDepth == 0 && batchCount > 0 && running && !ending) {
			if (stage != null) {
				// The stage gets the piece count twice and the batch centre. Example: three pieces
				// at x 30, 60 and 90 give batchX 180 and a centre x of 60. batchCount > 0 guards
				// the division.
				stage.feedInput(batchCount, batchCount, batchX / batchCount, batchY / batchCount);
				stage.queueIntro(batchCount);
			}
			if (stats != null) {
				stats.recordX(batchCount);
			}
			batchCount = 0;
		}
	}

	/** Keeps a resolved piece; it may be brought back later. */
	public void addWidget(Widget widget) {
		// The list holds each widget once, but the batch counts every call, so a widget added
		// twice weighs twice in the centre.
		if (!widgets.contains(widget)) {
			widgets.add(widget);
		}
		batchCount++;
		batchX += widget.computeCenterX();
		batchY += widget.computeCenterY();
	}

	public int getCount() {
		return widgets.count();
	}

	public Widget getWidgetAt(int index) {
		// No range check is made; the index must be below getCount.
		return (Widget) widgets.get(index);
	}

	public void refreshNested() {
		// Only sets a flag; endUpdate turns it into a repaint when the outer batch closes.
		nestedPending = true;
	}

	/** The widgets are laid out again at the next update. */
	public void requestRepaint() {
		// Only sets a flag; lateUpdate invalidates the widgets once, however many requests came
		// in.
		repaintPending = true;
	}

	public void invalidate() {
		requestRepaint();
	}

	public void refreshView() {
		requestRepaint();
	}

	public void onAnimationFinished() {
		requestRepaint();
	}

	public void onEffectFinished() {
		requestRepaint();
	}

	/** Keeps the movable objects that do not touch the ground. */
	public void notifyTouching(MovableObject object, boolean on) {
		// on means touching, so the object leaves the falling list; off adds it, once only.
		if (on) {
			falling.remove(object);
		} else if (!falling.contains(object)) {
			falling.add(object);
		}
	}

	public void onSteeringResumed() {
		requestRepaint();
	}

	/** An actor started to leave the level. */
	public void startPause() {
		exiting = true;
	}

	/** The actor of the index has left. */
	public void tickPause(int index) {
		lastExitIndex = index;
	}

	public void clearStatus() {
		exiting = false;
	}

	// ---------------------------------------------------------------- modal UI

	/**
	 * An effect that opens modal UI while it has the focus (the binding helpers and the
	 * overlay controllers); one effect has the focus at a time.
	 */
	public interface Focusable {
		void show();

		void hide();
	}

	/** Hides the focused effect and shows the given one; null only hides. */
	public void setFocusedEffect(BaseEffect effect) {
		// Hiding is skipped when the same effect is set again, but show is still called on it.
		if (focusedEffect != effect && focusedEffect instanceof Focusable) {
			((Focusable) focusedEffect).hide();
		}
		focusedEffect = effect;
		if (effect instanceof Focusable) {
			((Focusable) effect).show();
		}
	}

	public void beginOverlay() {
		overlayDepth++;
	}

	public void endOverlay() {
		// Clamped at 0, so an unmatched end does not throw off later pairs.
		if (overlayDepth > 0) {
			overlayDepth--;
		}
	}

	/** Clears the scene's active layer node and the overlay before leaving the level. */
	public void clearActiveNode() {
		// The popup is halted first; then the scene's active layer clears its state.
		restartOverlay();
		LayerRenderer active = ownerScene.getActiveNode();
		if (active != null) {
			active.clearState(ownerScene);
		}
	}

	/** Applies the switch of the state document that Alt+Enter flips to the renderer. */
	public void applyToggleState() {
		ToggleState toggle = getToggleState();
		if (toggle != null) {
			// The switch goes to setClipping. Without a toggle document nothing changes.
			ownerScene.getRenderer().setClipping(toggle.enabled);
		}
	}

	public void flushToggle() {
		applyToggleState();
	}

	// ---------------------------------------------------------------- links

	/** The link of the pair, made on first use. */
	public LinkNode getLink(TextBuffer left, TextBuffer right) {
		// The lookup comes first, so an existing pair returns its link without making new key
		// copies.
		int index = indexOfLink(left, right);
		if (index >= 0) {
			return (LinkNode) links.get(index);
		}
		// A null key gives no link rather than an entry with a null key.
		if (left == null || right == null) {
			return null;
		}
		LinkNode link = LinkNode.obtain();
		// Added to all three lists together to keep their indexes aligned. The keys are copied, so
		// the caller keeps its buffers.
		links.add(link);
		linkLefts.add(left.duplicate());
		linkRights.add(right.duplicate());
		return link;
	}

	public void setLink(LinkNode link) {
		currentLink = link;
	}

	public int indexOfLink(TextBuffer left, TextBuffer right) {
		if (left == null || right == null) {
			return -1;
		}
		for (int i = 0; i < links.count(); i++) {
			// Linear search with equals on both keys; the first match wins.
			if (left.equals(linkLefts.get(i)) && right.equals(linkRights.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Applies the bitmap of the current link again. */
	public void refreshLinks() {
		if (currentLink != null) {
			applyBitmap(currentLink.bitmapC);
		}
	}

	/** True if the pair has a link. */
	public boolean evaluate(TextBuffer left, TextBuffer right) {
		return indexOfLink(left, right) >= 0;
	}

	public void applyBitmap(TextBuffer name) {
		// The previous copy is freed first, and a null name leaves no bitmap.
		if (bitmap != null) {
			bitmap.delete();
			bitmap = null;
		}
		if (name != null) {
			bitmap = name.duplicate();
		}
	}

	/** Starts the node of the button action for the selected link. */
	public void startButton(PooledButton action, TextBuffer left, TextBuffer right, int linkIndex, boolean labelMatched) {
		// A link index of 0 or more wins. Otherwise a matched label finds or makes the pair's
		// link. With neither, the current link stays. The action node is created in every case.
		if (linkIndex >= 0) {
			// The index must lie within the link list; no range check is made.
			currentLink = (LinkNode) links.get(linkIndex);
		} else if (labelMatched) {
			currentLink = getLink(left, right);
		}
		ownerScene.createEntity(action);
	}

	// ---------------------------------------------------------------- round flow

	/** Selects the first entry of the scroll view (its action and round view) and starts. */
	private void startLevel() {
		// Without a scroll view nothing starts, and since lateUpdate has already cleared starting,
		// no later call tries again.
		if (scrollView == null) {
			return;
		}
		scrollView.reload();
		if (stats != null) {
			stats.begin();
		}
		startRound();
	}

	/** Starts the round of the selected entry on every panel. */
	private void startRound() {
		running = true;
		// Each round restarts the play time and drops the settled state of the last step.
		playTime = 0;
		stuck = false;
		if (scene != null) {
			scene.start();
		}
		if (board != null) {
			board.startMode();
		}
		if (stage != null) {
			stage.begin();
		}
		if (mode != null) {
			mode.activate();
			mode.enterEngaged();
		}
		if (flipper != null) {
			// The flipper takes whole seconds: 90000 ms gives 90. A round under 1000 ms gives 0,
			// and step never times out a flipper whose duration is 0.
			flipper.setDuration(getRoundDuration() / 1000);
			flipper.restart();
		}
		if (stats != null) {
			stats.startRun();
		}
		if (pointer != null) {
			pointer.onActivate();
		}
		if (triggerAnimator != null) {
			triggerAnimator.pause();
		}
	}

	/** A panel has ended the round: the stage closes and the score panel sweeps the free cells. */
	private void endRound() {
		// isPlaying turns false at once, so the end checks in step do not run again while the end
		// sequences play.
		ending = true;
		if (stage != null) {
			stage.abortGame();
		}
		if (triggerAnimator != null) {
			triggerAnimator.resume();
		}
		if (scorePanel != null) {
			scorePanel.startEmission();
		}
	}

	/** The end sequences are over: the run is published and the next entry starts, or the level ends. */
	private void nextRound() {
		// Both flags drop before the stats publish and the panels reset, so the next startRound
		// begins from a cleared state.
		running = false;
		ending = false;
		if (stats != null) {
			stats.stopRun();
			stats.publish();
		}
		if (scene != null) {
			scene.stop();
		}
		if (board != null) {
			board.restart();
		}
		// advance moves to the next entry when there is one. Otherwise finished stays set until
		// reuse.
		if (scrollView != null && scrollView.advance()) {
			startRound();
		} else {
			finished = true;
		}
	}

	// ---------------------------------------------------------------- node

	/** Arms the start: the round starts once every node of the level has run its prepare(). */
	public void prepare() {
		// Only sets a flag; the start itself waits for lateUpdate.
		starting = true;
	}

	public void step(int delta) {
		if (isPlaying()) {
			// Settled means the scene reports no change, a move could be taken, no effect runs and
			// nothing is falling.
			boolean settled = scene != null && !scene.isChanged() && isReady() && isIdleRunning();
			// The end checks run in order, and at most one ends the round per step: an active
			// bonus first, then a board settled on this and the previous step, then the flipper's
			// time limit.
			if (bonus != null && bonus.isBonusActive()) {
				bonus.startParticleEffect();
				endRound();
			} else if (settled && stuck) {
				if (flipper != null) {
					flipper.finish();
				}
				endRound();
			} else if (flipper != null && flipper.getDuration() > 0 && flipper.isTimeReached()) {
				flipper.beginTransition();
				endRound();
			}
			// Stored after the checks, so the next step sees this step's value.
			stuck = settled;
		}
		if (running && !ending && stage != null) {
			// Queued stage moves play only while the round runs, not during its end sequences.
			stage.playQueued();
		}
		// The next round waits until the score panel stops emitting, the stage is idle, the bonus
		// particles are over and the flipper is not transitioning; a missing panel does not block.
		// When nothing is busy, this fires in the same step as endRound.
		if (ending && (scorePanel == null || !scorePanel.isEmitting()) && (stage == null || !stage.isBusy())
				&& (bonus == null || !bonus.isParticleActive()) && (flipper == null || !flipper.isTransitioning())) {
			nextRound();
		}
		if (isPlaying() && !isPaused()) {
			// Time advances only while a round plays and nothing is paused. The flipper is sought
			// to whole seconds: 2500 ms shows 2.
			playTime += delta;
			if (flipper != null) {
				flipper.seekTo(playTime / 1000);
			}
		}
		// Runs whatever the round state, so repeated sounds keep going while paused.
		advanceSound(delta);
	}

	public void lateUpdate() {
		// The start armed by prepare runs here once; the flag is cleared before startLevel.
		if (starting) {
			starting = false;
			startLevel();
		}
		if (!repaintPending) {
			return;
		}
		repaintPending = false;
		Poolable it = ownerScene.nodeIterator();
		while (it.isInUse()) {
			// Every Widget node in the scene is invalidated, not only those in the widgets list.
			Object node = it.getValue();
			if (node instanceof Widget) {
				((Widget) node).invalidate();
			}
		}
		it.delete();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		// The lists are made here and deleted in recycle, so reuse must come before any use, and
		// recycle must follow it once.
		widgets = PooledArrayList2.obtain();
		falling = PooledArrayList2.obtain();
		links = PooledArrayList2.obtain();
		linkLefts = PooledArrayList2.obtain();
		linkRights = PooledArrayList2.obtain();
		updateDepth = 0;
		nestedPending = false;
		repaintPending = false;
		batchCount = 0;
		starting = false;
		running = false;
		ending = false;
		finished = false;
		playTime = 0;
		effectCount = 0;
		percentA = 0;
		percentB = 0;
		score = 0;
		overlayDepth = 0;
		exiting = false;
		lastExitIndex = -1;
		repeatDelay = 0;
		repeatStep = 0;
		repeatLoops = 0;
		searchIndex = 0;
		searchCount = 0;
		searchStep = 0;
		searchOffset = 0;
	}

	public void recycle() {
		// The popup is halted before clearPanels drops the reference to it.
		restartOverlay();
		clearPanels();
		action = null;
		currentLink = null;
		// widgets and falling only reference nodes, so only the lists are deleted. The link lists
		// own their LinkNodes and key copies, so deleteAll frees those first.
		widgets.delete();
		widgets = null;
		falling.delete();
		falling = null;
		links.deleteAll();
		links.delete();
		links = null;
		linkLefts.deleteAll();
		linkLefts.delete();
		linkLefts = null;
		linkRights.deleteAll();
		linkRights.delete();
		linkRights = null;
		if (bitmap != null) {
			bitmap.delete();
			bitmap = null;
		}
		if (track != null) {
			track.delete();
			track = null;
		}
		if (repeatSound != null) {
			repeatSound.delete();
			repeatSound = null;
		}
		super.recycle();
	}
}
