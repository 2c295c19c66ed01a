/*
 * Downloads an image from a URL and decodes it into a Bitmap, trying up to five times and
 * returning null when the URL is empty or no attempt succeeds.
 */
package com.velbetec.speechtrainer.sp.ui.factories;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.Utils;

import java.io.InputStream;
import java.net.URL;

public class ImageFactory
{
	private static final String TAG = "ImageFactory";
	public static Bitmap loadBitmap(String url)
	{
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url))
		{
			InputStream in = null;
			Utils.GCUtils.getInstance().reset();
			// Each pass opens a fresh stream. Reaching the decode ends the loop even if
			// decodeStream returns null, while an ordinary exception is logged and the next pass
			// runs.
			for (int i = 0, retries = 5; i < retries; i++) 
			{
				try 
				{
					in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					break;
				} 
				catch (OutOfMemoryError e) 
				{
					boolean tryGC = Utils.GCUtils.getInstance().tryGCOrWait(TAG, e);
					SpLog.e(TAG, e.getMessage());
					// When the GC helper reports that no further try is worthwhile after running
					// out of memory, the loop stops early and the result stays null.
					if (!tryGC)
					{
						break;
					}
				}
				catch (Exception e) 
				{
					SpLog.e(TAG, e.getMessage());
				}
				finally
				{
					if (null != in) 
					{
						try {
							in.close();
						} catch (Exception e) {
							SpLog.e(TAG, e.getMessage());
						}
					}
				}
			}
		}
		
		return bitmap;
	}
}
