/*
 * Reads one feature of a tile layer: a type, then one value per argument the filter lists for that
 * type. readFrom takes the type from the previous feature when the first bit is set, otherwise
 * from 8 signed bits, has the filter fill the argument vector, then lets each argument read its
 * own bits. When the type was reused, each argument also receives the previous feature's argument
 * at the same index.
 */
package unnamed;

import java.util.Vector;

public final class TileFeature
{
	public int type;
	
	public Vector elements;
	
	public TileFeature(int type)
	{
		this.type = type;
		this.elements = new Vector();
	}
	
	public final TileFeatureArg findAttribute(int size)
	{
		// Returns the first argument whose size tag matches, or null.
		for(int i = 0;i<elements.size();i++){
			TileFeatureArg arg;
			if((arg = (TileFeatureArg)elements.elementAt(i)).size==size){
				return arg;
			}
		}
		
		return null;
	}
	
	public static final TileFeature readFrom(BitBuffer data, Filter filter, MapLayer layer, TileFeature previous)
	{
		int type;
		boolean sameType;
		if((sameType = data.readBits(1)!=0)){
			// previous is null for the first feature of a layer, so that feature must clear this
			// bit.
			type = previous.type;
		}else {
			type = data.readSignedBits(8);
		}
		
		TileFeature feature;
		if(!filter.collectItems(type, (feature = new TileFeature(type)).elements)){
			System.out.println(new StringBuffer().append("TileFeature::createFromStream - Could not find args for feature of type ").append(type).toString());
			return null;
		}
		
		// previous is passed on only when its type was reused.
		if(feature.loadFields(type, data, layer, (sameType)?previous:null)){
			return feature;
		}
		
		System.out.println("internalload failed");
		return null;
	}
	
	private boolean loadFields(int type, BitBuffer data, MapLayer layer, TileFeature previous)
	{
		if(previous!=null){
			Vector prevElements = previous.elements;
			for(int i = 0;i<elements.size();i++){
				// Dispatch goes by the previous element's class, so both vectors must line up
				// index by index; any other class ends the load with false.
				if(prevElements.elementAt(i) instanceof SimpleArg){
					((SimpleArg)elements.elementAt(i)).readArg(type, data, layer, (SimpleArg)prevElements.elementAt(i));
				}else if(prevElements.elementAt(i) instanceof PointArg){
					((PointArg)elements.elementAt(i)).readArg(type, data, layer, (PointArg)prevElements.elementAt(i));
				}else if(prevElements.elementAt(i) instanceof PolylineArg){
					((PolylineArg)elements.elementAt(i)).readArg(type, data, layer, (PolylineArg)prevElements.elementAt(i));
				}else if(prevElements.elementAt(i) instanceof StringArg){
					((StringArg)elements.elementAt(i)).readArg(type, data, layer, (StringArg)prevElements.elementAt(i));
				}else {
					System.out.println("illegal type");
					return false;
				}
			}
		}else {
			for(int i = 0;i<elements.size();i++){
				if(elements.elementAt(i) instanceof SimpleArg){
					((SimpleArg)elements.elementAt(i)).readArg(type, data, layer, null);
				}else if(elements.elementAt(i) instanceof PointArg){
					((PointArg)elements.elementAt(i)).readArg(type, data, layer, null);
				}else if(elements.elementAt(i) instanceof PolylineArg){
					((PolylineArg)elements.elementAt(i)).readArg(type, data, layer, null);
				}else if(elements.elementAt(i) instanceof StringArg){
					((StringArg)elements.elementAt(i)).readArg(type, data, layer, null);
				}else {
					System.out.println("illegal type");
					return false;
				}
			}
		}
		
		return true;
	}
}
