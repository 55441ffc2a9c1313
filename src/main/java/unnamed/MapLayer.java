/*
 * Decodes one tile layer from a bit buffer and turns its items into int arrays for drawing. load
 * reads either a feature list (detail flag 1) or a table mapping index slots to names, then an
 * optional max level and category. buildRenderList walks items, takes style arguments from the
 * last feature in the filter's group for each feature type, and emits one marker array per point
 * or one shape array per polyline. The release methods set the vectors to null.
 */
package unnamed;

import java.util.Vector;

public final class MapLayer
{
	public Vector items;
	
	public Profile layerInfo;
	
	public long loadTime;
	public int maxLevel;
	public char category;
	public int[] layerIndex;
	public String[] names;
	
	public int scale;
	public long bounds[];
	public Vector renderList;
	public Vector pending;
	
	/**
	 * Boxes of markers placed so far in the current buildRenderList call; reset at its start.
	 */
	private Vector placedBoxes;
	private int featureCount;
	
	private Vector features;
	
	public MapLayer()
	{
		scale = 1;
		bounds = new long[2];
		layerIndex = new int[0];
		pending = new Vector();
		features = new Vector();
		layerInfo = new Profile();
		items = new Vector();
	}
	
	public final boolean load(BitBuffer data, Filter filter, boolean flag)
	{
		int count;
		int nameBits;
		int indexBits;
		TileFeature feature;
		TileFeature prev;
		
		loadTime = System.currentTimeMillis();
		data.reset();
		data.alignByte();
		data.readString();
		if(!filter.hasType(layerInfo.layerId)){
			System.out.println(new StringBuffer().append("error: No such LayerID in TMFD - layer ").append(layerInfo.layerId).toString());
			return false;
		}
		
		scale = (int)(filter.lookupOffset(layerInfo.layerId, layerInfo.level, layerInfo.tileX, layerInfo.tileY, bounds)*107.17319F);
		scaleBounds(bounds);
		int layerType = layerInfo.detailFlag;
		if(layerType==1){
			// featureCount counts the features that carry an argument with size tag 1.
			count = data.readBits(31);
			featureCount = 0;
			prev = null;
			for(int i = 0;i<count;i++){
				if((feature = TileFeature.readFrom(data, filter, this, prev))==null){
					System.out.println(">>>>>> target \ufffdr null >>>>>");
					return false;
				}
				
				features.addElement(feature);
				prev = feature;
				if(feature.findAttribute(1)!=null){
					featureCount++;
				}
			}
		}else {
			// Two 4-bit widths come first; slot and entry counts use the index width, the name
			// count the name width, and slots with no entry stay -1.
			nameBits = data.readBits(4);
			indexBits = data.readBits(4);
			int indexCount = data.readBits(indexBits);
			int entryCount = data.readBits(indexBits);
			int nameCount = data.readBits(nameBits);
			names = new String[nameCount];
			layerIndex = new int[indexCount];
			for(int i = 0;i<layerIndex.length;i++){
				layerIndex[i] = -1;
			}
			
			for(int i = 0;i<entryCount;i++){
				int idx = data.readBits(indexBits);
				int nameIdx = data.readBits(nameBits);
				// An entry outside the slot or name range fails the load instead of throwing.
				if(idx<0||idx>=layerIndex.length||nameIdx<0||nameIdx>=names.length){
					System.out.println(new StringBuffer().append("error: Index out of range in layer ").append(layerInfo.layerId).toString());
					return false;
				}
				
				layerIndex[idx] = nameIdx;
			}
			
			data.alignByte();
			for(int i = 0;i<nameCount;i++){
				names[i] = data.readUtf8String();
			}
		}
		
		data.alignByte();
		// Max level defaults to Integer.MAX_VALUE and is read only when the layer has content and
		// four bytes remain.
		maxLevel = Integer.MAX_VALUE;
		if((features.size()>=1||layerIndex.length>=1)&&data.remaining()>=4){
			maxLevel = (int)data.readUInt32();
		}
		
		if(data.remaining()>=2){
			category = data.readChar16();
		}
		
		return true;
	}
	
