package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class SyntaxTable	{

	/** List of sound names to build phrases from. */
	private final String[] 				soundNames;

	/** List of bundles containing lists of indexes corresponding to sound names. */
	private final IndexedBundleList[] 	soundLists;

	private int normalListIndex;
	private int speedCamListIndex;
	private int offTrackListIndex;
	private int atDestListIndex;
	private int gpsChangeListIndex;

	private int primaryValue;
	private int secondaryValue;
	private int currentValue;

	private TileInfo primaryTile;
	private TileInfo secondaryTile;
	private TileInfo currentTile;

	private int selectedSource;


	/**
	 * A label that is not found leaves its index at 0, so that situation uses the first list. With
	 * duplicate labels, the later one wins.
	 */
	public SyntaxTable( String[] soundNames, IndexedBundleList[] soundLists )	{
		this.soundNames = soundNames;
		this.soundLists = soundLists;

		for ( int i = 0; i < soundLists.length; i++ )	{
			if ( soundLists[ i ].label.equals( "SoundListNormal" ) )	{
				normalListIndex = i;
			}	else if ( soundLists[ i ].label.equals( "SoundListSpeedCam" ) )	{
				speedCamListIndex = i;
			}	else if ( soundLists[ i ].label.equals( "SoundListOffTrack" ) )	{
				offTrackListIndex = i;
			}	else if ( soundLists[ i ].label.equals( "SoundListAtDest" ) )	{
				atDestListIndex = i;
			}	else if ( soundLists[ i ].label.equals( "SoundListGpsChange" ) )	{
				gpsChangeListIndex = i;
			}
		}
	}

	/**
	 * Get the list of sounds that correspond to a situation.
	 * @param reason the situation.
	 * @param nextInstruction a tile.
	 * @param nextInstructionValue a value for that tile.
	 * @param nextNextInstruction a tile.
	 * @param nextNextInstructionValue a value for that tile.
	 * @return the list of sounds.
	 */
	public final AppContext selectSound( int reason, TileInfo nextInstruction, int nextInstructionValue, TileInfo nextNextInstruction, int nextNextInstructionValue )	{
		// set the tile and info
		IndexedBundleList currentList = null;
		// Only reason 1 loads new tiles and values. Other reasons evaluate conditions against the
		// fields as they stand.
		if ( reason == 1 )	{	// NORMAL
			primaryTile = nextInstruction;
			secondaryTile = nextNextInstruction;
			primaryValue = nextInstructionValue;
			secondaryValue = nextNextInstructionValue;
			currentTile = primaryTile;
			currentValue = primaryValue;
			currentList = soundLists[ normalListIndex ];
		}	else if ( reason == 2 )	{	// OFF TRACK
			currentList = soundLists[ offTrackListIndex ];
		}	else if ( reason == 3 )	{	// REACHED DESTINATION
			currentList = soundLists[ atDestListIndex ];
		}	else if ( reason == 4 )	{	// SPEED / RADAR CAM
			currentList = soundLists[ speedCamListIndex ];
		}	else if ( reason == 0 )	{	// NO SOUND
			return null;
		}	else if ( reason == 6 || reason == 5 )	{	// BAD / WEAK GPS
			// reason must be 0 to 6. Any other value leaves currentList null.
			currentList = soundLists[ gpsChangeListIndex ];
		}

		String[] strings;
		boolean stop = false;
		Vector sounds = new Vector();
		// Execution starts at the list's start index.
		int index = currentList.startIndex;
		int highlightStart = -1;
		Stack currentStack = new Stack();

		// local variable for the single line of bundle data
		TypedSlot slot = null;

		// Each pass runs the pending slot, then either fetches the next slot or, on a negative
		// index, returns to a pushed frame.
		do {
			// each action is either a text (sound) that should be added to the current list or a change of current Tile
			if ( slot != null ) {
				switch ( slot.type ) {

					// if it's a text step, add it to the phrase's sounds
					case 1:
						// -3 marks the highlight, recording the position of the last sound added
						// so far, or -1 when there is none yet.
						if (slot.getSoundIndex() == -3) {
							// remember where to place the highlight
							highlightStart = sounds.size() - 1;
						}	else {
							// add the sound
							sounds.addElement( soundNames[ slot.getSoundIndex() ] );
						}
						// jump to the next step
						index = slot.slotIndex;
						break;

					// if it's a jump into a sublist, dive deeper
					case 2:
						// Sublist call: the frame holds the row at which to continue in the
						// calling list.
						PathCost record = new PathCost();
						record.list = currentList;
						record.resumeIndex = slot.slotIndex;
						currentStack.push( record );
						// descend into the sublist
						currentList = soundLists[ slot.getListIndex() ];
						// get the start index of the sublist
						index = currentList.startIndex;
						break;

					// conditional jump: go to the next index or the alternative index depending on the condition
					case 3:
						if ( evaluateCondition( slot ) )	{
							// success
							index = slot.slotIndex;
						}	else	{
							// case fail
							index = slot.getElseIndex();
						}
						break;

					// remember where to resume and how many sounds were collected so far
					case 4:
						// The saved phrase length lets a later -3 roll back the sounds added after
						// this point.
						PathCost frame = new PathCost();
						frame.list = currentList;
						frame.resumeIndex = slot.getResumeIndex();
						frame.phraseLength = sounds.size();
						currentStack.push( frame );
						index = slot.slotIndex;
						break;

					// change tile
					case 5:
						switch ( slot.getTileSelector() )	{
							case 1:
								currentTile = primaryTile;
								currentValue = primaryValue;
								selectedSource = 1;
								break;

							case 2:
								currentTile = secondaryTile;
								currentValue = secondaryValue;
								selectedSource = 2;
								break;

							default:
								currentTile = null;
						}

						if ( currentTile == null )	{
							// A missing tile jumps to -3, which abandons this branch.
							index = -3;	// tile no longer valid
						}	else	{
							index = slot.slotIndex;
						}
						break;

					// shouldn't occur
					default:
						throw new IllegalStateException();
				}

				slot = null;
			}	// if ( slot != null )

			// if index is not negative, then use slot at index
			if ( index >= 0 )	{
				slot = currentList.getElement( index );
			}	else	{
				switch ( index )	{
					// -3 unwinds one frame. With an empty stack, or a frame that saved length 0,
					// the whole phrase is discarded and the loop ends. Otherwise the sounds added
					// since the frame are removed, so a saved length of 2 with 5 collected removes
					// the last 3.
					case -3:
						if ( currentStack.isEmpty() )
						{	// if at end of stack, loop will end
							stop = true;
							sounds.removeAllElements();
						}	else	{	// otherwise resume from the stack
							PathCost frame = (PathCost) currentStack.pop();
							currentList = frame.list;
							index = frame.resumeIndex;	// get the index to continue with in the original list
							if ( frame.phraseLength == 0 )
							{
								sounds.removeAllElements();
								stop = true;
							}	else	{
								// drop the sounds collected since the frame was pushed
								int last = sounds.size() - 1;
								while ( sounds.size() != frame.phraseLength )
								{
									sounds.removeElementAt( last-- );
								}
							}
						}
						break;
					// Any other negative index resumes the caller's row, or ends the loop with the
					// phrase kept when the stack is empty.
					default:
						if ( currentStack.isEmpty() )
						{	// if at end of stack, loop will end
							stop = true;
						}
						else		{	// otherwise resume from the stack
							PathCost frame =(PathCost) currentStack.pop();
							currentList = frame.list;
							index = frame.resumeIndex;
						}
				}
			}
		} while ( !stop );

		// return the phrase as a string array
		if ( sounds.isEmpty() )	{
			// An empty phrase returns null without clearing the tile state.
			return null;
		}	else	{
			strings = new String[ sounds.size() ];
			sounds.copyInto( strings );
		}

		// Clears the state so the next call starts without stale tiles.
		secondaryTile = null;
		secondaryValue = primaryValue = currentValue = 0;
		primaryTile = currentTile = null;
		selectedSource = 0;

		return new AppContext( strings, highlightStart );
	}// selectSound/5

	/**
	 * Evaluate the given instruction.
	 *
	 * @param instruction the command to evaluate.
	 *
	 * @return <code>true</code> if the instruction was evaluated to true,
	 * and <code>false</code> otherwise.
	 */
	private boolean evaluateCondition( TypedSlot instruction ) {
		// this deals with rules that evaluate numeric values
		int value = 0;

		switch ( instruction.getConditionSource() ) {

			case 1:
				value = currentValue;
				break;
			case 2: // get current using icon index
				// The default icon is used only when all three tiles are null. Sources 2, 4 and 5
				// otherwise need currentTile set.
				if ( currentTile == null && primaryTile == null && secondaryTile == null ) { // no tile, use default
					value = TileInfo.toIconIndex( 27 );
					break;
				}
				value = TileInfo.toIconIndex( currentTile.kind );
				break;
			
			// tile source
			case 3:
				value = selectedSource;
				break;
			case 4:
				value = currentTile.exitNumber;
				break;
			case 5:
				if ( currentTile.visible ) {
					value = 1;
				} else {
					value = 0;
				}
				break;
			case 6:
				value = Settings.getInstance().routeCalc.mode;
				break;
		}
		// An unknown source compares against 0, and an unknown operator yields false.
		int compareValue = instruction.getCompareValue();

		// do the test on the extracted types
		
		switch ( instruction.getOperator() ) {
			// test equality
			case 0:
				if ( value == compareValue ) {
					return true;
				} else {
					return false;
				}
			
			// test inequality
			case 1:
				if ( value != compareValue ) {
					return true;
				} else {
					return false;
				}
			
			// test less than
			case 2:
				if ( value < compareValue ) {
					return true;
				} else {
					return false;
				}
			
			// test greater than
			case 3:
				if ( value > compareValue ) {
					return true;
				} else {
					return false;
				}
				
			// test less or equal than
			case 4:
				if ( value <= compareValue ) {
					return true;
				} else {
					return false;
				}
			
			// test greater or equal than
			case 5:
				if ( value >= compareValue ) {
					return true;
				} else {
					return false;
				}
		}
		return false;
	} // evaluateCondition/1

}
