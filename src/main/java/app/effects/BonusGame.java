/*
 * Runs a tile-swap bonus round on top of a play controller. release() activates it through
 * update(), which loads two listened buttons, sprites and a board label. shuffleBoard() then lays
 * out and scrambles the puzzle pieces, and obtain(), recycle() and deactivate() tear the same
 * pieces down. Button callbacks only set requests (startPending, pendingSteps) that step()
 * consumes later, after updateSwap has settled any animated swap; step() then advances particles
 * around the marker. swapTiles starts a swap that settleSwap scores against the board's group-cell
 * count, and reuse() must run before use because it creates the tiles list.
 */
package app.effects;

import app.config.LayerRenderer;
import app.config.TextLabel;
import app.core.Animatable;
import app.core.Node;
import app.core.TouchHandler;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Button;
import app.engine.SpriteListener;
import app.engine.data.ButtonData;
import app.grid.TileMap;
import app.model.ActionRecord;
import app.model.PooledIcon;
import app.model.SpriteOffsets;
import app.model.TransitionEffect;
import neat.geometry.Angle;
import app.model.ItemList;
import neat.loader.Member;
import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.PooledIntStack;
import neat.pool.PooledStringBuilder;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.MouseInputEvent;
import neat.system.applet.PooledMouseEventC;
import neat.system.applet.PooledMouseEventD;
import neat.system.graphics.renderer.RenderLayer;

