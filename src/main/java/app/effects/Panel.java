/*
 * Pooled actor that draws a framed panel. `layout` stores grid and tile values, releases any
 * previous overlays, and takes the background from the controller's round-state texture layer. It
 * then resolves edge and corner overlays from that texture's definition and registers the
 * background as its renderable. After each base layout pass, `layoutBorders` sizes, enables and
 * z-orders the overlays around the background. `clearSprites` releases every overlay, and it runs
 * again on relayout, when no background exists, and on recycle.
 */
package app.effects;

import app.core.event.BaseTile;
import app.grid.TileMap;
import app.model.EffectData;
import app.model.PanelTile;
import app.model.SpriteOffsets;
import app.model.TextLabel;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.RenderLayer;

public class Panel
	extends BaseActor
	implements InputHandler, PlayerState
{
	private static PooledInstanceFactory	pool
		= new PooledInstanceFactory(Panel.poolClass != null ? Panel.poolClass : (Panel.poolClass = loadClass(xorDecode(""))));

	/**
	 * Set only by `layout` and zeroed by `reuse`. The tile values also pick edge frames.
	 */
	private int				gridX;
	private int				gridY;
	private int				tileX;
	private int				tileY;
	private int				tileSpanX;
	private int				tileSpanY;

	/**
	 * Overlays owned by this panel; each one is released back to the scene by `clearSprites`.
	 */
	private RenderLayer		background = null;
	private RenderLayer		cornerTopLeft = null;
	private RenderLayer		cornerTopRight = null;
	private RenderLayer		cornerBottomLeft = null;
	private RenderLayer		cornerBottomRight = null;
	private RenderLayer		edgeLeft = null;
	private RenderLayer		edgeRight = null;
	private RenderLayer		edgeTop = null;
	private RenderLayer		edgeBottom = null;

	private static Class	poolClass;

	public void layout(int gridX, int gridY, int tileX, int tileY, int tileSpanX, int tileSpanY)
	{
		// Clearing first stops a repeated layout from holding overlays from the previous call.
		clearSprites();

		this.gridX = gridX;
		this.gridY = gridY;
		this.tileX = tileX;
		this.tileY = tileY;
		this.tileSpanX = tileSpanX;
		this.tileSpanY = tileSpanY;

		ContentScrollView parent;

		parent = getController().getScrollView();
		if (parent == null)
		{
			// Without a scroll view, the grid and tile values are still stored but no sprites are
			// created.
			return;
		}

		int scr_x1;
		int scr_y1;
		int scr_w;
		int scr_h;
		int scr_x2;
		int scr_y2;

		scr_x1 = parent.getMarginLeft();
		scr_y1 = parent.getMarginTop();
		scr_w = parent.getContentWidth();
		scr_h = parent.getContentHeight();
		// Inclusive far edges, e.g. margin 10 and width 100 give 109.
		scr_x2 = scr_x1 + scr_w - 1;
		scr_y2 = scr_y1 + scr_h - 1;

		TileMap map;

		map = ownerScene.getCamera();

		int world_x1 = parent.toScreenX(0);
		int world_y1 = parent.toScreenY(0);

		// Layout requires a detached controller and a TextureLayer round state; either failing
		// throws.
		if (!getController().isDetached())
		{
			throw new RuntimeException(xorDecode(""));
		}

		boolean	isEnabled = false;
		TweenedSprite	skin;

		skin = getController().getRoundState();
		if (!(skin instanceof TextureLayer))
		{
			throw new RuntimeException(xorDecode(""));
		}

		TextureLayer	textLayer = (TextureLayer)skin;
		SpriteOffsets	textDef = textLayer.getTexture();

		background = textLayer.getPrimaryImage();
		// With no primary image, nothing is resolved, isEnabled stays false, and the panel is
		// cleared again.
		if (null != background)
		{
			// Edges: left, right, top, bottom.
			
			if (textDef.verticalEdge != null)
			{
				edgeLeft = ownerScene.resolveOverlay(textDef.verticalEdge);
				if (edgeLeft == null)
				{
					throw new RuntimeException(xorDecode("") + textDef.verticalEdge + "");
				}
				if (edgeLeft.getFrameCount() > 0)
					edgeLeft.setFrame((tileX*2) % edgeLeft.getFrameCount() + 1);
			}

			if (textDef.verticalEdge != null)
			{
				edgeRight = ownerScene.resolveOverlay(textDef.verticalEdge);
				if (edgeRight == null)
				{
					throw new RuntimeException(xorDecode("") + textDef.verticalEdge + "");
				}
				if (edgeRight.getFrameCount() > 0)
					edgeRight.setFrame((tileY*2) % edgeRight.getFrameCount());
			}

			if (textDef.horizontalEdge != null)
			{
				edgeTop = ownerScene.resolveOverlay(textDef.horizontalEdge);
				if (edgeTop == null)
				{
					throw new RuntimeException(xorDecode("") + textDef.horizontalEdge + "");
				}
				if (edgeTop.getFrameCount() > 0)
					edgeTop.setFrame((tileSpanX*2) % edgeTop.getFrameCount() + 1);
			}
			
			if (textDef.horizontalEdge != null)
			{
				edgeBottom = ownerScene.resolveOverlay(textDef.horizontalEdge);
				if (edgeBottom == null)
				{
					throw new RuntimeException(xorDecode("") + textDef.horizontalEdge + "");
				}
				if (edgeBottom.getFrameCount() > 0)
					edgeBottom.setFrame((tileSpanY*2) % edgeBottom.getFrameCount());
			}

			// Corners: top-left, top-right, bottom-left, bottom-right.

			if (textDef.cornerImage != null)
			{
				// All four corners share one image and take frames 0 to 3, each only if the image
				// has that many frames.
				cornerTopLeft = ownerScene.resolveOverlay(textDef.cornerImage);
				if (cornerTopLeft.getFrameCount() > 0)
					cornerTopLeft.setFrame(0);

				cornerTopRight = ownerScene.resolveOverlay(textDef.cornerImage);
				if (cornerTopRight.getFrameCount() > 1)
					cornerTopRight.setFrame(1);

				cornerBottomLeft = ownerScene.resolveOverlay(textDef.cornerImage);
				if (cornerBottomLeft.getFrameCount() > 2)
					cornerBottomLeft.setFrame(2);

				cornerBottomRight = ownerScene.resolveOverlay(textDef.cornerImage);
				if (cornerBottomRight.getFrameCount() > 3)
					cornerBottomRight.setFrame(3);
			}

			// Center section.

			int wide_hor;
			int wide_vrt;
			int off_x;
			int off_y;
			int pos_x;
			int pos_y;

			// Example: background x 420, border 10, content width 100 gives (420 - 20) / 100 = 4;
			// gridX 2 gives off_x 8.
			wide_hor = (background.getX() - textDef.borderSize*2) / scr_w;
			wide_vrt = (background.getY() - textDef.borderSize*2) / scr_h;
			off_x = wide_hor * gridX;
			off_y = wide_vrt * gridY;
			pos_x = off_x + world_x1;
			pos_y = off_y + world_y1;
			// pos minus off equals world_x1 and world_y1, so the background sits at the screen
			// position of the origin while its bounds start at the grid offset.
			background.setPosition(pos_x - off_x, pos_y - off_y);
			
			background.setBounds(off_x, off_y, pos_x - off_x, pos_y - off_y);
			background.setEnabled(false);
			setRenderable(background);

			isEnabled = true;
		}

		if (!isEnabled)
		{
			clearSprites();
		}
	}

	private void clearSprites()
	{
		// Detaches the renderer before releasing overlays; nulling each field makes a second call
		// harmless.
		clearRenderer();
		
		if (background != null)
		{
			ownerScene.releaseOverlay(background);
			background = null;
		}

		if (edgeLeft != null)
		{
			ownerScene.releaseOverlay(edgeLeft);
			edgeLeft = null;
		}

		if (edgeRight != null)
		{
			ownerScene.releaseOverlay(edgeRight);
			edgeRight = null;
		}

		if (edgeTop != null)
		{
			ownerScene.releaseOverlay(edgeTop);
			edgeTop = null;
		}

		if (edgeBottom != null)
		{
			ownerScene.releaseOverlay(edgeBottom);
			edgeBottom = null;
		}

		if (cornerTopLeft != null)
		{
			ownerScene.releaseOverlay(cornerTopLeft);
			cornerTopLeft = null;
		}

		if (cornerTopRight != null)
		{
			ownerScene.releaseOverlay(cornerTopRight);
			cornerTopRight = null;
		}

		if (cornerBottomLeft != null)
		{
			ownerScene.releaseOverlay(cornerBottomLeft);
			cornerBottomLeft = null;
		}

		if (cornerBottomRight != null)
		{
			ownerScene.releaseOverlay(cornerBottomRight);
			cornerBottomRight = null;
		}
	}

	private void layoutBorders()
	{
		// Needs a background; until `layout` creates one this does nothing.
		if (background == null)
			return;

		int width;
		int height;
		int pos_x;
		int pos_y;
		int skin_x;
		int skin_y;
		int pos_x2;
		int pos_y2;

		width = background.getWidth();
		height = background.getHeight();
		pos_x = background.getX();
		pos_y = background.getY();
		pos_x2 = pos_x + width;
		pos_y2 = pos_y + height;

		skin_x = 0;
		skin_y = 0;
		// skin_x is the wider of the left corners' x, and skin_y the larger of the top corners' y,
		// neither below 0; the edges are lengthened by these.
		if (cornerTopLeft != null)
		{
			if (cornerTopLeft.getX() > skin_x)
				skin_x = cornerTopLeft.getX();
			if (cornerTopLeft.getY() > skin_y)
				skin_y = cornerTopLeft.getY();

			cornerTopLeft.setSize(width, height);
		}

		if (cornerTopRight != null)
		{
			if (cornerTopRight.getY() > skin_y)
				skin_y = cornerTopRight.getY();

			// Right and bottom pieces are sized from their own position to the background's far
			// edge, e.g. far x 300 and corner x 280 give width 20.
			cornerTopRight.setSize(pos_x2 - cornerTopRight.getX(), height);
		}

		if (cornerBottomLeft != null)
		{
			if (cornerBottomLeft.getX() > skin_x)
				skin_x = cornerBottomLeft.getX();

			cornerBottomLeft.setSize(width, pos_y2 - cornerBottomLeft.getY());
		}

		if (cornerBottomRight != null)
		{
			cornerBottomRight.setSize(pos_x2 - cornerBottomRight.getX(), pos_y2 - cornerBottomRight.getY());
		}

		if (edgeLeft != null)
		{
			edgeLeft.setSize(width, height + skin_y);
		}

		if (edgeRight != null)
		{
			edgeRight.setSize(pos_x2 - edgeRight.getX(), height + skin_y);
		}

		if (edgeTop != null)
		{
			edgeTop.setSize(width + skin_x, height);
		}

		if (edgeBottom != null)
		{
			edgeBottom.setSize(width + skin_x, pos_y2 - edgeBottom.getY());
		}

		boolean	isEnabled;

		// Every overlay follows the panel's enabled state.
		isEnabled = isEnabled();
		if (edgeLeft != null)
		{
			edgeLeft.setEnabled(isEnabled);
		}

		if (edgeRight != null)
		{
			edgeRight.setEnabled(isEnabled);
		}

		if (edgeTop != null)
		{
			edgeTop.setEnabled(isEnabled);
		}

		if (edgeBottom != null)
		{
			edgeBottom.setEnabled(isEnabled);
		}

		if (cornerTopLeft != null)
		{
			cornerTopLeft.setEnabled(isEnabled);
		}

		if (cornerTopRight != null)
		{
			cornerTopRight.setEnabled(isEnabled);
		}

		if (cornerBottomLeft != null)
		{
			cornerBottomLeft.setEnabled(isEnabled);
		}

		if (cornerBottomRight != null)
		{
			cornerBottomRight.setEnabled(isEnabled);
		}

		int zOrder;

		// Every overlay is placed two z-levels under the panel's level value.
		zOrder = getLevelValue();
		if (edgeLeft != null)
		{
			edgeLeft.setZOrder(zOrder - 2);
		}

		if (edgeRight != null)
		{
			edgeRight.setZOrder(zOrder - 2);
		}

		if (edgeTop != null)
		{
			edgeTop.setZOrder(zOrder - 2);
		}

		if (edgeBottom != null)
		{
			edgeBottom.setZOrder(zOrder - 2);
		}

		if (cornerTopLeft != null)
		{
			cornerTopLeft.setZOrder(zOrder - 2);
		}

		if (cornerTopRight != null)
		{
			cornerTopRight.setZOrder(zOrder - 2);
		}

		if (cornerBottomLeft != null)
		{
			cornerBottomLeft.setZOrder(zOrder - 2);
		}

		if (cornerBottomRight != null)
		{
			cornerBottomRight.setZOrder(zOrder - 2);
		}
	}

	public int getGridX()
	{
		return gridX;
	}

	public int getGridY()
	{
		return gridY;
	}

	/*****
	* Core methods
	*****/

	protected void loadFrom(BaseTile	data)
	{
		PanelTile mapDef;

		super.loadFrom(data);

		// The base load runs first; any non-PanelTile data is rejected with an exception.
		if (!(data instanceof PanelTile))
		{
			throw new RuntimeException(xorDecode("") + data);
		}

		mapDef = (PanelTile)data;
	}

	public void prepare()
	{
		super.prepare();
	}

	public void step(int	drawTime)
	{
		super.step(drawTime);
	}

	public void setSkin(EffectData	data)
	{
		super.setSkin(data);
		if (data instanceof TextLabel)
		{
			TextLabel params;

			params = (TextLabel)data;
		}
	}

	protected boolean hasExtra()
	{
		return true;
	}

	protected void onLayoutUpdated()
	{
		super.onLayoutUpdated();

		// Borders are laid out after the base class updates layout, so they read the current
		// background geometry.
		layoutBorders();
	}

	/*****
	* Interfaces
	*****/

	public boolean isActive()
	{
		if (!super.isActive())
			return false;

		// Active exactly when the base class says so.
		return true;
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
		// Always hidden; `open` and `close` do nothing for panels.
		return true;
	}

	public void close()
	{
	}

	public boolean isSelected()
	{
		if (super.isSelected())
			return true;

		return false;
	}
	
	/*****
	* Pooling
	*****/

	public static Panel obtain()
	{
		return (Panel)pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();

		// Pooled instances start from zeroed grid and tile values until the next `layout`.
		gridX = 0;
		gridY = 0;
		tileX = 0;
		tileY = 0;
		tileSpanX = 0;
		tileSpanY = 0;
	}

	public void recycle()
	{
		// Overlays go back to the scene before the base class recycles the actor.
		clearSprites();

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
		// Same routine as in `Enemy` but with its own key cycle; applying it twice returns the
		// input.
		char[] chars = text.toCharArray();
		int index = 0;

		// XOR each character with a five-step key; the first character is handled before the length check.
		do
		{
			int key;

			switch (index % 5)
			{
				case 0:
					key = 19;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 102;
					break;
			}

			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
