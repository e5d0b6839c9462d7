import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless in the test JVM, then holds the game's own thread
 * and steps its frames here, each 71 ms of game time as MainCanvas.run paces them.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, HASH = 35;
	static Graphics g;

	static void start() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
		while (RaceGame.screenId != 80)
			Thread.sleep(5);
		MainCanvas.paused = true;
		// Let startApp finish and the thread end the frame it is in.
		Thread.sleep(300);
		MainCanvas.paused = true;
		g = Image.createImage(176, 208).getGraphics();
		MainCanvas.frameDelay = 71;
	}

	static void startAtMainMenu() throws Exception
	{
		start();
		reach(0);
	}

	/** MenuItem.values as the settings record in the record store holds them. */
	static int[] saved()
	{
		int[] v = new int[90];
		assertTrue(RaceGame.loadIntRecord("fastest1_120", v));
		return v;
	}

	/** Back to the main menu, with no dialog open. */
	static void home()
	{
		RaceGame.confirmingItem = null;
		RaceGame.gotoScreen(0);
		reach(0);
	}

	/** One pass of MainCanvas.run's loop. */
	static void frame()
	{
		RaceGame.processPendingAction();
		RaceGame.updateRaceControls();
		MainMidlet.canvas.paint(g);
		MainCanvas.frameDelay = 71;
		MainCanvas.frameToggle = !MainCanvas.frameToggle;
		MainCanvas.frameCount++;
	}

	static void frames(int n)
	{
		while (n-- > 0)
			frame();
	}

	static void settle()
	{
		for (int i = 0; i < 100 && RaceGame.isAnimating(); i++)
			frame();
	}

	/** Steps until the screen shows with its transition over; fails if it never does. */
	static void reach(int screen)
	{
		for (int i = 0; i < 3000 && (RaceGame.screenId != screen || RaceGame.isAnimating()); i++)
			frame();
		assertEquals(screen, RaceGame.screenId);
	}

	/** A key held for one frame, then released; the screen settles before and after. */
	static void press(int... keys)
	{
		for (int key : keys) {
			settle();
			MainMidlet.canvas.keyPressed(key);
			frame();
			MainMidlet.canvas.keyReleased(key);
			frame();
			settle();
		}
	}

	/** From the main menu: START GAME, SINGLE RACE, the team's OK, to the track screen. */
	static void toTrackScreen()
	{
		press(FIRE);
		reach(1);
		press(FIRE);
		reach(15);
		press(SOFT_LEFT);
		reach(8);
		frames(3);
	}

	/** From the track screen: START, then RACE (or PRE-RACE), to the end of the start lights. */
	static void toRace(boolean preRace)
	{
		press(SOFT_LEFT);
		reach(9);
		if (!preRace)
			press(DOWN);
		press(FIRE);
		reach(70);
		frames(61);
	}

	/** The car in front that is not the player's. */
	static Car opponent()
	{
		return RaceView.cars[0] == RaceView.playerCar ? RaceView.cars[1] : RaceView.cars[0];
	}

	/** Puts a car just before the line of its last lap, ahead of the field, so it finishes next. */
	static void nearFinish(Car car)
	{
		car.lapsDone = RaceView.lapCount - 1;
		car.firstLap = false;
		car.totalSegments = 1000;
		car.segment = 5;
		car.segmentFraction = 255;
	}
}
