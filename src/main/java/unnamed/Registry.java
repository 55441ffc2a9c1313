package unnamed;

import java.util.Vector;

public final class Registry {

	private Registry() {} // prevent instantiation

	/**
	 * Stable insertion sort in place. An element moves left only past elements where score returns
	 * a negative value, so equal elements keep their order. Arrays of length 0 or 1 are left as
	 * they are.
	 */
	public static final void insertionSort( Scorer[] a ) { // sort list items A[0..N-1], N>0
		for ( int i = 1; i < a.length; i++ ) {
			Scorer r = a[ i ]; // find insertion point of next element,
			int j = i; // 1<= i <N
			
			while ( (j>0) && ( r.score(a[j-1]) < 0 ) ) { // while not at start of list and compare true
				a[j] = a[j-1];
				j--;
			}
			a[j] = r; // put element in its place
		}
	} // invariant: A[0..i-1] is sorted

	/**
	 * Same sort for a Vector, whose elements must all be Scorer instances.
	 */
	public static final void insertionSortVector( Vector v ) { // sort list items A[0..N-1], N>0
		int size = v.size();
		
		for ( int outer = 1; outer < size; outer++ ) {
			int inner = outer; // find insertion point of next element,
			// ( 1 <= outer < N )
			Scorer f = (Scorer) v.elementAt( outer ); // current element
			while ( inner > 0 ) { // while not at start of list
				Scorer n = (Scorer) v.elementAt( inner - 1 ); // next one down
				if ( f.score( n ) >= 0 ) { // compare current, next
					break; // insertion point found
				}
				v.setElementAt( n, inner );
				inner--;
			}
			// put current in place of last
			v.setElementAt( f, inner );
		} // move larger items to the right, put element in its place
	} // invariant: A[0..i-1] is sorted

} // Utility class
