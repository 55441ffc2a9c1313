/*
 * Stores a slot index plus a fixed type code, with separate int fields for the values each type
 * uses. Type 1 holds a sound index and type 2 a list index. Type 3 holds a condition made of a
 * source, an operator, a compare value and an else index. Type 4 holds a resume index and type 5 a
 * tile selector. Setters throw IOException on a type mismatch and getters throw
 * IllegalStateException. Type and slot index are final, so a slot never changes type.
 */
package unnamed;

import java.io.IOException;

// Each value may only be read or written when the slot has the matching type
public final class TypedSlot {

	public final int type;

	public final int slotIndex;

	private int soundIndex;

	private int listIndex;

	/**
	 * Fields start at 0 and no setter has to be called before a getter. For example, a type 3 slot
	 * whose compare value was never set returns 0.
	 */
	private int conditionSource;

	private int operator;

	private int compareValue;

	private int elseIndex;

	private int resumeIndex;

	private int tileSelector;

	public TypedSlot(int type, int slotIndex) {
		this.type = type;
		this.slotIndex = slotIndex;
	}

	public final void setSoundIndex(int value) throws IOException {
		if (type != 1) throw new IOException();
		soundIndex = value;
	}

	/**
	 * Getters throw an unchecked exception, so reads need no throws clause at the call site.
	 */
	public final int getSoundIndex() throws IllegalStateException {
		if (type != 1) throw new IllegalStateException();
		return soundIndex;
	}

	public final void setListIndex(int value) throws IOException {
		if (type != 2) throw new IOException();
		listIndex = value;
	}

	public final int getListIndex() throws IllegalStateException {
		if (type != 2) throw new IllegalStateException();
		return listIndex;
	}

	public final void setConditionSource(int value) throws IOException {
		// The four type 3 values each have their own setter and can be set in any order.
		if (type != 3) throw new IOException();
		conditionSource = value;
	}

	public final int getConditionSource() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return conditionSource;
	}

	public final void setOperator(int value) throws IOException {
		if (type != 3) throw new IOException();
		operator = value;
	}

	public final int getOperator() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return operator;
	}

	public final void setCompareValue(int value) throws IOException {
		if (type != 3) throw new IOException();
		compareValue = value;
	}

	public final int getCompareValue() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return compareValue;
	}

	public final void setElseIndex(int value) throws IOException {
		if (type != 3) throw new IOException();
		elseIndex = value;
	}

	public final int getElseIndex() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return elseIndex;
	}

	public final void setResumeIndex(int value) throws IOException {
		if (type != 4) throw new IOException();
		resumeIndex = value;
	}

	public final int getResumeIndex() throws IllegalStateException {
		if (type != 4) throw new IllegalStateException();
		return resumeIndex;
	}

	public final void setTileSelector(int value) throws IOException {
		if (type != 5) throw new IOException();
		tileSelector = value;
	}

	public final int getTileSelector() throws IllegalStateException {
		if (type != 5) throw new IllegalStateException();
		return tileSelector;
	}
}
