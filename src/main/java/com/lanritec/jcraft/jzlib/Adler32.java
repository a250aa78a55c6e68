/*
 * Computes an Adler-32 checksum incrementally. update folds bytes into two running sums packed in
 * one long, getValue reads that long, and reset restarts from 1 or a given value. combine merges
 * the checksums of two consecutive blocks without reading their bytes again.
 */
package com.lanritec.jcraft.jzlib;

/**
 * Class to calculate the Adler32 checksum.
 */
final class Adler32 implements Checksum {
    // largest prime smaller than 65536
    private static final int BASE = 65521;
    /**
     * Bytes summed between modulo reductions; 5552 is the zlib bound that keeps s2 within 32 bits.
     */
    private static final int NMAX = 5552;
    private long adler = 1L;

    public void reset(long init) {
	adler = init;
    }

    public void reset() {
	adler = 1L;
    }

    public long getValue() {
	return adler;
    }

    public void update(final byte[] buf, int index, int len) {

	long s1=adler&0xffff;
	long s2=(adler>>16)&0xffff;
	int k;

	while(len>0) {
	    k=len<NMAX?len:NMAX;
	    len-=k;
	    while(k-->0){ s1+=buf[index++]&0xff; s2+=s1; }
	    s1%=BASE;
	    s2%=BASE;
	}
	// s2 goes in the high 16 bits and s1 in the low 16; with no input the value stays 1.
	adler=(s2<<16)|s1;
    }

    public Adler32 copy(){
	Adler32 foo=new Adler32(); foo.adler=this.adler;
	return foo;
    }

    // Combines the checksums of two consecutive blocks, len2 being the length of the second block
    static long combine(long adler1, long adler2, long len2) {
	long BASEL=BASE;
	long sum1;
	long sum2;
	long rem;

	rem=len2%BASEL;
	sum1 = adler1 & 0xffffL;
	sum2 = rem * sum1;
	sum2 %= BASEL;
	// Adding BASE-1 here and BASE-rem on the next line keeps both sums nonnegative before the
	// conditional subtractions reduce them modulo BASE.
	sum1 += (adler2 & 0xffffL) + BASEL - 1;
	sum2 += ((adler1 >> 16) & 0xffffL) + ((adler2 >> 16) & 0xffffL) + BASEL -rem;
	if(sum1 >= BASEL) { sum1 -= BASEL; }
	if(sum1 >= BASEL) { sum1 -= BASEL; }
	if(sum2 >= (BASEL<<1)) sum2 -= (BASEL<<1);
	if(sum2 >= BASEL) { sum2 -= BASEL; }
	return sum1 | (sum2 << 16);
    }
}
