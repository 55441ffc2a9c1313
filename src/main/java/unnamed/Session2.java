/*
 * Holds a profile and a tile key with a last-use time and a timeout that starts at 30000 ms.
 */
package unnamed;

public final class Session2 {
   public Profile page;
   public TileKey tileKey;
   public long lastUsed;
   public int timeout;

   public Session2(Profile page, TileKey tileKey) {
      this.page = page;
      this.tileKey = tileKey;
      this.lastUsed = System.currentTimeMillis();
      this.timeout = 30000;
   }

   public Session2(Profile page) {
      this(page, new TileKey(0, 0, 0, 0));
   }

   public Session2(String name) {
      this(new Profile(name));
   }

   public final void touch() {
      this.lastUsed = System.currentTimeMillis();
   }

   /**
    * Doubles the timeout: 30000, 60000, 120000 and so on; on the 17th doubling the int wraps
    * negative.
    */
   public final void backoff() {
      this.timeout <<= 1;
   }
}
