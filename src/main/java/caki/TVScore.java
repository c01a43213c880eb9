/*
 * Immutable holder of one score row: the constructor sets all four fields once, and the getters
 * only read them back.
 */
package caki;

/** One row of the high-score table. */
public class TVScore {

	private final String nickname;
	private final int tick;
	private final double score;
	private final int userId;

	public TVScore(String nickname, int tick, double score, int userId) {
		this.nickname = nickname;
		this.tick = tick;
		this.score = score;
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public int getTick() {
		return tick;
	}

	public double getScore() {
		return score;
	}

	public int getUserId() {
		return userId;
	}
}
