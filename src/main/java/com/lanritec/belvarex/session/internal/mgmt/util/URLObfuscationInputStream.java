/*
 * Decodes a text stream of four-symbol groups into bytes: each group of 6-bit symbols is repacked
 * into up to three bytes, and each byte is XORed with a fixed constant. read hands out bytes from
 * a three-byte buffer and calls fill to refill it from the source when it is empty. A pad symbol
 * in a group ends decoding early, so only one or two bytes of that group are returned.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * URLObfuscationInputStream
 *
 * Implementation of URLObfuscation decoder.
 *
 */

class URLObfuscationInputStream extends InputStream {
	private static final String sccsid_Ver = ModuleVersion
			.register("$Id: URLObfuscation.java 175684 2016-02-11 16:47:28Z jdoe $");

	InputStream in = null;
	byte decoded0 = 0;
	byte decoded1 = 0;
	byte decoded2 = 0;
	byte encoded0 = 0;
	byte encoded1 = 0;
	byte encoded2 = 0;
	byte encoded3 = 0;
	/**
	 * Index of the next buffered byte to return; 3 means the buffer is empty, so the first read
	 * calls fill. Padded groups start it at 1 or 2 so that only the valid tail of the buffer is
	 * returned.
	 */
	int outNext = 3;
	boolean atEOF = false;
	private int xorConst = 90;

	// constructors

	public URLObfuscationInputStream(InputStream source) {
		this.in = source;
		this.outNext = 3;
		this.atEOF = false;
	}

	// overrides

	@Override
	public int read() throws IOException {
		int retval = 0;
		if (this.outNext < 3) {
			switch (this.outNext++) {
			case 0:
				retval = decoded0;
				break;
			case 1:
				retval = decoded1;
				break;
			case 2:
				retval = decoded2;
				break;
			default:
				throw new PRRuntimeException("Control flow should not reach this point of code...");
			}
			// Masking gives 0..255 instead of a negative byte, which keeps -1 free to mean end of
			// stream.
			return retval & 0xff;
		}
		if (this.atEOF) {
			return -1;
		}
		fill();
		// The recursion stops after one level, because fill has either buffered bytes or set
		// atEOF.
		return read();
	}

	/**
	 * Takes the six bits of the first symbol and the top two bits of the second. For "AA" (38, 38)
	 * this is 152 | 2 = 154, and fill XORs that with 90 to get 192.
	 */
	private final int get1() {
		return (((this.encoded0 & 0x3f) << 2) | ((this.encoded1 & 0x30) >>> 4));
	}

	private final int get2() {
		return (((this.encoded1 & 0x0f) << 4) | ((this.encoded2 & 0x3c) >>> 2));
	}

	private final int get3() {
		return (((this.encoded2 & 0x03) << 6) | (this.encoded3 & 0x3f));
	}

	/**
	 * Maps a character to its 6-bit symbol value: '-' is 0, '_' is 1, digits are 2-11, lower case
	 * is 12-37 and upper case is 38-63. '[' gives 65 as the pad marker, and any other character
	 * gives -1, which fill skips.
	 */
	private final int check(int ch) {
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A' + 38;
		}
		if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 12;
		}
		if (ch >= '0' && ch <= '9') {
			return ch - '0' + 2;
		}
		switch (ch) {
		case '-':
			return 0;
		case '_':
			return 1;
		case '[':
			return 65;
		default:
			return -1;
		}
	}

	private void fill() throws IOException, EOFException {
		int ready = 0;
		while (ready < 4) {
			int ch = this.in.read();
			if (ch == -1) {
				this.atEOF = true;
				break;
			}
			ch = check(ch);
			if (ch < 0) {
				// do nothing
			} else {
				switch (ready++) {
				case 0:
					encoded0 = (byte) ch;
					break;
				case 1:
					encoded1 = (byte) ch;
					break;
				case 2:
					encoded2 = (byte) ch;
					break;
				case 3:
					encoded3 = (byte) ch;
					break;
				default:
					throw new PRRuntimeException("Control flow should not reach this point of code...");
				}
			}
		} // while

		if (ready == 0) {
			return;
		}
		// One to three symbols before the end of input cannot form a group, so this fails instead
		// of returning partial data.
		if (ready != 4) {
			throw new EOFException("Invalid Base64Stream length");
		}

		// general case
		if (encoded2 == 65) {
			// 1 decoded char
			decoded2 = (byte) (get1() ^ xorConst);
			// A pad in the third slot leaves one byte, stored last so reads start at index 2.
			// atEOF stops any later group from being read.
			outNext = 2;
			atEOF = true;
		} else if (encoded3 == 65) {
			// 2 decoded chars
			decoded1 = (byte) (get1() ^ xorConst);
			decoded2 = (byte) (get2() ^ xorConst);
			outNext = 1;
			atEOF = true;
		} else {
			// 3 decoded chars
			decoded0 = (byte) (get1() ^ xorConst);
			decoded1 = (byte) (get2() ^ xorConst);
			decoded2 = (byte) (get3() ^ xorConst);
			outNext = 0;
		}
	}
}
