/*
 * Holds a static URL-to-bitmap map shared by all callers, capped at 130 entries; urlArray keeps
 * insertion order so the first-added URL is evicted.
 */
package jp.selmelio.lib;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Vector;

public class ImageCache {
	
	private static HashMap<String,Bitmap> cache = new HashMap<String,Bitmap>();
	private static Vector<String> urlArray = new Vector<String>();
			
	public static Bitmap getImage(String url) {
		if(cache.containsKey(url)){
			
			return cache.get(url);
		}
		else {
			return null;
		}
	}
	public static void setImage(String url,Bitmap bitmap){
		
		cache.put(url, bitmap);
		urlArray.add(url);
		// Adding a 131st distinct URL removes the URL at the head of urlArray.
		if (cache.size() > 130) {
			String deleteUrl = urlArray.get(0);
			cache.remove(deleteUrl);
			urlArray.remove(0);
		}
	}
	public static void clearCache() {
		cache = new HashMap<String,Bitmap>();
		urlArray = new Vector<String>();
	}
}
