/*
 * Trains PIT on the sample data and checks its outputs: the metrics in results.txt, the length and
 * content of recommendation lists, the metric formulas on hand-made lists, and that the sampler's
 * count tables agree with its assignments. trained() calls initialize before three gibbs sweeps.
 * The metric tests read results.txt after main or evaluate has run, since both write it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Runs on the shipped PIT.txt and Doubanevent/ sample, from the repo root.
 */
class PITTest {

	static PIT trained() throws Exception {
		PIT pit = new PIT(new Input());
		pit.initialize();
		pit.gibbs(3);
		return pit;
	}

	// The number on the line of results.txt that starts with name=.
	static double result(String name) throws Exception {
		for (String line:Files.readAllLines(Paths.get("results.txt"))) {
			if (line.startsWith(name + "=")) {
				// The prefix includes "=", so a name that starts another name does not match, and
				// only the first matching line counts. Example: "nDCG=0.4" gives 0.4.
				return Double.parseDouble(line.substring(name.length() + 1));
			}
		}
		throw new AssertionError("no " + name + " line in results.txt");
	}

	static int testEvents(PIT pit) {
		// The total number of test events over all groups, which is the denominator of recall.
		return pit.testset.values().stream().mapToInt(List::size).sum();
	}

	@Test
	void mainTrainsAndWritesResults() throws Exception {
		PIT.main(new String[0]);
		// This fresh PIT is used only to read the test set and topn after main has finished.
		PIT pit = new PIT(new Input());
		double precision = result("precisions");
		double recall = result("recall");
		double ndcg = result("nDCG");
		for (double v:new double[] {precision, recall, ndcg}) {
			assertTrue(v >= 0 && v <= 1, "out of [0, 1]: " + v);
		}
		// Both sides count the hits.
		assertEquals(recall * testEvents(pit), precision * pit.input.topn * pit.testset.size(), 1e-3);
	}

	@Test
	void recommendRanksUnseenOrCandidateEvents() throws Exception {
		PIT pit = trained();
		Model model = pit.getModel();
		// "inmatrix" lists must skip each group's training events in Hist, and "outmatrix" lists
		// must hold only candidates. Asking for every candidate checks the whole candidate list,
		// and any other mode gives null.
		Map<Integer, int[]> in = pit.recommend(model, 5, "inmatrix");
		assertEquals(pit.testset.keySet(), in.keySet());
		for (int gid:in.keySet()) {
			assertEquals(5, in.get(gid).length);
			for (int e:in.get(gid)) {
				assertFalse(pit.Hist.get(gid).contains(e), "training event " + e + " for group " + gid);
			}
		}
		List<Integer> cand = Dataset.readCand(pit.input.candfile);
		Map<Integer, int[]> out = pit.recommend(model, cand.size(), "outmatrix");
		for (int gid:pit.testset.keySet()) {
			for (int e:out.get(gid)) {
				assertTrue(cand.contains(e), "not a candidate: " + e);
			}
		}
		assertNull(pit.recommend(model, 5, "both"));
	}

	@Test
	void evaluateScoresHandMadeLists() throws Exception {
		PIT pit = new PIT(new Input());
		Map<Integer, int[]> lists = new HashMap<Integer, int[]>();
		for (int gid:pit.testset.keySet()) {
			// Each list holds only the group's first test event.
			lists.put(gid, new int[] {pit.testset.get(gid).get(0)});
		}
		// One hit in each one-slot list: precision is 1 whatever topn says.
		assertEquals((double) pit.testset.size() / testEvents(pit), pit.evaluate(lists, "Recall"), 1e-9);
		assertEquals(1.0, result("precisions"), 1e-6);
		// -1 is no event, so a miss, then the hit; every sample group has two test events.
		for (int gid:pit.testset.keySet()) {
			lists.put(gid, new int[] {-1, pit.testset.get(gid).get(0)});
		}
		// A hit in the second slot scores 1/log2(3) ≈ 0.631. The ideal two-slot list scores 1 +
		// 0.631, so nDCG ≈ 0.387.
		double second = Math.log(2) / Math.log(3);
		assertEquals(second / (1 + second), pit.evaluate(lists, "nDCG"), 1e-9);
		assertEquals(second / (1 + second), result("nDCG"), 1e-9);
	}

	@Test
	void countsMatchAssignmentsAndModelRowsSumToOne() throws Exception {
		PIT pit = trained();
		int K = pit.input.K;
		// The count tables are rebuilt from each training sample's chosen member R and topic Z,
		// then compared cell by cell with the sampler's own tables.
		int[][] cut = new int[pit.U][K];
		int[][] ctw = new int[K][pit.I];
		for (int g=0; g<pit.G; g++) {
			int gid = pit.trainset[g][0];
			int r = pit.R[g];
			// The member chosen for each sample must belong to that sample's group.
			assertTrue(IntStream.of(pit.groups[gid]).anyMatch(u -> u == r), r + " not in group " + gid);
			cut[r][pit.Z[g]]++;
			ctw[pit.Z[g]][pit.trainset[g][1]]++;
		}
		assertArrayEquals(cut, pit.cut);
		assertArrayEquals(ctw, pit.ctw);
		for (int u=0; u<pit.U; u++) {
			assertEquals(pit.cu[u], IntStream.of(cut[u]).sum());
		}
		for (int k=0; k<K; k++) {
			assertEquals(pit.ct[k], IntStream.of(ctw[k]).sum());
		}
		Model model = pit.getModel();
		// Every row of theta and of phi must be a probability distribution.
		for (double[][] est:new double[][][] {model.theta, model.phi}) {
			for (double[] row:est) {
				assertEquals(1, DoubleStream.of(row).sum(), 1e-9);
			}
		}
	}
}
