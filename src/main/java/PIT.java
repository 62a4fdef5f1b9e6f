/*
 * Fits a topic model to group-item rows by Gibbs sampling and ranks items for groups with it.
 * Every training row is assigned one member of its group and one topic, and four count arrays
 * record those assignments. The calls run in main's order: the constructor loads data, initialize
 * assigns at random, gibbs resamples, getModel turns counts into theta and phi, recommend ranks
 * items per test group and evaluate writes metrics to results.txt.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PIT {
	int iterNum;
	double alpha;
	/**
	 * cut[u][k] counts rows assigned to user u and topic k, with cu[u] its row sum; ctw[k][i]
	 * counts rows of item i under topic k, with ct[k] its row sum.
	 */
	int[][] cut;
	int[][] ctw;
	int[] cu;
	int[] ct;
	/**
	 * Z and R hold the current topic and member of each training row, by row index.
	 */
	int[] Z;
	int[] R;
	/**
	 * Per-user weight in sampling and scoring; no method here changes it after construction.
	 */
	double[] gamma;
	int[][] groups;
	int[][] trainset;
	Map<Integer,List<Integer>> eulist;
	Map<Integer,List<Integer>> Hist;
	int U;
	int I;
	int G;
	Map<Integer, List<Integer>> testset;
	Input input;

	PIT(Input input) {
		this.input = input;
		this.groups = Dataset.readGroups(input.groupfile);
		this.trainset = Dataset.readSamples(input.trainfile);		
		Dataset.readGeo(input.geofile);
		// Items each group already has in the training file; recommend skips them in inmatrix
		// mode.
		this.Hist=Dataset.readTest(input.trainfile);
		this.U = Dataset.U;
		this.I = Dataset.E;
		this.G = trainset.length;
		this.Z = new int[G];
		this.R = new int[G];
		this.cut = new int[U][input.K];
		this.ctw = new int[input.K][I];
		this.cu = new int[U];
		this.ct = new int[input.K];
		this.gamma = Util.createOneDoubleArray(U);
		// With K = 50 this gives alpha 1.0.
		this.alpha = 50.0/input.K;
		this.iterNum = 50;
		testset = Dataset.readTest(input.testfile);
	}
	
	
	/**
	 * The counts start at zero only once, so this must run once, before gibbs.
	 */
	public void initialize() {
		System.out.println("initializing model...");
		Random rand = new Random();
		for (int g=0; g<trainset.length; g++) {
			int e = trainset[g][1];
			int gid = trainset[g][0];
			int z = rand.nextInt(input.K);
			int r = Util.pickOneRandom(groups[gid]);
			R[g] = r;
			Z[g] = z;
			cut[r][z]++;
			cu[r]++;
			ctw[z][e]++;
			ct[z]++;
		}
	}
	
	
	public void gibbs(int iterNum) {
		this.iterNum = iterNum;
		for (int iter=0; iter<iterNum; iter++) {
			for (int g=0; g<trainset.length; g++) {
				int e = trainset[g][1];
				int z = Z[g];				
				int r = R[g];
				// The row's own assignment is removed first so the draw is conditioned only on the
				// other rows.
				cut[r][z]--;
				cu[r]--;
				ctw[z][e]--;
				ct[z]--;
				int[] rz = sample(g);
				r = rz[0];				
				z = rz[1];
				Z[g] = z;
				R[g] = r;
				cut[r][z]++;
				cu[r]++;
				ctw[z][e]++;
				ct[z]++;
			}			
			System.out.println("iteration "+iter);
		}
	}
	
	
	// Draws a (group member, topic) pair for sample g; returns {user id, topic}.
	public int[] sample(int g) {
		int gid = trainset[g][0];
		int[] m = groups[gid];
		double[][] p = new double[m.length][input.K];
			for (int i=0; i<m.length; i++) {
				int u = m[i];
				double sumr = 0;
				for (int j=0; j<m.length; j++) {
					sumr += gamma[m[j]];
				}
				
				// Member share of gamma times smoothed topic proportion times the topic's smoothed
				// share of this item; with four members of equal gamma the first factor is 0.25.
				for (int k=0; k<input.K; k++) {
					p[i][k] = ((gamma[u] / sumr) * (cut[u][k] + alpha) / 
							(cu[u] + input.K * alpha) * (ctw[k][trainset[g][1]] + input.beta) / (ct[k] + I * input.beta));
				}
			}
		int[] rz = Util.unravel_index(Util.draw(Util.newnorm(Util.ravel(p))), m.length, input.K);		
		// The draw yields a position in the member list, so it is mapped back to that member's
		// user id.
		rz[0] = m[rz[0]];
		return rz;
	}
	
	
	public Model getModel() {
		Model model = new Model();
		model.phi = Util.estParameter(ctw, ct, input.beta);
		model.theta = Util.estParameter(cut, cu, alpha);
		return model;
	}	
	
	
	public Map<Integer, int[]> recommend(Model model, int topn, String inout) {
		double[][] score = new double[groups.length][I];
		Map<Integer, int[]> list = new HashMap<Integer, int[]>();
		// Groups missing from Hist get no scores here, so all their items stay at zero.
		if ("inmatrix".equals(inout)) {
			for (int gid:testset.keySet()) {
				for (int i=0; i<I; i++) {
					if (Hist.get(gid) != null && !Hist.get(gid).contains(i)) {
						double gscore = 0;
						for (int u:groups[gid]) {
							double uscore = 0;
							for (int k=0; k<input.K; k++) {
								uscore += model.theta[u][k] * model.phi[k][i];
							}
							// A group score is the gamma-weighted sum over members of theta times
							// phi.
							gscore += gamma[u]*uscore;
						}					
						score[gid][i] = gscore;
					}
				}
			}
		}else if ("outmatrix".equals(inout)) {
			// Only candidate items are scored; the rest keep zero.
			List<Integer> candlist=Dataset.readCand(input.candfile);
			for (int gid:testset.keySet()) {				
				for (int i:candlist) {
					double gscore = 0;
					for (int u:groups[gid]) {
						double uscore = 0;
						for (int k=0; k<input.K; k++) {
							uscore += model.theta[u][k] * model.phi[k][i];
						}
						gscore += gamma[u]*uscore;
					}					
					score[gid][i] = gscore;	
				}	
			}
		}else{
			return null;
		}

		for (int gid:testset.keySet()){
			int[] index = Util.argSort(score[gid], topn);
			list.put(gid, index);
		}
		return list;
	}
	
	
	public double evaluate(Map<Integer, int[]> lists, String metric) {
		double hit, recall, precision, ndcg;
		if ("Recall".equals(metric)) {
			hit = 0;
			recall = 0;
			precision = 0;
			for(int gid:testset.keySet()){
				// Each test group adds the slots recommended to it, the length of its list.
				precision += lists.get(gid).length;
				recall += testset.get(gid).size();
				for(int e:lists.get(gid)){
					if(testset.get(gid).contains(e))
						hit ++;
				}
			}
			// Two groups with lists of 5, test sets of 4 and 2 and 3 hits give precision 0.3 and
			// recall 0.5.
			precision = hit/precision;
			recall = hit/recall;
			String Precision = String.format("precisions=%f", precision);
			String Recall = String.format("recall=%f", recall);
			File f = null;
			FileWriter fw = null;
			try {
				f = new File("results.txt");
				// This writer truncates results.txt while the nDCG branch appends, so Recall must
				// be evaluated first.
				fw = new FileWriter(f);
			} catch (IOException e) {		
				e.printStackTrace();
			}
			PrintWriter pw = new PrintWriter(fw);
			pw.println(Precision);
			pw.println(Recall);
			pw.flush();
			try {    	  
			    fw.flush();    	  
			    pw.close();    
			    fw.close();  
			} catch (IOException e) {  
				e.printStackTrace();  
			} 
			return recall;
		}else{
			ndcg = 0;
			int count = 0;
			for(int gid:testset.keySet()){
				double ndcg1 = Util.ndcg(lists.get(gid), testset.get(gid));
				// Zero-nDCG groups are left out of the average; if all are zero, count is 0 and
				// the result is NaN.
				if(ndcg1 > 0){
					ndcg += ndcg1;
					count ++;
				}
			}
			String NDCG = "nDCG="+ndcg/count;
			File f = null;
			FileWriter fw = null;
			try {
				f = new File("results.txt");
				fw = new FileWriter(f,true);
			} catch (IOException e) {		
				e.printStackTrace();
			}
			PrintWriter pw = new PrintWriter(fw);	
			pw.println(NDCG);	
			pw.flush();
			try {
			    fw.flush();
			    pw.close();
			    fw.close();
			} catch (IOException e) {  
				e.printStackTrace();
			} 
			return ndcg/count;
		}
	}

	
	public static void main(String[] args) throws FileNotFoundException {
		String matrix = "inmatrix";
		Input input = new Input();
		PIT pit = new PIT(input);		
		pit.initialize();
		// Twenty sweeps, replacing the constructor's default of 50.
		pit.gibbs(20);
		Model model = pit.getModel();		
		Map<Integer, int[]> list = pit.recommend(model, input.topn, matrix);		
		pit.evaluate(list, "Recall");
		pit.evaluate(list, "ndcg");
	}
}
