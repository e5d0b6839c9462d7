import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 5 and 10: the start sequence, the menus and their dialogs, help and about, and the
 * thanks screen, whose quit ends the game's thread and so comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	static List<Integer> screens = new ArrayList<Integer>();

	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
		for (int i = 0; i < 400 && RaceGame.screenId != 0; i++) {
			Game.frame();
			if (screens.isEmpty() || screens.get(screens.size() - 1) != RaceGame.screenId)
				screens.add(RaceGame.screenId);
		}
		Game.reach(0);
	}

	@Before
	public void toMainMenu()
	{
		Game.home();
	}

	@Test
	public void startShowsSplashesTitleThenMainMenu()
	{
		assertEquals("[80, 90, 91, 81, 0]", screens.toString());
		assertNotNull(RaceGame.loadingSprite);
		assertEquals(5, RaceGame.currentItems.length);
	}

	@Test
	public void focusMovesAndWrapsAndFireFollowsTheTarget()
	{
		Game.press(Game.DOWN);
		assertEquals(1, RaceGame.focusIndex);
		Game.press(Game.UP, Game.UP);
		assertEquals(4, RaceGame.focusIndex);
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(1);
		// race menu: BACK is its last item
		Game.press(Game.UP, Game.FIRE);
		Game.reach(0);
	}

	@Test
	public void everyItemLeadsWhereItSays()
	{
		int[][] targets = { { 1, 3, 64, 65, 92 }, { 15, 4, 6, 0 }, {}, { -1, -1, -1, -1, 52, -1, 50, 54 }, { 14, 14, 1 }, {},
			{ 11, 12, 7, 0 }, { 6 }, { 9, 9, 9, 9, 15 }, { 71, 72, 8 }, { 76, 3, -1, -1, -1 }, { -1, -1, 74, 71, 73, 6 },
			{ 13, 6 }, { 12, 6 }, { 6, 6, 4 }, { 8, 8, 1 } };
		for (int s = 0; s < targets.length; s++) {
			assertEquals("screen " + s, targets[s].length, RaceGame.screenItems[s].length);
			for (int i = 0; i < targets[s].length; i++)
				assertEquals("screen " + s + " item " + i, targets[s][i], RaceGame.screenItems[s][i].target);
		}
		// the soft keys: the left one second to last, the right one last
		assertTrue(RaceGame.screenItems[15][1].isSelectable());
		assertEquals(8, RaceGame.screenItems[15][2].align);
	}

	@Test
	public void dialogsAskByTheSeasonAndAnswer()
	{
		Game.press(Game.FIRE);
		Game.reach(1);
		// NEW CHAMPIONSHIP asks while a season runs; NO closes the dialog
		MenuItem.values[9] = 5;
		Game.press(Game.DOWN, Game.FIRE);
		assertNotNull(RaceGame.confirmingItem);
		Game.press(Game.SOFT_RIGHT);
		assertNull(RaceGame.confirmingItem);
		assertEquals(1, RaceGame.screenId);
		// LOAD CHAMPIONSHIP asks once the season is over; YES starts a new one
		MenuItem.values[9] = 100;
		Game.press(Game.DOWN, Game.FIRE);
		assertNotNull(RaceGame.confirmingItem);
		Game.press(Game.FIRE);
		Game.reach(4);
		assertEquals(1, MenuItem.values[9]);
		Game.press(Game.SOFT_RIGHT);
		Game.reach(1);
		Game.press(Game.UP, Game.FIRE);
		Game.reach(0);
	}

	@Test
	public void confirmationRules()
	{
		MenuItem.values[9] = 0;
		assertFalse(RaceGame.needsConfirmation(2));
		assertFalse(RaceGame.needsConfirmation(4));
		assertTrue(RaceGame.needsConfirmation(0));
		MenuItem.values[9] = 3;
		assertTrue(RaceGame.needsConfirmation(3));
		assertFalse(RaceGame.needsConfirmation(5));
		MenuItem.values[9] = 100;
		assertFalse(RaceGame.needsConfirmation(2));
		assertTrue(RaceGame.needsConfirmation(4));
		MenuItem.values[9] = 0;
	}

	@Test
	public void helpScrollsAndLeavesWithFire()
	{
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(64);
		assertTrue(RaceGame.menuFont.maxScroll > 0);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(3, RaceGame.helpScrollPos);
		Game.press(Game.UP);
		assertEquals(2, RaceGame.helpScrollPos);
		Game.press(Game.FIRE);
		Game.reach(0);
		// a word wider than the line is cut with no letter lost: five letters, two to a line; a
		// number measured before does not stand in for the text wrapped
		TextLayout font = RaceGame.menuFont;
		font.setText("11111");
		font.measureText();
		font.configure(0, 0, 2 * font.charWidths[0], 0, 0);
		font.wrapText("AAAAA", true);
		assertEquals(3 * font.lineHeight, font.maxScroll);
		// about leaves with the right soft key
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(65);
		Game.press(Game.DOWN);
		assertEquals(1, RaceGame.aboutScrollPos);
		Game.press(Game.SOFT_RIGHT);
		Game.reach(0);
	}

	@Test
	public void thanksScreenQuitsWithEitherSoftKey()
	{
		Game.press(Game.UP, Game.FIRE);
		Game.reach(92);
		Game.press(Game.SOFT_RIGHT);
		assertFalse(MainCanvas.running);
		MainCanvas.running = true;
		// the left soft key asks the phone to open the web page first
		Game.press(Game.SOFT_LEFT);
		assertFalse(MainCanvas.running);
	}
}
