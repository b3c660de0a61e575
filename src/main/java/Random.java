import javax.microedition.lcdui.Image;

/**
 * Small helpers: the class that loads resources, image loading, garbage collection, random
 * numbers, integer square root, and sine and cosine in degrees scaled by 256.
 */
final class Random
{
	static Class resourceClass;

	private static java.util.Random generator = new java.util.Random();

	// sin(0..90 degrees) * 256, rounded.
	private static final short[] SINE = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
			88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
			171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
			228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
			255, 255, 255, 256, 256, 256, 256 };

	/**
	 * Returns null when the resource is missing or unreadable.
	 */
	static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static void collectGarbage()
	{
		System.gc();
	}

	static void reseed()
	{
		generator.setSeed(System.currentTimeMillis());
	}

	/**
	 * 0 to n - 1.
	 */
	static int nextInt(int n)
	{
		return (generator.nextInt() >>> 1) % n;
	}

	/**
	 * -n to n.
	 */
	static int nextSigned(int n)
	{
		return (generator.nextInt() >>> 1) % (2 * n + 1) - n;
	}

	/**
	 * Integer square root, rounded down; 0 for negative values.
	 */
	static int sqrt(int value)
	{
		int root = 0;

		for (int bit = 1 << 30; bit != 0; bit >>= 2)
		{
			if (value >= root + bit)
			{
				value -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
		}

		return root;
	}

	/**
	 * Any angle in degrees, negative too; the result is scaled by 256.
	 */
	static int sin(int degrees)
	{
		degrees = (degrees % 360 + 360) % 360;

		if (degrees < 90)
		{
			return SINE[degrees];
		}

		if (degrees < 180)
		{
			return SINE[180 - degrees];
		}

		if (degrees < 270)
		{
			return -SINE[degrees - 180];
		}

		return -SINE[360 - degrees];
	}

	static int cos(int degrees)
	{
		return sin(degrees % 360 + 90);
	}
}
