package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;

public final class Bookmark extends ListEntry {
   /**
    * A non-null name marks the bookmark as enabled, and only then does writeTo emit anything.
    */
   private String name;
   private String value;
   private BluetoothScanner connection;

   public final String getTitle() {
      return this.listener.host.getString((short)587);
   }

   public final String getSubtitle() {
      return this.value;
   }

   public Bookmark(int id, GpsReceiver receiver) {
      super(id, receiver);
   }

   public final boolean isEnabled() {
      boolean enabled;
      return enabled = this.name != null;
   }

   public final void setEntry(String name, String value) {
      this.name = name;
      this.value = value;
      this.activate();
   }

   public final TaskScheduler createNode() {
      return new TaskScheduler(this.listener, this.name, 1, 10000, 5000, 5);
   }

   /**
    * Any earlier discovery and the listener's own link are closed before a new discovery starts,
    * so only one scan runs at a time.
    */
   public final synchronized void connect(QueueScreen screen) throws BluetoothStateException {
      this.disconnect();
      this.listener.disconnect();
      this.connection = BluetoothScanner.startDiscovery(screen);
   }

   public final synchronized void disconnect() {
      if(this.connection != null) {
         this.connection.cancel();
      }

   }

   public final void readFrom(DataInput input) throws IOException {
      try {
         // Reads tagged entries until the end of the stream is reached.
         while(true) {
            int tag;
            // Tag 0 carries the name and tag 1 the value. Any other tag is read and skipped
            // without consuming a string, so an unknown tag desynchronises the stream.
            if((tag = input.readInt()) == 0) {
               this.name = input.readUTF();
            } else if(tag == 1) {
               this.value = input.readUTF();
            }
         }
      } catch (EOFException endOfStream) {
      }
   }

   public final void writeTo(DataOutput output) throws IOException {
      // A null or empty name writes nothing, so an unnamed bookmark round-trips as an empty
      // record. The value is written after it and must not be null, because writeUTF rejects null.
      if(this.name != null && this.name.length() > 0) {
         output.writeInt(0);
         output.writeUTF(this.name);
         output.writeInt(1);
         output.writeUTF(this.value);
      }

   }
}
