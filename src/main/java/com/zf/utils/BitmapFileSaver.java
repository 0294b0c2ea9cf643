/*
 * Converts a raw RGBA byte buffer into an Android bitmap and writes it as a JPEG at quality 80
 * into the app's external pictures directory. It returns the file's absolute path, or an empty
 * string when the input is null, the directory is unavailable, the JPEG cannot be written, or the
 * stream cannot be opened or closed.
 */
package com.zf.utils;

import services.GameServices;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFileSaver
{
	static String saveBitmap(String fileName, byte[] arr, int w, int h)
	{
		if(arr == null)
			return "";

		// Get the app-specific pictures directory.
		File dir = GameServices.getInstance().getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if( dir == null )
			return "";

		File file = new File(dir, fileName);
		int dataLen = w * h;
		int[] data = new int[w * h];
		// RGBA bytes (signed) to ARGB ints
		for( int i=0; i<dataLen; ++i ){
			// Each pixel uses four bytes in R,G,B,A order, so arr must hold at least w*h*4 bytes;
			// bytes are signed, so adding 256 maps -1 back to 255.
			int a = arr[i*4+3]; if( a < 0 ) a+=256;
			int r = arr[i*4  ]; if( r < 0 ) r+=256;
			int g = arr[i*4+1]; if( g < 0 ) g+=256;
			int b = arr[i*4+2]; if( b < 0 ) b+=256;
			// For R=0x10, G=0x20, B=0x30 and A=0xFF the packed pixel is 0xFF102030, the ARGB_8888
			// layout.
			data[i] = b | (g << 8) | (r << 16) | (a << 24);
		}
		Bitmap bm = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);

		FileOutputStream outp = null;
		try
		{
			outp = new FileOutputStream(file);
			if( !bm.compress(Bitmap.CompressFormat.JPEG, 80, outp) )
				return "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if( outp == null )
				return "";

			try
			{
				outp.flush();
				outp.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return "";
			}
		}

		return file.getAbsolutePath();
	}
}
