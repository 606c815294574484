package TW2006.renderer;

/**
 * Trigonometric and mathematical utility functions using fixed-point arithmetic
 */
 public final class Trig
{
	/// sine lookup table in fixed point (256 = 1.0) for 0 to 90 degrees
	public static short sinTable[] =
	{
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40,
		44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
		88, 92, 96, 100, 104, 108, 112, 116, 120, 124,
		128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
		165, 168, 171, 175, 178, 181, 184, 187, 190, 193,
		196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
		222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241,
		242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256,
	};

	/// Calculate sine of angle in degrees, result with 8-bit fraction
	public static int sin (int angle)
	{
		// Angles are folded into 0..90 for the table. For example, sin(200) becomes -sinTable[20],
		// which is -88.
		boolean negative = false;

		// take care of negative angles
		if (angle < 0)
		{
			angle = -angle;
			negative = true;
		}

		// convert angle to 0..360
		angle   %= 360;

		if (angle > 270)
		{
			// table only covers angles up to 90 deg.
			negative = !negative;
			angle = 360 - angle;
		}
		else if (angle > 180)
		{
			negative = !negative;
			angle -= 180;
		}
		else if (angle > 90)
		{
			angle = 180 - angle;
		}

		return negative ? -sinTable[angle] : sinTable[angle];
	}

	/// Calculate cosine of angle in degrees, result with 8-bit fraction
	public static int cos (int angle)
	{
		// cos(0) = sin(90) = 256, which means 1.0.
		return sin(angle + 90);
	}


	/// Computes value * mul / div with a 64-bit intermediate
	public static int mulDiv( final int i_value, final int i_mul, final int i_div )
	{
		// The product is taken in 64 bits, and the quotient truncates toward zero. A div of 0
		// throws ArithmeticException.
		long l_value = i_value;
		l_value *= i_mul;
		l_value /= i_div;
		return (int)l_value;
	}


	/// Bit-mixing function over 32 shift/xor rounds
	public static int mixBits (int value)
	{
		// The function is deterministic: the same input always gives the same output.
		long state = value;
		long out   = 0L;

		for (int i = 32; i > 0; i--)
		{
			long mixed = (state ^ 0xffffffff81010000L) ^ out;
			if ((mixed & 1L) != 0L)
			{
				state = (mixed >> 1) | 0xffffffff80000000L;
			}
			else
			{
				state = mixed >> 1;
			}
			out = (out << 1) | (state & 1L);
		}

		long result;
		if ((state & ~0x7fffffffL) != 0L)
		{
			result = (out << 1) | 1L;
		}
		else
		{
			result = out << 1;
		}
		return((int)result);
	}



	/// Integer square root by 16 Newton iterations
	public static int newtonSqrt(final int number)
	{
		// The guess starts at (n + 1) / 2. For n = 25 the steps are 13, 7, 5, 5. For n = 0 the
		// loop stops at once and returns 0.
		int guess = number + 1;
		guess >>= 1;
		for (int i = 0; i < 16; i++)
		{
			if (guess == 0)
			{
				break;
			}
			guess += number / guess;
			guess >>= 1;
		}
		return guess;
	}}
