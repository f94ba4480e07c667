package com.alvefen.core.data;

import com.alvefen.core.data.bytereader.ByteArrayReader;

public class ByteArrayUtil {
	private ByteArrayUtil() {
	}
	
	// A byte array counts as empty when it holds no non-zero byte.
	public static boolean isEmpty(ByteArray byteArray) {
		ByteArrayReader r = byteArray.openReader();
		int read;
		while ( (read=r.read())>=0 ) {
			if ( read!=(byte)0 )
				return false;
		}
		return true;
	}
}
