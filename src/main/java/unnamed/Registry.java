package unnamed;

import java.util.Vector;

public final class Registry {

	private Registry() {} // prevent instantiation

	/**
	 * Stable insertion sort in place. An element moves left only past elements where score returns
	 * a negative value, so equal elements keep their order. Arrays of length 0 or 1 are left as
	 * they are.
	 */
	public static final void insertionSort( Scorer[] items ) { // sort list items A[0..N-1], N>0
		for ( int i = 1; i < items.length; i++ ) {
			Scorer current = items[ i ]; // find insertion point of next element,
			int j = i; // 1<= i <N
			
			while ( (j>0) && ( current.score(items[j-1]) < 0 ) ) { // while not at start of list and compare true
				items[j] = items[j-1];
				j--;
			}
			items[j] = current; // put element in its place
		}
	} // invariant: A[0..i-1] is sorted

	/**
	 * Same sort for a Vector, whose elements must all be Scorer instances.
	 */
	public static final void insertionSortVector( Vector items ) { // sort list items A[0..N-1], N>0
		int size = items.size();
		
		for ( int outer = 1; outer < size; outer++ ) {
			int inner = outer; // find insertion point of next element,
			// ( 1 <= outer < N )
			Scorer current = (Scorer) items.elementAt( outer ); // current element
			while ( inner > 0 ) { // while not at start of list
				Scorer previous = (Scorer) items.elementAt( inner - 1 ); // next one down
				if ( current.score( previous ) >= 0 ) { // compare current, next
					break; // insertion point found
				}
				items.setElementAt( previous, inner );
				inner--;
			}
			// put current in place of last
			items.setElementAt( current, inner );
		} // move larger items to the right, put element in its place
	} // invariant: A[0..i-1] is sorted

} // Utility class
