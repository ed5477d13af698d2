package neat.system.wrapper.directx;

public class DxPixelFormat extends DxNative {


	/**
	 * Number of bits to store one pixel;
	 */ 
	public int					bitCount;

	
	/**
	 * Red component mask.
	 */
	public int					rBitMask;

	/**
	 * Low bit of Red component.
	 */
	public int					rBitShift;

	/**
	 * Number of bits to store Red component.
	 */
	public int					rBitCount;

	
	/**
	 * Green component mask.
	 */
	public int					gBitMask;

	/**
	 * Low bit of Green component.
	 */
	public int					gBitShift;

	/**
	 * Number of bits to store Green component.
	 */
	public int					gBitCount;

	
	/**
	 * Blue component mask.
	 */
	public int					bBitMask;

	/**
	 * Low bit of Blue component.
	 */
	public int					bBitShift;

	/**
	 * Number of bits to store Blue component.
	 */
	public int					bBitCount;

	
	/**
	 * Alpha component mask.
	 */
	public int					aBitMask;

	/**
	 * Low bit of Alpha component.
	 */
	public int					aBitShift;

	/**
	 * Number of bits to store Alpha component.
	 */
	public int					aBitCount;
}
