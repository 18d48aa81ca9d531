import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The level picker that Continue opens. */
public class LevelPickerTest extends GamePlayer {
   private static int buzzes;

   @Test
   public void levelPicker() throws Exception {
      startToMenu();
      final Device device = DeviceFactory.getDevice();
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
               buzzes++;
            }
            return method.invoke(device, args);
         }
      }));
      // play level 1 and go back to the menu, so that Continue is offered
      playAndLeave();
      // records as if level 1 was won with 3 stars and level 2 with 1
      GameScreen.levelRecords[0] = GameScreen.levelScores[0][2];
      GameScreen.levelRecords[1] = GameScreen.levelScores[1][0];
      GameScreen.unlockedLevelCount = 3;
      choose(11);
      // the picker's loop runs (its selected tile blinked) and shows the stars and points in all
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.gameState == 6 && GameScreen.selectionBlink == 1 && GameScreen.starTotal == 4
                  && GameScreen.scoreTotal == GameScreen.levelScores[0][2] + GameScreen.levelScores[1][0];
         }
      }, 10000));
      assertTrue("each tile shows its stars", waitFor(new Condition() {
         public boolean holds() {
            int[] p = pixels();
            return star(p, 0, 0) == star(p, 1, 0) && star(p, 0, 2) != star(p, 1, 2) && star(p, 1, 2) == star(p, 2, 0);
         }
      }, 5000));
      key(-4);
      assertEquals(1, GameScreen.pickerSlot);
      key(-2);
      assertEquals(3, GameScreen.pickerSlot);
      key(-1);
      assertEquals(1, GameScreen.pickerSlot);
      key(-4);
      assertEquals("next page of seven", 7, ((Integer)call("selectedLevelIndex", new Object[0])).intValue());
      slid();
      int before = buzzes;
      key(-5);
      Thread.sleep(300);
      assertEquals("a locked level stays", 6, GameScreen.gameState);
      assertTrue("and buzzes", buzzes > before);
      key(-3);
      assertEquals(0, GameScreen.pickerPage);
      assertEquals(1, GameScreen.pickerSlot);
      slid();
      drag(3, 1, 1);
      drag(1, 3, 0);
      key(-7);
      assertTrue("cancel returns", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting();
         }
      }, 10000));
      assertFalse(((Boolean)get(GameScreen.class, "inPlay")).booleanValue());
   }

   /** The pixel at the middle of star slot d of tile k on the first page. */
   private static int star(int[] p, int k, int d) {
      int x = GameScreen.selXs[0][k] + (d - 1) * GameScreen.smallStarWidth;
      int y = GameScreen.selYs[0][k] + GameScreen.gridY + (GameScreen.hitHeight >> 1);
      return p[y * screen.getWidth() + x];
   }

   /** Drags across the picker from quarter from to quarter to of the width; the page becomes page. */
   private static void drag(int from, int to, final int page) throws Exception {
      int w = screen.getWidth() >> 2;
      int y = GameScreen.gridY + (GameScreen.gridHeight >> 1);
      display().pointerPressed(w * from, y);
      Thread.sleep(100);
      display().pointerDragged(w * to, y);
      assertTrue("dragged to page " + page, waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.pickerPage == page;
         }
      }, 5000));
      display().pointerReleased(w * to, y);
      slid();
   }

   private static void slid() throws Exception {
      assertTrue(waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.scrollDistance <= 0;
         }
      }, 5000));
   }
}
