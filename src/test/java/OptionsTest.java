import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4: options saved or dropped, default keys, redefined keys; the key rules. */
public class OptionsTest extends AtMainMenu
{
	@Test
	public void optionsAreSavedWithOkAndDroppedWithBack()
	{
		// no settings were saved: sound starts on, the rest at 0
		assertEquals(1, MenuItem.values[0]);
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(3);
		Game.press(Game.LEFT);
		assertEquals(0, MenuItem.values[0]);
		Game.press(Game.DOWN, Game.DOWN, Game.RIGHT);
		assertEquals(1, MenuItem.values[53]);
		Game.press(Game.SOFT_LEFT);
		Game.reach(0);
		assertEquals(0, Game.saved()[0]);
		assertEquals(1, Game.saved()[53]);
		// BACK is the last item: reached with up, chosen with fire
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(3);
		Game.press(Game.RIGHT, Game.UP, Game.FIRE);
		Game.reach(0);
		assertEquals(1, MenuItem.values[0]);
		assertEquals(0, Game.saved()[0]);
		MenuItem.values[0] = 0;
	}

	@Test
	public void keysAreRedefinedAndATakenKeyIsAskedAgain()
	{
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(3);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(52);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(1, RaceGame.selectedItem);
		Game.press(Game.LEFT, Game.RIGHT, '9', Game.DOWN);
		Game.reach(3);
		int[] keys = { 0x10, 1, 2, 0x40000, 8 };
		for (int i = 0; i < 5; i++) {
			assertEquals(keys[i], MenuItem.values[11 + i]);
			assertEquals(keys[i], Game.saved()[11 + i]);
		}
		// DEFAULT CONTROLS asks, and YES restores and saves the default keys
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue(RaceGame.confirmingItem != null);
		Game.press(Game.FIRE);
		assertEquals(20, Game.saved()[11]);
		assertEquals(8, Game.saved()[15]);
		// on DEFINE KEYS and DEFAULT CONTROLS the left soft key fires them; the right one is OK
		Game.press(Game.SOFT_RIGHT);
		Game.reach(0);
	}

	@Test
	public void settingsRecordKeeps24BitsPerValue()
	{
		int[] v = { 0xffffff, 0x1234567, -1, 0x40000 };
		RaceGame.saveIntRecord("test", v);
		int[] back = new int[6];
		back[5] = 9;
		assertTrue(RaceGame.loadIntRecord("test", back));
		assertArrayEquals(new int[] { 0xffffff, 0x234567, 0xffffff, 0x40000, 0, 0 }, back);
		assertFalse(RaceGame.loadIntRecord("none", back));
	}

	@Test
	public void keysMapToFlagsAndControls()
	{
		MainCanvas c = MainMidlet.canvas;
		assertEquals(0x200000, c.mapKeyToFlag(-6));
		assertEquals(0x400000, c.mapKeyToFlag(-7));
		assertEquals(4, c.mapKeyToFlag(-1));
		assertEquals(0x10, c.mapKeyToFlag(-5));
		assertEquals(0x100000, c.mapKeyToFlag(35));
		assertEquals(0x40000, c.mapKeyToFlag(57) & 0x40000);
		assertEquals(0, c.mapKeyToFlag(0));

		assertEquals(4, RaceGame.pickKeyBit(0x14));
		assertEquals(0x40000, RaceGame.pickKeyBit(0x240000));
		assertEquals(0, RaceGame.pickKeyBit(0x200000));

		RaceGame.setDefaultSettings();
		MenuItem.values[1] = 1;
		RaceView.startCountdown = 0;
		assertEquals(1 | 4, RaceGame.translateKeys(1 | 4));
		assertEquals(8 | 0x10, RaceGame.translateKeys(8 | 0x40000));
		// auto-accelerate on (0) adds the accelerate control
		MenuItem.values[1] = 0;
		assertEquals(2 | 4, RaceGame.translateKeys(2));
		// nothing reaches the race during the start lights
		RaceView.startCountdown = 100;
		assertEquals(0, RaceGame.translateKeys(2));
		RaceView.startCountdown = 0;
	}
}
