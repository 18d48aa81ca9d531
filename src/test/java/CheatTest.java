import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat keys, ignored until the '#' code typed on the info list sets their flag. */
public class CheatTest extends GamePlayer {

   static int cursorTile() {
      return GameScreen.board[GameScreen.cursorRowIndex][GameScreen.cursorColIndex];
   }

   static void onTier(int level) throws Exception {
      assertTrue(waitFor(() -> GameScreen.gameState == 10 && GameScreen.currentLevel == level, 15000));
   }

   @Test
   public void cheatKeysWhereFlagged() throws Exception {
      startToMenu();
      choose(18);
      until(PLAYING);
      key(57);
      Thread.sleep(300);
      assertFalse(GameScreen.levelEnded);
      assertEquals(0, GameScreen.goalsCollected);
      // the code on the info list: '#', '8', two keys, '5'
      key(-7);
      choose(7);
      choose(4);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && GameScreen.gameOver3 && menuWaiting(), 15000));
      choose(13);
      assertTrue(waitState(11, 5000));
      Thread.sleep(1100);
      int[] code = {35, 56, 48, 48, 53};
      for (int i = 0; i < code.length; i++) {
         key(code[i]);
      }
      assertTrue(GameUtil.cheatFlags[2]);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && menuWaiting(), 5000));
      choose(11);
      assertTrue(waitState(6, 5000));
      key(-5);
      until(PLAYING);
      // '*' puts the next item on the cursor tile; '1' rebuilds the board, keeping the goal count
      key(42);
      assertTrue(waitFor(() -> GameScreen.cellData[cursorTile()][7] == 31, 5000));
      until(PLAYING);
      GameScreen.goalsCollected = 2;
      key(49);
      until(() -> PLAYING.holds() && GameScreen.cellData[cursorTile()][7] == 0);
      assertEquals(2, GameScreen.goalsCollected);
      // '3' opens the level-complete screen; there '3' goes a level on, '1' a level back
      key(51);
      onTier(0);
      key(51);
      onTier(1);
      assertEquals(3, GameScreen.unlockedLevelCount);
      key(49);
      onTier(0);
      until(PLAYING);
      assertEquals(0, GameScreen.currentLevel);
      // '9' wins with the points of one star, '7' with the clock run out
      key(57);
      until(() -> PLAYING.holds() && GameScreen.currentLevel == 1);
      assertEquals(GameScreen.levelScores[0][0], GameScreen.levelRecords[0]);
      assertEquals(1, call("starRating", new Object[]{0}));
      key(55);
      assertTrue(waitFor(() -> GameScreen.levelEnded, 5000));
      assertTrue(GameScreen.levelWon);
      assertEquals(0L, GameScreen.timeRemaining);
   }
}
