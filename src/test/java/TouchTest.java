import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Taps on the title prompt, menu rows, board tiles, picker tiles, end screens, and the hint and back buttons act like their keys. */
public class TouchTest extends GamePlayer {

   /** Taps the given row of the open menu where GameUtil draws it. */
   static void tapRow(int row) throws Exception {
      tap(screen.getWidth() >> 1, rowY(row));
   }

   /** Waits until the condition holds, tapping the screen while messages and end screens wait for it. */
   protected static void until(Condition condition) throws Exception {
      assertTrue(waitFor(() -> {
         if (condition.holds()) {
            return true;
         }
         if ((GameScreen.gameState >= 10 || GameScreen.levelEnded) && System.currentTimeMillis() > GameScreen.deadline + 300) {
            tap(screen.getWidth() >> 1, screen.getHeight() >> 1);
         }
         return false;
      }, 30000));
   }

   @Test
   public void tapsActLikeKeys() throws Exception {
      start();
      int w = screen.getWidth();
      int h = screen.getHeight();
      // a tap on the title prompt ("Tap to start") opens the sound prompt
      assertTrue(waitState(8, 20000));
      Thread.sleep(300);
      tap(w >> 1, h >> 1);
      assertTrue(waitState(3, 5000));
      startToMenu();
      tapRow(18);
      until(PLAYING);
      // a tap on a board tile moves the cursor there and selects the tile
      tap(GameScreen.originX + GameScreen.cellWidth * 5 + 2, GameScreen.originY + GameScreen.cellHeight * 1 + 2);
      assertTrue(waitFor(() -> GameScreen.tileSelected && GameScreen.cursorColIndex == 5 && GameScreen.cursorRowIndex == 1, 5000));
      // the hint button (bottom left) with no points: the message says so
      tap(2, h - 2);
      assertTrue(waitState(11, 5000));
      assertTrue(((String[])get(GameUtil.class, "viewLines"))[0].startsWith(GameScreen.labels[13][0]));
      until(PLAYING);
      // the back button (bottom right) pauses; a tap on a row resumes
      tap(w - 3, h - 2);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && menuWaiting(), 5000));
      tapRow(2);
      until(PLAYING);
      // taps close the summary of a won level and the level-complete screen
      GameScreen.goalsCollected = GameScreen.levelGoals[0];
      until(() -> PLAYING.holds() && GameScreen.currentLevel == 1);
      // the picker opens at level 2: a tap on the tile of level 1 plays that
      key(-7);
      choose(7);
      choose(4);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && GameScreen.gameOver3 && menuWaiting(), 15000));
      tapRow(11);
      assertTrue(waitFor(() -> GameScreen.gameState == 6 && value(GameScreen.class, "scrollDistance") <= 0, 5000));
      int page = value(GameScreen.class, "pickerPage");
      int[][] xs = (int[][])get(GameScreen.class, "selXs");
      int[][] ys = (int[][])get(GameScreen.class, "selYs");
      tap(xs[page][0], ys[page][0] + value(GameScreen.class, "gridY"));
      until(PLAYING);
      assertEquals(0, GameScreen.currentLevel);
   }
}
