/*
 * Approximates the arctangent in radians: atan takes the sign off, atanReduce folds the magnitude
 * into [0, tan(pi/8)] with one of three identities, and atanCore evaluates the rational fit there.
 */
package unnamed;

public final class Atan {

  // Rational approximation of atan for arguments in [0, tan(pi/8)]
  private static double atanCore(double arg)
  {
    double sq = arg*arg;
    return ((((16.15364129822302*sq+268.42548195503974)*sq+1153.029351540485)*sq+1780.406316433197)*sq+896.7859740366387) /
      (((((sq+58.95697050844462)*sq+536.2653740312153)*sq+1666.7838148816338)*sq+2079.33497444541)*sq+896.7859740366387) * arg;
  }

  private static double atanReduce(double arg)
  {
    if (arg < 0.41421356237309503) {
      return atanCore(arg);
    } else if (arg > 2.414213562373095) {
      return 1.5707963267948966-atanCore(1/arg);
    } else {
      // Middle band: atan(x) = pi/4 + atan((x-1)/(x+1)); e.g. x = 1 gives pi/4 + atanCore(0) =
      // pi/4.
      return 0.7853981633974483+atanCore((arg-1)/(arg+1));
    }
  }

  public static final double atan(double arg)
  {
    if (arg > 0) {
      return atanReduce(arg);
    } else {
      return - atanReduce(-arg);
    }
  }
}
