import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit, confirmed, saves the options and ends the MIDlet. Headless (started without
 * --quit) does not end the JVM when the MIDlet is destroyed, so the game thread ending is watched.
 */
public class ExitTest extends GamePlayer {
   @Test
   public void exitSavesOptionsAndEndsTheMidlet() throws Exception {
      startToMenu();
      // the store is dropped, so that only the exit can have written it again
      RecordStore.deleteRecordStore("NLJEW2_opt");
      // the confirmation's back key keeps the game
      choose(7);
      key(-7);
      assertTrue(GameScreen.gameThread.isAlive());
      assertFalse(optionsStored());
      choose(7);
      choose(14);
      assertTrue("the game thread ends", waitFor(new Condition() {
         public boolean holds() {
            return !GameScreen.gameThread.isAlive();
         }
      }, 20000));
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(NET_Lizard.instance));
      assertTrue("options saved", optionsStored());
   }

   private static boolean optionsStored() throws Exception {
      String[] stores = RecordStore.listRecordStores();
      boolean saved = false;
      for (int i = 0; stores != null && i < stores.length; i++) {
         saved |= stores[i].equals("NLJEW2_opt");
      }
      return saved;
   }
}
