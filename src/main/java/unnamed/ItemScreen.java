/*
 * Base page that lists the properties of the item held in settings and offers actions on it: edit,
 * use as start or destination, show on the map, open its URL or remove it. Subclasses supply
 * addProperty and onPropertiesLoaded. Removal takes two steps: confirmRemove sets mode and raises
 * an alert, then handleInput acts on the key that answers it.
 */
package unnamed;

public abstract class ItemScreen extends BasePage
{
	private Entry places;
	public ImageItem2 item;
	public String url;
	private int mode;
	public boolean enabled;
	
	public ItemScreen()
	{
		url = null;
		pageId = 1;
		places = settings.getProfile();
		enabled = !places.locked;
		item = (ImageItem2)settings.homePoint;
	}
	
	public final boolean onEnter()
	{
		addProperty(Icons.getString((short)0), item.getName());
		addProperty(Icons.getString((short)1), item.getDescription());
		loadProperties();
		return true;
	}
	
	public final void editPlace()
	{
		settings.originPoint = item;
		screenManager.showPage(6, true);
	}
	
	public final void setAsStart()
	{
		settings.setFromPoint(item);
		screenManager.showPage(3, false);
	}
	
	public final void setAsDestination()
	{
		settings.setToPoint(item);
		screenManager.showPage(3, false);
	}
	
	public final void showOnMap()
	{
		settings.worldView.drawWaypoint(new Point(item.getLatitude(), item.getLongitude()), Icons.getPlaceIcon(3), true, 3);
		settings.lastCost = 4;
		screenManager.showPage(2, true);
	}
	
	public final void actionSelect()
	{
		settings.homePoint = item;
		settings.menuIndex = 4;
		screenManager.showPage(24, true);
	}
	
	/**
	 * A dirty list shows an error instead of the delete confirmation. mode 2 arms handleInput to
	 * delete on key 0.
	 */
	public final void confirmRemove()
	{
		if(places instanceof RecordList){
			if(((RecordList)places).loading){
				// mode 3 matches no branch in handleInput, so answering the error only refreshes
				// the page.
				mode = 3;
				screenManager.showError(Icons.getString((short)69), Icons.getString((short)306));
				return;
			}
			
			mode = 2;
			screenManager.showAlert(Icons.getString((short)26), Icons.getString((short)27), 6);
		}
	}
	
	public final void showDetailsText()
	{
		screenManager.callNumber(item.getTitle());
	}
	
	public final void openUrl()
	{
		if(url!=null){
			screenManager.openUrl(url);
		}
	}
	
	public final boolean handleInput(int key)
	{
		// The record is removed only when the confirmation raised in confirmRemove is accepted.
		if(key==0&&mode==2){
			mode = 0;
			if(places instanceof RecordList){
				((RecordList)places).removeRecord((ContactItem)item);
				goBack();
			}
		}else if(key==2&&mode==1){
			mode = 0;
			goBack();
		}
		
		// The page is refreshed after every key, handled or not, and the key is always reported as
		// consumed.
		update();
		return true;
	}
	
	public abstract void addProperty(String label, String value);
	
	public void loadProperties()
	{
		String[][] rows;
		if((rows = item.getRows())!=null){
			for(int i = 0;i<rows.length;i++){
				// Each row is label, value, kind; dont_show rows are skipped, image_url rows are
				// skipped when the item already has an image, and the first url row becomes the
				// page URL.
				if(!rows[i][2].equals("dont_show")&&!(item.getImage()!=null&&rows[i][2].equals("image_url"))){
					String property = rows[i][0];
					String value = rows[i][1];
					addProperty(property, value);
					if(url==null&&rows[i][2].equals("url")){
						url = value;
					}
				}
			}
			
			// Called only when the item has rows.
			onPropertiesLoaded((url!=null));
		}
	}
	
	public abstract void onPropertiesLoaded(boolean urlLoaded);
}
