package com.norlevik.pogojavaapi.pokegoapi.util;

public class UInt128 {
	/**
	 * UInt128 wrapper class, used for provide 128bits unsigned integer operation.
	 */

	long low, high;

	UInt128(long low, long high) {
		this.low = low;
		this.high = high;
	}

	UInt128(UInt128 other) {
		this.low = other.low;
		this.high = other.high;
	}

	UInt128 add(UInt128 other) {
		boolean carry = (low < 0) && (other.low < 0);
		carry |= ((low < 0) || (other.low < 0)) && (low + other.low >= 0);
		low += other.low;
		high += other.high;
		if (carry)
			high++;
		return this;
	}

	/**
	 * Keeps the low 64-k bits of high by shifting the top k bits out, then shifting back with zero
	 * fill.
	 */
	UInt128 clearHighBits(int k) {
		high <<= k;
		high >>>= k;

		return this;
	}

	/**
	 * Unsigned 64x64 product: the low word is the wrapping x*y, and the high word is built from
	 * 32-bit partial products and their carries.
	 */
	static UInt128 multiply(long x, long y) {
		long x0 = y & 0xffffffffL;
		long x1 = y >>> 32;
		long y0 = x & 0xffffffffL;
		long y1 = x >>> 32;
		long a0 = y0 * x1;
		long a1 = x0 * y0;
		long a2 = y1 * x1;
		long a3 = y1 * x0;
		a2 += a0 >>> 32;
		a2 += a3 >>> 32;
		a2 += ((a1 >>> 32) + (a0 & 0xffffffffL) +
				(a3 & 0xffffffffL)) >>> 32;
		return new UInt128(x * y, a2);
	}

	/**
	 * Sets this to other*high + low, truncated to 128 bits.
	 */
	void multiply(long other) {
		UInt128 result = multiply(other, high);
		UInt128 result2 = result.add(
				new UInt128(low, 0));
		high = result2.high;
		low = result2.low;
	}
}
