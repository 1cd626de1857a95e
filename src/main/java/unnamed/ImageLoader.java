/*
 * Loads images and keeps the ones it is asked to cache in a Hashtable keyed by file name. A lookup
 * first scans archiveData, whose entries hold a name length and a data length followed by the name
 * and image bytes, and otherwise loads the path as a resource.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ImageLoader 
{
	public static Class resourceClass = null;
	private static Hashtable cache;
	
	private static StringBuffer nameBuffer = new StringBuffer();
	private static boolean eof = false;
	public static byte[] archiveData = null;
	public static int archiveLength = 0;
	private static int pos = 0;
	
	/**
	 * A cache hit returns the stored image, and a miss loads it; an OutOfMemoryError yields null.
	 */
	public final static Image getImage(String fileName, boolean usecache) {
		Image result = null;
		
		if(cache==null) cache = new Hashtable();
		try {
			if(cache.containsKey(fileName)) result = (Image)cache.get(fileName);
			else result = loadImage(fileName, usecache, false);
		}
		catch(OutOfMemoryError e) {			
		}
		
		return result;
	}
	
	public static void clearCache() {
		if(cache!=null) {
			cache.clear();
			cache = null;
		}
		System.gc();
	}
	
	
	
	public static void resetCursor() {
		pos = 0;
		eof = false;
	}

	private static void advance(int n) {
		if(pos+n>=archiveLength) {
			eof = true;
			return;
		}
		
		pos += n;
	}
	
	// Looks the image up in the archive first, then falls back to the resource path
	private static Image loadImage(String fileName, boolean usecache, boolean loadAsStream) {
		int nameLen = 0, dataLen = 0;
		String name = "";
		Image result = null;
		
		if(cache==null) cache = new Hashtable();
		
		try {
			resetCursor();
			while(!eof) {
				nameLen = GameUtils.readInt(archiveData, pos);
				dataLen = GameUtils.readInt(archiveData, pos+4);
				advance(0x8);
				
				nameBuffer.setLength(0);
				for(int i=0;i<nameLen;i++) nameBuffer.append((char)archiveData[pos+i]);
				advance(nameLen);

				// Entry names are joined to a fixed directory prefix, so fileName must be that
				// full path both to match and to be found under the same cache key.
				name = "/JAdomino/gfx/176/"+nameBuffer.toString();
				if(name.compareTo(fileName)==0) {
					result = Image.createImage(archiveData, pos, dataLen);
					if(usecache) cache.put(name, result);
					
					return result;
				}
				else advance(dataLen);
			}
		}
		catch(Exception e) {}
		
		try {
			result = Image.createImage(fileName);
		}
		catch(Exception e) {
			return null;
		}
		
		return result;
	}
	
}
