/*
 * Static helpers for sampling and scoring: filling, flattening, normalising and drawing from
 * discrete distributions, smoothed estimates from count tables, top-n ranking and binary nDCG.
 * draw and pickOneRandom share the one unseeded Random, so results differ from run to run.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Array, sampling and ranking helpers for PIT, sharing one random generator.
 */
public class Util {
	static Random rand = new Random();

	public static double[] createOneDoubleArray(int n) {
		double[] a = new double[n];
		Arrays.fill(a, 1.0);
		return a;
	}

	public static int pickOneRandom(int[] a) {
		return a[rand.nextInt(a.length)];
	}

	// Row-major flattening; unravel_index turns an index of it back into {row, column}.
	public static double[] ravel(double[][] p) {
		// Every row must have the length of row 0 for the offsets to line up.
		double[] r = new double[p.length * p[0].length];
		for (int i=0; i<p.length; i++) {
			System.arraycopy(p[i], 0, r, i * p[i].length, p[i].length);
		}
		return r;
	}

	public static int[] unravel_index(int index, int rows, int cols) {
		// Example: with cols = 3, index 7 gives {2, 1}.
		return new int[] {index / cols, index % cols};
	}

	public static double[] newnorm(double[] p) {
		double sum = 0;
		for (double v:p) {
			sum += v;
		}
		double[] q = new double[p.length];
		for (int i=0; i<p.length; i++) {
			// If p sums to zero, every entry becomes NaN.
			q[i] = p[i] / sum;
		}
		return q;
	}

	// Draws index i with probability p[i]; p sums to 1.
	public static int draw(double[] p) {
		double x = rand.nextDouble();
		for (int i=0; i<p.length; i++) {
			x -= p[i];
			// Example: with p = {0.2, 0.8} and x = 0.5, x falls to 0.3 and then to -0.5, so index
			// 1 is returned.
			if (x < 0) {
				return i;
			}
		}
		// Reached only when rounding leaves x at or above the total of p, and the last index then
		// takes it.
		return p.length - 1;
	}

	// (counts[i][j] + prior) / (totals[i] + J * prior), so each row sums to 1.
	public static double[][] estParameter(int[][] counts, int[] totals, double prior) {
		double[][] est = new double[counts.length][];
		for (int i=0; i<counts.length; i++) {
			int J = counts[i].length;
			est[i] = new double[J];
			for (int j=0; j<J; j++) {
				// Example: counts {2, 0}, total 2 and prior 0.5 give 2.5/3 ≈ 0.833 and 0.5/3 ≈
				// 0.167. Rows sum to 1 only when totals[i] equals the sum of counts[i].
				est[i][j] = (counts[i][j] + prior) / (totals[i] + J * prior);
			}
		}
		return est;
	}

	// The indices of the n highest scores, highest first.
	public static int[] argSort(double[] score, int n) {
		Integer[] idx = new Integer[score.length];
		for (int i=0; i<idx.length; i++) {
			idx[i] = i;
		}
		// Object sorting is stable, so equal scores keep ascending index order. An n larger than
		// score.length throws.
		Arrays.sort(idx, (a, b) -> Double.compare(score[b], score[a]));
		int[] top = new int[n];
		for (int i=0; i<n; i++) {
			top[i] = idx[i];
		}
		return top;
	}

	// Binary relevance: DCG of the list over the DCG of an ideal list of the same length.
	public static double ndcg(int[] list, List<Integer> truth) {
		double dcg = 0;
		double idcg = 0;
		for (int i=0; i<list.length; i++) {
			if (truth.contains(list[i])) {
				// Slot i (counted from 0) weighs 1/log2(i+2): 1 for the first slot, about 0.631
				// for the second.
				dcg += 1 / log2(i + 2);
			}
			if (i < truth.size()) {
				// The ideal list puts min(list length, truth size) hits in the first slots. An
				// empty list or empty truth gives 0/0, which is NaN.
				idcg += 1 / log2(i + 2);
			}
		}
		return dcg / idcg;
	}

	static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