	public final Vector buildRenderList(Filter filter)
	{
		int i;
		Vector list = new Vector();
		
		Vector[] groups = filter.groups;
		int level = layerInfo.level;
		placedBoxes = new Vector();
		for(i = 0;i<items.size();i++){
			Object item;
			// Simple, string and unknown items make the whole call return null.
			if((item = items.elementAt(i)) instanceof SimpleArg){
				System.out.println("simple - not ok yet");
				return null;
			}
			
			if(item instanceof PointArg){
				int angle = 0;
				int[] points = ((PointArg)item).position;
				int layerID = ((PointArg)item).featureType;
				if(!filter.isAllowed(layerID)){
					continue;
				}
				
				int type;
				// On layers 2 and 3 a 46-unit box is built around the scaled point, and the point
				// is dropped if its box touches or overlaps one already placed.
				if((type = layerInfo.layerId)==2||type==3){
					int size = filter.valueAt(filter.layerIndexOf(type), level);
					float factor = 0.009330692F;
					double scale = factor/((float)size*1.5384616F);
					int[] box = {(int)(scale*points[0])-23, (int)(scale*points[1])-23,
							(int)(scale*points[0])+23, (int)(scale*points[1])+23};
					// skip markers whose box overlaps an already placed one
					boolean skip = false;
					for(int j = 0;placedBoxes!=null&&j<placedBoxes.size();j++){
						int[] coords = (int[])placedBoxes.elementAt(j);
						if(box[2]>=coords[0]&&box[0]<=coords[2]&&box[3]>=coords[1]&&box[1]<=coords[3]){
							skip = true;
							break;
						}
					}
					
					if(skip){
						continue;
					}
					placedBoxes.addElement(box);
				}
				
				TileFeature tileFeat = (TileFeature)groups[layerID].lastElement();
				Vector tileFeats = tileFeat.elements;
				SimpleArg sizeArg = null;
				SimpleArg typeArg = null;
				StringArg iconArg = null;
				
				for(int j = 0;j<tileFeats.size();j++){
					if(tileFeats.elementAt(j) instanceof StringArg){
						iconArg = (StringArg)tileFeats.elementAt(j);
						continue;
					}
					
					SimpleArg arg;
					// Size tag 3 gives the marker size (default 13), tag 9 the marker type
					// (default -1).
					if((arg = (SimpleArg)tileFeats.elementAt(j)).size==3){
						sizeArg = arg;
					}else if(arg.size==9){
						typeArg = arg;
					}
				}
				
				int size = 13;
				if(sizeArg!=null){
					size = sizeArg.getValue(level);
				}
				
				int markerType = -1;
				if(typeArg!=null){
					markerType = typeArg.getValue(level);
				}
				
				int[] marker = new int[13];
				marker[0] = -3;
				marker[2] = angle;
				marker[3] = layerID;
				marker[4] = size;
				marker[5] = i;
				marker[6] = markerType;
				marker[7] = points[0];
				marker[8] = points[0];
				marker[9] = points[1];
				marker[10] = points[1];
				marker[11] = points[0];
				marker[12] = points[1];
				if(iconArg!=null){
					marker[1] = GameWorld.internString(new String(new StringBuffer().append("b").append(iconArg.getLine(level)).append(".png").toString()));
				}else {
					marker[1] = -1;
				}
				
				list.addElement(marker);
			}else {
				if(!(item instanceof PolylineArg)){
					if(item instanceof StringArg){
						System.out.println("string - not ok yet");
						return null;
					}
					
					System.out.println("illegal type--------------------------------------");
					return null;
				}
				
				int pos;
				Vector linePoints = ((PolylineArg)item).getPoints();
				int featureType = ((PolylineArg)item).featureType;
				TileFeature tileFeat = (TileFeature)groups[featureType].lastElement();
				Vector tileFeats = tileFeat.elements;
				int type2 = tileFeat.type;
				SimpleArg sizeArg = null;
				SimpleArg typeArg = null;
				SimpleArg bgColArg = null;
				SimpleArg sizeArg2 = null;
				SimpleArg colorArg = null;
				
				int size;
				// Size tag 7 fills slot 2, 13 and 15 compete for slot 1, 10 fills slot 3, and 3
				// gives the width in slot 4.
				for(int j = 0;j<tileFeats.size();j++){
					SimpleArg arg;
					if((arg = (SimpleArg)tileFeats.elementAt(j)).size==7){
						sizeArg = arg;
						continue;
					}
					
					if(arg.size==13){
						typeArg = arg;
						continue;
					}
					
					if(arg.size==15){
						bgColArg = arg;
						continue;
					}
					
					if(arg.size==3){
						sizeArg2 = arg;
						continue;
					}
					
					if(arg.size==10){
						colorArg = arg;
					}
				}
				
				size = 13;
				if(sizeArg2!=null){
					size = sizeArg2.getValue(level);
				}
				
				int[] shape = new int[linePoints.size()*2+11];
				shape[0] = type2;
				// A background other than 255 goes into slot 1 negated, so 40 is stored as -40;
				// otherwise the type value, else 0.
				if(bgColArg!=null&&bgColArg.getValue(level)!=255){
					shape[1] = -bgColArg.getValue(level);
				}else if(typeArg!=null){
					shape[1] = typeArg.getValue(level);
				}else {
					shape[1] = 0;
				}
				shape[2] = sizeArg.getValue(level);
				if(colorArg!=null){
					shape[3] = colorArg.getValue(level);
				}else {
					shape[3] = 16777216;
				}
				shape[4] = size;
				shape[5] = i;
				shape[6] = featureType;
				// Points go from slot 11 as x,y pairs and slots 7 to 10 get min x, max x, min y,
				// max y; points (5,2),(1,9) give 5,2,1,9 and box 1,5,2,9.
				pos = 11;
				int[] first = (int[])linePoints.elementAt(0);
				int minX = first[0];
				int maxX = first[0];
				int minY = first[1];
				int maxY = first[1];
				for(int p = 0;p<linePoints.size();p++){
					int[] point = (int[])linePoints.elementAt(p);
					shape[pos] = point[0];
					if(point[0]>maxX){
						maxX = point[0];
					}
					
					if(point[0]<minX){
						minX = point[0];
					}
					
					pos++;
					shape[pos] = point[1];
					if(point[1]>maxY){
						maxY = point[1];
					}
					
					if(point[1]<minY){
						minY = point[1];
					}
					
					pos++;
				}
				
				shape[7] = minX;
				shape[8] = maxX;
				shape[9] = minY;
				shape[10] = maxY;
				list.addElement(shape);
				
				// Type -1 shapes with two or more points get width 8 instead of the default 13,
				// raised by 1, 2 or 3 for three slot-2 values; the array is already listed, so the
				// change still shows.
				if(shape[0]==-1&&shape.length>=15){
					if(shape[4]==13){
						shape[4] = 8;
					}
					
					if(shape[2]==16316621){
						shape[4]++;
					}
					
					if(shape[2]==14798190){
						shape[4] += 2;
					}
					
					if(shape[2]==15774770){
						shape[4] += 3;
					}
				}
			}
		}
		
		renderList = list;
		return list;
	}
	
	public final String getName()
	{
		return layerInfo.getKey();
	}
	
	private void scaleBounds(long[] bounds)
	{
		// Division truncates toward zero: with scale 100, 250 becomes 200 and -250 becomes -200.
		bounds[0] = scale*(bounds[0]/(long)scale);
		bounds[1] = scale*(bounds[1]/(long)scale);
	}
	
	public final void releaseItems()
	{
		// load on a detail-flag-1 layer and buildRenderList both use these vectors, so neither may
		// run after this.
		items = null;
		pending = null;
		features = null;
	}
	
	public final void clearRenderList()
	{
		if(renderList!=null){
			renderList.removeAllElements();
			renderList = null;
		}
	}
	
	public final void releaseNames()
	{
		layerIndex = null;
		names = null;
	}
}
