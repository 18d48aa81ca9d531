import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 28: effects at the chosen volume, and vibration where the game asks for it. */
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
         return GameScreen.gameState == 2 && !GameScreen.isHidden && !GameScreen.boardReady;
      }, 30000));
   }

   /** '0' without the points for a hint: the message, closed, then the buzz the game asks for. */
   static void askHintWithoutPoints() throws Exception {
      key(48);
      assertTrue(waitState(11, 5000));
      toPlay();
      Thread.sleep(300);
   }

   static int volume() throws Exception {
      return ((Integer)get(GameController.class, "volume")).intValue();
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
      assertTrue(waitFor(() -> GameScreen.creditCount == 90, 5000));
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
}
