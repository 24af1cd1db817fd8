/*
 * Growable byte array used both as a write buffer and as a read buffer. Writes append big-endian
 * ints, shorts, single bytes and raw byte runs at length. Reads consume the same encodings from
 * readPos, checking only the array bounds and not length, so callers rely on atEnd or on sizes
 * they already know. Each write goes through ensureCapacity, which keeps the bytes already written
 * when it grows data. readFrom refills the buffer from a stream and rewinds readPos so decoding
 * can start at once.
 */
package app.util;

import java.io.InputStream;

public final class ByteBuffer
{
	private byte[] data;
	
	private int length = 0;
	private int capacity;
	private int readPos = 0;
	private int defaultCapacity = 2048;
	
	public final String readString() {
		String result = null;
		int i = 0;
		try { 
			i = readUnsignedByte();
	
			// Lengths 0 to 252 fit in the prefix byte itself; 253 means a two-byte length follows,
			// 254 gives an empty string and 255 gives null. For example, prefix 5 decodes the next
			// five bytes as UTF-8.
			if(i < 253) {
				ByteBuffer b = slice(i);
				result = new String(b.data,"UTF-8");
			}
			else if(i == 255) {
				result = null;
			}
			else if(i == 254) {
				result = new String("");
			}
			else //(i == 253)
			{
				ByteBuffer b = slice(readShort());
				result = new String(b.data,"UTF-8");
			}
		}
		catch (Exception e) {
			System.out.println("Exeption : "+e.getMessage());
		}
		
		return result;
	}
	
	public ByteBuffer(int length) {
		this.capacity = length;
		this.data = new byte[length];
	}

	/**
	 * Leaves data null and capacity zero; the first write allocates through ensureCapacity, which
	 * skips the copy while data is null.
	 */
	public ByteBuffer() {
	}

	public final byte[] getData() {
		return data;
	}

	public final int getLength() {
		return length;
	}

	private void ensureCapacity(int sz) {
		if (length + sz > capacity) {
			// Increase capacity
			int newCapacity;
			// A request larger than defaultCapacity grows to exactly the size needed, while
			// smaller ones add 2048 bytes. For example, with length 2000, capacity 2048 and sz
			// 100, 2100 exceeds 2048 and 100 is at most 2048, so capacity becomes 4096.
			if (sz > defaultCapacity)
				newCapacity = length + sz;
			else
				newCapacity = capacity + defaultCapacity;
			byte[] tmp = new byte[newCapacity];
			if (data != null && length > 0) {
				System.arraycopy(data, 0, tmp, 0, length);
			}
			data = tmp;
			capacity = newCapacity;
		}
	}

	public final void clear() {
		data = new byte[defaultCapacity];
		length = 0;
		capacity = defaultCapacity;
		readPos = 0;
	}
	
	private void reallocate(int size) {
		data = new byte[size];
		length = 0;
		capacity = size;
		readPos = 0;
	}

	public final void setReadPosition(int readPos) {
		this.readPos = readPos;
	}

	public final int getReadPosition() {
		return readPos;
	}

	public final boolean atEnd() {
		if (readPos >= length)
			return true;
		else
			return false;
	}

	public final boolean atStart() {
		if (readPos == 0)
			return true;
		else
			return false;
	}

	// All 4 bytes values
	public final void writeInt(int value) {
		ensureCapacity(4);
		for (int i = 0; i < 4; ++i) {
			// The shift of (3-i)*8 writes the most significant byte first, so 0x01020304 is stored
			// as 01 02 03 04.
			data[length++] = (byte) (value >> ((3-i)<<3));
		}
	}

	public final int readInt() {
		// readPos is advanced first and the bytes are indexed back from it. Each byte is masked
		// after sign extension so that a byte such as 0xFF does not spill ones into the higher
		// bits.
		readPos += 4;
		return 
		((((int)data[readPos-4])<<24)&0xff000000) |
		((((int)data[readPos-3])<<16)&0x00ff0000) |
		((((int)data[readPos-2])<<8) &0x0000ff00) |
		(	(int)data[readPos-1])     &0x000000ff;
	}


	// All 3 bytes values
	public final int readInt24() {
		readPos += 3;
		return 
		((((int)data[readPos-3])<<16)&0x00ff0000) |
		((((int)data[readPos-2])<<8) &0x0000ff00) |
		(	(int)data[readPos-1])     &0x000000ff;
	}

