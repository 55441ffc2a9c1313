/*
 * Classifies a descriptor by its first character only: B or b gives 1, C or c gives 3, D or d
 * gives 2, and upper-case F, G, K, M, S or T gives 0. Anything else, including an empty string,
 * gives 4. isFloating accepts codes 2 and 3.
 */
package unnamed;

public final class FieldDescriptor {

	public static final int typeOf(String desc) {
		if (desc.length() < 1)
			return 4;

		switch (desc.charAt(0)) {
		case 'B':
		case 'b':
			return 1;

		case 'C':
		case 'c':
			return 3;

		case 'D':
		case 'd':
			return 2;

		case 'F':
		case 'G':
		case 'K':
		case 'M':
		case 'S':
		case 'T':
			return 0;

		default:
			return 4;
		}
	}

	public static final boolean isFloating(String s) {
		if (typeOf(s) == 2 || typeOf(s) == 3)
			return true;
		else
			return false;
	}

	public static final boolean isReference(String s) {
		if (typeOf(s) == 0)
			return true;
		else
			return false;
	}

	public static final boolean isByte(String s) {
		if (typeOf(s) == 1)
			return true;
		else
			return false;
	}
}
