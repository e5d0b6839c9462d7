import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8 and 10: the pause menu and its dialogs, the host's pause. EXIT ends the game's thread,
 * so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseQuitTest extends AtMainMenu
{
	static void pause()
	{
		Game.press(Game.SOFT_LEFT);
		Game.reach(10);
	}

	@Test
	public void pauseMenuContinuesOpensOptionsLeavesAndExits() throws Exception
	{
		Game.toTrackScreen();
		Game.toRace(false);
		pause();
		// the pause menu's music is asked to loop until it is stopped
		Field loops = MusicPlayer.players[0].getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals(-1, loops.getInt(MusicPlayer.players[0]));
		Game.press(Game.FIRE);
		Game.reach(70);
		pause();
		// options return to the pause menu
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(3);
		Game.press(Game.SOFT_LEFT);
		Game.reach(10);
		// LEAVE asks; NO stays, YES ends the single race on its track screen
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue(RaceGame.confirmingItem != null);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(10, RaceGame.screenId);
		Game.press(Game.FIRE, Game.FIRE);
		Game.reach(8);
		// MAIN MENU asks, YES goes there
		Game.toRace(false);
		pause();
		Game.press(Game.UP, Game.UP, Game.FIRE, Game.FIRE);
		Game.reach(0);
		// EXIT asks, YES stops the game
		Game.toTrackScreen();
		Game.toRace(false);
		pause();
		Game.press(Game.UP, Game.FIRE, Game.FIRE);
		assertFalse(MainCanvas.running);
	}

	@Test
	public void hostPauseStopsTheRaceOnThePauseMenu()
	{
		Game.toTrackScreen();
		Game.toRace(false);
		MainMidlet.canvas.hideNotify();
		Game.reach(10);
		assertEquals(1, MainCanvas.pausedState);
		MainMidlet.canvas.showNotify();
		Game.press(Game.FIRE);
		Game.reach(70);
	}
}
