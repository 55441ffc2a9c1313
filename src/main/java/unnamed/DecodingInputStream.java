/*
 * Input stream that passes each byte read from the wrapped stream through its own cipher before
 * returning it; available and close go straight to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends InputStream
{
	public InputStream source;
	public XorCipher cipher;
	
	public DecodingInputStream(InputStream inner)
	{
		source = inner;
		cipher = new XorCipher();
	}
	
	public final int available() throws IOException
	{
		return source.available();
	}
	
	public final void close() throws IOException
	{
		source.close();
	}
	
	public final boolean markSupported()
	{
		return false;
	}
	
	public final int read() throws IOException
	{
		int result;
		// End of stream comes back as -1 and the cipher is not called.
		if((result = source.read())==-1){
			return -1;
		}
		
		return cipher.xor((byte)result);
	}
	
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		int result;
		// Only the bytes actually read are transformed; a result of 0 or -1 leaves the buffer
		// untouched.
		if((result = source.read(buffer, offset, length))>0){
			cipher.xorStream(buffer, offset, result);
		}
		
		return result;
	}
	
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
}
