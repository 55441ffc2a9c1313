/*
 * Reads a binary index file in asynchronous chunks through a small state machine. State 0 parses
 * the 19-byte header, checks its magic string and takes the body length from it; state 1 parses
 * the body into symbols, regions, key offsets and lookup sections; state 2 means loaded and 404
 * means invalid. Each step sets pendingLength and calls requestData, which either asks the reader
 * for that many bytes with this object as the callback or, when nothing is pending, reports to the
 * listener. Once loading has finished, the query methods search the parsed tables.
 */
package unnamed;

public final class LevelLoader implements ReadCallback {

	private DataSource listener;
	private int pendingLength , bodyLength , fileSize;
	public int keyEntryBits , keyIndexOffset , keyCount , keyTextOffset , dataIndexOffset;
	private short kind , reserved;
	private short[] symbols;
	private IntPair[] regions;
	private LookupTable[] sections;
	private int state = 0;
	private FileReader resource;
	private byte[] buffer;
	public short maxKeyLength;
	private boolean retry;
	
	public LevelLoader(){
		// size of the file header read first
		this.pendingLength = 19;
	}
	
	public final boolean isValid(){
		return this.state != 404;
	}

	/**
	 * When nothing is pending or the resource is gone, loading ends: retry is true only after a
	 * parsed body (state 2), otherwise the state becomes 404, and the listener is called in either
	 * case.
	 */
	private void requestData(){
		if(this.pendingLength > 0 && this.resource.exists()){
			this.buffer = new byte[this.pendingLength];
			this.resource.readChunk(this.buffer , this.pendingLength , this);
		}
		else{
			this.buffer = null;
			this.retry = (this.state == 2);
			if(!this.retry){
				this.state = 404;
			}
			this.listener.load(this , this.resource);
		}
	}
	
	public final void load(final String path, final DataSource listener) {
		this.resource = new FileReader(path, false);
		this.listener = listener;
		this.requestData();
	}
	
	private void readHeader(final BitBuffer in) {
		if (!this.resource.exists()) {
			this.state = 404;
			this.pendingLength = 0;
			this.requestData();
			return;
		}

		String magic;
		// A wrong magic string ends the load as invalid, because requestData then finds nothing
		// pending.
		if ( !(magic = in.readString()).equals("storkafinger")) {
			this.state = 404;
			this.pendingLength = 0;
			this.requestData();
			return;
		}
		in.readUByte();
		this.reserved = in.readUByte();
		this.reserved = 0;
		// The next chunk is exactly the body, and state 1 routes it to readBody.
		this.pendingLength = (this.bodyLength = (int)in.readUInt32());
		this.state = 1;
		this.requestData();
	}
	
	private void readBody(final BitBuffer in) {
		
		this.fileSize = (int)in.readUInt32();
		in.readString();

		// The size recorded in the body must equal the resource's real size, or the file is
		// treated as invalid.
		if (this.resource.size() != this.fileSize) {
			this.state = 404;
			this.pendingLength = 0;
			this.requestData();
			return;
		}
		in.readUInt32();
		in.readUByte();
		
		this.maxKeyLength = in.readUByte();
		// Counts come from unsigned bytes, so there are at most 255 symbols or regions.
		short count = in.readUByte();
		this.symbols = new short[count];
		
		for (short symbolIndex = 0; symbolIndex < count; ++symbolIndex ) {
			this.symbols[symbolIndex] = in.readUByte();
		}
		count = in.readUByte();
		this.regions = new IntPair[count];
		
		for (int regionIndex = 0; regionIndex < count; ++regionIndex) {
			final int first = (int)in.readUInt32();
			final int second = (int)in.readUInt32();
			this.regions[regionIndex] = new IntPair(first, second);
		}
		this.keyEntryBits = (int)in.readUInt32();
		this.keyIndexOffset = (int)in.readUInt32();
		this.keyCount = (int)in.readUInt32();
		this.keyTextOffset = (int)in.readUInt32();
		this.dataIndexOffset = (int)in.readUInt32();
		in.readUInt32();
		this.kind = in.readUByte();
		
		// The section count is a 16-bit value, and each LookupTable reads its own data from the
		// same buffer in order.
		final char sectionCount = in.readChar16();
		this.sections = new LookupTable[sectionCount];

		for (int i = 0; i < sectionCount; ++i) {
			this.sections[i] = new LookupTable();
			this.sections[i].load(in);
		}
		this.state = 2;
		this.pendingLength = 0;
		this.requestData();
	}
	
	public final void onDataReceived(final int result) {
		// A -1 result (the file ends before the part asked for) marks the file invalid and reports
		// to the listener at once.
		if (result == -1) {
			this.state = 404;
			this.retry = false;
			this.listener.load(this, this.resource);
			return;
		}
		// The buffer holds the chunk from the last requestData, and the state decides which parser
		// reads it.
		final BitBuffer in = new BitBuffer(this.buffer);
		switch (this.state) {
			case 0: {
				this.readHeader(in);
				break;
			}
			case 1: {
				this.readBody(in);
				break;
			}
			default: {
				System.out.println("This shouldn't happen.");
				break;
			}
		}
	}

	public final boolean isSymbol(final Profile profile) {
		for (int i = 0; i < this.symbols.length; ++i) {
			if (profile.getKey().charAt(0) == this.symbols[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Accepts a reference key that some section maps to a non-negative value, and otherwise falls
	 * back to the first-character symbol check.
	 */
	public final boolean matches(final Profile profile) {
		int indexOf;
		if (FieldDescriptor.isReference(profile.getKey()) && (indexOf = this.indexOf(profile)) >= 0) {
			return true;
		}
		return this.isSymbol(profile);
	}
	
	/**
	 * Sections are searched in file order, the first non-negative value wins, and -1 means no
	 * section knows the profile.
	 */
	public final int indexOf(final Profile profile) {
		for (int i = 0; i < this.sections.length; ++i) {
			final int lookupValue;
			if ((lookupValue = this.sections[i].lookupValue(profile)) >= 0) {
				return lookupValue;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first non-null array, searching the sections in file order.
	 */
	public final int[] findSection(final Profile profile) {
		for (int i = 0; i < this.sections.length; ++i) {
			final int[] lookupArray;
			if ((lookupArray = this.sections[i].lookupArray(profile)) != null){
				return lookupArray;
			}
		}
		return null;
	}
	
	public final boolean isMode(){
		return this.kind == 1;
	}
}
