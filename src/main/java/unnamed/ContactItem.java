/*
 * Holds one located entry and serialises it with writeFields and readFields in matching order:
 * kind, id, name, description, integer latitude and longitude, and rows of three strings. Each
 * row's third string is a type key. Rows keyed phone_number or mobile_phone give the phone number,
 * image_url gives the image URL, and special_flag clears the special flag. These derived values
 * are read through getTitle, getLabel and isSelected. The image is attached later with setImage,
 * and score sorts entries by name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ContactItem implements ImageItem2, Scorer{

    
    /**
     * Holds only a list index; name, coordinates and rows stay unset, and special starts true.
     */
    public ContactItem(int listId){
	special = true;
	extras = null;
	index = listId;
	phoneNumber = null;
	imageUrl = null;
	image = null;
    }
    
    public ContactItem(byte kind, int id, String name, String description, int latitude, int longitude, String[][] extras){
	phoneNumber = null;
	imageUrl = null;
	image = null;
	special = true;
	this.extras = null;
	this.kind = kind;
	this.id = id;
	this.name = name;
	this.description = description;
	this.latitude = latitude;
	this.longitude = longitude; 
	this.extras = extras;
	// Runs after extras is assigned, since it derives the phone number, image URL and flag from
	// those rows.
	parseExtras();
    }

    /**
     * The field order must match writeFields. A record written without extras ends after longitude,
     * and this is detected with available() == 0.
     */
    public final void readFields(DataInputStream dis) throws IOException{
            kind = dis.readByte();
            id = dis.readInt();
            name = dis.readUTF();
            description = dis.readUTF();
            latitude = dis.readInt();
            longitude = dis.readInt();
	    if(dis.available() == 0){
		return;
	    }
            // Only a marker of 1 is followed by rows; any other value leaves extras, the phone
            // number and the image URL untouched. When several rows carry a phone key the last one
            // wins, e.g. rows typed phone_number then mobile_phone keep the mobile value.
            extrasMarker = dis.readInt();
            if(extrasMarker == 1){
        	int extraLen = dis.readInt();
        	extras = new String[extraLen][3];
        	for(int i=0; i < extraLen; i++){
        	    extras[i][0] = dis.readUTF();
        	    extras[i][1] = dis.readUTF();
        	    extras[i][2] = dis.readUTF();
        	    if(extras[i][2].equals("phone_number") || extras[i][2].equals("mobile_phone")){
        		phoneNumber = extras[i][1];
        	    }else if(extras[i][2].equals("special_flag")){
        		special = false;
        	    }else if(extras[i][2].equals("image_url")){
        		imageUrl = extras[i][1];
        	    }
        	}
            }
    }

    public final void writeFields(DataOutputStream dos) throws IOException{
            dos.writeByte(kind);
            dos.writeInt(id);
            dos.writeUTF(name);
            dos.writeUTF(description);
            dos.writeInt(latitude);
            dos.writeInt(longitude);
            // Null extras writes nothing after longitude, which readFields recognises by
            // available() == 0. Otherwise the marker 1, the row count and three UTF strings per
            // row follow.
            if(extras != null){
        	dos.writeInt(1);
        	dos.writeInt(extras.length);
        	for(int j = 0; j < extras.length; j++)
        	{
        	    dos.writeUTF(extras[j][0]);
        	    dos.writeUTF(extras[j][1]);
        	    dos.writeUTF(extras[j][2]);
        	}

            }
    }

    public final String getDescription()
    {
        return description;
    }

    public final int getLatitude()
    {
        return latitude;
    }

    public final int getLongitude()
    {
        return longitude;
    }

    public final String getName()
    {
        return name;
    }

    private void parseExtras(){
            if(extras != null){
        	for(int i = 0; i < extras.length; i++){
        	    if(extras[i][2].equals("phone_number") || extras[i][2].equals("mobile_phone")){
        		phoneNumber = extras[i][1];
        	    }else if(extras[i][2].equals("image_url")){
        		imageUrl = extras[i][1];
        	    }else if(extras[i][2].equals("special_flag")){
        		special = false;
        	    }
        	}
            }
    }

    public final String getTitle()
    {
        return phoneNumber;
    }

    public final String getLabel()
    {
        return imageUrl;
    }

    public final String[][] getRows()
    {
        return extras;
    }

    public final void setImage(Image image)
    {
	this.image = image;
    }

    public final Image getImage()
    {
        return image;
    }

    public final boolean isSelected()
    {
        return special;
    }

    /** Orders items by name, ignoring case. */
    public final int score(Object other){
        return CharBuffer.compareIgnoreCase(name, ((ContactItem)other).name);
    }
    
    private int latitude;
    public byte kind;
    private int longitude;
    public String name;
    public String description;
    private String phoneNumber;
    private String imageUrl;
    private int extrasMarker;
    public int id;
    public int index;
    
    public String[][] extras;
    private Image image;
    /**
     * True until a special_flag row is read; reported by isSelected.
     */
    private boolean special;
}
