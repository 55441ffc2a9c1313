/*
 * Keeps, for each index of the search descriptor in Settings, a primary and a secondary list of
 * entries with an amount for each. Vectors whose first element is a SearchItem go to the primary
 * lists and any others go to the secondary ones. The no-argument getters read the slot chosen by
 * currentIndex. Mutators other than the transaction-id methods go through markChanged, which
 * raises changeCount. A separate, synchronized int array records transaction ids and must be
 * allocated before it is used.
 */
package unnamed;

import java.util.Vector;

public final class Inventory {
	
	public final String name;
	public final NamedItem owner;
	public String title;
	public boolean locked , enabled;
	public Vector[] itemLists;
	private Vector[] secondLists;
	/**
	 * selectedItem, round and heading start at -1; changeCount only grows, by one for each call to
	 * markChanged.
	 */
	public int currentIndex , selectedItem = -1 , round = -1 , heading = -1 , changeCount;
	private int[] amounts;
	private int[] secondAmounts;
	private int[] transactionIds;
	
	public Inventory(final String name , final NamedItem namedItem){
		if(namedItem == null){
			throw new IllegalArgumentException();
		}
		this.name = name;
		this.owner = namedItem;
		// Every per-index array gets one slot per descriptor entry, so any index passed later must
		// be below this size.
		final int size = Settings.getInstance().searchDescriptor.size();
		this.itemLists = new Vector[size];
		this.secondLists = new Vector[size];
		this.amounts = new int[size];
		this.secondAmounts = new int[size];
	}
	
	public Inventory(){
		this.name = null;
		this.owner = null;
	}
	
	public Inventory(final String title, final String name, final boolean locked, final boolean enabled, final NamedItem namedItem){
		this(name , namedItem);
		this.title = title;
		this.locked = locked;
		this.enabled = enabled;
	}
	
	/**
	 * Reports zero for a missing or empty current list, so an amount left behind after clearAt or
	 * selectEntry is never returned.
	 */
	public final int getAmount(){
		if(this.itemLists[this.currentIndex] == null || this.itemLists[this.currentIndex].size() == 0){
			return 0;
		}
		return this.amounts[this.currentIndex];
	}
	
	public final int getCount(){
		if(this.itemLists[this.currentIndex] == null){
			return 0;
		}
		return this.itemLists[this.currentIndex].size();
	}
	
	/**
	 * Replaces any earlier array, so all ids set before are dropped and every slot starts at zero.
	 */
	public final synchronized void allocateTransactionIds(final int size) {
		this.transactionIds = new int[size];
	}
	
	public final synchronized void setTransactionId(final int index, final int value) {
		this.transactionIds[index] = value;
	}
	
	/**
	 * Throws if allocateTransactionIds has not been called yet; an unset slot reads as zero, so
	 * hasTransactionId(0) is true for any allocated array that has not been filled.
	 */
	public final synchronized boolean hasTransactionId(final int value) {
		for (int i = 0; i < this.transactionIds.length; ++i) {
			if (this.transactionIds[i] == value) {
				return true;
			}
		}
		return false;
	}
	
	public final void clearAt(final int index){
		this.itemLists[index] = null;
		this.markChanged();
	}
	
	/**
	 * count only chooses between adding and clearing, while vector.size() decides how many
	 * elements are appended; amount replaces the stored amount rather than adding to it.
	 */
	public final void addEntries(final int index, final int count, final int amount, final Vector vector) {
		if (count > 0) {
			if (vector.size() > 0) {
				Vector[] array;
				// The first element's type picks the target for the whole vector. For example,
				// [SearchItem, other] goes entirely to the primary list.
				if (vector.firstElement() instanceof SearchItem) {
					this.amounts[index] = amount;
					array = this.itemLists;
				}
				else {
					this.secondAmounts[index] = amount;
					array = this.secondLists;
				}
				// The first batch is stored as the caller's own Vector object, so later changes
				// the caller makes to it show up here.
				if (array[index] == null) {
					array[index] = vector;
				}
				else {
					// Example: an existing list of 3 plus a 2-element vector with count 2 reserves
					// capacity 5 and ends with 5 elements.
					array[index].ensureCapacity(array[index].size() + count);
					for (int i = 0; i < vector.size(); ++i) {
						array[index].addElement(vector.elementAt(i));
					}
				}
			}
			this.markChanged();
			return;
		}
		// A count of zero or below clears the primary list at this index, even when the vector
		// holds secondary entries.
		this.clearAt(index);
	}
	
	public final boolean hasEntries(){
		return this.itemLists[this.currentIndex] != null && this.itemLists[this.currentIndex].size() > 0;
	}
	
	public final boolean hasAvailable() {
		final ItemTable searchDescriptor = Settings.getInstance().searchDescriptor;
		for (int i = 0; i < this.itemLists.length; ++i) {
			// Primary lists count only when the region id at that index equals the owner's index
			// or is -1; secondary lists count whatever their region id.
			if (this.itemLists[i] != null && this.itemLists[i].size() > 0 && (searchDescriptor.getRegionId(i) == this.owner.index || searchDescriptor.getRegionId(i) == -1)) {
				return true;
			}
		}
		for (int j = 0; j < this.secondLists.length; ++j) {
			if (this.secondLists[j] != null && this.secondLists[j].size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean hasEntriesAt(final int index){
		if(this.itemLists[index] == null){
			return false;
		}
		return this.itemLists[index].size() != 0;
	}
	
	public final void setCurrentIndex(final int currentIndex){
		this.currentIndex = currentIndex;
		this.markChanged();
	}
	
	public final Vector getCurrentList(){
		return this.itemLists[this.currentIndex];
	}
	
	public final int getAmountAt(final int index){
		if(this.itemLists[index] == null || this.itemLists[index].size() == 0){
			return 0;
		}
		return this.amounts[index];
	}
	
	public final void setRound(final int round){
		this.round = round;
		this.markChanged();
	}
	
	public final void setHeading(final int heading){
		this.heading = heading;
		this.markChanged();
	}
	
	/**
	 * Selecting clears only the current primary list, while the secondary list stays so that
	 * getSelectedEntry can read the chosen entry from it.
	 */
	public final void selectEntry(final int selectedItem){
		this.selectedItem = selectedItem;
		this.itemLists[this.currentIndex] = null;
		this.markChanged();
	}
	
	/**
	 * Requires selectEntry to have set a position inside the current secondary list.
	 */
	public final LabelPair getSelectedEntry() {
		return (LabelPair)this.secondLists[this.currentIndex].elementAt(this.selectedItem);
	}
	
	public final Vector getSecondList() {
		return this.secondLists[this.currentIndex];
	}
	
	public final int getSecondAmountAt(final int index) {
		if (this.secondLists[index] == null || this.secondLists[index].size() == 0) {
			return 0;
		}
		return this.secondAmounts[index];
	}
	
	public final boolean hasSecondEntriesAt(final int index) {
		if (this.secondLists[index] == null) {
			return false;
		}
		return this.secondLists[index].size() != 0;
	}
	
	private void markChanged(){
		++this.changeCount;
	}
}
