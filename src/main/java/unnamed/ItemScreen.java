package unnamed;

/**
 * Detail page for the selected item. It lists its properties and routes user actions, with mode
 * recording which alert is pending.
 */
public abstract class ItemScreen extends BasePage
{
	private Entry state;
	public DetailItem item;
	public String url;
	private int mode;
	public boolean enabled;
	
	public ItemScreen()
	{
		url = null;
		displayMode = 1;
		// The entry and item are captured once at construction, so later changes to the selection
		// do not affect this page.
		state = MainController.getCurrentEntry();
		enabled = !state.locked;
		item = (DetailItem)MainController.selectedItem;
	}
	
	public final boolean initialize()
	{
		addProperty(settings.getString((short)0), item.getName());
		addProperty(settings.getString((short)1), item.getDescription());
		loadProperties();
		return true;
	}
	
	public final void actionOpen()
	{
		MainController.openedItem = item;
		controller.showPage(6, true);
	}
	
	public final void actionDelete()
	{
		MainController.removeItem(item);
		controller.showPage(3, false);
	}
	
	public final void actionToggle()
	{
		MainController.toggleItem(item);
		controller.showPage(3, false);
	}
	
	public final void actionDetails()
	{
		WorldView worldView;
		(worldView = MainController.worldView).showMarker(new Point(item.getX(), item.getY()), settings.getPlaceIcon(3), true, 3);
		MainController.mapMode = 4;
		controller.showPage(2, true);
	}
	
	public final void actionSelect()
	{
		MainController.selectedItem = item;
		MainController.selectionSource = 4;
		controller.showPage(24, true);
	}
	
	/**
	 * A dirty list shows an error instead of the delete confirmation. mode 2 arms handleSoftKey to
	 * delete on key 0.
	 */
	public final void showStatus()
	{
		if(state instanceof RecordList){
			RecordList stateList;
			if((stateList = (RecordList)state).dirty){
				mode = 3;
				controller.showError(settings.getString((short)69), settings.getString((short)306));
				return;
			}
			
			mode = 2;
			controller.showAlert(settings.getString((short)26), settings.getString((short)27), 6);
		}
	}
	
	public final void showDetailsText()
	{
		controller.validateCode(item.getTitle());
	}
	
	public final void openUrl()
	{
		if(url!=null){
			controller.openUrl(url);
		}
	}
	
	public final boolean handleSoftKey(int key)
	{
		// The record is removed only when the confirmation raised in showStatus is accepted.
		if(key==0&&mode==2){
			mode = 0;
			if(state instanceof RecordList){
				RecordList stateList;
				(stateList = (RecordList)state).removeRecord((ContactItem)item);
				goBack();
			}
		}else if(key==2&&mode==1){
			mode = 0;
			goBack();
		}
		
		refresh();
		return true;
	}
	
	public abstract void addProperty(String label, String value);
	
	public void loadProperties()
	{
		String[][] rows;
		if((rows = item.getRows())!=null){
			for(int i = 0;i<rows.length;i++){
				// Rows tagged dont_show are hidden. image_url rows are hidden when the item
				// already has an image.
				if(!rows[i][2].equals("dont_show")&&!(item.getImage()!=null&&rows[i][2].equals("image_url"))){
					String property = rows[i][0];
					String value = rows[i][1];
					addProperty(property, value);
					// Only the first row tagged url is kept as the link.
					if(url==null&&rows[i][2].equals("url")){
						url = value;
					}
				}
			}
			
			onPropertiesLoaded((url!=null));
		}
	}
	
	public abstract void onPropertiesLoaded(boolean urlLoaded);
}
