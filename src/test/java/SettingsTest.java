/*
 * Checks the settings page through key presses. It covers volume steps, quiet mode and vibration,
 * reading them back from NLJEW2_opt, and how silence and quiet mode keep effects from starting. It
 * also checks that resetting progress deletes the saved stores and rebuilds the menus. settings,
 * fullVolume and effect put the page into a known state first; effect swaps in a counting player
 * so that starts and stops can be counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The settings page (volume, quiet mode, vibration, kept in NLJEW2_opt) and reset progress. */
public class SettingsTest extends GamePlayer {
   /** The settings page (main menu page 1) from wherever the main menu is. */
   private static void settings() throws Exception {
      startToMenu();
      if (GameUtil.menuPage != 1) {
         choose(5);
      }
   }

   private static boolean stored(String name) throws Exception {
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores returns null when no store exists, so the loop checks for null before
      // indexing.
      for (int i = 0; stores != null && i < stores.length; i++) {
         if (stores[i].equals(name)) {
            return true;
         }
      }
      return false;
   }

   private static boolean flag(Class owner, String name) throws Exception {
      return ((Boolean)get(owner, name)).booleanValue();
   }

   private static boolean has(byte[] page, int row) {
      // Scanning starts at byte 4 because the first four bytes of a menu page are its header, not
      // rows.
      for (int i = 4; i < page.length; i++) {
         if (page[i] == row) {
            return true;
         }
      }
      return false;
   }

   /** Volume 100 on the settings page. */
   private static void fullVolume() throws Exception {
      settings();
      select(8);
      // Volume moves in steps of 10 and 100 wraps to 0, so at most 11 presses of key -4 reach 100
      // from any step.
      for (int i = 0; i < 11 && GameScreen.soundVolume != 100; i++) {
         key(-4);
      }
   }

   /** With quiet mode off, effect 4 is the counting Player, made at the current volume. */
   private static Player effect() throws Exception {
      select(33);
      // Quiet mode is turned off first, since it keeps effects from starting.
      if (GameScreen.quietMode) {
         key(-5);
      }
      call("playSoundIfEnabled", new Object[]{Integer.valueOf(4)});
      Player player = countingPlayer();
      GameController.sounds[4] = player;
      ((int[])get(GameController.class, "levels"))[4] = volume();
      starts = stops = 0;
      return player;
   }

   @Test
   public void settingsChangeTheGameAndAreKept() throws Exception {
      fullVolume();
      key(-3);
      assertEquals(90, GameScreen.soundVolume);
      assertEquals(90, volume());
      select(33);
      boolean quiet = GameScreen.quietMode;
      key(-5);
      assertEquals(!quiet, GameScreen.quietMode);
      select(9);
      boolean vibrate = GameScreen.vibrateFlag;
      key(-5);
      assertEquals(!vibrate, GameScreen.vibrateFlag);
      // NLJEW2_opt holds them: read back over other values
      GameScreen.soundVolume = 0;
      GameScreen.quietMode = quiet;
      GameScreen.vibrateFlag = vibrate;
      // Type 0 reads the options record back over the changed fields, restoring 90 and both
      // toggled flags.
      call("readRecord", new Object[]{Byte.valueOf((byte)0)});
      assertEquals(90, GameScreen.soundVolume);
      assertEquals(!quiet, GameScreen.quietMode);
      assertEquals(!vibrate, GameScreen.vibrateFlag);
   }

   @Test
   public void volumeStepsAndSilence() throws Exception {
      fullVolume();
      Player player = effect();
      // Making the counting player the current one lets the stop caused by silence be counted.
      GameController.player = player;
      select(8);
      // 100 wraps to 0: silence stops what sounds, and effects no longer start
      key(-4);
      assertEquals(0, GameScreen.soundVolume);
      assertFalse(flag(GameScreen.class, "soundEnabled"));
      assertEquals(0, GameController.requestedVolume);
      assertEquals(0, volume());
      assertTrue(stops > 0);
      call("playSoundIfEnabled", new Object[]{Integer.valueOf(4)});
      assertEquals(0, starts);
      key(-4);
      assertEquals(10, GameScreen.soundVolume);
      assertTrue(flag(GameScreen.class, "soundEnabled"));
      assertEquals(10, volume());
      // Key -3 from 10 gives 0, and pressing it again wraps to 100, so the volume wraps in both
      // directions.
      key(-3);
      key(-3);
      assertEquals(100, GameScreen.soundVolume);
      assertEquals(100, volume());
   }

   @Test
   public void quietModeMutesEffects() throws Exception {
      fullVolume();
      Player player = effect();
      key(-5);
      assertTrue(GameScreen.quietMode);
      call("playSoundIfEnabled", new Object[]{Integer.valueOf(4)});
      assertEquals(0, starts);
      key(-5);
      call("playSoundIfEnabled", new Object[]{Integer.valueOf(4)});
      assertEquals(1, starts);
      // With quiet mode off again, the effect starts once, and the counting player is now the
      // current one.
      assertSame(player, GameController.player);
   }

   @Test
   public void resetProgressDeletesIt() throws Exception {
      startToMenu();
      while (GameUtil.menuPage != 0) {
         key(-7);
      }
      // a level played and left to the main menu saves the progress
      playAndLeave();
      // and a record from an earlier win
      RecordStore records = RecordStore.openRecordStore("NLJEW2_rec", true);
      // A 64-byte record in NLJEW2_rec gives the reset an earlier win to delete.
      records.addRecord(new byte[64], 0, 64);
      records.closeRecordStore();
      byte[][] hud = (byte[][])get(GameScreen.class, "hudData");
      assertTrue(stored("NLJEW2_con"));
      // Before the reset, page 0 offers Continue (row 11) and page 1 holds row 25, the row chosen
      // below.
      assertTrue(has(hud[0], 11));
      assertTrue(has(hud[1], 25));
      choose(5);
      choose(25);
      choose(22);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            // The reset counts as done once NLJEW2_con is gone, page 1 is showing and Continue has
            // left page 0.
            return !stored("NLJEW2_con") && GameUtil.menuPage == 1 && !has(((byte[][])get(GameScreen.class, "hudData"))[0], 11);
         }
      }, 10000));
      assertFalse(stored("NLJEW2_rec"));
      hud = (byte[][])get(GameScreen.class, "hudData");
      // Afterwards, page 0 starts again with New game (row 18) right after its header, row 25 is
      // gone and only one level is unlocked.
      assertEquals(18, hud[0][4]);
      assertFalse(has(hud[0], 11));
      assertFalse(has(hud[1], 25));
      assertEquals(1, GameScreen.unlockedLevelCount);
   }
}