public class BonusGame extends BaseEffect
		implements Animatable, Updatable,
		SpriteListener, ExtendedListener, TouchHandler {

	/**
	 * Pool behind obtain4() and delete(); its class is resolved once through loadClass4 and kept
	 * in cachedClass.
	 */
	private static PooledInstanceFactory pool4 = new PooledInstanceFactory(
			BonusGame.cachedClass != null ? BonusGame.cachedClass : (BonusGame.cachedClass = loadClass4(decryptString(""))));
	/**
	 * Set by update() and cleared by deactivate(); most methods return early while it is false, so
	 * requests that arrive before activation are dropped.
	 */
	private boolean active;
	/**
	 * Back-button ticks not yet consumed by processPending; onBackFinished stops adding once it
	 * exceeds 1, so at most two wait at a time.
	 */
	private int pendingSteps;
	/**
	 * Remaining back-button ticks. Zero accepts no more ticks, while a negative value (reuse sets
	 * -1) is never decremented and so never runs out.
	 */
	private int countdown;
	private boolean startPending;
	private boolean bonusStarted;
	private boolean bonusWon;
	private int progress;
	/**
	 * Copies of the button peer names, used both to find the buttons in ownerScene and to tell
	 * which button a listener callback came from.
	 */
	private TextBuffer frontHandle = null;
	private TextBuffer backHandle = null;
	private RenderLayer firstSprite = null;
	private RenderLayer secondSprite = null;
	private RenderLayer markerSprite = null;
	private RenderLayer markerFrame = null;
	private TextBuffer boardHandle = null;
	private LayerRenderer boardTiles = null;
	private TextLabel boardView = null;
	private boolean swapping;
	/**
	 * Widgets moving in the current swap; created by reuse() and deleted by recycle(), so it is
	 * null outside that window.
	 */
	private PooledArrayList2 tiles = null;
	/**
	 * Group-cell count taken just before a swap, which settleSwap compares against to choose
	 * feedback and scoring.
	 */
	private int scoreBefore;
	private boolean particlesActive;
	private ActivePanel particleEmitter = null;
	/**
	 * Sum of step values since startParticleEffect; updateParticles emits particles by it and
	 * stops at 5000.
	 */
	private int particleTime;
	private static Class cachedClass;

	/**
	 * Tears the round down. The extra settleSwap also runs when already inactive, where deactivate
	 * returns early, so leftover widgets in tiles are still stopped and released.
	 */
	public void obtain() {
		deactivate();
		settleSwap();
	}

	public void reset() {
		resetProgress();
	}

	/**
	 * Activates and builds the board; if shuffleBoard returns false (inactive or no scroll view),
	 * the fresh setup is undone at once.
	 */
	public void release() {
		update();
		if (!shuffleBoard())
			deactivate();
	}

	private void update() {
		// Repeated calls while active leave the running round untouched.
		if (this.active)
			return;

		// active is set before loadResources so that the buttons it creates come out enabled
		// through setEnabled(active).
		this.active = true;
		loadResources();
		createSprites();
		createBoard();
		startPending = false;
		bonusStarted = false;
		bonusWon = false;
		pendingSteps = 0;
		countdown = ((TransitionEffect) this.getHandle()).directionValue;
		// With no ticks allowed, the back button is disabled right away.
		if (countdown == 0) {
			stopBackAnimation();
		}
	}

	private void deactivate() {
		if (!active)
			return;
		active = false;
		settleSwap();
		releaseHandles();
		releaseSprites();
		releaseMarker();
		releaseBoard();
	}

	private void requestStart() {
		if (!active)
			return;
		startPending = true;
	}

	/**
	 * Called for each back-button event. With countdown 2, the first event makes it 1 and
	 * pendingSteps 1; the second makes it 0, disables the back button and sets pendingSteps to 2;
	 * later events are dropped.
	 */
	private void onBackFinished() {
		if (!active)
			return;
		if (pendingSteps > 1)
			return;

		if (countdown == 0)
			return;

		if (countdown > 0) {
			countdown--;
			if (countdown == 0) {
				stopBackAnimation();
			}
		}
		pendingSteps++;
	}

	/**
	 * Consumes one request per step, and only when no swap is animating and the board exists and
	 * is active; a pending start wins over queued ticks.
	 */
	private void processPending(int step) {
		if (!active)
			return;
		if ((startPending || pendingSteps != 0) && isSwapping() == false) {
			BoardController board = getController().getBoard();
			if (board == null || board.isActive() == false)
				return;

			if (startPending == true) {
				startPending = false;
				startBonus(true);
			} else if (pendingSteps > 0) {
				pendingSteps--;
				board.hasGroups();
				TransitionEffect data = (TransitionEffect) this.getHandle();
				// The sound is looked up in fillTrack by the countdown at consumption time, not at
				// event time, so two ticks queued together play the same entry.
				TextBuffer key = TextBuffer.fromInt(countdown);
				TextBuffer next = data.fillTrack
						.lookup(key);
				if (next != null)
					getController().playSound(next,
							data.gapValue,
							data.stepValue, 1);
				// key is a pooled buffer and is released once the lookup is done.
				key.delete();
			}
		}
	}

	/**
	 * Runs once per activation, since update() clears bonusStarted. The argument picks which
	 * percent counter gets 100 and whether progress rises; then the pieces are removed and the
	 * marker is shown.
	 */
	private void startBonus(boolean won) {
		if (bonusStarted)
			return;

		bonusStarted = true;
		bonusWon = won;
		if (won) {
			getController().addPercentB(100);
		} else {
			getController().addPercentA(100);
			incrementProgress();
		}
		removeTileObjects();
		createMarker();
	}

	public boolean isBonusActive() {
		return bonusStarted && active;
	}

	public boolean isBonusWon() {
		return this.isBonusActive() && bonusWon;
	}

	// Builds the pieces row by row from random edge values, then shuffles their positions.
	@SuppressWarnings("unused")
	private boolean shuffleBoard() {
		// Needs a scroll view for the margins and grid size, and throws if the controller has no
		// board data or no piece type.
		if (!active)
			return false;

		ContentScrollView scroll = getController().getScrollView();
		if (scroll == null) {
			return false;
		}

		int marginLeft = scroll.getMarginLeft();
		int marginTop = scroll.getMarginTop();
		int columns = scroll.getContentWidth();
		int rows = scroll.getContentHeight();
		PlayController controller = getController();
		if (controller.hasBoardData() == false) {
			throw new RuntimeException(
					decryptString(""));
		}

		ActionRecord boardData = (ActionRecord) controller.getAction();
		if (boardData.pieceType == null) {
			throw new RuntimeException(decryptString(""));
		}
		PooledArrayList2 pieces = PooledArrayList2.obtain();

		PooledIntStack rowsStack = PooledIntStack.obtain();

		// Both loops start at -1. The row -1 pass only seeds a value per column in rowsStack and
		// the col -1 step only seeds prevValue, so a 3 by 3 grid takes 16 iterations and creates 9
		// pieces.
		int row = -1;
		while (row < rows) {
			int col = -1;
			int prevValue = 0;
			while (col < columns) {
				int rand = ownerScene.getTimeOf(1000);
				if (col == -1) {
					prevValue = rand;
				} else {
					int rand2 = ownerScene.getTimeOf(1000);
					if (row == -1) {
						rowsStack.set(col, rand2);
					} else {
						Panel panel = (Panel) controller
								.createPiece(boardData.pieceType);

						// Each piece gets the previous value in its row and the value stored for
						// its column, plus two fresh values that then replace them. Its neighbours
						// to the left and above therefore each share a value with it.
						panel.layout(col, row, prevValue, rand,
								rowsStack.get(col),
								rand2);
						panel.setCellSnapped(col +
								marginLeft, row +
								marginTop);
						panel.setFrozen(false);
						panel.snapToGrid();
						panel.setEnabled(true);
						panel.setInteractive(true);
						pieces.add(panel);
						prevValue = rand;
						rowsStack.set(col, rand2);
					}
				}
				col++;
			}
			row++;
		}

		rowsStack.delete();
		rowsStack = null;

		int count = pieces.count();
		// Scrambles the board by swapping the cell positions of two pieces count * 2 times; an
		// empty grid makes no swaps.
		int swapCount = count * 2;
		int swapIndex = 0;

		while (swapIndex < swapCount) {
			int first = ownerScene.getTimeOf(count);
			int second = ownerScene.getTimeOf(count);

			// A self swap is avoided by shifting second by a random part of count / 2 plus count /
			// 3 and wrapping. With count 9, second 4 and a draw of 2, second becomes 9, which
			// wraps to 0.
			if (first == second) {
				second += ownerScene.getTimeOf(count / 2) + count / 3;
				while (second >= count) {
					second -= count;
				}
			}
			Panel p1 = (Panel) pieces.get(first);
			Panel p2 = (Panel) pieces.get(second);

			int x1 = p1.getCellX();
			int y1 = p1.getCellY();
			p1.setPosition(p2.getCellX(), p2.getCellY());
			p2.setPosition(x1, y1);
			swapIndex++;
		}

		pieces.delete();

		pieces = null;

		return true;
	}

	/**
	 * Removes every Panel node from the scene, which clears the puzzle pieces once the bonus
	 * starts.
	 */
	private void removeTileObjects() {
		Poolable it = ownerScene.nodeIterator();
		while (it.isInUse()) {
			Node node = (Node) it.getValue();
			if (node instanceof Panel == false)
				continue;

			ownerScene.removeNode(node);
		}
		it.delete();
	}

	private void incrementProgress() {
		progress++;
	}

	private void resetProgress() {
		progress = 0;
	}

	/**
	 * Takes the controller's bonus count, clamping negative values to 0.
	 */
	public void refreshProgress() {
		progress = getController().getBonusCount();
		if (progress < 0)
			progress = 0;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Replaces any existing buttons. Each present track must yield ButtonData, or this throws with
	 * the member in the message, and each created button reports to this listener.
	 */
	public void loadResources() {
		releaseHandles();
		TransitionEffect data = (TransitionEffect) this.getHandle();
		if (data.fromTrack != null) {
			Member member = data.fromTrack.pollNext();
			if ((member instanceof ButtonData) == false) {
				throw new RuntimeException(
						new StringBuffer(decryptString(""))
								.append(member)
								.toString());
			}
			// The handle is the duplicated name, which releaseHandles deletes later.
			frontHandle = member.getName()
					.duplicate();
			Button button = (Button) ownerScene
					.createEntity((ButtonData) member);
			if (button != null) {
				button.addListener(this);
				button.setEnabled(active);
			}
		}

		if (data.toTrack != null) {
			Member member = data.toTrack.pollNext();
			if ((member instanceof ButtonData) == false) {
				throw new RuntimeException(
						new StringBuffer(decryptString(""))
								.append(member)
								.toString());
			}
			backHandle = member.getName()
					.duplicate();
			Button button = (Button) ownerScene
					.createEntity((ButtonData) member);
			if (button != null) {
				button.addListener(this);
				button.setEnabled(active);
			}
		}
	}

	/**
	 * Detaches the listener before removing each button, then deletes and nulls the handle so that
	 * a second call does nothing.
	 */
	public void releaseHandles() {
		if (frontHandle != null) {
			Button button = (Button) ownerScene
					.getNodeByPeer(frontHandle);
			if (button != null) {
				button.removeListener(this);
				ownerScene.removeNode(button);
			}
			frontHandle.delete();
			frontHandle = null;
		}

		if (backHandle != null) {
			Button button = (Button) ownerScene.getNodeByPeer(backHandle);
			if (button != null) {
				button.removeListener(this);
				ownerScene.removeNode(button);
			}
			backHandle.delete();
			backHandle = null;
		}
	}

	/**
	 * Disables the back button without removing it; used when countdown reaches zero.
	 */
	private void stopBackAnimation() {
		if (backHandle != null) {
			Button button = (Button) ownerScene.getNodeByPeer(backHandle);
			if (button != null) {
				button.setEnabled(false);
			}
		}
	}

	/**
	 * Shows the round state's secondary image and prepares the tertiary one hidden, in both cases
	 * only when the round state is a TextureLayer.
	 */
	private void createSprites() {
		releaseSprites();
		TweenedSprite view = getController()
				.getRoundState();
		if ((view instanceof TextureLayer) == false)
			return;

		firstSprite = ((TextureLayer) view)
				.getSecondaryImage();
		if (firstSprite == null) {
			return;
		}

		TransitionEffect data = (TransitionEffect) this.getHandle();
		// As toggleSpriteAt reads it, a sprite spans from getWidth()/getHeight() by getX()/getY(),
		// so setSize here centres it on (durationValue, delayValue). With durationValue 400 and
		// getX() 100, it covers 350 to 450.
		firstSprite.setSize(
				data.durationValue -
						firstSprite.getX() / 2,
				data.delayValue -
						firstSprite.getY() / 2);
		firstSprite.setEnabled(true);

		secondSprite = ((TextureLayer) view)
				.getTertiaryImage();
		if (secondSprite != null) {
			secondSprite.setSize(
					data.durationValue -
							secondSprite.getX() / 2,
					data.delayValue -
							secondSprite.getY() / 2);
			secondSprite.setEnabled(false);
		}
	}

	private void releaseSprites() {
		if (firstSprite != null) {
			ownerScene.releaseOverlay(firstSprite);
			firstSprite = null;
		}

		if (secondSprite != null) {
			ownerScene.releaseOverlay(secondSprite);
			secondSprite = null;
		}
	}

	/**
	 * Only shift-held PooledMouseEventC events count; a hit on the visible sprite swaps which of
	 * the two is shown and consumes the event. A set secondSprite implies a set firstSprite,
	 * because createSprites stops when firstSprite is null.
	 */
	private boolean toggleSpriteAt(MouseInputEvent event) {
		if (secondSprite == null)
			return false;

		if ((event instanceof PooledMouseEventC) == false
				|| event.shiftDown == false)
			return false;

		// Returning right after the first sprite flips keeps one click from flipping the pair
		// twice.
		if (firstSprite.isEnabled()) {
			int left = firstSprite.getWidth();
			int top = firstSprite.getHeight();
			int right = left + firstSprite.getX();
			int bottom = top + firstSprite.getY();
			// The hit test is half open, so a click exactly on the right or bottom edge misses.
			if (event.x >= left && event.x < right && event.y >= top &&
					event.y < bottom) {
				firstSprite.setEnabled(false);
				secondSprite.setEnabled(true);
				return true;
			}
		}

		if (secondSprite.isEnabled()) {
			int left = secondSprite.getWidth();
			int top = secondSprite.getHeight();
			int right = left + secondSprite.getX();
			int bottom = top + secondSprite.getY();
			if (event.x >= left && event.x < right && event.y >= top &&
					event.y < bottom) {
				secondSprite.setEnabled(false);
				firstSprite.setEnabled(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Places the marker at the centre of the board area. The scaled margin plus half the scaled
	 * grid span is converted to content coordinates, then half the marker size is subtracted,
	 * using the same position convention as createSprites.
	 */
	private void createMarker() {
		releaseMarker();
		ContentScrollView scroll = this.getController().getScrollView();
		if (scroll == null) {
			return;
		}

		int marginLeft = scroll.getMarginLeft();
		int marginTop = scroll.getMarginTop();
		int columns = scroll.getContentWidth();
		int rows = scroll.getContentHeight();
		TileMap tileMap = ownerScene.getCamera();

		TweenedSprite view = getController()
				.getRoundState();
		if ((view instanceof TextureLayer) == false) {
			return;
		}

		markerSprite = ((TextureLayer) view).getPrimaryImage();
		if (markerSprite == null) {
			return;
		}

		// For example, scaleX(marginLeft) 40 and scaleX(columns) 200 give 140 before conversion,
		// and then half of markerSprite.getX() is taken off.
		int markerX = scroll.toContentX(tileMap.scaleX(marginLeft) +
				tileMap.scaleX(columns) / 2) -
				markerSprite.getX() / 2;
		int markerY = scroll.toContentY(tileMap.scaleY(marginTop) +
				tileMap.scaleY(rows) / 2) -
				markerSprite.getY() / 2;

		markerSprite.setSize(markerX, markerY);
		markerSprite.setEnabled(true);

		SpriteOffsets sprite = ((TextureLayer) view).getTexture();
		// The optional frame sits at the marker position plus the texture offsets; a frame name
		// that resolves to no overlay throws.
		if (sprite.frame != null) {
			markerFrame = ownerScene.resolveOverlay(sprite.frame);
			if (markerFrame == null) {
				throw new RuntimeException(
						new StringBuffer(decryptString("")).append(sprite.frame)
								.toString());
			}
			markerFrame.setSize(markerX + sprite.offsetX,
					markerY + sprite.offsetY);
			markerFrame.setEnabled(true);
		}
	}

	private void releaseMarker() {
		if (markerSprite != null) {
			ownerScene.releaseOverlay(markerSprite);
			markerSprite = null;
		}

		if (markerFrame != null) {
			ownerScene.releaseOverlay(markerFrame);
			markerFrame = null;
		}
	}

	/**
	 * Builds the labelled board view only when easeTrack is set and the round state is a
	 * TextureLayer with a label. The text is the pathTrack prefix, if any, followed by the label.
	 */
	private void createBoard() {
		releaseBoard();
		TransitionEffect data = (TransitionEffect) this.getHandle();
		if (data.easeTrack == null) {
			return;
		}

		TweenedSprite view = getController()
				.getRoundState();
		if ((view instanceof TextureLayer) == false) {
			return;
		}

		TextBuffer label = ((TextureLayer) view)
				.getLabel();
		if (label == null) {
			return;
		}

		// boardHandle keeps a duplicate because label itself is deleted at the end of this method.
		boardHandle = label.duplicate();
		boardTiles = ownerScene.createNode(data.easeTrack);
		// A failed node creation throws with the track in the message.
		if (boardTiles == null) {
			throw new RuntimeException(
					new StringBuffer().append(decryptString("")).append(data.easeTrack)
							.append("")
							.toString());
		}
		boardView = boardTiles.createSnapshot(ownerScene);
		boardView.setPosition(ownerScene, data.endFrame,
				data.loopValue);
		boardView.setSelected(ownerScene, true);
		boardView.setLayer(
				ownerScene, data.startFrame);
		PooledStringBuilder builder = PooledStringBuilder
				.obtain();
		if (data.pathTrack != null) {
			builder.append(data.pathTrack);
		}
		builder.append(label);
		TextBuffer text = builder.snapshot();
		boardView.setText(ownerScene, text);
		boardView.show(ownerScene);
		text.delete();
		label.delete();
	}

	private void releaseBoard() {
		if (boardView != null) {
			boardView.release(ownerScene);
			boardView = null;
		}
		if (boardTiles != null) {
			ownerScene.releaseLayer(boardTiles);
			boardTiles = null;
		}
		if (boardHandle != null) {
			boardHandle.delete();
			boardHandle = null;
		}
	}

	public TextBuffer getBoardHandle() {
		return boardHandle;
	}

	/**
	 * Settles any earlier swap first so that only one swap animates at a time, and records the
	 * group-cell count for settleSwap to compare.
	 */
	public void swapTiles(Widget first, Widget second) {
		settleSwap();

		if (!active)
			return;

		BoardController board = getController()
				.getBoard();
		if (board != null) {
			board.onResume();
		}
		int x1 = first.getScreenX();
		int y1 = first.getScreenY();
		int x2 = second.getScreenX();
		int y2 = second.getScreenY();
		if (board != null)
			scoreBefore = board.countGroupCells();
		// Non-movable widgets trade cells instantly. swapping stays false, so this path plays no
		// track and adds no score.
		if ((first instanceof MovableObject) == false || (second instanceof MovableObject) == false) {
			first.setCellSnapped(x2, y2);
			second.setCellSnapped(x1, y1);
			if (board != null) {
				board.onPause();
			}
			return;
		}

		// Each moving widget is put in tiles and given this as its owner listener, so updateSwap
		// can see when both have stopped and handle(Widget) hears from them.
		swapping = true;

		((MovableObject) first).startSmoothMoveTile(x2, y2, 50, 500);
		tiles.add(first);
		first.setOwnerListener(this);
		first.setLevel(-10);
		((MovableObject) second).startSmoothMoveTile(x1, y1, 50, 500);
		tiles.add(second);
		second.setOwnerListener(this);
		second.setLevel(-5);
	}

	/**
	 * Stops and releases every widget in tiles. Then, only if a swap was running, it pauses the
	 * board and scores it: fewer group cells than before plays a random headTrack entry, more
	 * plays a tailTrack entry, and an equal count plays nothing.
	 */
	private void settleSwap() {
		boolean wasSwapping = swapping;
		swapping = false;
		Poolable it = tiles.iterator();
		while (it.isInUse()) {
			MovableObject moving = (MovableObject) it.getValue();
			moving.setLevel(0);
			if (moving.isSmoothMoving()) {
				moving.stopAnimation(false);
			}
			it.reset();
			moving.clearOwnerIf(this);
		}
		it.delete();
		if (wasSwapping) {
			BoardController board = getController().getBoard();
			if (board != null) {
				board.onPause();
				int remaining = board.countGroupCells();
				if (remaining != scoreBefore) {
					ItemList track = null;
					TransitionEffect data = (TransitionEffect) this.getHandle();
					if (remaining < scoreBefore) {
						track = data.headTrack;
					} else {
						track = data.tailTrack;
					}
					if (track != null) {
						getController().playTrack((TextBuffer) track.get(ownerScene.getTimeOf(track.size())));
					}
				}
				// Zero remaining ends the round through startBonus(false). Otherwise addPercentA
				// gets the cleared share: a 4 by 4 grid with 4 remaining gives 12 * 100 / 16 = 75,
				// using integer division.
				if (remaining == 0) {
					this.startBonus(false);
				} else {
					ContentScrollView scroll = getController().getScrollView();
					if (scroll != null) {
						int total = scroll.getContentWidth() *
								scroll.getContentHeight();
						getController().addPercentA((total - remaining) *
								100 / total);
					}
				}
			}
		}
	}

	/**
	 * Counts as swapping while the flag is set or any widget is still in tiles.
	 */
	private boolean isSwapping() {
		return active && (swapping || !tiles.isEmpty());
	}

	/**
	 * Only starts while the bonus is active and particles are off. An existing emitter is reused;
	 * otherwise one is created from the next maskTrack member, which must be a PooledIcon.
	 */
	public void startParticleEffect() {
		if (particlesActive) {
			return;
		}
		if (!isBonusActive()) {
			return;
		}
		ActivePanel particleEngine = particleEmitter;
		if (particleEngine == null) {
			TransitionEffect data = (TransitionEffect) this.getHandle();
			if (data.maskTrack == null) {
				return;
			}
			Member member = data.maskTrack.pollNext();
			if ((member instanceof PooledIcon) == false) {
				throw new RuntimeException(new StringBuffer().append(decryptString("")).append(data.maskTrack)
						.append("")
						.toString());
			}
			particleEmitter = particleEngine = (ActivePanel) ownerScene
					.createEntity((PooledIcon) member);
			if (particleEngine == null) {
				return;
			}
			particleEngine.activate();
		}

		particlesActive = true;
		// Restarting resets the emission clock, so the 5000 cutoff in updateParticles counts from
		// here.
		particleTime = 0;
	}

	public boolean isParticleActive() {
		return particlesActive && this.particleEmitter != null;
	}

	private void maybeStopParticles() {
		if (!particlesActive) {
			return;
		}
		stopParticles();
	}

	private void stopParticles() {
		if (this.particleEmitter != null) {
			particleEmitter.deactivate();
			particleEmitter = null;
		}
		particlesActive = false;
	}

	@SuppressWarnings("unused")
	private PooledArrayList2 createSingleList(PlayerState state) {
		PooledArrayList2 list = PooledArrayList2.obtain();
		list.add(state);
		return list;
	}

	protected void loadFrom(BaseTile tile) {
		super.loadFrom(tile);
		if ((tile instanceof TransitionEffect) == false) {
			throw new RuntimeException(new StringBuffer(decryptString("")).append(tile)
					.toString());
		}

		TransitionEffect data = (TransitionEffect) tile;

	}

	public void lateUpdate() {

	}

	/**
	 * Order matters: a swap that finished this step is settled before processPending checks
	 * isSwapping, so queued requests run in the same step.
	 */
	public void step(int step) {
		updateSwap(step);
		processPending(step);
		updateParticles(step);
	}

	public void onExit(Button button) {

	}

	/**
	 * Settles the swap once no widget in tiles is still smoothly moving.
	 */
	private void updateSwap(int step) {
		if (!active)
			return;

		if (this.isSwapping()) {
			boolean found = false;
			Poolable it = tiles.iterator();
			while (it.isInUse()) {
				if (((MovableObject) it.getValue())
						.isSmoothMoving()) {
					found = true;
					break;
				}
			}
			it.delete();
			if (!found) {
				settleSwap();
			}
		}

	}

	/**
	 * Callbacks only queue work; the actual start or sound happens in processPending during
	 * step().
	 */
	public void onEnter(Button button) {
		if (button.getPeer().equals(frontHandle)) {
			requestStart();
		}

		if (button.getPeer().equals(backHandle)) {
			onBackFinished();
		}

	}

	/**
	 * Drops a handle without removing its button, so releaseHandles no longer finds that button.
	 */
	public void onChange(Button button) {
		if (button.getPeer().equals(frontHandle)) {
			frontHandle.delete();
			frontHandle = null;
		}

		if (button.getPeer().equals(backHandle)) {
			backHandle.delete();
			backHandle = null;
		}
	}

	/**
	 * Called by a widget whose owner listener is this; each matching entry in tiles gets the same
	 * iterator reset() that settleSwap uses.
	 */
	public void handle(Widget widget) {
		Poolable it = tiles.iterator();
		while (it.isInUse()) {
			if ((Widget) it.getValue() == widget)
				it.reset();
		}
		it.delete();

	}

	/**
	 * The event is consumed only when a sprite was toggled.
	 */
	public boolean handleTouchStart(PooledMouseEventC event) {
		if (toggleSpriteAt((MouseInputEvent) event))
			return true;

		return false;
	}

	public boolean handle(PooledMouseEventD event) {
		if (toggleSpriteAt((MouseInputEvent) event))
			return true;

		return false;
	}

	/**
	 * Emits one particle for every 5 units of particleTime crossed: particleTime 12 plus step 16
	 * moves the count from 2 to 5, giving 3 particles. Nothing advances while the marker is
	 * missing.
	 */
	private void updateParticles(int step) {
		if (!particlesActive || particleEmitter == null) {
			return;
		}

		if (markerSprite == null)
			return;

		int interval = 5;
		int duration = 3000;
		int endTime = 5000;
		int oldStep = particleTime / interval;
		particleTime += step;
		int newStep = particleTime / interval;
		for (int stepIndex = oldStep; stepIndex < newStep; stepIndex++) {
			int spriteW = markerSprite.getX();
			int spriteH = markerSprite.getX();
			int centerX = markerSprite.getWidth() + spriteW / 2;
			int centerY = markerSprite.getHeight() + spriteH / 2;
			// The spawn radius grows from 5 by particleTime / 3000 of the marker width, for
			// example 55 at particleTime 1500 with width 100.
			float radius = 5 + (float) particleTime / duration * spriteW;

			float angle = ownerScene.getTime() * 360;

			int px = (int) (radius * Math.cos(Angle.toRadians(angle)));

			int py = (int) (radius * Math.sin(Angle.toRadians(angle)));

			// Points outside a box 10 inside each marker edge are moved onto that box. When both
			// axes are out, one is picked at random; the chosen axis is pinned to its edge and the
			// other is drawn at random along it.
			int halfW = spriteW / 2 - 10;
			int halfH = spriteH / 2 - 10;
			boolean xOut = px < -halfW || px > halfW;
			boolean yOut = py < -halfH || py > halfH;
			if (xOut && yOut) {
				if (ownerScene.getTimeOf(2) == 0) {
					xOut = false;
				} else {
					yOut = false;
				}
			}

			if (xOut) {
				px = px < 0 ? -halfW : halfW;
				py = ownerScene.getTimeOf(spriteH) - halfH;
			} else if (yOut) {
				px = ownerScene.getTimeOf(spriteW) - halfW;
				py = py < 0 ? -halfH : halfH;
			}

			float size = 0.1f;
			float lifetime = size * 2;
			PathSprite particle = particleEmitter.getTarget();
			particle.setPosition(centerX + px, centerY + py);
			// setMotion receives the marker centre together with the fixed size and lifetime, so
			// every particle is tied to the same centre point.
			particle.setMotion(centerX, centerY, size, lifetime,
					-0.004f);
			particle.setAlpha(markerSprite.getZOrder() - 1);

		}

		// After 5000 units the emitter is deactivated and dropped, so the next startParticleEffect
		// creates a new one.
		if (particleTime >= endTime) {
			maybeStopParticles();
		}

	}

	public void prepare() {

	}

	public static BonusGame obtain4() {
		return (BonusGame) pool4.acquire();
	}

	public void delete() {
		pool4.release(this);
	}

	/**
	 * Restores defaults for a pooled instance and obtains a fresh tiles list, which swapTiles,
	 * settleSwap and isSwapping rely on.
	 */
	public void reuse() {
		super.reuse();
		this.active = false;
		this.startPending = false;
		this.bonusStarted = false;
		this.pendingSteps = 0;
		this.progress = 0;
		this.countdown = -1;
		this.swapping = false;
		this.tiles = PooledArrayList2.obtain();
	}

	/**
	 * settleSwap runs before tiles.delete because it iterates tiles.
	 */
	public void recycle() {
		releaseHandles();
		releaseSprites();
		releaseMarker();
		settleSwap();
		releaseBoard();
		tiles.delete();
		tiles = null;
		stopParticles();
		super.recycle();
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError carrying the original message.
	 */
	static Class loadClass4(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

	// Decodes an obfuscated string literal with a repeating five-character XOR key.
	private static String decryptString(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			char key;
			// index % 5 picks the key character, so positions 0, 5 and 10 use the same one.
			switch (index % 5) {
				case 0:
					key = '3';
					break;
				case 1:
					key = ']';
					break;
				case 2:
					key = '"';
					break;
				case 3:
					key = '&';
					break;
				default:
					key = 'i';
			}
			chars[index] ^= key;
			index++;
		} while (index < length);
		return new String(chars);
	}
}
