/*
 * Key element for stream values that copies up to fieldIndex bytes from a Variant's InputStream
 * into the key buffer, passing null values to writeNull.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class StreamField extends BlobKeyElement {
	int bytesRead;

	/**
	 * Clears the variant's stream and stores nothing, returning 0.
	 */
	int storeValue(int index, Variant variant) {
		variant.setInputStream(null);
		return 0;
	}

	int getValueSize() {
		return fieldIndex;
	}

	int decodeValue(byte[] bytes, int pos,
			Variant variant) {
		// Reads until fieldIndex bytes are in or read returns no more. It returns the count
		// copied, which is 0 for an empty stream or an IOException that goes to
		// DataSetException.IOException.
		if (variant.isNull()) {
			return writeNull(bytes, pos, variant);
		}
		bytesRead = 0;
		int remaining = fieldIndex;

		InputStream in = variant.getInputStream();
		try {
			int read;
			while ((remaining > 0)
					&& ((read = in.read(bytes, pos
							+ bytesRead, remaining)) > 0)) {
				bytesRead += read;
				remaining -= read;
			}
			return bytesRead > 0 ? bytesRead : 0;
		} catch (IOException e) {
			DataSetException.IOException(e);
			return 0;
		}
	}

	StreamField(int size) {
		super(size);
	}
}
