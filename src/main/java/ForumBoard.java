/**
 * One row of a forum list: ids and the text shown.
 */
public class ForumBoard
{
	public int boardId;
	public int threadId;
	public String text;
	private final GameScreen owner;

	public ForumBoard(GameScreen owner)
	{
		this.owner = owner;
	}
}
