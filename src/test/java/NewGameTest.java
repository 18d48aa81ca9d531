import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game (with its confirmation over saved progress), then Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GamePlayer {
   @Test
   public void newGameOverSavedProgress() throws Exception {
      startToMenu();
      // The menu drops New game once it is built over saved progress, so the progress is stored
      // here, with New game on the menu.
      call("writeRecord", new Object[]{new Byte((byte)3)});
      choose(18);
      assertTrue("confirmation", waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.gameState == 16 && GameScreen.labels[9][0].startsWith(GameUtil.lines[0]);
         }
      }, 5000));
      key(-7);
      assertTrue("cancelled back to the menu", waitFor(mainMenu, 5000));
      assertFalse(((Boolean)get(GameScreen.class, "inPlay")).booleanValue());
      choose(18);
      assertTrue(waitState(16, 5000));
      key(-6);
      play();
      assertEquals(0, GameScreen.currentLevel);
      // the level's loading bar ran to its end
      assertEquals(new Integer(56), get(GameUtil.class, "loadSteps"));
      assertEquals(new Integer(56), get(GameUtil.class, "loadDone"));
      assertNotNull(GameScreen.board);
      assertEquals(0, GameScreen.currentPoints);
      assertEquals(0, GameScreen.goalsCollected);
   }

   @Test
   public void thenContinue() throws Exception {
      // Level 1 was won: level 2 is open. Continue, pick level 2: it starts fresh.
      GameScreen.unlockedLevelCount = 2;
      GameScreen.currentPoints = 150;
      GameScreen.goalsCollected = 2;
      toMainMenu();
      choose(11);
      assertTrue("level picker", picker());
      assertEquals(0, GameScreen.pickerSlot);
      key(-4);
      key(-5);
      play();
      assertEquals(1, GameScreen.currentLevel);
      assertEquals(0, GameScreen.currentPoints);
      assertEquals(0, GameScreen.goalsCollected);
      // play on a while, score, then back to the menu: level 2 is saved
      assertTrue("the clock runs", waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.timeRemaining < GameScreen.timeLimits[1] - 1000;
         }
      }, 20000));
      GameScreen.currentPoints = 120;
      GameScreen.goalsCollected = 3;
      toMainMenu();
      long saved = GameScreen.timeRemaining;
      GameScreen.timeRemaining = 1;
      GameScreen.currentPoints = 0;
      GameScreen.goalsCollected = 0;
      GameScreen.currentLevel = 0;
      choose(11);
      assertTrue(picker());
      assertEquals("opens at the saved level", 1, GameScreen.pickerSlot);
      key(-5);
      play();
      assertEquals(1, GameScreen.currentLevel);
      assertEquals(120, GameScreen.currentPoints);
      assertEquals(3, GameScreen.goalsCollected);
      assertTrue("saved time " + saved + ", now " + GameScreen.timeRemaining,
            GameScreen.timeRemaining <= saved && GameScreen.timeRemaining > saved - 5000);
   }

   private static final Condition mainMenu = new Condition() {
      public boolean holds() throws Exception {
         return GameScreen.gameState == 1 && menuWaiting() && get(GameUtil.class, "menuTable") == get(GameScreen.class, "hudData");
      }
   };

   /** Waits for the level to load, closing its messages, until its clock runs. */
   private static void play() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (GameScreen.gameState != 2 || ((Boolean)get(GameUtil.class, "viewOpen")).booleanValue()
            || ((Long)get(GameScreen.class, "lastFrameTime")).longValue() == 0) {
         assertTrue("level loaded", System.currentTimeMillis() < end);
         if (((Boolean)get(GameUtil.class, "viewOpen")).booleanValue()) {
            key(-5);
         }
         Thread.sleep(50);
      }
   }

   /** Waits until the level picker's loop runs (its selected tile has blinked). */
   private static boolean picker() throws Exception {
      return waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.gameState == 6 && GameScreen.selectionBlink == 1;
         }
      }, 10000);
   }

   /** Pause, then "Main menu" and its confirmation: the run is saved. */
   private static void toMainMenu() throws Exception {
      key(-7);
      assertTrue("pause menu", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 10000));
      choose(7);
      choose(4);
      assertTrue("main menu", waitFor(mainMenu, 20000));
      assertTrue(GameUtil.recordExists("NLJEW2_con"));
   }
}
