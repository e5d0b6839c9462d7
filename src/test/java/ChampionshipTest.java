import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a season from its team and driver through its races, points, rankings and results. */
public class ChampionshipTest extends AtMainMenu
{
	/** From the season menu: NEXT RACE, FORMAL RACE, to the end of the start lights. */
	static void toNextRace()
	{
		Game.press(Game.FIRE);
		Game.reach(11);
		Game.frames(2);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(70);
		Game.frames(61);
	}

	/** The next race, the player first over the line, results. */
	static void winNextRace()
	{
		toNextRace();
		Game.nearFinish(RaceView.playerCar);
		Game.frames(2);
		Game.reach(77);
		Game.press(Game.SOFT_LEFT);
	}

	@Test
	public void seasonRunsFromTeamAndDriverToItsResults()
	{
		MenuItem.values[9] = 0;
		MenuItem.values[40] = 0;
		Game.press(Game.FIRE);
		Game.reach(1);
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(4);
		Game.press(Game.RIGHT, Game.SOFT_LEFT);
		Game.reach(14);
		Game.press(Game.RIGHT, Game.SOFT_LEFT);
		Game.reach(6);
		assertEquals(1, MenuItem.values[9]);
		assertEquals(1, MenuItem.values[40]);
		// team 1, second driver
		assertEquals(3, MenuItem.values[51]);

		winNextRace();
		Game.reach(6);
		assertEquals(2, MenuItem.values[9]);
		assertEquals(10, MenuItem.values[20 + 3]);
		int points = 0;
		for (int d = 0; d < 20; d++)
			points += MenuItem.values[20 + d];
		assertEquals(10 + 8 + 6 + 5 + 4 + 3 + 2 + 1, points);
		// saved after the race
		assertEquals(2, Game.saved()[9]);
		assertEquals(10, Game.saved()[23]);

		// rankings: the player's driver leads, the team is at most second
		Game.press(Game.DOWN, Game.FIRE);
		Game.reach(12);
		assertEquals(0, RaceGame.computeSelectedRank());
		Game.press(Game.SOFT_LEFT);
		Game.reach(13);
		Game.press(Game.SOFT_RIGHT);
		Game.reach(6);
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(7);
		int rank = RaceGame.computePlayerRank(), own = RaceGame.getTeamScore(1), above = 0, level = 0;
		for (int t = 0; t < 10; t++) {
			above += RaceGame.getTeamScore(t) > own ? 1 : 0;
			level += RaceGame.getTeamScore(t) == own ? 1 : 0;
		}
		assertTrue(rank >= above && rank < above + level);
		Game.press(Game.SOFT_RIGHT);
		Game.reach(6);

		// the next race is the season's second track
		Game.press(Game.FIRE);
		Game.reach(11);
		assertEquals(1, MenuItem.values[6]);
		Game.press(Game.UP, Game.FIRE);
		Game.reach(6);

		// back in the main menu, the race menu loads the season again
		Game.press(Game.UP, Game.FIRE);
		Game.reach(0);
		Game.press(Game.FIRE);
		Game.reach(1);
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.reach(6);

		// after the last race the season's results show, then the main menu
		MenuItem.values[9] = 19;
		winNextRace();
		Game.reach(78);
		assertEquals(100, MenuItem.values[9]);
		assertEquals(0, RaceGame.selectedRank);
		Game.press(Game.FIRE);
		Game.reach(0);
	}

	@Test
	public void pointsGoByTheFinishingPlace()
	{
		for (int d = 0; d < 20; d++)
			MenuItem.values[20 + d] = 0;
		for (int t = 0; t < 10; t++)
			MenuItem.values[40 + t] = t;
		MenuItem.values[51] = 0;
		MenuItem.values[52] = 1;
		MenuItem.values[9] = 1;
		RaceGame.gotoScreen(6);
		Game.reach(6);
		toNextRace();
		Car player = RaceView.playerCar;
		Car other = Game.opponent();
		Game.nearFinish(other);
		other.speed = 3000;
		Game.frames(3);
		// the player crosses the line second, but ahead of the winner on the track
		Game.nearFinish(player);
		player.totalSegments = 1100;
		Game.frames(2);
		assertEquals(1, player.finishPlace);
		Game.reach(77);
		assertEquals(10, MenuItem.values[20 + other.driverIndex]);
		assertEquals(8, MenuItem.values[20 + player.driverIndex]);
		Game.press(Game.SOFT_LEFT);
		Game.reach(6);
	}

	@Test
	public void pointsGoByPlaceAndRankingsSortThem()
	{
		for (int d = 0; d < 20; d++)
			MenuItem.values[20 + d] = d == 7 ? 30 : d;
		for (int t = 0; t < 10; t++)
			MenuItem.values[40 + t] = t;
		MenuItem.values[40] = 3;
		MenuItem.values[43] = 0;
		MenuItem.values[51] = 6;
		MenuItem.values[9] = 5;
		RaceGame.switchScreen(6);
		// driver 7 leads with 30, then 19, 18 ... 8, then driver 6
		assertEquals(13, RaceGame.computeSelectedRank());
		// team 9 has 37 points, the player's team 3 (drivers 6 and 7) 36
		assertEquals(1, RaceGame.computePlayerRank());
		assertEquals(0, RaceGame.placePoints[8]);
		assertEquals(10, RaceGame.placePoints[0]);
	}
}
