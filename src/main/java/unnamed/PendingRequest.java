package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PendingRequest	{

	public String 				name = null;
	public int 					type = 0;

	public boolean 				isValid = false;
	public boolean 				isEnabled = true;

	public String 				userId;
	public String 				id;
	public String 				popupMessage = null;
	public String 				popupUrl = null;
	public String 				popupOnceMessage = null;

	public int 					popupUrlType = 0;

	public boolean 				available;
	public boolean 				configurable;


	public final void setNameAndType( int type, String name ) {
		this.type = type;
		this.name = name;
	}

	public final boolean isFull() {
		// A name counts only when type is 0.
		return ( name != null && name.length() > 0 && type == 0 );
	}

	public final void disable() {
		isEnabled = false;
	}

	public final void enableCapability() {
		configurable = true;
	}

	public final void merge( PendingRequest source ) {
		// Null userId, id or name in the source keep this object's values, and an empty name
		// clears the name and sets type 0. The popup texts, popupUrlType and isValid are always
		// copied, even when null. isEnabled, popupUrl and the capability flags are never copied.
		if ( source.userId != null ) { userId = source.userId; }
		if ( source.id != null ) { id = source.id; }
		if ( source.name != null ) {
			if ( source.name.length() == 0 ) { type = 0; name = null; }
			else { name = source.name; type = source.type; }
		}
		isValid = source.isValid;
		popupMessage = source.popupMessage;
		popupUrlType = source.popupUrlType;
		popupOnceMessage = source.popupOnceMessage;
	}

	public final void readFrom( DataInputStream in ) throws IOException {
		// The field order must match writeTo exactly. Empty strings come back as null, so an empty
		// value cannot round-trip. popupUrl is not stored.
		userId = in.readUTF();
		if ( userId.length() == 0 ) { userId = null; }
		id = in.readUTF();
		if ( id.length() == 0 ) { id = null; }
		name = in.readUTF();
		if ( name.length() == 0 ) { name = null; }
		type = in.readInt();
		isValid = in.readBoolean();
		isEnabled = in.readBoolean();
		popupMessage = in.readUTF();
		if ( popupMessage.length() == 0 ) { popupMessage = null; }
		popupUrlType = in.readInt();
		popupOnceMessage = in.readUTF();
		if ( popupOnceMessage.length() == 0 ) { popupOnceMessage = null; }
		available = in.readBoolean();
		configurable = in.readBoolean();
	}

	public final void writeTo( DataOutputStream out ) throws IOException {
		// writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
		out.writeUTF( userId != null ? userId : "" );
		out.writeUTF( id != null ? id : "" );
		out.writeUTF( name != null ? name : "" );
		out.writeInt( type );
		out.writeBoolean( isValid );
		out.writeBoolean( isEnabled );
		if ( popupMessage == null ) { out.writeUTF( "" ); }
		else { out.writeUTF( popupMessage ); }
		out.writeInt( popupUrlType );

		if ( popupOnceMessage == null ) { out.writeUTF( "" ); }
		else { out.writeUTF( popupOnceMessage ); }
		out.writeBoolean( available );
		out.writeBoolean( configurable );
	}
}
