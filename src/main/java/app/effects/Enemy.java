/*
 * Pooled actor driven by an integer state machine. `onNoop` moves it from idle to active, and it
 * drops back to idle after 200 time units. `close` starts a dying sequence: wait until still and
 * grounded, hide, then play a burst sound and emit particles while drifting and pushing effects
 * onto the neighbouring widget cell. Once it leaves the map, it fades out and removes itself from
 * the scene. Each `step` runs `updateState` before `updateParticles`, and `lateUpdate` applies the
 * computed pulse to an optional overlay sprite.
 */
package app.effects;

import app.core.Node;
import app.core.event.BaseTile;
import app.model.EffectData;
import app.model.EnemyTile;
import app.model.ParticleEmitter;
import app.model.PooledIcon;

import neat.geometry.MutableVector2;
import neat.geometry.ReadableVector2;
import neat.geometry.Vector2;
import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;
import neat.pool.Poolable;
import neat.loader.Member;

public class Enemy
	extends BaseActor
	implements InputHandler, PlayerState
{
	/**
	 * State values are ordered on purpose: checks such as `state < STATE_DYING` and `state >=
	 * STATE_FADE_OUT` treat everything from 10 upward as the removal sequence, in this order.
	 */
	public static final int		STATE_NONE = -1;
	public static final int		STATE_IDLE = 0;
	public static final int		STATE_ACTIVE = 1;
	public static final int		STATE_DYING = 10;
	public static final int		STATE_FADE_OUT = 11;
	public static final int		STATE_FADE_END = 12;
	public static final int		STATE_FINISHED = 13;

	private static PooledInstanceFactory	pool
		= new PooledInstanceFactory(Enemy.poolClass != null ? Enemy.poolClass : (Enemy.poolClass = loadClass(xorDecode(""))));

	private int					state;		// Current automata state.
	private int					stateTime;	// Time spent within current state.
	private int					counter;
	
	private float				alpha;
	private RenderLayer 		sprite = null;
	private float				pulse;
	private int					phaseOffset;
	private boolean				tiled;

	/**
	 * The emitter is created on first start and kept across stop/start; only `releaseParticles`
	 * drops it. `particleTimer` accumulates elapsed time between emissions.
	 */
	private boolean				particlesActive;
	private ActivePanel 	particleEmitter = null;
	private int					particleTimer;

	private static Class		poolClass;

	private void resetState()
	{
		setState(STATE_IDLE);
	}

	public void setState(int newState)
	{
		// Repeating the current state is ignored, so stateTime and alpha are not reset by
		// redundant calls.
		if (state == newState)
			return;

		state = newState;
		stateTime = 0;

		alpha = 1;

		ParticleEmitter data;

		data = (ParticleEmitter)getSkin();
		// Without a skin, only the state, timer and alpha change; the entry actions and frame
		// update below are skipped.
		if (data == null)
			return;

		int frame = 0;
		switch (newState)
		{
			case STATE_IDLE:
				break;
			case STATE_ACTIVE:
				frame = 1;
				break;
			case STATE_DYING:
				break;
			case STATE_FADE_OUT:
				setDrawable(false);
				setInteractive(false);
				break;
			case STATE_FADE_END:
			{
				EnemyTile efx;

				efx = (EnemyTile)getHandle();
				if (efx.burstSound != null)
				{
					getController().playSound(efx.burstSound);
				}

				startParticles();
				break;
			}
			case STATE_FINISHED:
				stopParticles();
				break;
		}

		if (hasFrames())
		{
			// A sprite with a single frame falls back to frame 0, e.g. active asks for frame 1,
			// and 1 >= 1 gives 0.
			if (frame >= getFrameCount())
				frame = 0;
			setFrame(frame);
		}
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Advances stateTime by delta, applies timed transitions, then updates drift, neighbour
	 * pushes, colour, pulse and frame for the resulting state.
	 */
	public void updateState(int delta)
	{		
		stateTime += delta;

		ParticleEmitter data;

		data = (ParticleEmitter)getSkin();
		if (data == null)
			return;

		EnemyTile efx;

		efx = (EnemyTile)getHandle();

		int frame = 0;
		int frameCount = 0;
		if (hasFrames())
		{
			frameCount = getFrameCount();
		}

		switch (state)
		{
			case STATE_ACTIVE:
				// Active lasts 200 units; returning right after the switch to idle skips the rest
				// of this update.
				if (stateTime >= 200)
				{
					setState(STATE_IDLE);
					return;
				}

				frame = 1;
				break;
			case STATE_DYING:
				// Dying holds while the actor still moves or is not on the ground.
				if (hasVelocity() || !checkGrounded())
				{
					break;
				}

				setState(STATE_FADE_OUT);
				return;
			case STATE_FADE_OUT:
				// Fade-out therefore lasts exactly one update before the burst state begins.
				setState(STATE_FADE_END);
				break;
			case STATE_FADE_END:
				if (isOnMap())
					break;

				setState(STATE_FINISHED);
				break;
			case STATE_FINISHED:
				// Linear fade over 250 units, e.g. stateTime 125 gives alpha 0.5; at 250 or more
				// the node removes itself and returns.
				alpha = 1 - (float)stateTime / 250;
				if (alpha > 0)
					break;

				alpha = 0;
				
				ownerScene.removeNode(this);
				return;
		}

		if (state >= STATE_FADE_OUT)
		{
			if (state >= STATE_FADE_END)
			{
				MutableVector2 pos;

				pos = MutableVector2.obtain();
				// Drift is direction × delta × 0.4, e.g. dirX 1 with delta 10 moves 4 units on x.
				pos.set(efx.dirX, efx.dirY);
				pos.scale(delta);
				pos.scale(0.4f);

				pos.add(getPosition());
				setPosition(pos);
				
				pos.delete();
			}

			int scr_x;
			int scr_y;

			scr_x = getScreenX();
			scr_y = getScreenY();
			if (isInside() && scr_x >= 0 && scr_y >= 0)
			{
				// The target cell is the one ahead in a positive direction of travel; negative
				// directions keep the current cell.
				if (efx.dirX > 0)
					scr_x += 1;
				if (efx.dirY > 0)
					scr_y += 1;
	
				Poolable	iter;

				iter = ownerScene.nodeIterator();
				while (iter.isInUse())
				{
					Node actor = (Node)iter.getValue();
	
					if (!(actor instanceof Widget))
						continue;
	
					Widget	other;
	
					other = (Widget)actor;
					if (other == this)
						continue;
	
					if (other.getCellWidth() != scr_x || other.getCellHeight() != scr_y)
						continue;
	
					if (other.isEffectRunning())
						continue;

					Vector2 vector = Vector2.obtainVector();

					// Example with getTime 0.5, dirX 1, dirY 0, not flagged: x = 0 + 0.15 = 0.15,
					// then ×1.4 = 0.21; y = -0.8 × 0.75 = -0.6.
					vector.x = 0.3f * (ownerScene.getTime() * 2 - 1);
					if (efx.dirX != 0)
						vector.x += 0.3f * ownerScene.getTime() * efx.dirX;

					if (efx.dirY <= 0)
						vector.y = -0.8f * ((ownerScene.getTime() + 1) / 2);
					else
						vector.y = 0.4f * ((ownerScene.getTime() + 1) / 2);
			
					if (!ownerScene.isFlagged())
						vector.x *= 1.4f;
	
					other.startEffectWith(false, 0, vector, false);
					vector.delete();
				}
				iter.delete();
			}
		}

		if (!isAnimating())
		{
			setColor(alpha, 1 - alpha);
		}

		if (sprite != null)
		{
			int totalTime;

			totalTime = stateTime + phaseOffset;

			// Pulse is a triangle wave with period maxParticles, mapped between gravity and
			// friction, e.g. period 100 and total 175: 75/50 = 1.5 folds to 0.5, giving the
			// midpoint, then scaled by alpha.
			if (isAnimating() || !isEnabled() || totalTime < data.maxParticles)
			{
				pulse = 0;
			}
			else
			{
				pulse = (float)(totalTime % data.maxParticles) / (data.maxParticles / 2);
				if (pulse >= 1)
					pulse = 2 - pulse;

				pulse = data.gravity + pulse * (data.friction - data.gravity);
				pulse *= alpha;
			}
		}

		if (hasFrames())
		{
			if (frame > frameCount)
				frame = 0;
			setFrame(frame);
		}
	}

	/*****
	* Particles
	*****/

	private void startParticles()
	{
		// Starting is idempotent; if the emitter cannot be created, the active flag stays false.
		if (particlesActive)
			return;
		
		if (particleEmitter == null)
		{
			EnemyTile efx;

			efx = (EnemyTile)getHandle();
			if (efx.emitterRef == null)
				return;

			Member skin;

			skin = efx.emitterRef.pollNext();
			if (!(skin instanceof PooledIcon))
			{
				// The next member of emitterRef must be a PooledIcon; any other type aborts with
				// an exception naming the reference.
				throw new RuntimeException(xorDecode("") + efx.emitterRef + "");
			}

			particleEmitter = (ActivePanel)ownerScene.createEntity((PooledIcon)skin);
			if (particleEmitter == null)
				return;

			particleEmitter.activate();
		}

		particlesActive = true;
		particleTimer = 0;
	}

	private void stopParticles()
	{
		if (!particlesActive)
			return;

		// Stopping keeps the emitter so a later start can reuse it.
		particlesActive = false;
	}

	private void releaseParticles()
	{
		if (particleEmitter != null)
		{
			particleEmitter.deactivate();
			particleEmitter = null;
		}

		particlesActive = false;
	}

	private void updateParticles(int delta)
	{
		if (!particlesActive || particleEmitter == null)
			return;

		particleTimer += delta;

		// One particle per 25 units with the remainder carried, e.g. 60 accumulated emits two and
		// keeps 10.
		while (particleTimer >= 25)
		{
			particleTimer -= 25;

			PathSprite particle = particleEmitter.getTarget();

			particle.setPosition(computeCenterX() + ownerScene.getTimeOf(20) - 10, computeCenterY() + 15);
			particle.setMotion(computeCenterX(), computeCenterY() + 25, 0.15f, 0.3f, -0.004f);
			particle.setAlpha(getLevelValue()-1);
		}
	}

	/*****
	* Core methods
	*****/
	
	protected void loadFrom(BaseTile	data)
	{
		EnemyTile mapDef;

		super.loadFrom(data);

		// The base load runs first, then any non-EnemyTile data is rejected.
		if (!(data instanceof EnemyTile))
		{
			throw new RuntimeException(xorDecode("") + data);
		}

		mapDef = (EnemyTile)data;
	}

	public void prepare()
	{
		super.prepare();

		// Because `reuse` sets STATE_NONE, this transition to idle always runs its entry actions.
		resetState();
	}

	public void step(int	drawTime)
	{
		super.step(drawTime);

		// State runs before particles, so particles started on the burst transition emit in the
		// same step.
		updateState(drawTime);
		updateParticles(drawTime);
	}

	public void lateUpdate()
	{
		super.lateUpdate();

		if (sprite != null)
		{
			// A zero pulse hides the overlay; any other value stretches it horizontally.
			if (pulse == 0)
				sprite.setEnabled(false);
			else
			{
				sprite.setScale(pulse, 1.0f);
				sprite.setEnabled(true);
			}
		}
	}

	public void setSkin(EffectData	data)
	{
		super.setSkin(data);

		if (data instanceof ParticleEmitter)
		{
			ParticleEmitter	params;

			params = (ParticleEmitter)data;
			// effectA is attached at the offset given by emitCount and particleLife.
			if (params.effectA != null)
			{
				attachRequest(params.effectA);
				setOffset(params.emitCount, params.particleLife);
			}

			if (params.effectB != null)
			{
				// A missing overlay for effectB is fatal; the overlay starts hidden until
				// `lateUpdate` gives it a pulse.
				sprite = ownerScene.resolveOverlay(params.effectB);
				if (sprite == null)
				{
					throw new RuntimeException(xorDecode("") + params.effectB + "");
				}
				sprite.setEnabled(false);
			}
			phaseOffset = ownerScene.getTimeOf(params.maxParticles);
			tiled = params.looping;
		}
	}

	protected boolean hasExtra()
	{
		return false;
	}

	protected void syncSprite()
	{
		if (sprite != null)
		{
			ParticleEmitter params;

			params = (ParticleEmitter)getSkin();
			if (params != null)
			{
				// Overlay size follows the actor position plus the skin's colorIndex and
				// layerIndex offsets.
				sprite.setSize(getX() + params.colorIndex, getY() + params.layerIndex);
			}
		}
	}

	protected boolean canStart(boolean isTouch)
	{
		if (!super.canStart(isTouch))
			return false;

		// No new effect can start once the removal sequence has begun.
		return state < STATE_DYING;
	}

	public void onEffectDone(ReadableVector2	maxVelocity)
	{
		super.onEffectDone(maxVelocity);
	}

	public void onEffectEnd()
	{
	}

	public boolean isFixed()
	{
		return tiled;
	}

	public void onNoop()
	{
		// Only idle reacts, so repeated calls while active do not restart the 200-unit timer.
		if (state == STATE_IDLE)
		{
			setState(STATE_ACTIVE);
		}
	}

	/*****
	* Interfaces
	*****/

	public boolean isActive()
	{
		if (!super.isActive())
			return false;

		// Reported inactive from dying onward.
		return getState() < STATE_DYING;
	}

	public boolean isLocked()
	{
		return false;
	}

	public boolean isOpen()
	{
		return false;
	}

	public void open()
	{
	}

	public boolean isHidden()
	{
		return false;
	}

	public void close()
	{
		// Begins the removal sequence; `updateState` takes it from here.
		setState(STATE_DYING);
	}
	
	public boolean isSelected()
	{
		if (super.isSelected())
			return true;

		// Counts as selected from dying onward, even if the base class says not.
		return getState() >= STATE_DYING;
	}
	
	/*****
	* Pooling
	*****/

	public static Enemy obtain()
	{
		return (Enemy)pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();	

		// STATE_NONE differs from every real state, so the next `setState` always applies.
		state = STATE_NONE;
		
		pulse = 0;
		phaseOffset = 0;
		alpha = 0;
		particlesActive = false;
	}

	public void recycle()
	{
		// Returns to idle before the overlay and emitter are released and the base class recycles.
		resetState();

		if (sprite != null)
		{
			ownerScene.releaseOverlay(sprite);
			sprite = null;
		}

		releaseParticles();
		
		super.recycle();
	}

	/*****
	* Helpers
	*****/

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class surfaces as an Error instead of a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String xorDecode(String text)
	{
		// XOR with the same key cycle undoes itself, so applying this twice returns the input.
		char[] chars = text.toCharArray();
		int index = 0;

		// XOR each character with a five-step key; the first character is handled before the length check.
		do
		{
			int key;

			switch (index % 5)
			{
				case 0:
					key = 11;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 26;
					break;
			}

			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
