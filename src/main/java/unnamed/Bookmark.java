package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;

public final class Bookmark extends ListEntry {
   /**
    * A non-null url marks the bookmark as enabled, and only then does writeTo emit anything.
    */
   private String url;
   private String deviceName;
   private BluetoothScanner scanner;

   public final String getTitle() {
      return this.receiver.host.getString((short)587);
   }

   public final String getSubtitle() {
      return this.deviceName;
   }

   public Bookmark(int id, GpsReceiver receiver) {
      super(id, receiver);
   }

   public final boolean isEnabled() {
      return this.url != null;
   }

   public final void setEntry(String url, String deviceName) {
      this.url = url;
      this.deviceName = deviceName;
      this.activate();
   }

   public final TaskScheduler createNode() {
      return new TaskScheduler(this.receiver, this.url, 1, 10000, 5000, 5);
   }

   /**
    * Any earlier discovery and the receiver's own link are closed before a new discovery starts,
    * so only one scan runs at a time.
    */
   public final synchronized void connect(QueueScreen screen) throws BluetoothStateException {
      this.disconnect();
      this.receiver.disconnect();
      this.scanner = BluetoothScanner.startDiscovery(screen);
   }

   public final synchronized void disconnect() {
      if(this.scanner != null) {
         this.scanner.cancel();
      }

   }

   public final void readFrom(DataInput input) throws IOException {
      try {
         // Reads tagged entries until the end of the stream is reached.
         while(true) {
            int tag;
            // Tag 0 carries the url and tag 1 the device name. Any other tag is read and skipped
            // without consuming a string, so an unknown tag desynchronises the stream.
            if((tag = input.readInt()) == 0) {
               this.url = input.readUTF();
            } else if(tag == 1) {
               this.deviceName = input.readUTF();
            }
         }
      } catch (EOFException endOfStream) {
      }
   }

   public final void writeTo(DataOutput output) throws IOException {
      // A null or empty url writes nothing, so a bookmark without one round-trips as an empty
      // record. The device name is written after it and must not be null, because writeUTF
      // rejects null.
      if(this.url != null && this.url.length() > 0) {
         output.writeInt(0);
         output.writeUTF(this.url);
         output.writeInt(1);
         output.writeUTF(this.deviceName);
      }

   }
}