	// All 2 bytes values
	public final void writeShort(short value) {
		ensureCapacity(2);
		for (int i = 0; i < 2; ++i) {
			data[length++] = (byte) (value >> ((1-i)<<3));
		}
	}

	public final int readShort() {
		readPos += 2;
		return (((int) data[readPos - 2]) << 8 & 0x0000ff00)
				| ((int) data[readPos - 1] & 0x000000ff);
	}
	
	// ATTENTION
	// passing an int 0x00aa and cast-ing to byte will result in
	// aa data !!
	public final void writeByteCounted(short value) {
		ensureCapacity(1);
		for (int i = 0; i < 1; ++i) {
			data[length++] = (byte) (value);
		}
	}

	public final void writeByte(short value) {
		ensureCapacity(1);
		data[length++] = (byte) value;
	}
	
	public final int readUnsignedByte() {
		// The mask turns a stored byte -1 into 255; readByte below keeps the sign instead.
		return ((int) data[readPos++] & 0x000000ff);
	}

	public final int readByte() {
		return ((int) data[readPos++] );
	}
	
	// One byte, or two more bytes when the first one is 254
	public final short readCompactShort() {
		int i = readUnsignedByte();
		short result = (short) i;
		// Values 0 to 253 and 255 are returned as they are; 254 marks a big-endian short that
		// follows.
		if (i == 254)
			result = (short) readShort();
		return result;
	}

	/**
	 * Overwrites at an absolute index without calling ensureCapacity or changing length, so i and
	 * i+1 must already lie inside data.
	 */
	public final void putShort(int i, short value) {
		for (int j = 0; j < 2; ++j) {
			data[i++] = (byte) (value >> ((1-j)<<3));
		}
	}
	


	public final void putInt(int i, int value) {
		for (int j = 0; j < 4; ++j) {
			data[i++] = (byte) (value >> ((3-j) << 3));
		}
	}

	public final void appendBuffer(ByteBuffer other) {
		ensureCapacity(other.length);
		for (int i = 0; i < other.length; ++i) {
			data[length++] = other.data[i];
		}
	}

	public final void writeBytes(byte[] buf) {
		ensureCapacity(buf.length);
		for (int i = 0; i < buf.length; ++i) {
			data[length++] = buf[i];
		}
	}

	// SLICE
	private ByteBuffer slice(int count) {
		ByteBuffer b = new ByteBuffer(count);
		b.length = count;
		System.arraycopy(data, readPos, b.data, 0, count);
		readPos += count;
		return b;
	}
	
	// SLICE into a reusable buffer
	public final ByteBuffer readBuffer(int count, ByteBuffer b) {
		if (b == null)
			return slice(count);

		// When the request is small, an oversized target shrinks to exactly count so a reused
		// buffer does not keep a large array. A target that is too small grows to count. Otherwise
		// its array is reused and only its positions are reset.
		if (count < b.defaultCapacity && b.capacity > b.defaultCapacity) {
			b.reallocate(count);
		} else if (b.capacity < count) {
			b.reallocate(count);
		}
		else {
			b.length = 0;
			b.readPos = 0;
		}
		b.length = count;
		System.arraycopy(data, readPos, b.data, 0, count);
		readPos += count;
		return b;
	}

	public final byte[] readBytes(int length) {
		byte[] buf = new byte[length];

		System.arraycopy(data, readPos, buf, 0, length);
		readPos += length;
		return buf;
	}

	public final void skipBytes(int length) {
		readPos += length;
	}
	
	public final void readFrom(InputStream is, int length) {
		if (length == 0)
			return;
		
		// Reallocates only when the current length is below the request. The old bytes are not
		// copied, since the loop below writes from index 0.
		if (this.length < length) {
			data = new byte[length];
			capacity = length;
		}

		try {
			int n;
			// a stream may hand over fewer bytes than asked for: read on until all are there or it ends
			this.length = 0;
			while (this.length < length && (n = is.read(data, this.length, length - this.length)) > 0)
				this.length += n;
			// Rewinds so the next read starts at the first byte just filled.
			readPos = 0;		    
		} catch (Exception e) {
			System.out.println("Exception while reading byte buffer from stream");
		}
	}
}
