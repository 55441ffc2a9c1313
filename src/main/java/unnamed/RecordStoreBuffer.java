/*
 * Reuses one byte array for writing and reading RMS records: beginWrite resets the output,
 * setRecord and addRecord store the bytes written so far, and read loads a record into the same
 * array, overwriting written data not yet stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreBuffer	{

	private ExtendedByteStream 				byteInput;
	private DataInputStream 				dataInput;
	private ExposedByteStream 				byteOutput;
	private DataOutputStream 				dataOutput;


	public RecordStoreBuffer( int size )	{
		byteOutput = new ExposedByteStream( size );
		dataOutput = new DataOutputStream( byteOutput );
		byteInput = new ExtendedByteStream( toByteArray() );
		dataInput = new DataInputStream( byteInput );
	}

	public final DataOutputStream beginWrite()	{
		byteOutput.reset();
		return dataOutput;
	}

	public final byte[] toByteArray()	{ return byteOutput.getBuffer(); }

	/**
	 * The array is grown first because getRecord needs room for the whole record; the count then
	 * caps reads at the record's size, so older bytes beyond it are not read.
	 */
	public final DataInputStream read( RecordStore rs, int rec ) throws RecordStoreException, IOException	{
		ensureCapacity( rs.getRecordSize( rec ) );
		byteInput.reset();
		dataInput.reset();
		rs.getRecord( rec, toByteArray(), 0 );

		int valid = rs.getRecordSize( rec );
		byteInput.setCount( valid );
		return dataInput;
	}

	public final void setRecord( RecordStore rs, int rec ) throws RecordStoreException	{
		rs.setRecord( rec, toByteArray(), 0, byteOutput.size() );
	}

	public final int addRecord( RecordStore rs ) throws RecordStoreException	{ return rs.addRecord( toByteArray(), 0, byteOutput.size() ); }

	public final int size()	{ return byteOutput.size(); }


	/**
	 * Growing adds a third, so a 300-byte record gives a 400-byte array; if the output array was
	 * replaced elsewhere, the input stream is rebuilt over it.
	 */
	private void ensureCapacity( int size )	{
		byte[] buffer;
		if ( ( buffer = toByteArray() ).length < size )	{
			byteOutput.setBuffer( null );
			byteInput = null;
			dataInput = null;
			buffer = new byte[ size * 4 / 3 ];
			byteInput = new ExtendedByteStream( buffer );
			dataInput = new DataInputStream( byteInput );
			byteOutput.setBuffer( buffer );
		}	else if ( toByteArray() != byteInput.getBuffer() )	{
			byteInput = new ExtendedByteStream( toByteArray() );
			dataInput = new DataInputStream( byteInput );
		}
	}

}
