/*
 * Holds two ints, parsed from hex text of the form high_low (so "1f_a0" gives 31 and 160), and
 * writes them high first as 64 bits.
 */
package unnamed;

public final class IntPair
{
	private int high;
	private int low;
	
	public IntPair()
	{
		low = 0;
		high = 0;
	}
	
	public IntPair(String str)
	{
		if(str!=null){
			high = Integer.parseInt(str.substring(0, str.indexOf("_")), 16);
			low = Integer.parseInt(str.substring(str.indexOf("_")+1, str.length()), 16);
		}
	}
	
	public IntPair(int high, int low)
	{
		this.high = high;
		this.low = low;
	}
	
	public final int writeTo(BitBuffer buf)
	{
		buf.writeBits(high, 32);
		buf.writeBits(low, 32);
		return 64;
	}
}
