package il.co.pelmedex.scratchmatch;

/**
 * One stored scratch point of a game, a row of the actions table.
 */
public class ScratchMatchAction {
	private int game_id;
	private int action;
	private int xx;
	private int yy;

	/**
	 * The no-argument constructor leaves every field at 0, to be filled through the setters.
	 */
	public ScratchMatchAction () {
	}
	/**
	 * action is 0 to start a stroke and 1 to continue it, and xx and yy lie on the 300 by 300
	 * grid, as ScratchMatchGameMe stores them.
	 */
	public ScratchMatchAction (int game_id, int action, int xx, int yy) {
		this.setGame_id(game_id);
		this.setAction(action);
		this.setXx(xx);
		this.setYy(yy);
	}
	public int getGame_id() {
		return game_id;
	}
	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public int getXx() {
		return xx;
	}
	public void setXx(int xx) {
		this.xx = xx;
	}
	public int getYy() {
		return yy;
	}
	public void setYy(int yy) {
		this.yy = yy;
	}
}
