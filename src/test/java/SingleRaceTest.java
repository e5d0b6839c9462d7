import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: team, track, laps and weather, race or pre-race, results, and back. */
public class SingleRaceTest extends AtMainMenu
{
	static void finish(int place)
	{
		Game.nearFinish(RaceView.playerCar);
		Game.frames(2);
		assertEquals(place, RaceView.playerCar.finishPlace);
		Game.reach(77);
	}

	@Test
	public void singleRaceGoesFromTeamToResultsAndBack()
	{
		Game.press(Game.FIRE);
		Game.reach(1);
		Game.press(Game.FIRE);
		Game.reach(15);
		Game.press(Game.RIGHT, Game.RIGHT);
		assertEquals(2, MenuItem.values[5]);
		Game.press(Game.SOFT_LEFT);
		Game.reach(8);
		// the track option rebuilds the mini-map of the chosen track
		Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		Game.frames(2);
		assertEquals(3, RaceView.trackIndex);
		Game.press(Game.DOWN, Game.RIGHT);
		assertEquals(1, MenuItem.values[4]);
		Game.toRace(false);
		assertEquals(3, RaceView.lapCount);
		assertEquals(20, RaceView.carCount);
		// the player drives the team's first driver
		assertEquals(4, RaceView.playerCar.driverIndex);
		finish(0);
		Game.press(Game.SOFT_LEFT);
		Game.reach(8);
	}

	@Test
	public void preRaceIsFollowedByTheRaceFromItsPlace()
	{
		Game.toTrackScreen();
		Game.toRace(true);
		assertEquals(1, RaceView.gameMode);
		assertEquals(1, RaceView.lapCount);
		// another car crosses the line first: the player takes place 1, which no start slot gives
		Car other = Car.cars[0];
		Game.nearFinish(other);
		other.speed = 3000;
		Game.frames(3);
		assertEquals(0, other.finishPlace);
		finish(1);
		Game.press(Game.SOFT_LEFT);
		Game.reach(70);
		Game.frame();
		assertEquals(0, RaceView.gameMode);
		assertEquals(1, RaceView.playerIndex);
		assertTrue(RaceView.startCountdown > 0);
		Game.press(Game.SOFT_LEFT);
		Game.reach(10);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
		Game.reach(0);
	}
}
