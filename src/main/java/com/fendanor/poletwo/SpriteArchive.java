/*
 * Reads a packed archive of encoded images: a header of named entries with absolute byte offsets,
 * followed by the entry data. The constructor parses the header and can keep all entry data in
 * memory. loadBitmaps then decodes the requested names either from that copy or in one forward
 * pass over a newly opened asset stream.
 */
package com.fendanor.poletwo;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpriteArchive {
	
	/**
	 * Static, so every archive reads through the manager passed to the most recent constructor.
	 */
	private static AssetManager assets;
	
	
	private int count;
	private String[] names;
	private int[] offsets;
	private int[] sizes;
	private String fileName;
	private byte[] rawData = null;

	/**
	 * Header format: an unsigned 16-bit count, then for each entry a one-byte name length, the
	 * name in Cp1251 and a 4-byte big-endian offset. Each size is the next offset minus this one,
	 * and the last entry runs to the file size read from available() before any reads. The
	 * in-memory copy starts at offsets[0], so the header must end exactly there.
	 */
	public SpriteArchive(AssetManager assets, String fileName,
			boolean loadInMemory) {
		DataInputStream input;
		try {
			this.assets = assets;
			this.fileName = fileName;
			InputStream textureStream = assets.open(this.fileName);
			input = new DataInputStream(textureStream);
			int fileSize = input.available();
			count = input.readUnsignedShort();
			names = new String[count];
			offsets = new int[count];
			sizes = new int[count];
			byte[] temp = new byte[256];
			int length;
			for (int i = 0; i < count; i++) {
				length = input.readUnsignedByte();
				input.readFully(temp, 0, length);
				names[i] = new String(temp, 0, length, "Cp1251");
				input.readFully(temp, 0, 4);
				if (i > 0) {
					sizes[i - 1] = readBigEndianInt(temp, 0) - offsets[i - 1];
				}
				offsets[i] = readBigEndianInt(temp, 0);
			}
			sizes[count - 1] = fileSize - offsets[count - 1];
			if (loadInMemory) {
				rawData = new byte[fileSize - offsets[0]];
				input.readFully(rawData);
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file offset and size for each name, or -1 for both when the name is null or
	 * absent.
	 */
	public int[][] getOffsetsAndSizes (String[] fileNames){
		int[] indexes = findIndices(fileNames);
		int[][] result = new int[ fileNames.length ][2];
		for (int k=0; k<fileNames.length; k++){
			if(indexes[k]<0){
				result[k][0] = -1;
				result[k][1] = -1;
				continue;
			}
			result[k][0] = offsets[indexes[k]];
			result[k][1] = sizes[indexes[k]];
		}
		return result;
	}
	
	private int[] findIndices (String[] names){
		int length = names.length;
		int[] result = new int[length];
		for (int k=0; k<length; k++) {
			result[k] = -1;
		}
		for (int k = 0; k < length; k++) {
			if (names[k]==null) continue;
			for (int i = 0; i < count; i++) {
				if (this.names[i].equals(names[k])) {
					result[k] = i;
					break;
				}
			}
		}
		return result;
	}
	
	public Bitmap[] loadBitmaps(String[] names, boolean mutable) {
		int[] indexes = findIndices(names);
		return (rawData == null) ? decodeBitmapsFromStream(indexes, mutable)
				: decodeBitmapsInMemory(indexes, mutable);
	}
	
	/**
	 * Offsets are shifted by offsets[0] because the copy starts there: with offsets[0] at 120, an
	 * entry at 500 is read from index 380. Repeated names share one Bitmap. Below API 11, which
	 * lacks inMutable, each image is copied to a mutable ARGB_8888 bitmap and the original is
	 * recycled.
	 */
	private Bitmap[] decodeBitmapsInMemory(int[] indexes, boolean mutable) {
		int length = indexes.length;
		Bitmap[] result = new Bitmap[length];
		BitmapFactory.Options options;
		options = null;
		if (Build.VERSION.SDK_INT>10 && mutable){
			options = new BitmapFactory.Options();
			options.inMutable = mutable;
		}
		Bitmap bitmap;
		int offset, size;
		for (int k = 0; k < length; k++) {
			if (indexes[k]<0) continue;
			for (int i=0; i<k; i++){
				if (indexes[k]==indexes[i]){
					result[k] = result[i];
					break;
				}
			}
			if (result[k]!=null) continue;
			offset = offsets[indexes[k]] - offsets[0];
			size = sizes[indexes[k]];
			if (options!=null){
				bitmap = BitmapFactory.decodeByteArray(rawData, offset, size, options);
			}else{
				bitmap = BitmapFactory.decodeByteArray(rawData, offset, size);
			}
			if (Build.VERSION.SDK_INT<11 && mutable){
				result[k] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				bitmap.recycle();
			} else{
				result[k] = bitmap;
			}
		}
		return result;
	}
	
	/**
	 * Returns null on an IOException.
	 */
	private Bitmap[] decodeBitmapsFromStream(int[] indexes, boolean mutable) {
		int length = indexes.length;
		int[] actualOffsets = new int[length];
		int[] current = new int[length];
		
		int maxLength = 0;
		for (int k = 0; k < length; k++) {
			if (indexes[k]>-1){
				actualOffsets[k] = offsets[indexes[k]];
				current[k] = k;
				if (maxLength < sizes[indexes[k]]) {
					maxLength = sizes[indexes[k]];
				}
			}else{
				current[k] = -1;
				actualOffsets[k] = -1;
			}
		}
		// sort for forward-only read
		boolean done, skip;
		int swap;
		// Sorts by offset so the stream is only read forward; unmatched entries, at -1, move to
		// the front and are skipped.
		for (int i=0; i<length; i++){
			done = true;
			for (int k=0; k<length-1; k++){
				skip = (actualOffsets[k]<=actualOffsets[k+1]);
				if (!skip){
					swap = actualOffsets[k];
					actualOffsets[k] = actualOffsets[k+1];
					actualOffsets[k+1] = swap;
					swap = current[k];
					current[k] = current[k+1];
					current[k+1] = swap;
					done = false;
				}
			}
			if (done) break;
		}
		Bitmap[] result = new Bitmap[length];
		BitmapFactory.Options options;

		options = null;
		if (Build.VERSION.SDK_INT>10 && mutable){
			options = new BitmapFactory.Options();
			options.inMutable = mutable;
		}
		Bitmap bitmap;
		
		byte[] temp = new byte[maxLength + 1];

		try {
			DataInputStream input = new DataInputStream(assets.open(fileName));
			int k, t, skipped=0;
			for (int i=0; i<length; i++){
				k = current[i];
				if (k<0) continue;
				t = actualOffsets[i];
				// skipped holds the previous entry's size, so t is the gap after that entry: an
				// entry at 500 of size 200 leaves the stream at 700, and a next one at 900 skips
				// 200. Equal offsets reuse the bitmap just decoded.
				if (i>0){
					if (actualOffsets[i]==actualOffsets[i-1]){
						result[k] = result[ current[i-1] ];
						continue;
					}else if(actualOffsets[i-1]>-1){
						t -= skipped + actualOffsets[i-1];
					}
				}
				input.skipBytes(t);
				skipped = sizes[indexes[k]];
				input.readFully(temp, 0, skipped);
				if (options!=null){
					bitmap = BitmapFactory.decodeByteArray(temp, 0, skipped, options);
				}else{
					bitmap = BitmapFactory.decodeByteArray(temp, 0, skipped);
				}
				if (Build.VERSION.SDK_INT<11 && mutable){
					result[k] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					bitmap.recycle();
				} else {
					result[k] = bitmap;
				}
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Masks each byte to undo sign extension; bytes 0, 0, 1 and 0xF4 give 500.
	 */
	public static int readBigEndianInt(byte[] buffer, int pos) {
		int n1 = ((buffer[pos] << 24) & 0xff000000);
		int n2 = ((buffer[pos + 1] << 16) & 0x00ff0000);
		int n3 = ((buffer[pos + 2] << 8) & 0x0000ff00);
		int n4 = (buffer[pos + 3] & 0x000000ff);
		return n1 + n2 + n3 + n4;
	}
}
