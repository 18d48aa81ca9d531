import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cursor moves and swaps, lines and chains, the rebuild when no move is left, and the board
 * rules, on level 1 (New game). Boards are written into
 * GameScreen.cellData while the game is paused; the static helpers here serve the other play tests.
 */
public class BoardTest extends GamePlayer {
   /** No line; the one move is (col 2, row 2) with (3, 2): 1 1 1 in row 2, then 2 2 2 falls in as a chain. */
   static final String MOVE = "5416152 4224336 1121412 3161345 3442651 1446341 1631164";
   /** No line and no move. */
   static final String NO_MOVE = "2351164 4661452 3654363 4132142 6146521 4364211 6423452";

   /** Level 1 from New game, played until the board rests with no message up. */
   static void play() throws Exception {
      start();
      if (!((Boolean)get(GameScreen.class, "inPlay")).booleanValue()) {
         startToMenu();
         choose(18);
      }
      settle();
   }

   static boolean messageUp() throws Exception {
      return ((Boolean)get(GameUtil.class, "viewOpen")).booleanValue();
   }

   /** Presses a key that opens a message over the board, and waits for it. */
   static void keyToMessage(int code) throws Exception {
      key(code);
      assertTrue("a message", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return messageUp();
         }
      }, 5000));
   }

   /** Closes the messages over the board until play runs with every tile at rest. */
   static void settle() throws Exception {
      int still = 0;
      long end = System.currentTimeMillis() + 30000;
      while (still < 3) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no rest; state " + GameScreen.gameState);
         }
         if (messageUp() && System.currentTimeMillis() > GameScreen.deadline) {
            key(-5);
         }
         still = GameScreen.gameState == 2 && !messageUp() && atRest() ? still + 1 : 0;
         Thread.sleep(50);
      }
   }

   static boolean atRest() {
      if (GameScreen.boardMoving || GameScreen.boardDroppingIn || GameScreen.noMoves) {
         return false;
      }
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            int[] c = cell(row, col);
            if (c[0] <= 0 || c[3] != 0 || c[4] != 0 || c[5] != 0 || c[8] != 0) {
               return false;
            }
         }
      }
      return true;
   }

   /** The pause menu: the game loop stops, so the board can be written. */
   static void pause() throws Exception {
      key(-7);
      assertTrue("paused", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 10000));
   }

   static void resume() throws Exception {
      key(-7);
      waitState(2, 10000);
   }

   static int[] cell(int row, int col) {
      return GameScreen.cellData[GameScreen.board[row][col]];
   }

   /** Seven rows of seven colours, plain tiles at rest; no goal or special item, no points, no goal count. */
   static void board(String rows) {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            int[] c = cell(row, col);
            c[0] = rows.charAt(row * 8 + col) - '0';
            c[3] = c[4] = c[5] = c[6] = c[7] = c[8] = 0;
         }
      }
      GameScreen.goalsInPlay = 0;
      GameScreen.placedCount = 0;
      GameScreen.tileSelected = false;
      GameScreen.currentPoints = 0;
      GameScreen.goalsCollected = 0;
   }

   static String colours() {
      String s = "";
      for (int i = 0; i < 55; i++) {
         s += i % 8 == 7 ? " " : "" + cell(i / 8, i % 8)[0];
      }
      return s;
   }

   /** Presses a key and waits, before releasing it, until the game has acted on it. */
   static void press(int code, Condition done) throws Exception {
      screen.keyPressed(code);
      assertTrue("key " + code, waitFor(done, 5000));
      screen.keyReleased(code);
      Thread.sleep(100);
   }

   /** The move of MOVE, with fire and right: 1 1 1 bursts. */
   static void move() throws Exception {
      GameScreen.cursorColIndex = 2;
      GameScreen.cursorRowIndex = 2;
      key(-5);
      press(-4, new Condition() {
         public boolean holds() {
            return cell(2, 0)[8] > 0 && cell(2, 1)[8] > 0 && cell(2, 2)[8] > 0;
         }
      });
   }

   /** Over NO_MOVE, clears the line 6 6 6 at row 6, columns 0..2, whose middle tile is of the given code. */
   static void clearLine(int code) throws Exception {
      board(NO_MOVE);
      cell(6, 1)[0] = cell(6, 2)[0] = 6;
      cell(6, 1)[7] = code;
      call("clearMatches", new Object[0]);
      GameScreen.placedCount = 0;
   }

   @Test
   public void cursorMovesSelectsAndSwapsBack() throws Exception {
      play();
      pause();
      board(MOVE);
      GameScreen.cursorColIndex = 3;
      GameScreen.cursorRowIndex = 3;
      resume();
      settle();
      int[] keys = {-4, 54, 54, 54, -1, 50, 50, 50, -3, 52, -3, 52, -3, 52, 52, -2, 56};
      int[] cols = {4, 5, 6, 6, 6, 6, 6, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0};
      int[] rows = {3, 3, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2};
      for (int i = 0; i < keys.length; i++) {
         key(keys[i]);
         assertEquals("col after key " + i, cols[i], GameScreen.cursorColIndex);
         assertEquals("row after key " + i, rows[i], GameScreen.cursorRowIndex);
      }
      GameScreen.cursorRowIndex = 0;
      key(53);
      assertTrue("'5' selects", GameScreen.tileSelected);
      // 5 4 -> 4 5 in row 0 makes no line: the tiles swap, then swap back.
      press(-4, new Condition() {
         public boolean holds() {
            return cell(0, 0)[0] == 4 && cell(0, 1)[0] == 5;
         }
      });
      assertEquals(1, GameScreen.cursorColIndex);
      settle();
      assertEquals(MOVE, colours());
      assertEquals(0, GameScreen.currentPoints);
   }

   @Test
   public void linesClearWithBurstScoreRefillAndChain() throws Exception {
      play();
      pause();
      board(MOVE);
      resume();
      settle();
      move();
      settle();
      // 1 1 1 scores 5 on the move, then the 2 2 2 that falls in scores 5 twice over as a chain.
      assertTrue("points " + GameScreen.currentPoints, GameScreen.currentPoints >= 15);
      assertTrue(GameScreen.chainMultiplier >= 3);
      assertTrue(atRest());
   }

   @Test
   public void noMoveLeftRebuildsTheBoard() throws Exception {
      play();
      pause();
      board(NO_MOVE);
      GameScreen.currentPoints = 35;
      GameScreen.goalsCollected = 2;
      GameScreen.timeRemaining = 100000L;
      // tiles taller than wide: the new tiles and the cursor take the cell height per row
      int height = GameScreen.cellHeight;
      GameScreen.cellHeight = GameScreen.cellWidth + 4;
      try {
         resume();
         assertTrue(waitFor(new Condition() {
            public boolean holds() {
               return !colours().equals(NO_MOVE) && !GameScreen.noMoves;
            }
         }, 10000));
         settle();
         assertEquals(GameScreen.originY + (GameScreen.cellHeight >> 1) + 5 * GameScreen.cellHeight, cell(5, 2)[2]);
         assertEquals(GameScreen.originY + GameScreen.cursorRowIndex * GameScreen.cellHeight, GameScreen.cursorTop);
      } finally {
         GameScreen.cellHeight = height;
      }
      assertEquals(2, GameScreen.gameState);
      assertTrue("a move is found", GameScreen.moveCount > 0);
      assertEquals(35, GameScreen.currentPoints);
      assertEquals(2, GameScreen.goalsCollected);
      assertTrue(GameScreen.timeRemaining <= 100000L && GameScreen.timeRemaining > 80000L);
   }

   @Test
   public void findsAndScoresLines() throws Exception {
      play();
      pause();
      try {
         board(NO_MOVE);
         assertFalse((Boolean)call("findMatches", new Object[]{Boolean.FALSE}));
         // row 0: 2 2 2 at columns 0..2; column 6: 5 5 5 5 at rows 3..6
         cell(0, 1)[0] = 2;
         cell(0, 2)[0] = 2;
         cell(3, 6)[0] = cell(4, 6)[0] = cell(5, 6)[0] = cell(6, 6)[0] = 5;
         assertTrue((Boolean)call("findMatchesAt", new Object[]{4, 0, Boolean.FALSE}));
         assertTrue((Boolean)call("findMatchesAt", new Object[]{6, 1, Boolean.FALSE}));
         assertFalse((Boolean)call("findMatchesAt", new Object[]{4, 2, Boolean.FALSE}));
         GameScreen.chainMultiplier = 1;
         call("findMatchesAt", new Object[]{6, 1, Boolean.TRUE});
         assertEquals("four", 10, GameScreen.currentPoints);
         assertEquals(-5, cell(3, 6)[0]);
         assertEquals(-5, cell(6, 6)[0]);
         assertEquals(3, cell(2, 6)[0]);
         // row 2: 3 3 3 3 3; a line of five
         board(NO_MOVE);
         for (int col = 0; col < 5; col++) {
            cell(2, col)[0] = 3;
         }
         call("findMatchesAt", new Object[]{0, 2, Boolean.TRUE});
         assertEquals("five", 15, GameScreen.currentPoints);
         // crossing: row 6 has 5 5 5 at columns 0..2 and column 0 has 5 5 5 at rows 4..6
         board(NO_MOVE);
         cell(4, 0)[0] = cell(5, 0)[0] = cell(6, 0)[0] = cell(6, 1)[0] = cell(6, 2)[0] = 5;
         call("findMatches", new Object[]{Boolean.TRUE});
         assertEquals("three and three", 10, GameScreen.currentPoints);
         assertEquals(-5, cell(6, 0)[0]);
         assertEquals(-5, cell(4, 0)[0]);
         assertEquals(-5, cell(6, 2)[0]);
         assertEquals(4, cell(3, 0)[0]);
      } finally {
         board(MOVE);
         resume();
      }
   }

   @Test
   public void lineClearsWithBurstThenRefillsFromAbove() throws Exception {
      play();
      pause();
      try {
         board(NO_MOVE);
         cell(4, 1)[0] = cell(4, 3)[0] = 4;
         call("processBoard", new Object[]{Boolean.FALSE});
         // 4 4 4 at row 4, columns 1..3 is emptied and bursts; nothing falls until the burst is over.
         for (int col = 1; col < 4; col++) {
            assertEquals(0, cell(4, col)[0]);
            assertTrue(cell(4, col)[8] > 0);
         }
         assertEquals(3, cell(3, 2)[0]);
         while (cell(4, 1)[8] > 0) {
            call("nextSpinFrame", new Object[0]);
         }
         call("processBoard", new Object[]{Boolean.TRUE});
         String[] rows = NO_MOVE.split(" ");
         for (int col = 1; col < 4; col++) {
            for (int row = 1; row <= 4; row++) {
               assertEquals("col " + col + " row " + row, rows[row - 1].charAt(col) - '0', cell(row, col)[0]);
            }
            assertTrue(cell(0, col)[0] > 0);
            assertTrue(cell(1, col)[4] < 0);
         }
         assertEquals(rows[4].charAt(0) - '0', cell(4, 0)[0]);
         assertEquals(rows[5].charAt(2) - '0', cell(5, 2)[0]);
      } finally {
         board(MOVE);
         resume();
      }
   }
}
