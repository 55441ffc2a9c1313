package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PendingRequest	{

	public String 				name = null;
	public int 					type = 0;

	public boolean 				isValid = false;
	public boolean 				isEnabled = true;

	public String 				category;
	public String 				id;
	public String 				address = null;
	public String 				city = null;
	public String 				phone = null;

	public int 					distance = 0;


	public final void setNameAndType( int type, String name ) {
		this.type = type;
		this.name = name;
	}

	public final boolean hasName() {
		// A name counts only when type is 0.
		return ( name != null && name.length() > 0 && type == 0 );
	}

	public final void disable() {
		isEnabled = false;
	}

	public final void copyFrom( PendingRequest source ) {
		// Null category, id or name in the source keep this object's values, and an empty name
		// clears the name and sets type 0. Address, distance, phone and isValid are always copied,
		// even when null. isEnabled and city are never copied.
		if ( source.category != null ) { category = source.category; }
		if ( source.id != null ) { id = source.id; }
		if ( source.name != null ) {
			if ( source.name.length() == 0 ) { type = 0; name = null; }
			else { name = source.name; type = source.type; }
		}
		isValid = source.isValid;
		address = source.address;
		distance = source.distance;
		phone = source.phone;
	}

	public final void readFrom( DataInputStream in ) throws IOException {
		// The field order must match writeTo exactly. Empty strings come back as null, so an empty
		// value cannot round-trip. city is not stored.
		category = in.readUTF();
		if ( category.length() == 0 ) { category = null; }
		id = in.readUTF();
		if ( id.length() == 0 ) { id = null; }
		name = in.readUTF();
		if ( name.length() == 0 ) { name = null; }
		type = in.readInt();
		isValid = in.readBoolean();
		isEnabled = in.readBoolean();
		address = in.readUTF();
		if ( address.length() == 0 ) { address = null; }
		distance = in.readInt();
		phone = in.readUTF();
		if ( phone.length() == 0 ) { phone = null; }
	}

	public final void writeTo( DataOutputStream out ) throws IOException {
		// writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
		out.writeUTF( category != null ? category : "" );
		out.writeUTF( id != null ? id : "" );
		out.writeUTF( name != null ? name : "" );
		out.writeInt( type );
		out.writeBoolean( isValid );
		out.writeBoolean( isEnabled );
		if ( address == null ) { out.writeUTF( "" ); }
		else { out.writeUTF( address ); }
		out.writeInt( distance );

		if ( phone == null ) { out.writeUTF( "" ); }
		else { out.writeUTF( phone ); }
	}
}
