package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PendingRequest	{

	public String 				pin = null;
	public int 					pinId = 0;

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


	public final void setPin( int pinId, String pin ) {
		this.pinId = pinId;
		this.pin = pin;
	}

	public final boolean hasPin() {
		// A pin counts only when pinId is 0.
		return ( pin != null && pin.length() > 0 && pinId == 0 );
	}

	public final void disable() {
		isEnabled = false;
	}

	public final void enableCapability() {
		configurable = true;
	}

	public final void merge( PendingRequest source ) {
		// Null userId, id or pin in the source keep this object's values, and an empty pin
		// clears the pin and sets pinId 0. The popup texts, popupUrlType and isValid are always
		// copied, even when null. isEnabled, popupUrl and the capability flags are never copied.
		if ( source.userId != null ) { userId = source.userId; }
		if ( source.id != null ) { id = source.id; }
		if ( source.pin != null ) {
			if ( source.pin.length() == 0 ) { pinId = 0; pin = null; }
			else { pin = source.pin; pinId = source.pinId; }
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
		pin = in.readUTF();
		if ( pin.length() == 0 ) { pin = null; }
		pinId = in.readInt();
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
		out.writeUTF( pin != null ? pin : "" );
		out.writeInt( pinId );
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
