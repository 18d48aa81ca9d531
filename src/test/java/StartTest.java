/*
 * Starts the game and runs it to the main menu, then checks that the text labels and icon widths
 * were loaded, that the options record store now exists, and that the sound volume stands at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start-up loads the texts and sprites, runs the intro steps and saves the options. */
public class StartTest extends GamePlayer {
   @Test
   public void startUpLoadsAndSavesOptions() throws Exception {
      startToMenu();
      assertNotNull(GameScreen.labels);
      assertTrue(GameScreen.labels[1].length > 40);
      assertTrue(((short[])get(GameScreen.class, "iconWidths")).length > 100);
      String[] stores = RecordStore.listRecordStores();
      boolean saved = false;
      // The null check covers a device with no record stores at all, where the list is null; |=
      // keeps saved true once any store name matches.
      for (int i = 0; stores != null && i < stores.length; i++) {
         saved |= stores[i].equals("NLJEW2_opt");
      }
      assertTrue("options saved", saved);
      assertEquals(100, GameScreen.soundVolume);
   }
}
