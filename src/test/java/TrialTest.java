import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the trial the purchase entry and the levels from lockLevel on show the purchase screen, which answers unpaid and goes back to the menu. */
public class TrialTest extends GamePlayer {
   private static boolean inGame() throws Exception {
      return ((Boolean)get(GameUtil.class, "menuInGame")).booleanValue();
   }

   private static void mainMenu() throws Exception {
      assertTrue("main menu", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting() && !inGame() && !SoundPlayer.isSuspended();
         }
      }, 30000));
   }

   /** The purchase screen is up, its text can be read, and a key or a tap closes it, back to the main menu. */
   private static void purchaseScreen(boolean tap) throws Exception {
      assertTrue("purchase screen", waitFor(new Condition() {
         public boolean holds() {
            return SoundPlayer.isSuspended();
         }
      }, 30000));
      int w = screen.getWidth();
      int h = screen.getHeight();
      assertTrue("readable", readable(0, 0, w, h));
      if (tap) {
         tap(w >> 1, h >> 1);
      } else {
         key(-5);
      }
      mainMenu();
      assertFalse(SoundPlayer.paid);
   }

   @Test
   public void trialStopsAtThePurchaseScreen() throws Exception {
      startToMenu();
      assertTrue(GameScreen.hasHelp);
      choose(27);
      purchaseScreen(true);
      // a level played and left saves progress; the info code '#', '2', ..., '5' opens every level
      playAndLeave();
      choose(13);
      // keys count from the list's second second on
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return ((Boolean)get(GameUtil.class, "viewOpen")).booleanValue() && System.currentTimeMillis() - GameUtil.viewOpenTime > 1100;
         }
      }, 10000));
      int[] code = {35, 50, 48, 48, 53};
      for (int i = 0; i < code.length; i++) {
         key(code[i]);
      }
      mainMenu();
      // Continue: the picker opens on level 1; the third level (index lockLevel) is chosen
      choose(11);
      assertTrue(waitState(6, 20000));
      for (int i = 0; i < 10 && GameScreen.pickerSlot != 2; i++) {
         key(-2);
      }
      key(-5);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState != 6;
         }
      }, 10000));
      assertEquals(GameScreen.lockLevel, ((Integer)call("selectedLevelIndex", new Object[0])).intValue());
      purchaseScreen(false);
   }
}
