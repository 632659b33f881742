/*
 * Decodes bitmaps from resources, files and streams, backing off on OutOfMemoryError by doubling
 * BitmapFactory's inSampleSize so each retry decodes at half the width and height. Sample sizes
 * run 1, 2, 4 and so on up to 128; if 128 also fails, null is returned. The resource variant
 * retries by recursion, and the file and stream variants retry in a loop. Each stops at the first
 * decode that doesn't throw, even if that decode returned null.
 */
package nu.pelvitix.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapUtil {
	public static Bitmap decodeBitmap(Resources res, int id) {
		return decodeBitmap(res, id, 1);
	}

	/**
	 * Recursion ends once scale passes 128. For example, if scale 64 fails the call retries with
	 * 128, and if that fails too the call with 256 skips decoding and returns null. A scale that
	 * is not a power of two is simply doubled as given.
	 */
	public static Bitmap decodeBitmap(Resources res, int id, int scale) {
		Bitmap b=null;
		if (scale <= 128) {
            try {
            	BitmapFactory.Options bfOptions = new BitmapFactory.Options();         
                bfOptions.inSampleSize = scale;
                b = BitmapFactory.decodeResource(res, id,bfOptions);         
            } catch (OutOfMemoryError e) {
            	// Retry with a coarser sample size
            	b = decodeBitmap(res,id,scale*2);
            }
        }
        
        return b;
	}

	public static Bitmap decodeBitmapFile(String path) {
		Bitmap b=null;
		// A null from decodeFile, such as for a missing file, is not an error, so the loop breaks
		// at scale 1 and returns null without trying coarser sizes.
		for (int scale = 1; scale <= 128; scale *= 2) {
            try {
            	BitmapFactory.Options bfOptions = new BitmapFactory.Options();         
                bfOptions.inSampleSize = scale;
                b = BitmapFactory.decodeFile(path, bfOptions);
                break;
            } catch (OutOfMemoryError e) {
            }
        }
        
        return b;
	}
	
	public static Bitmap decodeBitmapFile(String pathName, Bitmap.Config config) {
		Bitmap b=null;
		for (int scale = 1; scale <= 128; scale *= 2) {
            try {
            	BitmapFactory.Options bfOptions = new BitmapFactory.Options();         
            	// inPreferredConfig only requests a pixel format; BitmapFactory may still choose a
            	// different one for the result.
            	bfOptions.inPreferredConfig = config;
                bfOptions.inSampleSize = scale;
                b = BitmapFactory.decodeFile(pathName,bfOptions);
                break;
            } catch (OutOfMemoryError e) {
            }
        }
        return b;
	}
	
	public static Bitmap decodeBitmapStream(InputStream in,Bitmap.Config config) {
		Bitmap b=null;
		for (int scale = 1; scale <= 128; scale *= 2) {
            try {
            	BitmapFactory.Options bfOptions = new BitmapFactory.Options();         
            	bfOptions.inPreferredConfig = config;
                bfOptions.inSampleSize = scale;
                b = BitmapFactory.decodeStream(in,null,bfOptions);
                break;
            } catch (OutOfMemoryError e) {
            }
        }
        return b;
	}
	
	/**
	 * Only asks the VM for a garbage collection, which System.gc() treats as a hint the runtime
	 * may ignore.
	 */
	public static void cleanBitmap(Bitmap b) {
		System.gc();
	}
}
