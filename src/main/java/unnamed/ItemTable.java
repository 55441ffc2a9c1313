package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemTable {

    public String crc;
    private String[] names;
    public int[] ids;
    private int[] rounds;
    private int[] regionIds;
    private String[] imageNames;
    public int maxRound;

    public ItemTable() {
    }

    /**
     * Creates a table with room for the given number of items
     */
    public ItemTable(final String crc, final int size) {
        this.crc=crc;
        names=new String[size];
        ids=new int[size];
        rounds=new int[size];
        regionIds=new int[size];
        imageNames=new String[size];
    }

    /**
     * Read values from an InputStream
     */
    public void readFrom(DataInputStream dis) throws IOException {
        crc=dis.readUTF();
        // The count comes from the stream unchecked; a negative value makes the array allocation
        // throw.
        int count=dis.readInt();
        names=new String[count];
        ids=new int[count];
        rounds=new int[count];
        regionIds=new int[count];
        imageNames=new String[count];
        for (int i = 0; i < count; i++) {
            names[i]=dis.readUTF();
            ids[i]=dis.readInt();
            rounds[i]=dis.readInt();
            regionIds[i]=dis.readInt();
            imageNames[i]=dis.readUTF();
            // maxRound is never reset, so reading into a used table keeps the larger old maximum.
            updateMaxRound(rounds[i]);
        }
    }


    /**
     * Write values to an OutputStream
     */
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(crc);
        // Same layout readFrom expects: crc, count, then five fields per item in this order.
        dos.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            dos.writeUTF(names[i]);
            dos.writeInt(ids[i]);
            dos.writeInt(rounds[i]);
            dos.writeInt(regionIds[i]);
            dos.writeUTF(imageNames[i]);
        }
    }


    /**
     * Returns the number of items available
     */
    public int size() {
        return names.length;
    }

    /**
     * Sets the values for a given index
     */
    public void set(int index,
                    int round,
                    int id,
                    String name,
                    int regionId,
                    String imageName) {
        // Reference comparison: only a literal empty string matches here, not one built at run
        // time.
        if (imageName=="" && name.indexOf("Eniro")!=-1) {
            imageName="tat_eniro";
        }
        rounds[index]=round;
        updateMaxRound(round);
        ids[index]=id;            
        names[index]=name;
        regionIds[index]=regionId;
        imageNames[index]=imageName;
    }

    /**
     * Returns the name for the given index
     */
    public String getName(int index) {
        // Out-of-range indexes give a default; negative ones still throw.
        if (names==null || index >=names.length) {
            return "Other";
        }
        return names[index];
    }


    public String getImageName(int index) {
        if (imageNames==null || index >=imageNames.length) {
            return null;
        } else if (imageNames[index]==null || imageNames[index].equals("")) {
            return null;
        }
        return imageNames[index];
    }



    /**
     * Returns the round for the given index
     */
    public int getRound(int index) {
        if (rounds==null || index >=rounds.length) {
            return -1;
        }
        return rounds[index];
    }
    
    
    private void updateMaxRound(int round) {
        if (round>maxRound) {
            maxRound=round;
        }
    }


    /**
     * Returns the top region id for the given index
     */
    public int getRegionId(int index) {
        if (regionIds==null || index >=regionIds.length) {
            return -1;
        }
        return regionIds[index];
    }

    /**
     * Returns the id for the given index
     */
    public int getId(int index) {
        if (ids==null || index >=ids.length) {
            return -1;
        }

        return ids[index];
    }
    
   

    /**
     * From an id, return the index of that id.
     */
    public int indexOfId(int id) {
        if (ids!=null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i]==id) {
                    return i;
                }
            }
        }
        return -1;
    }

}
