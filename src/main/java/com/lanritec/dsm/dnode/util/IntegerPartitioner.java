/*
 * Splits a non-negative count into a given number of parts whose sizes differ by at most one, with
 * the larger parts first. When there are at least as many parts as the count, the first count
 * parts get 1 and the rest get 0.
 */
package com.lanritec.dsm.dnode.util;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class IntegerPartitioner {

	private final int number;

	public IntegerPartitioner(int number) {
		Preconditions.checkArgument(number >= 0, "Number of requested partitions should be non negative");
		this.number = number;
	}

	public int[] getEvenlyDistributedPartitions(int parts) {
		Preconditions.checkArgument(parts > 0, "Number of requested partitions should be positive");

		final int[] partitions = new int[parts];
		if (parts >= number) {
			Arrays.fill(partitions, 0, number, 1);
		} else {
			// we know at least one part is >0 as parts < number
			calculateRemainingPartitions(partitions, number, parts, 0);
		}
		return partitions;
	}

	private static void calculateRemainingPartitions(int[] partitions, int numberToPartition, int parts, int currentPart) {
		if (parts - currentPart > 0) {
			// Each part takes the ceiling of what remains over the parts still left. For 10 into 3
			// parts: ceil(10/3)=4, then ceil(6/2)=3, then ceil(3/1)=3, giving [4,3,3].
			int partitionsForThread = ceilDiv(numberToPartition, parts - currentPart);
			partitions[currentPart] = partitionsForThread;
			calculateRemainingPartitions(partitions, numberToPartition - partitionsForThread, parts, currentPart + 1);
		}
	}

	private static int ceilDiv(int dividend, int divisor) {
		// Negating floorDiv of the negated dividend gives the ceiling for a positive divisor, e.g.
		// -floorDiv(-7,2) = -(-4) = 4.
		return -Math.floorDiv(-dividend, divisor);
	}
}
