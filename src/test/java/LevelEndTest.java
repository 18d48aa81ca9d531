/*
 * Drives one running game through a lost level and a won level, then calls the level-end, star and
 * record methods directly by reflection. The three tests share that game and run in name order.
 * The lost test starts the game. The won test replays level 0 and leaves level 1 in play. The
 * rules test works on whichever level is then current, with the pause menu holding the game loop
 * still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level won or lost, and the rules they rest on (one game, in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest extends GamePlayer {

   /** Waits for play, from a new game when the game has not started yet. */
   static void toPlay() throws Exception {
      // A null screen means no game has started yet, so one is started with row 18 (New game);
      // later tests reuse the running game.
      if (screen == null) {
         startToMenu();
         choose(18);
      }
      until(PLAYING);
   }

   static int stars(int level) throws Exception {
      return ((Integer)call("starRating", new Object[]{level})).intValue();
   }

   static Object record(String method, int type) throws Exception {
      return call(method, new Object[]{(byte)type});
   }

   @Test
   public void levelLostShowsFailureThenReplays() throws Exception {
      toPlay();
      GameScreen.goalsCollected = 2;
      // With two goals and 800 ms left, the clock runs out before the goal is reached, so the
      // level ends lost and the remaining time reads exactly 0.
      GameScreen.timeRemaining = 800L;
      until(() -> GameScreen.levelEnded);
      assertFalse(GameScreen.levelWon);
      assertEquals(0L, GameScreen.timeRemaining);
      until(() -> GameScreen.failMessageShown);
      assertTrue(GameUtil.lines[0].startsWith(GameScreen.labels[5][1].trim()));
      // Key -5 on the failure message replays the level: level 0 again, no goals, and a clock
      // within 5000 ms of its full limit.
      key(-5);
      toPlay();
      assertEquals(0, GameScreen.currentLevel);
      assertEquals(0, GameScreen.goalsCollected);
      assertTrue(GameScreen.timeRemaining > GameScreen.timeLimits[0] - 5000);
   }

   @Test
   public void levelWonSavesRecordThenNextLevel() throws Exception {
      toPlay();
      // levelScores[0][1] is the second star threshold of level 0, so this score earns two stars,
      // as checked below.
      int points = GameScreen.levelScores[0][1];
      GameScreen.currentPoints = points;
      GameScreen.goalsCollected = GameScreen.levelGoals[0];
      until(() -> GameScreen.levelEnded);
      assertTrue(GameScreen.levelWon);
      // the summary counts the points up by itself
      assertTrue(waitFor(() -> GameScreen.displayScore == points, 10000));
      until(() -> GameScreen.gameState == 10);
      assertEquals(points, GameScreen.levelRecords[0]);
      assertEquals(2, stars(0));
      RecordStore store = RecordStore.openRecordStore("NLJEW2_rec", false);
      byte[] saved = store.getRecord(1);
      store.closeRecordStore();
      // The best score is read big-endian from the first two bytes, and masking the low byte stops
      // its sign from spreading: 300 is saved as 1 and 44 and read back as 1 << 8 | 44.
      assertEquals(points, saved[0] << 8 | saved[1] & 0xFF);
      assertEquals(2, GameScreen.unlockedLevelCount);
      until(PLAYING);
      assertEquals(1, GameScreen.currentLevel);
      assertEquals(0, GameScreen.goalsCollected);
   }

   /** The level end, stars and records, called while the pause menu holds the game. */
   @Test
   public void rulesOfLevelEndStarsAndRecords() throws Exception {
      toPlay();
      // Key -7 opens the pause menu (state 1), so the game loop does not change the fields these
      // calls set.
      key(-7);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && menuWaiting(), 5000));
      int level = GameScreen.currentLevel;
      Object[] none = new Object[0];
      // the level ends once: on the goal (won), or on time out (lost), whichever comes first
      GameScreen.goalsCollected = GameScreen.levelGoals[level] - 1;
      call("checkLevelEnd", none);
      assertFalse(GameScreen.levelEnded);
      GameScreen.goalsCollected++;
      call("checkLevelEnd", none);
      assertTrue(GameScreen.levelEnded && GameScreen.levelWon);
      GameScreen.goalsCollected = 0;
      GameScreen.timeRemaining = 0L;
      // levelEnded is still set from the win, so this time out leaves levelWon true: the end is
      // decided once.
      call("checkLevelEnd", none);
      assertTrue(GameScreen.levelWon);
      GameScreen.levelEnded = false;
      call("checkLevelEnd", none);
      assertTrue(GameScreen.levelEnded && !GameScreen.levelWon);
      // stars: one for each threshold reached
      for (int stars = 0; stars < 3; stars++) {
         // A record one point below threshold stars gives stars stars, and one more point adds a
         // star; for stars 0, levelScores[level][0] - 1 gives 0 stars and levelScores[level][0]
         // gives 1.
         GameScreen.levelRecords[level] = GameScreen.levelScores[level][stars] - 1;
         assertEquals(stars, stars(level));
         GameScreen.levelRecords[level]++;
         assertEquals(stars + 1, stars(level));
      }
      // best scores: saved for a won level whose total beats the best, read back whole
      int size = GameScreen.levelRecords.length;
      GameScreen.levelRecords = new int[size];
      GameScreen.bestScore = 0;
      GameScreen.levelWon = false;
      GameScreen.currentPoints = 900;
      // While levelWon is false, 900 points leave the best score at 0; once won, 900 is kept and a
      // later 400 does not lower it.
      call("updateRecord", none);
      assertEquals(0, GameScreen.bestScore);
      GameScreen.levelWon = true;
      call("updateRecord", none);
      assertEquals(900, GameScreen.bestScore);
      GameScreen.currentPoints = 400;
      call("updateRecord", none);
      assertEquals(900, GameScreen.bestScore);
      GameScreen.bestScore = 0;
      GameScreen.levelRecords = new int[size];
      assertEquals(true, record("readRecord", 1));
      assertEquals(900, GameScreen.bestScore);
      assertEquals(900, GameScreen.levelRecords[level]);
      RecordStore.deleteRecordStore("NLJEW2_rec");
      GameScreen.bestScore = 5;
      // With NLJEW2_rec deleted, type 1 still reports true and leaves bestScore as it was.
      assertEquals(true, record("readRecord", 1));
      assertEquals(5, GameScreen.bestScore);
      // the continue record: written by type 3, read back by type 3; none gives false
      GameScreen.timeRemaining = 98765L;
      GameScreen.goalsCollected = 4;
      GameScreen.currentPoints = 321;
      record("writeRecord", 3);
      GameScreen.timeRemaining = 1L;
      GameScreen.goalsCollected = 0;
      GameScreen.currentPoints = 0;
      assertEquals(true, record("readRecord", 3));
      assertEquals(98765L, GameScreen.timeRemaining);
      assertEquals(4, GameScreen.goalsCollected);
      assertEquals(321, GameScreen.currentPoints);
      assertEquals(level, GameScreen.currentLevel);
      RecordStore.deleteRecordStore("NLJEW2_con");
      GameScreen.goalsCollected = 0;
      // Without NLJEW2_con, type 3 reads as false and leaves the goals untouched.
      assertEquals(false, record("readRecord", 3));
      assertEquals(0, GameScreen.goalsCollected);
   }
}
