package neat.system.graphics;

import neat.system.PooledInstanceFactory;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.RenderObject;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSprite;
import neat.system.wrapper.directx.DxSurface;

/**
 * The sprite of the DirectX is handled by inheriting this class and
 * taking it into the rendering loop.
 */
public class SpriteNode extends RenderObject
	implements Activatable, Drawable, SurfaceListener
{
	private static PooledInstanceFactory pool =
		new PooledInstanceFactory(findClass(decode("")));

	private DxSprite sprite;
	private DxControl control;

	/**
	 * Add itself to the rendering list of the specified
	 * parent object and place itself in the rendering system.
	 */
	public void setParent(neat.system.graphics.renderer.Drawable parent)
	{
		neat.system.graphics.renderer.Drawable prev = this.getParent();
		if (prev != null)
		{
			ControlRenderer screen = (ControlRenderer) prev;
			screen.removeListener(this);
		}

		super.setParent(parent);

		ControlRenderer screen = (ControlRenderer) parent;
		screen.addListener(this);
	}

	/**
	 * Remove itself from the rendering system.
	 */
	public void removeParent()
	{
		neat.system.graphics.renderer.Drawable parent = this.getParent();
		if (parent != null)
		{
			ControlRenderer screen = (ControlRenderer) parent;
			screen.removeListener(this);
		}

		super.removeParent();
	}

	/**
	 * Incorporate yourself into the rendering system and
	 * start rendering sprites.
	 */
	protected void prepare()
	{
		ControlRenderer appWindow = (ControlRenderer) this.getParent();
		appWindow.attachSprite(this.sprite);
	}

	/**
	 * Remove yourself from the rendering system and stop
	 * rendering sprites.
	 */
	protected void finish()
	{
		ControlRenderer appWindow = (ControlRenderer) this.getParent();
		appWindow.detachSprite(this.sprite);
	}

	/**
	 * Releases the sprite.
	 */
	public void release()
	{
		if (this.sprite != null)
		{
			this.control.deleteSprite(this.sprite);
			this.sprite = null;
		}
	}

	/**
	 * Creates the sprite again and binds it to the surface
	 * of the parent.
	 */
	public void create()
	{
		this.release();

		this.sprite = this.control.getSprite();

		if (this.sprite == null)
		{
			throw new RuntimeException(decode(""));
		}

		neat.system.graphics.renderer.Drawable parent = this.getParent();

		if (parent != null)
		{
			ControlRenderer app = (ControlRenderer) parent;
			DxSurface surface = app.surface;

			sprite.setSize(parent.getBounds().getWidth(), parent.getBounds().getHeight());
			sprite.tempSetSurface(surface);
			sprite.setSurfaceUV(0, 0, 1, 1);
		}
	}

	/**
	 * Adds this node's own area to the given bounds.
	 */
	public void draw(Bounds coords)
	{
		if (this.hasOffset())
		{
			if (!coords.isSet())
			{
				coords.set(
					this.getX(),
					this.getY(),
					this.getWidth(),
					this.getHeight());
			}
			else
			{
				coords.include(
					this.getX(),
					this.getY(),
					this.getWidth(),
					this.getHeight());
			}
		}
	}

	/**
	 * Binds the sprite to the specified surface, sized to the target.
	 */
	public void attach(neat.system.graphics.renderer.Drawable renderer, DxSurface surface)
	{
		if (this.sprite != null)
		{
			this.sprite.setSize(
				renderer.getBounds().getWidth(),
				renderer.getBounds().getHeight());
			this.sprite.tempSetSurface(surface);
			this.sprite.setSurfaceUV(0, 0, 1, 1);
		}
	}

	public void detach(neat.system.graphics.renderer.Drawable renderer, DxSurface surface)
	{
	}

	/**
	 * Obtain instance.
	 */
	public static SpriteNode obtain(DxControl ctrl)
	{
		SpriteNode instance = (SpriteNode) pool.acquire();

		if (ctrl != null)
		{
			if (instance.control == null)
			{
				instance.control = ctrl;
				instance.sprite = ctrl.getSprite();

				if (instance.sprite == null)
				{
					throw new RuntimeException(decode(""));
				}
			}
			else
			{
				throw new RuntimeException(decode(""));
			}
		}
		else
		{
			throw new RuntimeException(decode(""));
		}

		return (instance);
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
	}

	public void recycle()
	{
		if (this.sprite != null)
		{
			this.control.deleteSprite(this.sprite);
			this.sprite = null;
		}
		else if (this.control == null)
		{
			throw new RuntimeException(decode(""));
		}

		this.control = null;

		super.recycle();
	}

	/**
	 * Loads a class by name.
	 */
	static Class findClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;

		do
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 49;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 22;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while (index < length);

		return new String(chars);
	}
}
