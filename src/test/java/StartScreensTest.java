import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The logo, the title prompt, the sound prompt answered "no", and the options record round trip. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartScreensTest extends GamePlayer {
   @Test
   public void logoThenTitlePrompt() throws Exception {
      start();
      assertTrue("logo screen", waitState(4, 30000));
      // the logo is loaded and drawn at the top left over the fill colour
      assertTrue("logo drawn", waitFor(new Condition() {
         public boolean holds() {
            int[] p = pixels();
            return GameScreen.gameState != 4 || GameScreen.startScreenImage != null && p[0] != p[p.length - 1];
         }
      }, 5000) && GameScreen.gameState == 4);
      assertTrue("title prompt", prompt(8, GameScreen.labels[0][12]));
      // its white band lies at alpha 192 over the black fill, beside the centred text
      assertTrue("band at alpha 192", waitFor(new Condition() {
         public boolean holds() {
            int[] p = pixels();
            return Math.abs((p[(screen.getHeight() >> 1) * screen.getWidth() + screen.getWidth() - 1] & 0xFF) - 192) <= 4;
         }
      }, 5000));
      key(-1);
      key(49);
      assertEquals("other keys leave the prompt up", 8, GameScreen.gameState);
      key(53);
      assertTrue("sound prompt next", prompt(3, GameScreen.labels[0][0]));
   }

   @Test
   public void noToSoundPromptTurnsSoundOff() throws Exception {
      assertEquals(100, GameScreen.soundVolume);
      key(-7);
      assertTrue(waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 30000));
      assertFalse(GameScreen.soundEnabled);
      assertEquals(0, GameScreen.soundVolume);
      assertEquals(0, GameController.requestedVolume);
      // the settings page's volume row shows "off"
      assertEquals(0, ((byte[][])get(GameUtil.class, "menuTable"))[8][2]);
   }

   /** Waits for the prompt screen of the given state showing the given text. */
   private static boolean prompt(final int state, final String text) throws Exception {
      return waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.gameState == state && GameUtil.lines != null && text.equals(GameUtil.lines[0]);
         }
      }, 10000);
   }

   @Test
   public void optionsRecordRoundTrip() throws Exception {
      GameScreen.soundVolume = 70;
      GameScreen.vibrateFlag = false;
      GameScreen.quietMode = true;
      call("writeRecord", new Object[]{new Byte((byte)0)});
      GameScreen.soundVolume = 5;
      GameScreen.vibrateFlag = true;
      GameScreen.quietMode = false;
      assertEquals(Boolean.TRUE, call("readRecord", new Object[]{new Byte((byte)0)}));
      assertEquals(70, GameScreen.soundVolume);
      assertFalse(GameScreen.vibrateFlag);
      assertTrue(GameScreen.quietMode);
      // a record of the wrong size is not read: defaults are taken and stored
      RecordStore store = RecordStore.openRecordStore("NLJEW2_opt", false);
      store.setRecord(1, new byte[3], 0, 3);
      store.closeRecordStore();
      assertEquals(Boolean.FALSE, call("readRecord", new Object[]{new Byte((byte)0)}));
      assertEquals(GameController.defaultVolume, GameScreen.soundVolume);
      assertFalse(GameScreen.quietMode);
      assertEquals(Boolean.TRUE, call("readRecord", new Object[]{new Byte((byte)0)}));
   }
}
