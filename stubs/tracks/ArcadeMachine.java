/*
 * Stand-in for the game framework's tracks.ArcadeMachine, which no registry serves here.
 * It plays no real game and opens no window: playOneGame derives the result from the seed
 * and writes a replay to the action file, a first line with the seed and the result,
 * then one action a line, one per tick.
 */
package tracks;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

public class ArcadeMachine {

	private static final String[] ACTIONS = {"ACTION_NIL", "ACTION_UP", "ACTION_DOWN", "ACTION_LEFT", "ACTION_RIGHT", "ACTION_USE"};

	/** Returns {won (1.0 or 0.0), score, tick}. The game and level files need not exist. */
	public static double[] playOneGame(String gameFile, String levelFile, String actionFile, int randomSeed) {
		Random random = new Random(randomSeed);
		int tick = 1 + random.nextInt(1000);
		double[] result = {random.nextBoolean() ? 1.0 : 0.0, random.nextInt(50), tick};
		try (PrintWriter out = new PrintWriter(actionFile)) {
			out.println(randomSeed + " " + result[0] + " " + result[1] + " " + tick);
			for (int i = 0; i < tick; i++) {
				out.println(ACTIONS[random.nextInt(ACTIONS.length)]);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
