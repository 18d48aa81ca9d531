/*
 * Runs one game through pausing by hiding the screen and through the pause menu's rows: resume,
 * confirmed restart, settings, leaving to the main menu and exiting. The tests run in name order
 * on the same game, so hiding runs first and the exit, which ends the game thread, runs last.
 * toPlay and pause wait for play or for the open pause menu. clockRuns compares timeRemaining
 * across a 400 ms sleep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, and hiding the game (one game, in name order; exit comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GamePlayer {
   static final Condition PAUSED = () -> GameScreen.gameState == 1 && GameScreen.pauseMenuOpen && menuWaiting();

   /** Waits for play (a new game when none runs yet), closing the messages over the board. */
   static void toPlay() throws Exception {
      if (screen == null) {
         startToMenu();
         choose(18);
      }
      assertTrue(waitFor(() -> {
         // While messages cover the board (state 11), key -5 is pressed only once the deadline has
         // passed by 100 ms. Play counts as ready when the board has dropped in and no tutorial is
         // pending.
         if (GameScreen.gameState == 11 && System.currentTimeMillis() > GameScreen.deadline + 100) {
            key(-5);
         }
         return GameScreen.gameState == 2 && !GameScreen.boardDroppingIn && !GameScreen.tutorialPending;
      }, 30000));
   }

   static void pause(int code) throws Exception {
      key(code);
      assertTrue(waitFor(PAUSED, 5000));
   }

   static void clockRuns(boolean runs) throws Exception {
      long before = GameScreen.timeRemaining;
      Thread.sleep(400);
      assertEquals(runs, GameScreen.timeRemaining < before);
   }

   /** The selected selector row of the open menu is drawn inside the menu's box, an arrow on each side of its text. */
   static void selectorFitsTheBox() throws Exception {
      int row = selectedRow();
      byte[] entry = ((byte[][])get(GameUtil.class, "menuTable"))[row];
      assertEquals(2, entry[0]);
      // A row of type 2 is a selector; the index of its shown label sits at byte 4 plus the value
      // in byte 2.
      String text = ((String[])get(GameUtil.class, "menuLabels"))[entry[4 + entry[2]]];
      int half = GameUtil.fonts[GameScreen.textFontIndex].stringWidth(text) >> 1;
      int left = value(GameUtil.class, "menuX");
      int width = value(GameUtil.class, "menuWidth");
      int centre = left + (width >> 1);
      int y = rowY(row);
      int line = GameUtil.fonts[GameScreen.textFontIndex].getHeight() >> 1;
      int[] pixels = pixels();
      boolean before = false;
      boolean after = false;
      for (int i = (y - line) * screen.getWidth(); i < (y + line) * screen.getWidth(); i++) {
         int x = i % screen.getWidth();
         // text is drawn in black, its edges smoothed: every channel dark
         if ((pixels[i] & 0x808080) == 0) {
            // Every dark pixel must lie inside the box. Dark pixels more than one pixel beyond
            // half the text width on either side of the centre count as arrows: with centre 120
            // and half 30, that means x < 89 or x > 151.
            assertTrue("x " + x + " in the box", x >= left && x < left + width);
            before |= x < centre - half - 1;
            after |= x > centre + half + 1;
         }
      }
      assertTrue("arrows", before && after);
   }

   @Test
   public void hidingPausesAndShowingResumes() throws Exception {
      toPlay();
      Display display = Display.getDisplay(NET_Lizard.instance);
      // Making another Displayable current hides the game canvas. That must pause it: the pause
      // menu opens, the hidden flag is set and the controller's paused field becomes true.
      display.setCurrent(new Form("call"));
      assertTrue(waitFor(PAUSED, 5000));
      assertTrue(GameScreen.hidden);
      assertEquals(true, get(GameController.class, "paused"));
      // no effect plays while hidden (startEffect)
      assertEquals(1, GameScreen.hideCount);
      clockRuns(false);
      display.setCurrent(screen);
      // Showing the canvas again raises hideCount to 2 but keeps the pause menu; after resuming
      // with row 2, hideCount is back to 0.
      assertTrue(waitFor(() -> !GameScreen.hidden && GameScreen.hideCount == 2, 5000));
      choose(2);
      toPlay();
      assertEquals(0, GameScreen.hideCount);
      clockRuns(true);
   }

   @Test
   public void pauseMenuRowsAct() throws Exception {
      toPlay();
      // Key code 35 opens the pause menu too, and the clock stops while it is open.
      pause(35);
      clockRuns(false);
      choose(2);
      toPlay();
      clockRuns(true);
      // restart, confirmed: a fresh, consistent board
      key(-4);
      GameScreen.goalsCollected = 3;
      GameScreen.currentPoints = 40;
      pause(-7);
      // These four choices end in the confirmed restart; the goals and points set above must not
      // survive it.
      choose(22);
      choose(10);
      choose(22);
      choose(3);
      toPlay();
      pause(35);
      assertEquals(0, GameScreen.goalsCollected);
      assertEquals(0, GameScreen.currentPoints);
      assertTrue(GameScreen.timeRemaining > GameScreen.timeLimits[GameScreen.currentLevel] - 5000);
      // The restarted board puts the cursor in the middle: with 7 columns, the index is 7 >> 1 =
      // 3.
      assertEquals(GameScreen.columnCount >> 1, GameScreen.cursorColIndex);
      assertEquals(GameScreen.boardRows >> 1, GameScreen.cursorRowIndex);
      assertEquals(false, call("findMatches", new Object[]{false}));
      boolean[] seen = new boolean[GameScreen.columnCount * GameScreen.boardRows];
      int goals = 0;
      int items = 0;
      for (int row = 0; row < GameScreen.boardRows; row++) {
         for (int col = 0; col < GameScreen.columnCount; col++) {
            int id = GameScreen.board[row][col];
            // Each cell id appears once on the board. The cells flagged in cellData columns 6 and
            // 7 must match goalsInPlay and placedCount.
            assertFalse(seen[id]);
            seen[id] = true;
            goals += GameScreen.cellData[id][6] != 0 ? 1 : 0;
            items += GameScreen.cellData[id][7] != 0 ? 1 : 0;
         }
      }
      assertEquals(goals, GameScreen.goalsInPlay);
      assertEquals(items, GameScreen.placedCount);
      // settings, and back
      choose(12);
      assertTrue(waitFor(() -> GameUtil.menuPage == 13, 5000));
      selectorFitsTheBox();
      key(-7);
      assertTrue(waitFor(() -> GameUtil.menuPage == 0, 5000));
      // to the main menu: the run is saved
      GameScreen.goalsCollected = 3;
      choose(7);
      choose(4);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && GameScreen.gameOver3 && menuWaiting(), 15000));
      RecordStore store = RecordStore.openRecordStore("NLJEW2_con", false);
      // Leaving to the main menu saved the run, so byte 5 of the NLJEW2_con record holds the 3
      // goals.
      assertEquals(3, store.getRecord(1)[5]);
      store.closeRecordStore();
      // back in play, then exit: saved again, and the game ends
      choose(11);
      assertTrue(waitState(6, 5000));
      key(-5);
      toPlay();
      // The continue store is deleted first, so finding it after the exit (rows 9 then 5) shows
      // that exiting wrote it again before the game thread stopped.
      RecordStore.deleteRecordStore("NLJEW2_con");
      pause(35);
      choose(9);
      choose(5);
      assertTrue(waitFor(() -> !GameScreen.gameThread.isAlive(), 10000));
      assertTrue(GameUtil.recordExists("NLJEW2_con"));
   }
}
