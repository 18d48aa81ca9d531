/*
 * At 49 points, key 48 only brings up a message and costs nothing. At 50 points it shows a hint,
 * costs all 50 points, and logs the move (2, 2) with (3, 2). The test then checks that pure green
 * is drawn at both of the move's points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** '0' buys a hint for 50 points. The board is BoardTest.MOVE, whose one move is (2, 2) with (3, 2). */
public class HintTest extends GamePlayer {
   /**
    * Pixels are read row by row with the screen's width. Alpha is masked off and the colour must
    * be exactly 0x00FF00.
    */
   static boolean green(int[] rgb, int x, int y) {
      return (rgb[y * screen.getWidth() + x] & 0xFFFFFF) == 0x00FF00;
   }

   @Test
   public void hintCostsFiftyPointsAndShowsAMove() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      GameScreen.currentPoints = 49;
      // The one-time "enough points for a hint" notice is out of the way.
      GameScreen.hintNoticeSeen = true;
      GameScreen.cursorColIndex = 6;
      GameScreen.cursorRowIndex = 6;
      BoardTest.resume();
      BoardTest.settle();
      BoardTest.keyToMessage(48);
      assertEquals(49, GameScreen.currentPoints);
      BoardTest.settle();
      assertFalse(GameScreen.hintShown);
      GameScreen.currentPoints = 50;
      key(48);
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.hintShown;
         }
      }, 5000));
      assertEquals(0, GameScreen.currentPoints);
      // Entries 0 to 3 are the two cells as row and column pairs, and entries 4 to 7 are their
      // screen points. Half a cell width is added to each x.
      final int[] move = GameScreen.moveLog[GameScreen.hintMoveIndex];
      assertEquals(2, move[0]);
      assertEquals(2, move[1]);
      assertEquals(3, move[2]);
      assertEquals(2, move[3]);
      final int half = GameScreen.cellWidth >> 1;
      assertTrue("the move is drawn", waitFor(new Condition() {
         public boolean holds() {
            int[] rgb = pixels();
            return green(rgb, move[4] + half, move[5]) && green(rgb, move[6] + half, move[7]);
         }
      }, 3000));
   }
}
