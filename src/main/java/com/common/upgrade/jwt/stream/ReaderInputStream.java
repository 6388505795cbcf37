package com.common.upgrade.jwt.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * An {@link InputStream} that reads characters from a {@link Reader} and encodes them into bytes.
 */
public class ReaderInputStream extends InputStream {

	private final Reader reader;
	private final CharsetEncoder encoder;

	private final CharBuffer charBuffer;
	private final ByteBuffer byteBuffer;

	private boolean endOfInput;
	private CoderResult lastResult;

	/**
	 * Constructs a new {@link ReaderInputStream} with a default input buffer size of 1024 characters.
	 *
	 * @param reader  the target {@link Reader}
	 * @param charset the charset encoding
	 */
	public ReaderInputStream(Reader reader, Charset charset) {
		this(reader, charset, 1024);
	}

	/**
	 * Constructs a new {@link ReaderInputStream}.
	 *
	 * @param reader          the target {@link Reader}
	 * @param charset         the charset encoding
	 * @param bufferSize      the size of the input buffer in number of characters
	 */
	public ReaderInputStream(Reader reader, Charset charset, int bufferSize) {
		// The encoder replaces malformed or unmappable input instead of raising an error.
		this(reader, charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
		                    .onUnmappableCharacter(CodingErrorAction.REPLACE), bufferSize);
	}

	/**
	 * Constructs a new {@link ReaderInputStream}.
	 *
	 * @param reader         the target {@link Reader}
	 * @param charsetEncoder the charset encoder
	 * @param bufferSize     the size of the input buffer in number of characters
	 */
	public ReaderInputStream(Reader reader,
	                         CharsetEncoder charsetEncoder,
	                         int bufferSize) {
		this.reader = reader;
		this.encoder = charsetEncoder;
		// Both buffers are flipped right after allocation so they start empty in read mode, and
		// the first read calls fillBuffer.
		this.charBuffer = CharBuffer.allocate(bufferSize);
		((Buffer) this.charBuffer).flip();
		this.byteBuffer = ByteBuffer.allocate(128);
		((Buffer) this.byteBuffer).flip();
	}

    /**
     * read from reader and refill the byteBuffer
     *
     * @throws IOException
     */
	private void fillBuffer() throws IOException {
		// More characters are read only after the encoder reported underflow. After an overflow it
		// still has pending chars and only needs room in byteBuffer.
		if (!endOfInput && (lastResult == null || lastResult.isUnderflow())) {
			// compact keeps the unencoded chars and switches to write mode, so the reader appends
			// after them.
			charBuffer.compact();
			int position = charBuffer.position();
			int c = reader.read(charBuffer.array(), position, charBuffer.remaining());
			if (c == -1) {
				endOfInput = true;
			} else {
				((Buffer) charBuffer).position(position+c);
			}
			((Buffer) charBuffer).flip();
		}
		byteBuffer.compact();
		// Passing endOfInput lets the encoder treat leftover chars as final once the reader is
		// exhausted.
		lastResult = encoder.encode(charBuffer, byteBuffer, endOfInput);
		
		/* after encoding, flip the ByteBuffer again so the encoded bytes can be read */
		((Buffer) byteBuffer).flip();
	}

    /**
     * close the reader
     *
     * @throws IOException
     */
    @Override
	public void close() throws IOException {
		reader.close();
	}

    /**
     * read one byte from byteBuffer
     *
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        for (; ; ) {
            if (byteBuffer.hasRemaining()) {
                // The mask maps the byte to 0..255, which keeps -1 free to mean end of stream.
                return byteBuffer.get() & 0xFF;
            }
            fillBuffer();
            if (endOfInput && !byteBuffer.hasRemaining()) {
                return -1;
            }
        }
    }

    /**
     * read the encoded bytes of the current reader into the array
     *
     * @throws IOException
     */
	@Override
	public int read(byte[] array) throws IOException {
		return read(array, 0, array.length);
	}

    /**
     * read the encoded bytes of the current reader into the array
     *
     * @throws IOException
     */
	@Override
	public int read(byte[] array, int off, int len) throws IOException {
		if (array == null) {
			throw new NullPointerException("Byte array must not be null");
		}
		if (len < 0 || off < 0 || (off + len) > array.length) {
			throw new IndexOutOfBoundsException("Array Size=" + array.length +
					", offset=" + off + ", length=" + len);
		}
		int bytesRead = 0;
		if (len == 0) {
			return 0; // Always return 0 if len == 0
		}
		while (len > 0) {
			if (byteBuffer.hasRemaining()) {
				int c = Math.min(byteBuffer.remaining(), len);
				byteBuffer.get(array, off, c);
				off += c;
				len -= c;
				bytesRead += c;
			} else {
				fillBuffer();
				if (endOfInput && !byteBuffer.hasRemaining()) {
					break;
				}
			}
		}
		// Returns -1 only when no byte was copied and the reader is exhausted. A short final chunk
		// returns its count first.
		return bytesRead == 0 && endOfInput ? -1 : bytesRead;
	}

}
