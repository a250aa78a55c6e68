/*
 * Stress-tests concurrent file I/O under a temp directory by running writer, reader and deleter
 * threads that loop forever and print CPU and wall time for each operation. main creates the base
 * directory and starts the writers. Each writer's constructor creates a subdirectory with
 * gFilesInDir file paths. main then waits gWriterHandicapTime so that files exist before readers
 * and deleters start picking random files. Every thread reads the shared static settings and paths
 * directly. Each timed operation acquires a before and an after timer from CpuTimerFactory, hands
 * them to formatTimes, then releases them.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class FileSystemTester
{

	// Static Data

	public static File gBasePath =			new File(System.getProperty("java.io.tmpdir"), "FSTest");
	/**
	 * Upper bounds in milliseconds for each thread's random pause per cycle; the actual pause is
	 * drawn from 0 up to about this value.
	 */
	public static int gMaxReaderSleep = 2000;
	public static int gMaxWriterSleep = 5000;
	public static int gMaxDeleterSleep = 10000;
	/**
	 * Time main sleeps after starting the writers, so each writer has had time to create files
	 * before readers and deleters start choosing among them.
	 */
	public static int gWriterHandicapTime = 60000;	
	/**
	 * Number of files each writer owns, named 0.txt upward; it is also the bound for how many
	 * reads or deletes a reader or deleter does per cycle.
	 */
	public static int gFilesInDir = 5;
	public static int gReaderCount = 30;
	/**
	 * Readers and deleters use the writer count as the bound for their random directory index, so
	 * they expect the base directory to list one subdirectory per writer.
	 */
	public static int gWriterCount = 5;
	public static int gDeleterCount = 10;
	/**
	 * When true, threads also print their random choices, file paths and read contents; the timing
	 * lines print regardless.
	 */
	public static boolean gVerbose = false;

	/**
	 * Operation labels are padded to six characters so the timing lines line up, which is why READ
	 * has two trailing spaces.
	 */
	public static String WRITE = "Write ";
	public static String READ = "Read  ";
	public static String DELETE = "Delete";

	/**
	 * Single shared instance handed to every thread as its owner.
	 */
	public static FileSystemTester gTestInstance = new FileSystemTester();

	/**
	 * Text each writer writes to its chosen file; the strings are written back to back with no
	 * separators and encoded with the platform default charset at write time, so the byte length
	 * of the non-ASCII characters depends on that charset.
	 */
	public static String[] gFileContent = {
		"Art of pi\u00f1ata bashing",
		"by Dave Barry",
		"Iraqi weapons of mass destruction: Were they a real threat? Did they, in fact, exist? If so, will they ever be found?",
		"Beats me.",
		"Now that I've cleared that up, I'd like to devote what little space I have left to the issue of pi\u00f1ata safety.",
		"A pi\u00f1ata is a festive party item, usually shaped like a classic fairy-tale character such as Spider-Man; it is ",
		"used to traumatize children at birthday parties. This has become very popular: As the parent of a 3-year-old, I ",
		"attend approximately 84 birthday parties per weekend, and every one has a pi\u00f1ata, as well as (this is federal ",
		"law) a clown.",
		"In fact, it was a clown at a recent party who got me thinking about pi\u00f1ata safety. She was an older clown, who ",
		"had been clowning professionally for 20 years, which is a long time -- maybe too long -- to be spending every ",
		"weekend wearing comical pants and a scratchy wig, endlessly twisting balloons into shapes for children who, over ",
		"the years, have become harder to please, who are no longer satisfied with your classic balloon dog or balloon ",
		"sword, no, these kids today, they want balloon versions of every licensed character that comes along -- they want ",
		"Nemo, they want Lilo, they want STITCH for godsakes, and when you try to warn them -- when you say, ''Don't take ",
		"the balloon outside! You'll pop it!'' -- they never listen, they go outside and . . . POP, now they're crying, and ",
		"they want you to make Stitch AGAIN, and . . . and that's pretty much how this clown sounded. ''Grumpy the Clown'' ",
		"is how I thought of her. Her technique for creating a magical mood for the children was to periodically bark things ",
		"like, ``Be careful on those chairs! You'll fall over backward and crack your head!''",
		"So anyway, I was with my daughter, who was waiting, a tad apprehensively, for Grumpy the Clown to paint her face, ",
		"and some dads were trying to hang the pi\u00f1ata -- a Buzz Lightyear model -- from a nearby tree. Buzz was smiling ",
		"brightly, not realizing that children would soon be beating him with a stick. That's what children do, with ",
		"pi\u00f1atas; I've seen them whack savagely on Bob the Builder, Dora the Explorer, Barney, even Minnie Mouse. It's very ",
		"disturbing (except when it's Barney).",
		"And the thing is, the children become increasingly violent, because pi\u00f1atas -- ask any parent -- are almost ",
		"impossible to break open. For some reason, they are built to withstand a nuclear attack. We should get the pi\u00f1ata ",
		"manufacturers to make cars; nobody would ever be hurt in an accident again.",
		"But getting back to the party: Grumpy the Clown, painting a butterfly on a child's cheek, was recalling the first ",
		"birthday party where she clowned professionally, two decades earlier.",
		"''They had a pi\u00f1ata,'' she recalled, ``and it fell down and hit the birthday boy and gave him a big cut over his ",
		"eye. There was blood everywhere. We were singing Happy Birthday and he was on his way to the emergency room.''",
		"This reminded another parent, a Miami police officer, of a party where there was no tree they could hang the ",
		"pi\u00f1ata from, so he volunteered to hold the pi\u00f1ata, dangling it from a string in his hand, and needless to say ",
		"the birthday boy, who was blindfolded, nailed him in the ribs with the stick.",
		"''It hurt to breathe for a week,'' he said.",
		"This is why many parents go for the modern ''safety'' pi\u00f1ata, which has a trapdoor with strings hanging down. ",
		"The children grab the strings, and on the count of three, they all give a yank, and when they do . . . nothing ",
		"happens! Because this type of pi\u00f1ata is also virtually impregnable. The Pi\u00f1ata Security Task Force has seen to that.",
		"So a parent has to step in yank the trapdoor open, releasing a cascade of candy and cheesy toys. This is when ",
		"things get really violent, as the children -- who own literally billions of much nicer toys -- dive to the ground ",
		"and engage in a desperate, life-or-death struggle for items that they will immediately lose.",
		"This struggle is especially brutal for the smaller children, because there's always one unusually large male child ",
		"-- a child who drove himself to the birthday party; a child under contract to the Pittsburgh Steelers -- who winds ",
		"up with most of the loot. If you ask me, this is just plain wrong, and something needs to be done about it, just as ",
		"soon as we get this situation squared away in Iraq."
		};

	// ------------------------------------------------------------------
	//
	// Function: main()
	//

	public static void main(    // returns nothing - method is just called for its side-effects.
		String[] args
		)
	{
		System.out.println("base = "+gBasePath.getAbsolutePath());
		// mkdirs returns false when the directory already exists, so success is judged by exists()
		// instead; a directory left from an earlier run is reused along with its files.
		gBasePath.mkdirs();
		if (gBasePath.exists() == false)
		{
			System.out.println("failed to make test directory");
			System.exit(1);
		}
		// Writers are constructed here on the main thread, and each constructor already creates
		// its directory before start is called.
		for(int ix = 0; ix < gWriterCount; ix++)
		{
			FileWriter fwThis = new FileWriter(gTestInstance);
			fwThis.start();
		}
		try
		{
			// An interrupt just ends the wait early; startup continues either way.
			Thread.sleep(gWriterHandicapTime);
		}
		catch (InterruptedException iEx)
		{
		}
		// Readers and deleters start together after the head start; main then returns, and the JVM
		// keeps running because these threads are non-daemon and never leave their loops.
		for (int iy = 0; iy < gReaderCount; iy++)
		{
			FileReader frThis = new FileReader(gTestInstance);
			frThis.start();
		}
		for (int iz = 0; iz < gDeleterCount; iz++)
		{
			FileDeleter fdThis = new FileDeleter(gTestInstance);
			fdThis.start();
		}

	} // main()

	// ------------------------------------------------------------------
	//
	// Function: formatTimes()
	//

	public static void formatTimes(  
		String aOperation,
		CpuTimer aBefore,
		CpuTimer aAfter
		)
	{
		// Combines the after and before readings into a scratch timer from the factory, prints one
		// line with process CPU and wall time, and returns the scratch timer; the caller still
		// owns aBefore and aAfter and must release them afterwards.
		CpuTimer ctDelta = CpuTimerFactory.acquire(false);
		ctDelta.accumulate(aAfter, aBefore);

		System.out.println("[ <" + aOperation + "> CPU: " + ctDelta.formatProcessCPU(true) +
							" / Wall: " + ctDelta.formatWall(false) + " ]");
		CpuTimerFactory.release(ctDelta);

	} //formatTimes()

	/**
	 * Reader thread: each cycle picks a read count and a pause, sleeps, then reads that many
	 * randomly chosen files in full, timing each read.
	 */
	public static class FileReader extends Thread
	{

		public FileReader(FileSystemTester owner)
		{
			this.owner = owner;

			mGenerator = null;
			// Seeding with the thread's hash code gives each reader its own random sequence.
			mGenerator = new Random(this.hashCode());
		} // constructor

		public void run()
		{
			int nReadCount = 0;
			int nSleepTime = 0;
			while (true)
			{
				/* Compute how many reads and when */
				nReadCount = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gFilesInDir);
				// nextInt divided by Integer.MAX_VALUE lies roughly in -1..1, so the product spans
				// about -max..max and the cast truncates toward zero; e.g. a draw of
				// -Integer.MAX_VALUE/2 with gMaxReaderSleep 2000 gives -1000, which the sign flip
				// below turns into 1000.
				nSleepTime = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gMaxReaderSleep);

				// The directory list is taken once per cycle, before the sleep, and reused for
				// every read in that cycle.
				File[] dirList = gBasePath.listFiles();
				if (nSleepTime < 0)
				{
					nSleepTime *= -1;
				}
				// A read count of 0, e.g. from a draw of 0.1 of the range times 5 truncated, skips
				// the read loop for this cycle.
				if (nReadCount < 0)
				{
					nReadCount *= -1;
				}
				if (gVerbose)
				{
					System.out.println("[ " + getName() + " ] Read Count: " + nReadCount + "; " +
						"Sleep Time: " + nSleepTime);
				}
				try
				{
					Thread.sleep(nSleepTime);
				}
				catch (InterruptedException iEx)
				{
				}
				
				/* Do the reads */
				while (nReadCount != 0)
				{
					// Scaled by gWriterCount the same way as the values above, so it selects one
					// of the writer subdirectories in dirList.
					int nDirIndex = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gWriterCount);
					if (nDirIndex < 0)
					{
						nDirIndex *= -1;
					}
					// The chosen directory is listed afresh on each read, since writers and
					// deleters change its files between reads.
					File[] dirContent = dirList[nDirIndex].listFiles();
					// If the directory is empty the index is 0, and the array access inside the
					// try below throws; the catch handles that like any failed read.
					int nFileIndex = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)dirContent.length);
					if (nFileIndex < 0)
					{
						nFileIndex *= -1;
					}
					try
					{
						// The file is read in 256-byte chunks until read returns -1 at end of
						// file; the verbose echo decodes only the nReadBytes actually filled.
						byte[] bContent = new byte[256];
						if (gVerbose)
						{
							System.out.println("Starting to read " + dirContent[nFileIndex].getAbsolutePath());
						}
						int nReadBytes = 0;
                        // The timer is taken before the open, so the measured time covers the
                        // open, the reads and the close.
                        CpuTimer ctStart = CpuTimerFactory.acquire();
						FileInputStream fisReadFile = new FileInputStream(dirContent[nFileIndex]);
						while (nReadBytes != -1)
						{
							nReadBytes = fisReadFile.read(bContent);
							if (gVerbose && (nReadBytes != -1))
							{
								System.out.println("[ Read " + nReadBytes + " bytes ]: " +
									new String(bContent, 0, nReadBytes));
							}
						}
                        fisReadFile.close();

                        CpuTimer ctFinished = CpuTimerFactory.acquire();
                        formatTimes(READ, ctStart, ctFinished);

                        CpuTimerFactory.release(ctStart);
                        CpuTimerFactory.release(ctFinished);
					}
					catch (Exception ex)
					{
						System.out.println("error reading file: " + ex.getMessage());
						// continue skips the decrement, so a failed read, such as a file already
						// removed by a deleter, is retried with a new random pick rather than
						// counted.
						continue;
					}
					nReadCount--;
					if (gVerbose)
					{
						System.out.println("Read count: " + nReadCount);
					}
				} // while - do the reads
			} // while - the odds are he's not dead
		} // run()

		public Random mGenerator;
        private final FileSystemTester owner;

	} // class FileReader

	/**
	 * Deleter thread: same cycle shape as the reader, but each pick deletes the chosen file and
	 * times only the delete call.
	 */
	public static class FileDeleter extends Thread
	{

		public FileDeleter(FileSystemTester owner)
		{
			this.owner = owner;

			mGenerator = null;
			mGenerator = new Random(this.hashCode());
		} // constructor

		public void run()
		{
			int nDeleteCount = 0;
			int nSleepTime = 0;
			while (true)
			{
				/* Compute how many deletions and when */
				nDeleteCount = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gFilesInDir);
				// Counts and pauses use the same scale-then-flip-sign draw as the reader, bounded
				// by gFilesInDir and gMaxDeleterSleep.
				nSleepTime = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gMaxDeleterSleep);

				File[] dirList = gBasePath.listFiles();
				if (nDeleteCount < 0)
				{
					nDeleteCount *= -1;
				}
				if (nSleepTime < 0)
				{
					nSleepTime *= -1;
				}
				if (gVerbose)
				{
					System.out.println("[ " + getName() + " ] Delete Count: " + nDeleteCount + "; " +
						"Sleep Time: " + nSleepTime);
				}
				try
				{
					Thread.sleep(nSleepTime);
				}
				catch (InterruptedException iEx)
				{
				}
				
				/* Do the deletes */
				while (nDeleteCount != 0)
				{
					int nDirIndex = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gWriterCount);
					if (nDirIndex < 0)
					{

						nDirIndex *= -1;
					}
					File[] dirContent = dirList[nDirIndex].listFiles();
					int nFileIndex = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)dirContent.length);
					if (nFileIndex < 0)
					{

						nFileIndex *= -1;
					}
					try
					{
						if (gVerbose)
						{

							System.out.println("Deleting " + dirContent[nFileIndex].getAbsolutePath());
						}
                        CpuTimer ctStart = CpuTimerFactory.acquire();
						// delete returns false rather than throwing when the file is already gone,
						// e.g. removed by another deleter since the listing; that case is reported
						// but still counted.
						boolean bDelCheck = dirContent[nFileIndex].delete();
                        CpuTimer ctFinished = CpuTimerFactory.acquire();
						if (bDelCheck == false)
						{

							System.out.println("failed to delete " + dirContent[nFileIndex].getAbsolutePath());
						}
                        formatTimes(DELETE, ctStart, ctFinished);
                        CpuTimerFactory.release(ctStart);
                        CpuTimerFactory.release(ctFinished);
					}
					catch (ArrayIndexOutOfBoundsException oobEx)
					{
						// An empty directory makes index 0 out of range; continue retries with a
						// new pick without decrementing the count.
						continue;
					} // try-catch


					if (gVerbose)
					{
						System.out.println("Delete count: " + nDeleteCount);
					}
					nDeleteCount--;
				} // while - do the deletes
			} // while - the odds are he's not dead
		} // run()

		public Random mGenerator;
        private final FileSystemTester owner;
	} // class FileDeleter


	/**
	 * Writer thread: owns one subdirectory named after the thread and repeatedly overwrites a
	 * random one of its files with gFileContent, timing each write.
	 */
	public static class FileWriter
        extends Thread
    {

		public FileWriter(FileSystemTester owner)
		{
			this.owner = owner;

			mFiles = null;
			mGenerator = null;
			mThreadBase = null;
			// getName here returns the name the Thread constructor has already assigned, so the
			// paths use that name; the directory is created at construction, not when the thread
			// starts.
			mThreadBase = new File(gBasePath.getAbsolutePath() + File.separatorChar + getName() + File.separatorChar);
			mThreadBase.mkdirs();
			// Paths for 0.txt up to gFilesInDir-1; each file only appears on disk at its first
			// write.
			mFiles = new File[gFilesInDir];
			for (int ix = 0; ix < gFilesInDir; ix++)
			{
				mFiles[ix] =
					new File(	gBasePath.getAbsolutePath() + File.separatorChar +
								getName() + File.separatorChar +
								ix + ".txt");
			}
			mGenerator = new Random(this.hashCode());
		} // constructor

		public void run()
		{
			while (true)
			{
				/* Compute how long to wait and which file to write to */
				int nSleepTime = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gMaxWriterSleep);
				int nFileIndex = (int) (((double)mGenerator.nextInt()/(double)Integer.MAX_VALUE) * (double)gFilesInDir);
				// Same scale-and-flip draw as the reader: a draw of 0.7 of Integer.MAX_VALUE gives
				// a pause of 3500 ms and file index 3, from 3.5 truncated.
				if (nSleepTime < 0)
				{
					nSleepTime *= -1;
				}
				if (nFileIndex < 0)
				{

					nFileIndex *= -1;
				}
				if (gVerbose)
				{

					System.out.println("[ " + getName() + " ] Sleep Time: " + nSleepTime);
				}
				try
				{
					Thread.sleep(nSleepTime);
				}
				catch (InterruptedException iEx)
				{
				}

				/* Do the write */
				try
				{

					if (gVerbose)
					{
						System.out.println("Writing " + mFiles[nFileIndex]);
					}
                    CpuTimer ctStart = CpuTimerFactory.acquire();
					// Opening with FileOutputStream truncates any existing file, so a reader may
					// see a partly written or empty file while this runs.
					FileOutputStream fosSample = new FileOutputStream(mFiles[nFileIndex]);
					for (int ix2 = 0; ix2 < gFileContent.length; ix2++)
					{
						fosSample.write(gFileContent[ix2].getBytes());
					}
                    fosSample.close();
                    CpuTimer ctFinished = CpuTimerFactory.acquire();
                    formatTimes(WRITE, ctStart, ctFinished);
                    CpuTimerFactory.release(ctStart);
                    CpuTimerFactory.release(ctFinished);
				}
				catch (Exception ex)
				{

					// Any exception is printed and the writer carries on with its next cycle.
					System.out.println("writer exception: " + ex.getMessage());
				} // try-catch
			} // while - we're not dead yet
		} // run()

		private File mFiles[];
		private Random mGenerator;
		private File mThreadBase;
        private final FileSystemTester owner;

	} // class FileWriter

} // class FileSystemTester
