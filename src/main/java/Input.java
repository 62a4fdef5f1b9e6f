/*
 * Loads run settings from key=value lines in PIT.txt in the working directory, overriding the
 * defaults for K, topn, gsize and beta, then builds the dataset paths. Other keys are skipped, and
 * the text before the first "=" must match exactly, so spaces around a key stop it matching.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Input {
	public int K = 50;
	public double beta = 0.1;
	public int gsize = 5;
	public int topn = 5;
	public String trainfile;
	public String testfile;
	public String geofile;
	public String corpusfile;
	public String groupfile;
	public String candfile;
	public String resultfile;
	public String theta;
	public String phi;
	
	public Input() throws FileNotFoundException{
		String lineStr = null;
		BufferedReader reader = null;
		try {
			// A missing PIT.txt raises FileNotFoundException, which the IOException handler below
			// catches, so the defaults stay in force.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("PIT.txt")));
			while ((lineStr = reader.readLine()) != null) {
				String[] ss = lineStr.split("=");
				switch (ss[0]) {
				case "K":
					K = Integer.parseInt(ss[1]);
					break;
				case "topn":
					topn = Integer.parseInt(ss[1]);
					break;
				case "gsize":
					gsize = Integer.parseInt(ss[1]);
					break;
				case "beta":
					beta = Double.parseDouble(ss[1]);
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Paths are built after reading so they use the configured gsize; gsize 5 gives
		// Doubanevent/5_gtrainset.csv.
		trainfile = String.format("Doubanevent/%d_gtrainset.csv", gsize);
		testfile = String.format("Doubanevent/%d_gtestset.csv", gsize);
		geofile = String.format("Doubanevent/%d_geo.csv", gsize);
		corpusfile = String.format("Doubanevent/%d_corpus.dat", gsize);
		groupfile = String.format("Doubanevent/%d_groups.csv", gsize);
		candfile = String.format("Doubanevent/%d_cand.csv", gsize);
		resultfile = "result.csv";
	}
}
