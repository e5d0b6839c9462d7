import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that start the game once, then begin each test at the main menu. */
public abstract class AtMainMenu
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.startAtMainMenu();
	}

	@Before
	public void toMainMenu()
	{
		Game.home();
	}
}
