import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Special items, the totem strike and the goal items. Boards as in BoardTest. */
public class ItemsTest extends GamePlayer {
   @BeforeClass
   public static void bought() {
      // Levels from 2 on are behind the trial lock.
      SoundPlayer.paid = true;
   }

   static int[] cell(int row, int col) {
      return BoardTest.cell(row, col);
   }

   /** The item codes of columns 0 to cols - 1, added up. */
   static int specials(int cols) {
      int sum = 0;
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < cols; col++) {
            sum += cell(row, col)[7];
         }
      }
      return sum;
   }

   static void playMove() throws Exception {
      BoardTest.resume();
      BoardTest.settle();
      BoardTest.move();
   }

   @Test
   public void specialsAppearOnRefillsByLevelWithATip() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      playMove();
      BoardTest.settle();
      assertEquals("none on level 1", 0, specials(7));
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      GameScreen.currentLevel = 1;
      try {
         playMove();
         // Level 2 places blockers, one at a time; the first one brings its tip.
         assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
               return BoardTest.messageUp();
            }
         }, 5000));
         assertEquals("one blocker, in a refilled column", 31, specials(4));
         assertEquals(31, specials(7));
         String[] lines = (String[])get(GameUtil.class, "viewLines");
         assertTrue(GameScreen.tutorialTexts[0][0].startsWith(lines[0]));
         BoardTest.settle();
         assertTrue(GameScreen.tipShown[0]);
      } finally {
         GameScreen.currentLevel = 0;
      }
   }

   @Test
   public void specialItemEffects() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      try {
         String[] rows = BoardTest.NO_MOVE.split(" ");
         // 31, a blocker: no line runs through it.
         BoardTest.clearLine(31);
         assertEquals(6, cell(6, 0)[0]);
         assertEquals(6, cell(6, 1)[0]);
         // 32, a lock: it does not move, and a line frees it without clearing it.
         BoardTest.board(BoardTest.NO_MOVE);
         cell(6, 1)[7] = 32;
         call("swapTiles", new Object[]{GameScreen.board[6][1], GameScreen.board[6][2], Boolean.FALSE});
         assertEquals(4, cell(6, 1)[0]);
         BoardTest.clearLine(32);
         assertEquals(6, cell(6, 1)[0]);
         assertEquals(0, cell(6, 1)[7]);
         assertEquals(0, cell(6, 0)[0]);
         // 33, time: 17 s more.
         GameScreen.timeRemaining = 60000L;
         BoardTest.clearLine(33);
         assertEquals(77000L, GameScreen.timeRemaining);
         // 34, a bomb: the 3x3 around it goes too.
         BoardTest.clearLine(34);
         for (int col = 0; col < 3; col++) {
            assertEquals(0, cell(5, col)[0]);
         }
         assertEquals(rows[5].charAt(3) - '0', cell(5, 3)[0]);
         assertEquals(rows[4].charAt(1) - '0', cell(4, 1)[0]);
         // 35: every tile of its colour goes.
         BoardTest.clearLine(35);
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
               assertEquals(rows[row].charAt(col) == '6' || row == 6 && col < 3, cell(row, col)[0] == 0);
            }
         }
      } finally {
         BoardTest.board(BoardTest.MOVE);
         BoardTest.resume();
      }
   }

   @Test
   public void totemStrikesEverySecondGoalTile() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      cell(0, 0)[6] = 5;
      cell(3, 3)[6] = 1;
      cell(5, 5)[6] = 4;
      GameScreen.goalsInPlay = 3;
      // A level with a totem, 0.3 s before the first 15 s of play are up.
      GameScreen.totemCount = 1;
      GameScreen.timeRemaining = GameScreen.timeLimits[0] - GameScreen.strikeInterval + 300L;
      BoardTest.resume();
      try {
         // After the totems' tip the totem flies in and strikes the 1st and 3rd goal tiles.
         assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
               if (BoardTest.messageUp() && System.currentTimeMillis() > GameScreen.deadline) {
                  key(-5);
               }
               return GameScreen.struckCount == 2;
            }
         }, 10000));
         BoardTest.settle();
         assertTrue(GameScreen.goalsCollected >= 2);
         assertTrue(GameScreen.tipShown[5]);
      } finally {
         GameScreen.totemCount = 0;
      }
   }

   @Test
   public void goalItemFliesToTheBarAndCounts() throws Exception {
      BoardTest.play();
      BoardTest.pause();
      BoardTest.board(BoardTest.MOVE);
      cell(2, 0)[6] = 1;
      GameScreen.goalsInPlay = 1;
      GameScreen.meterFill = 0;
      BoardTest.resume();
      BoardTest.settle();
      GameScreen.cursorColIndex = 2;
      GameScreen.cursorRowIndex = 2;
      key(-5);
      BoardTest.press(-4, new Condition() {
         public boolean holds() {
            for (int i = 0; i < GameScreen.flyingGoalTiles.length; i++) {
               if (GameScreen.flyingGoalTiles[i][0] == 1 && (GameScreen.flyingGoalTiles[i][3] != 0 || GameScreen.flyingGoalTiles[i][4] != 0)) {
                  return true;
               }
            }
            return false;
         }
      });
      assertEquals(0, GameScreen.goalsCollected);
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.goalsCollected >= 1;
         }
      }, 5000));
      BoardTest.settle();
      // More may have come in a chain.
      assertEquals(GameScreen.goalsCollected * GameScreen.boxWidth / GameScreen.levelGoals[0], GameScreen.meterFill);
      assertTrue(GameScreen.meterFill > 0);
   }
}
