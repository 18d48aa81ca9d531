import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The info list; the '#'-code typed on it ticks its check boxes, which set their flags. */
public class InfoTest extends GamePlayer {
   private static final boolean[] NONE = new boolean[4];

   /** Opens the info list from the main menu; true when a key could be pressed within its first second. */
   private static boolean openInfo() throws Exception {
      choose(13);
      assertTrue("info list", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 11 && ((Boolean)get(GameUtil.class, "viewOpen")).booleanValue();
         }
      }, 10000));
      return System.currentTimeMillis() - GameUtil.viewOpenTime < 900;
   }

   /** Types the keys once the list's first second is over (keys before it don't count). */
   private static void type(int[] keys) throws Exception {
      waitFor(new Condition() {
         public boolean holds() {
            return System.currentTimeMillis() - GameUtil.viewOpenTime > 1100;
         }
      }, 5000);
      for (int i = 0; i < keys.length; i++) {
         key(keys[i]);
      }
   }

   /** '5' closes the list: back in the main menu. */
   private static void closed() throws Exception {
      assertTrue("main menu", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 10000));
   }

   @Test
   public void codeOnTheInfoListSetsItsFlag() throws Exception {
      startToMenu();
      openInfo();
      type(new int[]{35, 56, 48, 48, 53});
      closed();
      assertTrue(Arrays.equals(new boolean[]{false, false, true, false}, GameUtil.cheatFlags));
      assertTrue(((Boolean)get(GameScreen.class, "debugEnabled")).booleanValue());
      // opened again, the list shows the flag as it stands: its box ticked
      openInfo();
      assertTrue(Arrays.equals(new boolean[]{false, false, true, false}, GameUtil.cheatFlags));
      key(-5);
      closed();
   }

   @Test
   public void codeSequenceRules() throws Exception {
      startToMenu();
      // a flag the other test set stays set for the session
      Arrays.fill(GameUtil.cheatFlags, false);
      // the first key must be '#'
      openInfo();
      type(new int[]{49, 50, 48, 48, 53});
      closed();
      assertTrue(Arrays.equals(NONE, GameUtil.cheatFlags));
      // a key within the list's first second does not join: the '#' is lost
      boolean early = openInfo();
      screen.keyPressed(35);
      screen.keyReleased(35);
      assertTrue("'#' pressed within the first second", early);
      type(new int[]{50, 48, 48, 53});
      closed();
      assertTrue(Arrays.equals(NONE, GameUtil.cheatFlags));
      // only '5' at the end sets the flag: another last key doesn't, and the next '5' finds no '#' first
      openInfo();
      type(new int[]{35, 50, 48, 48, 48});
      assertEquals(11, GameScreen.gameState);
      assertTrue(Arrays.equals(NONE, GameUtil.cheatFlags));
      type(new int[]{53});
      closed();
      assertTrue(Arrays.equals(NONE, GameUtil.cheatFlags));
      // the first digit after '#' picks the flag: '1' picks none, and the '2' after it no longer counts
      openInfo();
      type(new int[]{35, 49, 50, 48, 53});
      closed();
      assertTrue(Arrays.equals(NONE, GameUtil.cheatFlags));
      assertFalse(((Boolean)get(GameScreen.class, "allLevelsOpen")).booleanValue());
      // '7' picks the second flag
      openInfo();
      type(new int[]{35, 55, 48, 48, 53});
      closed();
      assertTrue(Arrays.equals(new boolean[]{false, true, false, false}, GameUtil.cheatFlags));
      assertTrue(((Boolean)get(GameScreen.class, "debugLog")).booleanValue());
      assertFalse(((Boolean)get(GameScreen.class, "allLevelsOpen")).booleanValue());
   }
}
