/*
 * Keeps cached data in five rotating RMS stores, WFPage0 to WFPage4, plus a WFInfo store holding
 * one saved blob and the index of the page in use. The page methods index pageStores, so openStore
 * must run first. writeData grows the current page, readBlock reads a slice of any page, and
 * truncate moves on to the next page and empties it. writeBlock saves the blob and page index,
 * readAll returns them once and deletes WFInfo, and closeStore releases the pages.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public final class RecordCache extends PersistentCache{
    private RecordStore infoStore;
    private RecordStore[] pageStores;
    private byte currentPage;
    // Set when opening the pages fails or after closeStore; while it is set, writeBlock writes
    // nothing.
    private boolean failed;

    public RecordCache(){
        super("RMSCache", 65536, true);
    }

    // Returns true even when opening fails, so the outcome shows only in failed. The page index
    // resets to 0 here and is replaced by readAll when WFInfo holds a valid pair.
    public final boolean openStore(){
        this.pageStores = new RecordStore[5];
        try{
            int pageIdx = 0;
            while (pageIdx < 5){
                String pageName = "WFPage" + pageIdx;
                this.pageStores[pageIdx] = RecordStore.openRecordStore(pageName, true);
                ++pageIdx;
            }
            this.failed = false;
        } catch (RecordStoreException e){
            e.printStackTrace();
            this.failed = true;
        }
        this.currentPage = 0;
        return true;
    }

    // Closes and deletes each page store and the WFInfo store. Store errors are swallowed at each
    // step, so every remaining store is still tried. openStore must run again before the page
    // methods are used.
    public final void clearStore(){
        if (this.pageStores != null){
            for (int pageIdx = 0; pageIdx < 5; ++pageIdx){
                RecordStore pageStore;
                if ((pageStore = this.pageStores[pageIdx]) != null){
                    try{
                        pageStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException ignored){
                    } catch (RecordStoreException ignored){
                    }
                    try{
                        String pageName = "WFPage" + pageIdx;
                        RecordStore.deleteRecordStore(pageName);
                    } catch (RecordStoreNotFoundException ignored){
                    } catch (RecordStoreException ignored){
                    }
                }
            }
            this.pageStores = null;
        }
        if (this.infoStore != null){
            try{
                this.infoStore.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored){
            } catch (RecordStoreException ignored){
            }
            this.infoStore = null;
        }
        try{
            RecordStore.deleteRecordStore("WFInfo");
        } catch (RecordStoreNotFoundException ignored){
        } catch (RecordStoreException ignored){
        }
    }

    // Restores the blob only when WFInfo exists and holds exactly two records: record 1 is the
    // blob, and the first byte of record 2 becomes currentPage. Otherwise it returns null and
    // deletes and recreates the current page's store empty. An opened WFInfo is always closed and
    // deleted afterwards, so a repeat call with no writeBlock in between returns null.
    public final byte[] readAll(){
        byte[] data = null;
        boolean needsCleanup = true;
        try{
            this.infoStore = RecordStore.openRecordStore("WFInfo", false);
            if (this.infoStore.getNumRecords() == 2){
                try{
                    byte[] record;
                    byte[] flagRecord;
                    if ((record = this.infoStore.getRecord(1)) != null && (flagRecord = this.infoStore.getRecord(2)) != null){
                        this.currentPage = flagRecord[0];
                        data = record;
                        needsCleanup = false;
                    }
                } catch (Exception e){
                    this.currentPage = 0;
                    data = null;
                }
            }
        } catch (RecordStoreNotFoundException ignored){
        } catch (Exception ignored){
        }
        if (needsCleanup){
            try{
                this.pageStores[this.currentPage].closeRecordStore();
                RecordStore.deleteRecordStore("WFPage" + this.currentPage);
                this.pageStores[this.currentPage] = RecordStore.openRecordStore("WFPage" + this.currentPage, true);
            } catch (RecordStoreNotOpenException e){
                e.printStackTrace();
            } catch (RecordStoreException e){
                e.printStackTrace();
            }
        }
        if (this.infoStore != null){
            try{
                this.infoStore.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored){
            } catch (RecordStoreException ignored){
            }
            this.infoStore = null;
            try{
                RecordStore.deleteRecordStore("WFInfo");
            } catch (RecordStoreNotFoundException ignored){
            } catch (RecordStoreException ignored){
            }
        }
        return data;
    }

    // Reads record 1 of the given page, where a length of -1 means to the end. Offset 0 with
    // length -1 returns the array getRecord gave; for example, a 100-byte record with offset 40
    // and length -1 yields a 60-byte copy. A range past the end, a missing record or any store
    // error gives null.
    public final byte[] readBlock(byte pageIndex, int offset, int length){
        RecordStore pageStore = this.pageStores[pageIndex];
        try{
            byte[] data;
            if ((data = pageStore.getRecord(1)) == null){
                return null;
            }
            final int dataLength = data.length;
            if (length == -1){
                if (offset == 0){
                    return data;
                }
                length = dataLength - offset;
            }
            if (offset + length > dataLength){
                return null;
            }
            final byte[] result = new byte[length];
            System.arraycopy(data, offset, result, 0, length);
            return result;
        } catch (InvalidRecordIDException ignored){
            return null;
        } catch (RecordStoreNotOpenException ignored){
            return null;
        } catch (RecordStoreException ignored){
            return null;
        } catch (ArrayIndexOutOfBoundsException ignored){
            return null;
        } catch (Exception ignored){
            return null;
        }
    }

    // Adds the blob and then a one-byte record holding currentPage, which is the pair readAll
    // looks for; readAll accepts it only when WFInfo then holds exactly these two records. Errors
    // are swallowed, and closing is attempted even when data is null.
    public final void writeBlock(byte[] data){
        if (this.failed){
            return;
        }
        if (data != null){
            try{
                this.infoStore = RecordStore.openRecordStore("WFInfo", true);
                this.infoStore.addRecord(data, 0, data.length);
                byte[] pageFlag = new byte[]{this.currentPage};
                this.infoStore.addRecord(pageFlag, 0, pageFlag.length);
            } catch (Exception ignored){
            }
        }
        try{
            this.infoStore.closeRecordStore();
            this.infoStore = null;
        } catch (Exception ignored){
        }
    }

    // With appendToExisting, the data is joined onto record 1 of the current page and written
    // back; if that record can't be read, nothing is written. Without it, the data is added as a
    // new record, so getPageSize reads 0 once the page holds more than one record.
    public final void writeData(byte[] data, boolean appendToExisting){
        RecordStore pageStore = this.pageStores[this.currentPage];
        if (appendToExisting){
            byte[] existingRecord = null;
            try{
                existingRecord = pageStore.getRecord(1);
            } catch (InvalidRecordIDException ignored){
            } catch (RecordStoreNotOpenException ignored){
            } catch (RecordStoreException ignored){
            }
            if (existingRecord == null){
                return;
            }
            final byte[] merged = new byte[existingRecord.length + data.length];
            System.arraycopy(existingRecord, 0, merged, 0, existingRecord.length);
            System.arraycopy(data, 0, merged, existingRecord.length, data.length);
            try{
                pageStore.setRecord(1, merged, 0, merged.length);
            } catch (InvalidRecordIDException ignored){
            } catch (RecordStoreNotOpenException ignored){
            } catch (RecordStoreException ignored){
            }
        } else{
            try{
                pageStore.addRecord(data, 0, data.length);
            } catch (RecordStoreNotOpenException ignored){
            } catch (RecordStoreException ignored){
            }
        }
    }

    // Closes all five pages, so openStore must have filled them first, and sets failed so later
    // writeBlock calls are skipped.
    public final void closeStore(){
        for (int pageIdx = 0; pageIdx < 5; ++pageIdx){
            try{
                this.pageStores[pageIdx].closeRecordStore();
            } catch (RecordStoreException ignored){
            }
        }
        this.pageStores = null;
        this.failed = true;
    }

    public final byte getCurrentPage(){
        return this.currentPage;
    }

    public final int getPageSize(){
        try{
            RecordStore pageStore;
            // Size of record 1 is the page size only when the page holds exactly one record;
            // otherwise 0.
            if ((pageStore = this.pageStores[this.currentPage]).getNumRecords() != 1){
                return 0;
            }
            return this.pageStores[this.currentPage].getRecordSize(1);
        } catch (InvalidRecordIDException ignored){
            return 0;
        } catch (RecordStoreNotOpenException ignored){
            return 0;
        } catch (RecordStoreException ignored){
            return 0;
        }
    }

    // Advances currentPage modulo 5, so page 4 wraps to 0, then deletes and reopens that page as
    // an empty store. A store error stops this sequence partway and is swallowed.
    public final void truncate(){
        this.currentPage = (byte)((this.currentPage + 1) % 5);
        final String pageName = "WFPage" + this.currentPage;
        try{
            this.pageStores[this.currentPage].closeRecordStore();
            this.pageStores[this.currentPage] = null;
            RecordStore.deleteRecordStore(pageName);
            this.pageStores[this.currentPage] = RecordStore.openRecordStore(pageName, true);
        } catch (RecordStoreException ignored){
        }
    }
}
