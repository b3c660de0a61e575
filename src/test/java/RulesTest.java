/*
 * Checks the Random helpers for integer ranges, integer square root and sine and cosine, and
 * checks the Strings text lookup once the game has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of Random and Strings that the game's jobs rest on.
 */
public class RulesTest
{
	@Test
	public void randomRangesStayInBoundsAndReachBothEnds() throws Exception
	{
		// Indexed by s + 2, so nextSigned(2) results from -2 to 2 map to slots 0 to 4; for example
		// s = -2 lands in seen[0].
		boolean[] seen = new boolean[5];
		boolean[] seenInt = new boolean[3];

		for (int i = 0; i < 2000; i++)
		{
			int n = Random.nextInt(3);
			int s = Random.nextSigned(2);

			assertTrue(n >= 0 && n < 3);
			assertTrue(s >= -2 && s <= 2);
			seenInt[n] = true;
			seen[s + 2] = true;
		}

		for (int i = 0; i < 5; i++)
		{
			assertTrue("nextSigned(2) never gave " + (i - 2), seen[i]);
		}

		// Only the two ends of nextInt(3) must appear; the middle value 1 is not required.
		assertTrue(seenInt[0] && seenInt[2]);
	}

	@Test
	public void sqrtRoundsDown() throws Exception
	{
		assertEquals(0, Random.sqrt(0));
		assertEquals(1, Random.sqrt(3));
		assertEquals(2, Random.sqrt(4));
		assertEquals(99, Random.sqrt(9999));
		assertEquals(100, Random.sqrt(10000));
		// 46340 squared is 2147395600, which fits in an int, while 46341 squared passes
		// Integer.MAX_VALUE, so 46340 is the largest root.
		assertEquals(46340, Random.sqrt(Integer.MAX_VALUE));
		// A negative input gives 0, not an error.
		assertEquals(0, Random.sqrt(-5));
	}

	@Test
	public void sinAndCosAtKeyAnglesWrapModulo360() throws Exception
	{
		int[] angles = { 0, 30, 90, 150, 180, 210, 270, 330 };
		// Sines are scaled so that sin 90 is 256 and sin 30 is half of that, 128.
		int[] sines = { 0, 128, 256, 128, 0, -128, -256, -128 };

		for (int i = 0; i < angles.length; i++)
		{
			int a = angles[i];

			assertEquals("sin " + a, sines[i], Random.sin(a));
			// Adding 720 or taking away 360 or 1080 must give the same value, so wrapping works in
			// both directions.
			assertEquals("sin " + (a + 720), sines[i], Random.sin(a + 720));
			assertEquals("sin " + (a - 360), sines[i], Random.sin(a - 360));
			assertEquals("sin " + (a - 1080), sines[i], Random.sin(a - 1080));
			// cos(a) = sin(a + 90), also for angles beyond one turn either way.
			assertEquals("cos " + (a - 90), sines[i], Random.cos(a - 90));
			// For example, with a = 90 this asks for cos 720, which is cos 0, the same 256 as sin
			// 90.
			assertEquals("cos " + (a + 630), sines[i], Random.cos(a + 630));
			assertEquals("cos " + (a - 810), sines[i], Random.cos(a - 810));
		}
	}

	@Test
	public void textLookupOfKnownAndUnknownKeys() throws Exception
	{
		Emulator.start();

		assertEquals("Enable sound?", Strings.lookup("16"));
		assertEquals("A saved game exists. Start a new game anyway?", Strings.lookup("40"));
		// An unknown key comes back as the key itself.
		assertEquals("999", Strings.lookup("999"));
	}
}
