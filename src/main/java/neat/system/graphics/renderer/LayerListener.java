/*
 * Adapter that a RenderLayer registers on its drawable. Attach notifications reach the layer as
 * event 7. Detach notifications disable the layer and clear its drawable.
 */
package neat.system.graphics.renderer;

class LayerListener implements AttachListener
{
	private final RenderLayer owner;

	LayerListener(RenderLayer owner)
	{
		this.owner = owner;
	}

	/**
	 * Notifications for any drawable other than the layer's current one throw.
	 */
	@Override
	public void onAttached(Drawable drawable)
	{
		if (RenderLayer.drawableOf(owner) != drawable)
			throw new RuntimeException(decode(""));

		owner.dispatchEvent(7);
	}

	/**
	 * Disables first, while the drawable is still set, because setEnabled only acts when a
	 * drawable is present.
	 */
	@Override
	public void onDetached(Drawable drawable)
	{
		if (RenderLayer.drawableOf(owner) != drawable)
			throw new RuntimeException(decode(""));

		owner.setEnabled(false);
		RenderLayer.assignDrawable(owner, null);
	}

	@Override
	public int getId()
	{
		return owner.serial;
	}

	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int index = 0;

		do
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 63;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 16;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
