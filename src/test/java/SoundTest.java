import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Effects and music at the chosen volume, and vibration where the game asks for it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends GamePlayer {
   static final Vector BUZZES = new Vector();

   /** The emulated phone, with its vibrate calls noted. */
   static void watchVibration() {
      final Device phone = DeviceFactory.getDevice();
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (proxy, method, args) -> {
         if (method.getName().equals("vibrate")) {
            BUZZES.addElement(args[0]);
         }
         return method.invoke(phone, args);
      }));
   }

   static void toPlay() throws Exception {
      assertTrue(waitFor(() -> {
         if (GameScreen.gameState == 11 && System.currentTimeMillis() > GameScreen.deadline + 100) {
            key(-5);
         }
         return GameScreen.gameState == 2 && !GameScreen.boardDroppingIn && !GameScreen.tutorialPending;
      }, 30000));
   }

   /** '0' without the points for a hint: the message, closed, then the buzz the game asks for. */
   static void askHintWithoutPoints() throws Exception {
      key(48);
      assertTrue(waitState(11, 5000));
      toPlay();
      Thread.sleep(300);
   }

   @Test
   public void soundAtChosenVolumeAndVibration() throws Exception {
      startToMenu();
      watchVibration();
      assertEquals(100, volume());
      choose(18);
      toPlay();
      // the level start played an effect: the sounds were loaded for it
      assertNotNull(GameController.sounds);
      assertEquals(10, GameController.sounds.length);
      askHintWithoutPoints();
      assertTrue(waitFor(() -> BUZZES.size() == 1, 5000));
      assertEquals(36, BUZZES.elementAt(0));
      // settings in the pause menu: volume down a step, vibration off
      key(-7);
      assertTrue(waitFor(() -> GameScreen.gameState == 1 && menuWaiting(), 5000));
      choose(12);
      select(1);
      key(-3);
      assertTrue(waitFor(() -> GameScreen.soundVolume == 90, 5000));
      assertEquals(90, volume());
      select(18);
      key(-4);
      assertTrue(waitFor(() -> !GameScreen.vibrateFlag, 5000));
      key(-7);
      key(-7);
      toPlay();
      askHintWithoutPoints();
      assertEquals(1, BUZZES.size());
   }

   /** The extra entry's page (29), which starts music track 1, and back to the main menu. */
   static void extraPage() throws Exception {
      choose(29);
      alertShown(2);
      key(-7);
      menuBack();
   }

   @Test
   public void musicLoopsAtChosenVolume() throws Exception {
      startToMenu();
      extraPage();
      assertEquals(1, get(GameController.class, "looped"));
      // track 1 as the counting Player, made at the current volume
      ((Object[])get(GameController.class, "music"))[1] = countingPlayer();
      ((int[])get(GameController.class, "levels"))[GameController.sounds.length + 1] = volume();
      starts = stops = 0;
      extraPage();
      assertEquals(1, starts);
      // on the settings page volume 100 steps to 0, which stops the music, and back to 100
      choose(5);
      select(8);
      key(-4);
      assertEquals(0, volume());
      assertTrue(stops > 0);
      assertEquals(1, starts);
      key(-3);
      assertEquals(2, starts);
      key(-7);
      assertTrue(waitFor(() -> GameUtil.menuPage == 0 && menuWaiting(), 5000));
   }
}
