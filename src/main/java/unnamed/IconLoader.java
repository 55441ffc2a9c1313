/*
 * Loads the app's icons and localized strings. Icons come from the abstract createImage, indexed
 * by set and index. Tile icons are chosen by iconCodeFor, where a code of 100 or more asks for a
 * mirrored copy, and the lookups fall back to a default index when an image is missing. Strings
 * are read by loadStrings into a table of 658 entries, which also builds the sorted places, so
 * loadStrings must run before getString or places are used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class IconLoader {
   /**
    * iconCount performs no bounds check, so only sets 0 to 5 are valid.
    */
   private static final int[] ICON_COUNTS = new int[]{22, 16, 20, 22, 19, 20};
   public ResourcePaths store;
   private int[] pixelBuffer;
   public SortableName[] places;
   private String[] strings;
   /**
    * Ids past the main table index into this array at id minus 658; while it is empty, each such
    * id yields "undefined".
    */
   private String[] fallbackStrings = new String[0];
   /**
    * Class whose getResourceAsStream serves openResource and openResourceOrFail; it is set once in
    * the static block.
    */
   private static final Class resourceOwner;

   public static final int iconCount(int set) {
      return ICON_COUNTS[set];
   }

   public IconLoader() {
      this.store = new ResourcePaths();
   }

   public abstract Image createImage(int set, int index);

   /**
    * Returns null whenever createImage does, so callers can fall back.
    */
   public final Image loadMirroredImage(int set, int index) {
      Image image;
      if((image = this.createImage(set, index)) != null) {
         // Sprite.TRANS_MIRROR makes the variant the horizontally mirrored icon.
         // gc runs right after, to reclaim the discarded source image.
         image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
         System.gc();
      }

      return image;
   }

   /**
    * Maps a tile to an icon code. Null gives 0, and a tile that is not visible with kind 0 to 11
    * gives 100 plus its visible code; everything else uses the second switch. For example, an
    * invisible kind 3 gives 101 and a visible one gives 1.
    */
   public static final int iconCodeFor(TileInfo tile) {
      if(tile == null) {
         return 0;
      } else if(!tile.visible) {
         switch(tile.kind) {
         case 0:
            return 102;
         case 1:
            return 100;
         case 2:
            return 103;
         case 3:
            return 101;
         case 4:
         case 5:
            return 104;
         case 6:
         case 10:
            return 109;
         case 7:
            return 107;
         case 8:
            return 105;
         case 9:
            return 106;
         case 11:
            return 108;
         }
      }

      switch(tile.kind) {
      case 0:
         return 2;
      case 1:
         return 0;
      case 2:
         return 3;
      case 3:
         return 1;
      case 4:
      case 5:
         return 4;
      case 6:
      case 10:
         return 9;
      case 7:
         return 7;
      case 8:
         return 5;
      case 9:
         return 6;
      case 11:
         return 8;
      case 12:
      case 22:
         return 111;
      case 13:
      case 23:
         return 11;
      case 14:
      case 15:
      case 28:
         return 12;
      case 17:
      case 24:
         return 110;
      case 18:
      case 25:
         return 10;
      case 19:
      case 20:
      case 21:
         return 13;
      case 26:
         return 15;
      case 27:
         return 14;
      case 29:
         return 16;
      // Unlisted kinds, including 16, negatives and anything above 29, share icon 12, which is
      // also the fallback in loadIconFor.
      default:
         return 12;
      }
   }

   private Image loadIconFor(int set, TileInfo tile) {
      Image image;
      int code;
      // Codes of 100 and above select the transformed variant of the icon.
      if((code = iconCodeFor(tile)) >= 100) {
         image = this.loadMirroredImage(set, code - 100);
      } else {
         image = this.createImage(set, code);
      }

      // A missing icon is replaced by index 12 of the same set, which may itself be null.
      if(image == null) {
         image = this.createImage(set, 12);
      }

      return image;
   }

   public final Image getIcon(TileInfo tile) {
      return this.loadIconFor(3, tile);
   }

   public final Image getIconById(int index) {
      return this.createImage(3, index);
   }

   public final Image getSmallIcon(int index) {
      return this.createImage(2, index);
   }

   public final Image getLargeIcon(int index) {
      return this.createImage(3, index);
   }

   /**
    * Recolours an image through the shared pixelBuffer, which is why the method is synchronized.
    * The buffer only grows: a 16x16 image needs 256 ints, and a later 8x8 image reuses them. An
    * immutable image yields a new RGB image with alpha, while a mutable one is redrawn in place
    * and returned itself.
    */
   public final synchronized Image invertImage(Image image, boolean invert) {
      int size = image.getWidth() * image.getHeight();
      if(this.pixelBuffer == null || this.pixelBuffer.length < size) {
         this.pixelBuffer = new int[size];
      }

      image.getRGB(this.pixelBuffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      this.invertPixels(this.pixelBuffer, invert);
      if(!image.isMutable()) {
         return Image.createRGBImage(this.pixelBuffer, image.getWidth(), image.getHeight(), true);
      } else {
         image.getGraphics().drawRGB(this.pixelBuffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), true);
         return image;
      }
   }

   /**
    * Keeps only the alpha and red channels and clears green and blue, inverting red when invert is
    * set: with invert, 0xFF123456 becomes 0xFFED0000, and without it, 0xFF120000. Pure white, with
    * zero or full alpha, becomes 255 instead. The whole array is processed, including slots beyond
    * the current image.
    */
   public final void invertPixels(int[] pixels, boolean invert) {
      for(int i = 0; i < pixels.length; ++i) {
         if(pixels[i] != 16777215 && pixels[i] != -1) {
            if(invert) {
               pixels[i] = (~pixels[i] & 16711680) + (pixels[i] & -16777216);
            } else {
               pixels[i] = (pixels[i] & 16711680) + (pixels[i] & -16777216);
            }
         } else {
            pixels[i] = 255;
         }
      }

   }

   public final Image getMarkerIcon(TileInfo tile) {
      return this.loadIconFor(4, tile);
   }

   /**
    * Badges sit in set 4 from index 17 on, so badge 0 is image 17.
    */
   public final Image getBadgeIcon(int index) {
      return this.createImage(4, 17 + index);
   }

   public final Image getAltBadgeIcon(int index) {
      return this.getBadgeIcon(index);
   }

   public final Image getMapIcon(TileInfo tile) {
      return this.loadIconFor(2, tile);
   }

   /**
    * Falls back to image 2 of set 1 when the requested one is missing.
    */
   public final Image getPlaceIcon(int index) {
      Image image;
      if((image = this.createImage(1, index)) == null) {
         image = this.createImage(1, 2);
      }

      return image;
   }

   /**
    * Falls back to image 3 of set 0 when the requested one is missing.
    */
   public final Image getCategoryIcon(int index) {
      Image image;
      if((image = this.createImage(0, index)) == null) {
         image = this.createImage(0, 3);
      }

      return image;
   }

   /**
    * Builds the place table once, pairing each fixed key with a label from getString and an image
    * name, then sorts it with Registry.insertionSort.
    */
   private void initPlaces() {
      if(this.places == null) {
         this.places = new SortableName[]{new SortableName("Airport", this.getString((short)225), "btat_airport"), new SortableName("City Centre", this.getString((short)226), "bcityCentre"), new SortableName("Ferry terminal", this.getString((short)227), "btat_ferryterminal"), new SortableName("Hotel", this.getString((short)228), "btat_hotel"), new SortableName("Museum", this.getString((short)229), "btat_historicalmonument"), new SortableName("Nightlife", this.getString((short)230), "btat_nightlife"), new SortableName("Open parking area", this.getString((short)231), "btat_openparkingarea"), new SortableName("Parking garage", this.getString((short)232), "btat_parkinggarage"), new SortableName("Petrol station", this.getString((short)233), "btat_petrolstation"), new SortableName("Post office", this.getString((short)234), "btat_postoffice"), new SortableName("Train Station", this.getString((short)235), "btat_railwaystation"), new SortableName("Rent a car", this.getString((short)236), "btat_carrepair"), new SortableName("Restaurant", this.getString((short)237), "btat_restaurant"), new SortableName("Shopping", this.getString((short)238), "btat_grocerystore"), new SortableName("Tourist information", this.getString((short)239), "btat_touristoffice"), new SortableName("Vehicle repair facility", this.getString((short)268), "btat_carrepair"), new SortableName("Bank", this.getString((short)269), "btat_bank"), new SortableName("ATM", this.getString((short)270), "btat_atm"), new SortableName("Pharmacy", this.getString((short)271), "btat_pharmacy"), new SortableName("Doctor", this.getString((short)273), "btat_hospital"), new SortableName("Ski resort", this.getString((short)295), "btat_skiresort"), new SortableName("Police station", this.getString((short)497), "btat_speedtrap"), new SortableName("Cinema", this.getString((short)499), "btat_cinema"), new SortableName("Golf course", this.getString((short)500), "btat_golfcourse"), new SortableName("Theatre", this.getString((short)498), "btat_theatre"), new SortableName("Local rail", this.getString((short)530), "btat_railwaystation")};
         Registry.insertionSort(this.places);
      }
   }

   /**
    * For example, id 700 maps to fallback index 42 and returns "undefined" unless that array has
    * at least 43 entries.
    */
   public final String getString(short id) {
      if(id < this.strings.length) {
         return this.strings[id];
      } else {
         int index;
         return (index = id - 658) > this.fallbackStrings.length - 1?"undefined":this.fallbackStrings[index];
      }
   }

   /**
    * Reads exactly 658 UTF strings in order from store resource 6, so that resource must hold at
    * least that many or readUTF throws.
    */
   public final void loadStrings() throws IOException {
      this.strings = new String[658];
      DataInputStream stream = this.store.open(6);

      for(int i = 0; i < this.strings.length; ++i) {
         this.strings[i] = stream.readUTF();
      }

      this.initPlaces();
   }

   public static final InputStream openResource(String path) {
      return resourceOwner.getResourceAsStream(path);
   }

   /**
    * Unlike openResource, a missing resource raises IOException instead of returning null.
    */
   public static final InputStream openResourceOrFail(String path) throws IOException {
      InputStream stream;
      if((stream = resourceOwner.getResourceAsStream(path)) != null) {
         return stream;
      } else {
         throw new IOException();
      }
   }

   /**
    * Runs gc before decoding and returns null when the image cannot be read.
    */
   public static final Image loadImageFile(String path) {
      Image image = null;

      try {
         System.gc();
         image = Image.createImage(path);
      } catch (IOException ignored) {
      }

      return image;
   }

   /**
    * Probes for the "/strings_" resource of the language's locale and closes it at once; a failed
    * close still counts as present.
    */
   public final boolean hasStrings(Language language) {
      InputStream stream;
      if((stream = openResource("/strings_" + language.locale)) == null) {
         return false;
      } else {
         try {
            stream.close();
         } catch (IOException ignored) {
         }

         return true;
      }
   }

   static {
      // If the class lookup fails, the exception's own class becomes the owner, so resourceOwner
      // is always assigned.
      Class owner;
      try {
         owner = Class.forName("if");
      } catch (ClassNotFoundException e) {
         owner = e.getClass();
      }

      resourceOwner = owner;
   }
}
