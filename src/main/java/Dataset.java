/*
 * Loads comma-split text files into arrays and maps: readLines does the reading, and the other
 * methods parse its rows into ints. readGroups and readGeo also set the static counts U and E to
 * one more than the largest id they see, so code that needs those counts must call them first, and
 * a later call overwrites them. A read error is printed, not thrown, and the lines read up to that
 * point are returned, so a missing file gives empty results.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the comma-separated files of a data set: no header line, integer ids counted from 0.
 * U and E are the numbers of users and of events, set by readGroups and readGeo.
 */
public class Dataset {
	public static int U;
	public static int E;

	// The file's lines split on commas. A missing file is caught as an IOException, as in Input.
	static List<String[]> readLines(String file) {
		List<String[]> lines = new ArrayList<String[]>();
		String lineStr = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			while ((lineStr = reader.readLine()) != null) {
				lines.add(lineStr.split(","));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	// Line i is group i: the user ids of its members.
	public static int[][] readGroups(String file) {
		List<String[]> lines = readLines(file);
		int[][] groups = new int[lines.size()][];
		// U restarts at 0, so an empty file leaves U = 0. For example, groups "0,3" and "2" give U
		// = 4 even though user 1 appears nowhere.
		U = 0;
		for (int g=0; g<groups.length; g++) {
			String[] ss = lines.get(g);
			groups[g] = new int[ss.length];
			for (int i=0; i<ss.length; i++) {
				groups[g][i] = Integer.parseInt(ss[i]);
				U = Math.max(U, groups[g][i] + 1);
			}
		}
		return groups;
	}

	// Lines groupId,eventId; one row {groupId, eventId} a line, in file order.
	public static int[][] readSamples(String file) {
		List<String[]> lines = readLines(file);
		// Only the first two fields of each line are parsed. A shorter line throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		int[][] samples = new int[lines.size()][2];
		for (int g=0; g<samples.length; g++) {
			samples[g][0] = Integer.parseInt(lines.get(g)[0]);
			samples[g][1] = Integer.parseInt(lines.get(g)[1]);
		}
		return samples;
	}

	// Lines eventId,latitude,longitude for every event; nothing reads the coordinates, so only E is
	// kept.
	public static void readGeo(String file) {
		// E comes from the largest id, not from the number of lines: ids 0 and 5 alone give E = 6.
		E = 0;
		for (String[] ss:readLines(file)) {
			E = Math.max(E, Integer.parseInt(ss[0]) + 1);
		}
	}

	// Lines groupId,eventId as group id -> its event ids in file order.
	public static Map<Integer,List<Integer>> readTest(String file) {
		Map<Integer,List<Integer>> test = new HashMap<Integer,List<Integer>>();
		for (int[] s:readSamples(file)) {
			// A group absent from the file gets no key, so looking it up returns null rather than
			// an empty list.
			if (!test.containsKey(s[0])) {
				test.put(s[0], new ArrayList<Integer>());
			}
			test.get(s[0]).add(s[1]);
		}
		return test;
	}

	// One candidate event id a line.
	public static List<Integer> readCand(String file) {
		List<Integer> cand = new ArrayList<Integer>();
		for (String[] ss:readLines(file)) {
			// Only the first field of each line is read, and any further fields are ignored.
			cand.add(Integer.parseInt(ss[0]));
		}
		return cand;
	}
}
