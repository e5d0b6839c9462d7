/*
 * Starts the game once and drives the menus into a single race, then each test starts a new race
 * on that track with newRace and steps frames through Game. Laps, finishes, fuel loss and pit
 * stops are forced by setting Car fields directly, so one frame or two is enough to see the rule
 * act. All tests share one running game and its static state (RaceView, MenuItem.values), so a
 * test that changes a setting sets it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the race itself, and the rules it rests on: laps, places, fuel and refuelling. */
public class RaceTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		// Leaves the game on the race screen 70 with its lights over; newRace relies on a race
		// having been set up once.
		Game.startAtMainMenu();
		Game.toTrackScreen();
		Game.toRace(false);
	}

	/** A new single race on the same track, as RACE on the race-type screen starts it. */
	static Car newRace()
	{
		// 72 is the target of the RACE item on the race-type screen; the one frame lets the
		// pending switch run before reach waits for screen 70 to settle.
		RaceGame.gotoScreen(72);
		Game.frame();
		Game.reach(70);
		assertTrue(RaceView.startCountdown > 0);
		// Sixty frames of 71 ms end the start lights: the first test shows 58 frames leave the
		// countdown running and two more bring it to 0.
		Game.frames(60);
		return RaceView.playerCar;
	}

	/**
	 * Nothing steps a frame after the release, so the key counts as released from the caller's
	 * next frame on.
	 */
	static void hold(int key, int frames)
	{
		MainMidlet.canvas.keyPressed(key);
		Game.frames(frames);
		MainMidlet.canvas.keyReleased(key);
	}

	@Test
	public void raceStartsAfterTheLightsAndAnswersTheKeys()
	{
		RaceGame.gotoScreen(72);
		Game.reach(70);
		assertEquals(20, RaceView.carCount);
		// 4.2 s of start lights: nothing moves
		Game.frames(58);
		assertTrue(RaceView.startCountdown > 0);
		assertEquals(0, RaceView.playerCar.speed);
		// The two frames past 58 bring the countdown to 0; only then does UP reach the car.
		Game.frames(2);
		assertEquals(0, RaceView.startCountdown);
		Car player = RaceView.playerCar;
		hold(Game.UP, 20);
		assertTrue(player.speed > 0);
		assertTrue(player.lapTime > 0);
		hold(Game.LEFT, 3);
		assertTrue(player.steerInput < 0);
		// the opponents drive too, and the cars are ranked by position
		int moved = 0;
		for (int i = 0; i < RaceView.carCount; i++) {
			Car car = RaceView.cars[i];
			// The cars array is kept sorted by race position, so each car's rank equals its index.
			assertEquals(i, car.rank);
			// Any progress at all, in whole or part segments, counts as having moved; more than 10
			// of the 19 opponents must have driven off.
			if (car != player && car.totalSegments + car.segmentFraction > 0)
				moved++;
		}
		assertTrue(moved > 10);
		// # toggles the cockpit view; the left soft key pauses
		boolean view = RaceView.splitScreen;
		Game.press(Game.HASH);
		assertEquals(!view, RaceView.splitScreen);
		Game.press(Game.HASH);
		assertEquals(view, RaceView.splitScreen);
		Game.press(Game.SOFT_LEFT);
		Game.reach(10);
		Game.press(Game.FIRE);
		Game.reach(70);
	}

	@Test
	public void lapsCountAtSegmentSixAfterTheFirstCrossing()
	{
		Car player = newRace();
		// At the very end of segment 5, the next frames carry the car onto segment 6, the line;
		// the first crossing only clears firstLap.
		player.segment = 5;
		player.segmentFraction = 255;
		Game.frames(2);
		assertFalse(player.firstLap);
		assertEquals(0, player.lapsDone);
		// With 20000 ms on the lap clock, the second crossing counts a lap; the best lap may hold
		// up to two more frames, 20000 + 2 * 71 = 20142.
		player.lapTime = 20000;
		player.segment = 5;
		player.segmentFraction = 255;
		Game.frames(2);
		assertEquals(1, player.lapsDone);
		assertTrue(player.bestLapTime > 19000 && player.bestLapTime <= 20142);
		assertTrue(player.lapTime < 200);
		// One lap is not the race, so the car has no finishing place yet.
		assertTrue(player.finishPlace < 0);
	}

	@Test
	public void placesGoInTheOrderTheCarsFinish()
	{
		Car player = newRace();
		Car other = Game.opponent();
		Game.nearFinish(other);
		// At speed 3000 the opponent reaches the line within three frames and takes place 0 before
		// the player is moved.
		other.speed = 3000;
		Game.frames(3);
		assertEquals(0, other.finishPlace);
		Game.nearFinish(player);
		Game.frames(2);
		assertEquals(1, player.finishPlace);
		// the race ends on the results list, each car with its own place
		Game.reach(77);
		// Twenty places over twenty cars, none taken twice, means each place 0..19 is used once.
		boolean[] taken = new boolean[20];
		for (int i = 0; i < 20; i++) {
			assertFalse(taken[RaceView.cars[i].finishPlace]);
			taken[RaceView.cars[i].finishPlace] = true;
		}
		Game.press(Game.SOFT_LEFT);
		Game.reach(8);
	}

	@Test
	public void aCarOutOfFuelStopsAndTakesTheLastPlace()
	{
		Car player = newRace();
		hold(Game.UP, 5);
		// Fuel 2 runs out within three frames of driving; the stopped car drops to place 19, the
		// last of the 20.
		player.fuel = 2;
		Game.frames(3);
		assertTrue(player.outOfFuel);
		assertEquals(19, player.finishPlace);
		assertEquals("OUT OF FUEL", RaceView.statusText);
		int speed = player.speed;
		hold(Game.UP, 5);
		// The car slows or stands although UP is held.
		assertTrue(player.speed < speed || player.speed == 0);
		Game.reach(77);
		Game.press(Game.SOFT_LEFT);
		Game.reach(8);
	}

	@Test
	public void theRefuelKeyInThePitZoneRefuels()
	{
		Car player = newRace();
		// outside the pit zone the key does nothing
		player.segment = 20;
		hold('9', 2);
		assertEquals(0, player.pitState);
		// Ten segments before the end lies on the pit straight; fuel 100 leaves room to fill.
		player.segment = RaceView.segmentCount - 10;
		player.fuel = 100;
		hold('9', 2);
		// State 2 is the stop itself: the car stands and the view switches while fuel rises, past
		// 200 within ten frames.
		assertEquals(2, player.pitState);
		assertEquals(0, player.speed);
		assertTrue(RaceView.splitScreen);
		Game.frames(10);
		assertTrue(player.fuel > 200);
		for (int i = 0; i < 200 && player.pitState == 2; i++)
			Game.frame();
		// The stop moves on to state 3 once the tank holds at least 1600, then to 0 within 40
		// frames.
		assertEquals(3, player.pitState);
		assertTrue(player.fuel >= 1600);
		for (int i = 0; i < 40 && player.pitState == 3; i++)
			Game.frame();
		assertEquals(0, player.pitState);
	}

	@Test
	public void opponentsRefuelInThePitZone()
	{
		newRace();
		Car car = Game.opponent();
		// Twelve segments before the end, low on fuel and moving, the opponent drives into the pit
		// straight by itself within 300 frames.
		car.segment = RaceView.segmentCount - 12;
		car.fuel = 100;
		car.speed = 1500;
		for (int i = 0; i < 300 && car.pitState != 2; i++)
			Game.frame();
		assertEquals(2, car.pitState);
		// the stop ends with a full tank or when its time, set by the car's handling, runs out
		for (int i = 0; i < 300 && car.pitState != 0; i++)
			Game.frame();
		assertEquals(0, car.pitState);
		assertTrue(car.fuel > 1000);
	}

	@Test
	public void anOpponentFarBehindIsFasterUntilItCatchesUp()
	{
		Car player = newRace();
		Car car = Game.opponent();
		// racePosition follows totalSegments in each car's next update
		player.totalSegments = 40;
		car.totalSegments = 30;
		Game.frames(2);
		// Ten segments behind the player the car runs at 435/256 of its speed; level with the
		// player it is back to 256/256.
		assertEquals(435, car.speedScale);
		car.totalSegments = player.totalSegments;
		Game.frames(2);
		assertEquals(256, car.speedScale);
	}

	@Test
	public void weatherOptionPicksTheRain()
	{
		// Weather 1 is RAINY and 2 SUNNY; 0, RANDOM, is put back so later races pick it again.
		MenuItem.values[7] = 1;
		newRace();
		assertTrue(RaceView.snowing);
		MenuItem.values[7] = 2;
		newRace();
		assertFalse(RaceView.snowing);
		MenuItem.values[7] = 0;
	}

	@Test
	public void raceSpritesDecodeIntoTheFramesTheCodeDraws()
	{
		newRace();
		assertFrames(RaceView.refSprite, 9);
		assertFrames(RaceView.effectSprites, 2);
		assertFrames(RaceView.hudSprite, 3);
		assertFrames(RaceView.throttleBar, 5);
		assertFrames(RaceView.tempBar, 2);
		assertFrames(RaceView.countdownBar, 2);
		assertFrames(RaceView.statusSprite, 5);
		assertFrames(RaceView.fuelBar, 2);
		for (int t = 0; t < 10; t++)
			assertFrames(RaceView.carSprites[t], 10);
		// The mini-map must fit the 99 pixels the race screen leaves for it.
		assertTrue(RaceView.miniMap.image.getWidth() <= 99);
		assertFrames(RaceGame.optionSprite, 2);
		assertFrames(RaceGame.selectSprite, 2);
		assertFrames(RaceGame.arrowSprite, 2);
		assertFrames(RaceGame.loadingSprite, 2);
		// team palettes: two teams' cars differ
		int[] a = new int[1], b = new int[1];
		// Pixel (24, 4) lies on the car's body, which takes each team's colour from its palette.
		RaceView.carSprites[0].frames[0].getRGB(a, 0, 1, 24, 4, 1, 1);
		RaceView.carSprites[1].frames[0].getRGB(b, 0, 1, 24, 4, 1, 1);
		assertTrue(a[0] != b[0]);
	}

	/**
	 * Checks the frame count and that each frame decoded to a real image.
	 */
	static void assertFrames(ImageFrames sprite, int count)
	{
		assertEquals(count, sprite.getFrameCount());
		for (int i = 0; i < count; i++)
			assertTrue(sprite.frames[i].getWidth() > 0);
	}
}
