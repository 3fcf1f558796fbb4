/*
 * Stand-in for the "more games" promotion service's data loader: it loads no promotion content.
 */
public class Promotion {
	static void load(String resource, boolean keep) {
	}
}
