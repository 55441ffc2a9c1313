package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper2 {

	/**
	 * Split a string at each char.
	 * @param text the string to split.
	 * @param sep the char to split at.
	 * @return the split strings.
	 */
	public static final String[] split( String text, char sep ) {
		// Text with no separator is returned as is, untrimmed. Otherwise pieces are trimmed and
		// empty ones dropped, so "a,,b" split at ',' gives {"a","b"}.
		char[] buf = text.toCharArray();
		RingBuffer store = null;
		int startOfLine = 0;
		String temp;

		for ( int i = 0; i < buf.length; i++ ) {
			if ( buf[ i ] == sep ) {
				if ( store == null ) {
					store = new RingBuffer();
				}
				// Add line to store
				temp = new String( buf, startOfLine, i - startOfLine ).trim();
				addTrimmed( temp, store );
				startOfLine = i + 1;
			}
		}

		String[] result;
		if ( store == null ) {
			result = new String[] { text };
		} else {
			// add for the last line.
			temp = new String( buf, startOfLine, buf.length - startOfLine );
			addTrimmed( temp, store );
			result = (String[]) store.toArray( new String[ store.count ] );
		}
		return result;
	} // split/2

	/**
	 * Wrap the given string into a limited width.
	 * @param text the string to wrap.
	 * @param font the font the string is printed with.
	 * @param width the maximum width of the first line.
	 * @param nextWidth the maximum width of the following lines.
	 * @return the wrapped text.
	 */
	public static final String[] wrapText( String text, Font font, int width, int nextWidth ) {
		// A non-positive width returns the text whole, newlines included.
		if ( width <= 0 || nextWidth <= 0 ) {
			return new String[] { text };
		} // never wrap return always original text

		// '\n' in the text forces a line break
		boolean useEscapes = ( text.indexOf( '\n' ) != -1 );

		// is Whole line is shorter than max width?
		int textWidth = font.stringWidth( text );
		// Text that fits the first line is only split at newlines.
		if ( textWidth <= width ) {
			if ( useEscapes ) {
				return split( text, '\n' );
			}
			return new String[] { text };
		}
		RingBuffer list = new RingBuffer();

		if ( !useEscapes ) {
			wrapLine( text, font, textWidth, width, nextWidth, list );
		} else {
			char[] ch = text.toCharArray();
			int startOfLine = 0;

			for ( int i = 0; i < ch.length; i++ ) {
				// The last character also ends a line, so the text after the final newline is
				// kept.
				if ( ch[ i ] == '\n' || i == ch.length - 1 ) {
					String line;
					// Is it last char
					if ( i == ch.length - 1 ) {
						line = new String( ch, startOfLine, i + 1 - startOfLine );
					} else {
						line = new String( ch, startOfLine, i - startOfLine );
					}
					textWidth = font.stringWidth( line );
					// Is line still to wide
					if ( textWidth <= width ) {
						addTrimmed( line, list );
					} else {
						wrapLine( line, font, textWidth, width, nextWidth, list );
					}
					startOfLine = i + 1;
					// the following lines use the other width
					width = nextWidth;
				} // / line end
			}
		}
		return (String[]) list.toArray( new String[ list.count ] );
	} // wrapText/4

	/**
	 * Wrap the given string at the given length.
	 * @param text the text to wrap.
	 * @param font the font the text is printed with.
	 * @param textWidth the current width of the text.
	 * @param width the max width for the first line.
	 * @param nextWidth the max width for the other lines.
	 * @param list the list to add lines into.
	 */
	public static final void wrapLine( String text, Font font, int textWidth, int width, int nextWidth, RingBuffer list ) {
		char[] chars = text.toCharArray();
		// Calculate average size of a char for optimization
		int pixPerHundredChar = textWidth * 100 / chars.length;
		int left = 0, right;
		// Repeat until right out of range
		do {
			// Guess
			right = left + ( width * 100 ) / pixPerHundredChar;
			if ( right >= chars.length ) {
				// Make from left to end a line

				addTrimmed( new String( chars, left, chars.length - left ), list );
				return;
			}
			// Limit right by adjusting to small width
			while ( font.charsWidth( chars, left, right - left ) > width ) {
				right--;
				if ( right < left ) {
					// font to large when right < left
					if ( width != nextWidth ) {
						width = nextWidth;
					} else {
						throw new IllegalArgumentException();
					}
					break;
				}
			}
			// Is last line fit within width

			// length of the line for a hard split
			int tempRight = right - left;
			if ( right >= left ) {
				// Back up to a space so words stay whole.
				while ( chars[ right ] != ' ' ) {
					right--;
					if ( right < left ) {
						// No space on this line
						if ( nextWidth > width ) { // was first now other, increase
							// right to try again
							width = nextWidth;
						} else { // was last or other, split hard; set right where
							// we left off earlier
							right = tempRight + left;
						}
						break;
					}
				}

				if ( right >= left ) {
					addTrimmed( new String( chars, left, right - left ), list );
					// A space or tab at the break is skipped. After a hard split, the next line
					// starts at the break character.
					if ( chars[ right ] == ' ' || chars[ right ] == '\t' ) {
						left = right + 1;
					} else {
						left = right;
					}
					// changed to nextWidth
					width = nextWidth;
				}
			}
		} while ( true );
	} // wrapLine/6

	/**
	 * Add the specified string to the given list after removing any
	 * leading or trailing whitespace characters.
	 */
	private static void addTrimmed( String text, RingBuffer list ) {
		String trimmed = text.trim();
		// Blank lines are dropped rather than added.
		if ( trimmed.length() > 0 ) {
			list.add( trimmed );
		}
	}
}
