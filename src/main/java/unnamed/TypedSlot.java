package unnamed;

import java.io.IOException;

// Each value may only be read or written when the slot has the matching type
public final class TypedSlot {

	public final int type;

	public final int id;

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
		this.id = id;
	}

	public final void setNumber(int value) throws IOException {
		if (type != 1) throw new IOException();
		number = value;
	}

	public final int getNumber() throws IllegalStateException {
		if (type != 1) throw new IllegalStateException();
		return number;
	}

	public final void setCode(int value) throws IOException {
		if (type != 2) throw new IOException();
		code = value;
	}

	public final int getCode() throws IllegalStateException {
		if (type != 2) throw new IllegalStateException();
		return code;
	}

	public final void setX(int value) throws IOException {
		if (type != 3) throw new IOException();
		x = value;
	}

	public final int getX() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return x;
	}

	public final void setY(int value) throws IOException {
		if (type != 3) throw new IOException();
		y = value;
	}

	public final int getY() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return y;
	}

	public final void setWidth(int value) throws IOException {
		if (type != 3) throw new IOException();
		width = value;
	}

	public final int getWidth() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return width;
	}

	public final void setHeight(int value) throws IOException {
		if (type != 3) throw new IOException();
		height = value;
	}

	public final int getHeight() throws IllegalStateException {
		if (type != 3) throw new IllegalStateException();
		return height;
	}

	public final void setRadius(int value) throws IOException {
		if (type != 4) throw new IOException();
		radius = value;
	}

	public final int getRadius() throws IllegalStateException {
		if (type != 4) throw new IllegalStateException();
		return radius;
	}

	public final void setTime(int value) throws IOException {
		if (type != 5) throw new IOException();
		time = value;
	}

	public final int getTime() throws IllegalStateException {
		if (type != 5) throw new IllegalStateException();
		return time;
	}
}
