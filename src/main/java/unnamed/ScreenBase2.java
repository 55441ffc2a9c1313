package unnamed;

/**
 * Displays the list of category items for the search type saved in the Inventory.
 */
public abstract class ScreenBase2 extends BasePage	{

	private int[] itemIndexMap;


	public ScreenBase2()	{
		// Maps list positions to searchDescriptor indices. It is sized once, when the screen is built.
		itemIndexMap = new int[ settings.lastRequest.itemLists.length ];
		settings.pageSize = 8;
	}

	public final void populateList()	{
		ItemTable searchDescriptor = settings.searchDescriptor;	// registry of all items
		Inventory category = settings.lastRequest;
		int selection = category.currentIndex;
		int selectableIndex = 0;
		int currentIndex = 0;

		for ( int i = 0, count = searchDescriptor.ids.length, collectionId = category.owner.index; i < count; i++ )	{
			int value = 0;
			// The second amount wins when both exist. An item with neither shows 0.
			if ( category.hasSecondEntriesAt( i ) )	{
				value = category.getSecondAmountAt( i );
			}	else if ( category.hasEntriesAt( i ) )	{
				value = category.getAmountAt( i );
			}

			// calculate the correct number of 'selectable' items
			int regionId = searchDescriptor.getRegionId( i );
			// An item is listed when its region id is -1 or equals the category owner's id.
			if ( ( value > 0 && collectionId == regionId ) ||   regionId == -1 || collectionId == regionId )	{
				addListItem( value + " " + searchDescriptor.getName( i ), searchDescriptor.getImageName( i ) );
				itemIndexMap[ selectableIndex ] = i;
				// If the saved index is not listed, the first listed item stays selected.
				if ( i == selection )	{
					currentIndex = selectableIndex;
				}
				selectableIndex++;
			}
		}
		selectItem( currentIndex );
	}// populateList()

	public abstract void addListItem( String name, String sub );

	public abstract void selectItem( int i );

	public final void onSelectItem()	{
		Inventory lastRequest = settings.lastRequest;
		int i = itemIndexMap[ getSelectedIndex() ];
		lastRequest.setCurrentIndex( i );
		ItemTable store = settings.searchDescriptor;
		lastRequest.setRound( store.getRound( i ) );
		lastRequest.setHeading( store.getId( i ) );

		// The index, primary and secondary are updated even when both amounts are 0 and no screen
		// opens.
		if ( lastRequest.getSecondAmountAt( i ) != 0 )	{
			screenManager.showPage( 31, true );
		}	else if ( lastRequest.getAmountAt( i ) != 0 )	{
			screenManager.showPage( 12, true );
		}
	}// onSelectItem()

	public abstract int getSelectedIndex();

	public final void showDetails()	{ screenManager.showPage( 8, false ); }

	public final boolean canGoBack()	{ return true; }

}
