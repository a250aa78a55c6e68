package com.lanritec.platform.securitycore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps SecureRandom and reseeds it after every million calls through checkToReseed.
 */
public class RandomImpl implements Random
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    /**
     * Number of generator calls between reseeds.
     */
    private static final long LIFESPAN = 1000000;

    private SecureRandom mGenerator;
    /**
     * Counts down remaining calls; atomic so concurrent callers each consume exactly one step.
     */
    private AtomicLong mCount;

    public RandomImpl()
    {
        mCount = new AtomicLong( LIFESPAN );
        mGenerator = new SecureRandom();


        // This call will cause the algorithm to initialize itself directly.  Depending on the
        // initialization procedure and the platform, this call could potentially take several
        // seconds to return, which will create a (very unintuitive) pause during the bootup of
        // some dependent jars.  In order to prevent this from being the case, we'll call nextBytes
        // here to force this initialization to happen at construction time.
        byte[] byteArray = new byte[10]; // this is an arbitrary size
        mGenerator.nextBytes(byteArray);
    }

    @Override
    public boolean nextBoolean()
    {
        checkToReseed();
        return mGenerator.nextBoolean();
    }

    @Override
    public void nextBytes(byte[] bytes)
    {
        checkToReseed();
        mGenerator.nextBytes(bytes);
    }

    @Override
    public double nextDouble()
    {
        checkToReseed();
        return mGenerator.nextDouble();
    }

    @Override
    public double nextGaussian()
    {
        checkToReseed();
        return mGenerator.nextGaussian();
    }

    @Override
    public float nextFloat()
    {
        checkToReseed();
        return mGenerator.nextFloat();
    }

    @Override
    public int nextInt()
    {
        checkToReseed();
        return mGenerator.nextInt();
    }

    @Override
    public int nextInt(int n)
    {
        checkToReseed();
        return mGenerator.nextInt(n);
    }

    @Override
    public long nextLong()
    {
        checkToReseed();
        return mGenerator.nextLong();
    }

    /*
     * This method returns a random string of length numCharacters generated from the
     * character set specified
     */
    @Override
    public String getRandomStringFromCharSet(char[] charset, int numCharacters)
    {
        // The charset must not be empty, since nextInt(0) throws; zero numCharacters gives an
        // empty string.
        StringBuilder sb = StringBuilderFactory.acquire(numCharacters);
        // These helpers draw from the generator directly and do not count toward the reseed
        // lifespan.
        for(int i = 0; i<numCharacters; i++){
            sb.append(charset[mGenerator.nextInt(charset.length)]);
        }
        String result = StringBuilderFactory.exchangeForString(sb);
        return result;
    }

    /*
     * This method returns an upper case hex string built from numBytes random bytes.
     */
    @Override
    public String getRandomHex(int numBytes)
    {
        byte[] bytes = new byte[numBytes];
        mGenerator.nextBytes(bytes);
        // Each byte gives two hex characters, so 16 bytes yield 32 characters.
        String hex = StringUtils.toHexString(bytes).toUpperCase();

        return hex;
    }

    // Resets the usage counter and reseeds the generator.
    private void reseedGenerator()
    {
        mCount.set(LIFESPAN);
        // setSeed on SecureRandom adds to the existing seed rather than replacing it; 1024 bytes
        // are drawn from the seed source.
        mGenerator.setSeed(mGenerator.generateSeed(1024));
    }

    private void checkToReseed()
    {
        // The counter reaches zero on the millionth call; racing threads may both see a value at
        // or below zero and both reseed.
        if (mCount.decrementAndGet() <= 0)
        {
            reseedGenerator();
        }
    }

}
