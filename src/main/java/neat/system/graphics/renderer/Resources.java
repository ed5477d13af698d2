/*
 * Holds a debug log writer that is opened once when the class is initialised.
 */
package neat.system.graphics.renderer;

import java.io.IOException;

import neat.system.log.DebugPrintWriter;

public class Resources
{
	final static boolean DEBUG = false;
	
	public static DebugPrintWriter resources;	
	
	static
	{
		// A failure to open the log becomes a RuntimeException, so class initialisation fails
		// instead of leaving a null writer in place.
		try
        {
			resources = DebugPrintWriter.openLog(decode(""));
        }
        catch (IOException ex)
        {
        	throw new RuntimeException(decode(""));
        }
	}

	/**
	 * Same five-key positional XOR scheme as the renderer classes' decoders.
	 */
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
					key = 90;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 110;
					break;
				default:
					key = 115;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < chars.length);

		return new String(chars);
	}
}
