package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

/**
 * Saves a new landmark into the application's category.
 */
public final class LandmarkFilter extends LandmarkSaver {


	/**
	 * Every saved landmark goes into the application's category.
	 */
	public final void saveLandmark( LandmarkStore store, Landmark landmark ) throws IOException	{ store.addLandmark( landmark, "Atlas Navigator" ); }

	/**
	 * Get the Store, and add the application's category to it.
	 * Optionally pass all landmarks of that category on.
	 */
	public final LandmarkStore getStore( boolean restore )	{
		// initialize the actual JSR179 Landmark Store
		LandmarkStore newStore = super.getStore( false );

		// add category if it doesn't exist yet
		try	{
			// Adding a category that already exists throws IllegalArgumentException. That and
			// store errors are ignored, so the store is returned either way.
			newStore.addCategory( "Atlas Navigator" );
		}	catch ( IllegalArgumentException e )	{ // category already exists
		}	catch ( LandmarkException e )	{

		}	catch ( IOException e )	{

		}

		if ( restore && newStore != null )	{
			// On restore, every landmark in the category is handed to onSaved.
			Enumeration landmarks = queryLandmarks( newStore, "Atlas Navigator", null );
			if ( landmarks != null )	{
				while ( landmarks.hasMoreElements() )	{
					Landmark landmark = (Landmark) landmarks.nextElement();
					onSaved( newStore, landmark );
				}
			}
		}
		
		return newStore;
	}

}
