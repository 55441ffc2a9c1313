package unnamed;

import java.io.IOException;

// Each value may only be read or written when the slot has the matching type
public final class TypedSlot {

	public final int type;

	public final int slotIndex;

	private int number;

	private int code;

	private int x;

	private int y;

	private int width;

	private int height;

	private int radius;

	private int time;

	public TypedSlot(int type, int id) {
		this.type = type;
		this.slotIndex = id;
	}

	public final void setValue1(int value) throws IOException {
		if (type != 1) throw new IOException();
		number = value;
	}

	public final int getSoundIndex() throws IllegalStateException {
		if (type != 1) throw new IllegalStateException();
		return number;
	}

	public final void setValue2(int value) throws IOException {
		if (type != 2) throw new IOException();
		code = value;
	}

	public final int getListIndex() throws IllegalStateException {
		if (type != 2) throw new IllegalStateException();
		return code;
	}

	public final void setValue3(int value) throws IOException {
		if (type != 3) throw new IOException();
		x = value;
	}

	public final int getConditionSource() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return x;
	}

	public final void setValue4(int value) throws IOException {
		if (type != 3) throw new IOException();
		y = value;
	}

	public final int getOperator() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return y;
	}

	public final void setValue5(int value) throws IOException {
		if (type != 3) throw new IOException();
		width = value;
	}

	public final int getCompareValue() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return width;
	}

	public final void setValue6(int value) throws IOException {
		if (type != 3) throw new IOException();
		height = value;
	}

	public final int getElseIndex() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return height;
	}

	public final void setValue7(int value) throws IOException {
		if (type != 4) throw new IOException();
		radius = value;
	}

	public final int getResumeIndex() throws IllegalStateException {
		if (type != 4) throw new IllegalStateException();
		return radius;
	}

	public final void setValue8(int value) throws IOException {
		if (type != 5) throw new IOException();
		time = value;
	}

	public final int getTileSelector() throws IllegalStateException {
		if (type != 5) throw new IllegalStateException();
		return time;
	}
}
