/*
 * Reads a counted list of IndexMatch records from a BitBuffer and keeps them as key/record pairs
 * in one Vector, then answers per-page questions by scanning those pairs from the last loaded one
 * backwards. load must run first: it empties the store, fills it and calls buildIndex, which walks
 * every page up to the last record's page using countMatching and findMatching. A record counts
 * for a page when its page equals that page or its parent equals 4294967295L, so such a record
 * turns up on every page.
 */
package unnamed;

import java.util.Vector;

/**
 * Entries are stored as pairs in one vector: an int[] holding the key at an even index, then the
 * IndexMatch itself at the next odd index.
 */
public final class EntryIndex
{
    /**
     * Always holds an even number of elements, because load adds two per record; pair n sits at
     * indices 2n and 2n+1.
     */
    private Vector entries;

    public EntryIndex() { reset(); }
    
    private void reset() { entries = new Vector(); }

    public final void load(BitBuffer buffer) 
    {
        reset();

        int count = buffer.readChar16();
        
        for (char i = 0; i < count; i++) 
        {
            IndexMatch entry = new IndexMatch();
            
            entry.readFrom(buffer);
            
            entries.addElement(new int[] { entry.key });
            entries.addElement(entry);
        }
        
        buildIndex();
    }

    public final int countMatching(int key, int page) 
    {
        int result = 0;
        
        // Stops at the first key below the given one, so only the trailing run of pairs with keys
        // at least that large is counted; with key 0 the scan stops only at a negative key.
        for (int i = entries.size() - 2; i >= 0; i -= 2) 
        {
            int entryKey = ((int[]) entries.elementAt(i))[0];
            
            if (entryKey < key) { break; }
                
            IndexMatch entry = (IndexMatch)entries.elementAt(i + 1);
                
            if (entry.page == page || entry.parent == 4294967295L) 
            {
                result++;
            }
        }
        
        return result;
    }

    /**
     * Returns the position-th matching record, counting from 0 and from the last loaded pair
     * backwards, or null when fewer match; e.g. if pairs 1, 3 and 4 match page 2, position 0 gives
     * pair 4 and position 2 gives pair 1.
     */
    public final IndexMatch findMatching(int position, int page) 
    {
        IndexMatch result = null;

        int matchCount = -1;
        
        for (int i = entries.size() - 2; i >= 0; i -= 2) 
        {
            IndexMatch entry = (IndexMatch)entries.elementAt(i + 1);
        
            if (entry.page == page || entry.parent == 4294967295L) 
            {
                matchCount++;
                
                if (matchCount == position) 
                {
                    result = (IndexMatch) entries.elementAt(i + 1);
                    break;
                }
            }
        }
        
        return result;
    }

    private void buildIndex() 
    {
        if (entries.size() == 0) { return; }

        // Pages run from 0 to the last loaded record's page, e.g. a last page of 3 gives four
        // sub-arrays; a larger page on an earlier record is not visited.
        int count = ((IndexMatch)entries.lastElement()).page + 1;

        IndexMatch[][] result = new IndexMatch[count][];
        
        for (int i = 0; i < count; i++) 
        {
            // Each page's array is sized by countMatching with key 0 and filled by findMatching in
            // the same backward order.
            IndexMatch[] subPage = new IndexMatch[countMatching(0, i)];
            
            result[i] = subPage;
            
            for (int j = 0; j < subPage.length; j++)
            {
                subPage[j] = findMatching(j, i);
            }
        }
    }
}
