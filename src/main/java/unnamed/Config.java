/*
 * Shared label fonts and small math helpers: the small plain and bold proportional fonts with
 * their line heights, which Marker uses to measure and draw map names, plus an arctangent
 * approximation, bit-length counts and 2D vector length, normalizing and cross product.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Config
{
  public static boolean enabled = true;
  /**
   * Marker.resampleInto ORs this into the low 24 bits of every rotated label pixel, so it is their
   * RGB colour; 0 gives black.
   */
  public static int frameCount = 0;

  public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static int plainHeight;
  public static int boldHeight;

  static
  {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    plainHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    boldHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
  }

  /**
   * Z part of the 2D cross product; its sign tells on which side of u the vector v lies, and it is
   * 0 when they are parallel.
   */
  public static final float cross2D(float[] u, float[] v)
  {
    return u[0] * v[1] - u[1] * v[0];
  }

  // Reduces the argument in steps of pi/6 until it is at most pi/12, then uses a rational approximation.
  public static final float atan(float x)
  {
    boolean negative = false;
    boolean inverted = false;
    int steps = 0;
    if (x < 0.0F)
    {
      x = -x;
      negative = true;
    }

    // atan(x) = pi/2 - atan(1/x) keeps the reduction within 0..1.
    if (x > 1.0F)
    {
      x = 1.0F / x;
      inverted = true;
    }

    // Each pass uses tan(a - pi/6) = (x*sqrt3 - 1)/(x + sqrt3); atan(-2) runs x = 2, inverted to
    // 0.5, one pass to about -0.060, result about -0.060 + 0.5236 = 0.4636, then pi/2 minus that
    // is 1.1071, negated -1.1071.
    for (; x > 0.2617994F; x = (x * 1.7320508F - 1.0F) * (1.0F / (x + 1.7320508F)))
    {
      ++steps;
    }

    float square = x * x;
    float result = (0.5591371F / (square + 1.4087812F) + 0.6031058F - square * 0.05160454F) * x;

    for (; steps > 0; --steps)
    {
      result += 0.5235988F;
    }

    if (inverted)
    {
      result = 1.5707964F - result;
    }

    if (negative)
    {
      result = -result;
    }

    return result;
  }

  /**
   * Magnitude bits plus one sign bit: 5 (binary 101) and -5 both give 4, 0 gives 1.
   */
  public static final int bitLength(int value)
  {
    int bits = 0;
    if (value == 0)
    {
      bits = 1;
    }
    else
    {
      if (value < 0)
      {
        value = ~value + 1;
      }

      bits = bitLength((long)value) + 1;
    }

    return bits;
  }

  public static final int bitLength(long value)
  {
    if (value == 0L)
    {
      return 1;
    }
    else
    {
      int bits = 0;

      while (value != 0L)
      {
        value >>= 1;
        ++bits;
      }

      return bits;
    }
  }

  public static final float[] normalize(float[] vector)
  {
    float length = length2(vector);
    vector[0] /= length;
    vector[1] /= length;
    return vector;
  }

  public static final void normalizeInto(long[] vector, float[] result)
  {
    double length = length(vector);
    result[0] = (float)((double)vector[0] / length);
    result[1] = (float)((double)vector[1] / length);
  }

  public static final double length(long[] vector)
  {
    return Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
  }

  public static final float length2(float[] vector)
  {
    return (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
  }
}
