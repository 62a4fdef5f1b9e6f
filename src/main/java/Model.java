/**
 * Holds phi, estimated from topic-item counts, and theta, from user-topic counts.
 */
public class Model {
	public double[][] phi;
	public double[][] theta;
}
