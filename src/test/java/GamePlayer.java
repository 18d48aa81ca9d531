import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays the real MIDlet as a player would: NET_Lizard started once per test JVM in MicroEmulator's
 * Headless host (record stores in memory), keys and taps sent to the GameScreen canvas, results read
 * from GameScreen's fields, its record stores and what it draws. Surefire runs each test class in a
 * JVM of its own.
 */
public abstract class GamePlayer {
   protected static GameScreen screen;
   // starts and stops of the countingPlayer
   protected static int starts;
   protected static int stops;

   public interface Condition {
      boolean holds() throws Exception;
   }

   /** A level in play: the board has dropped in, no tip or summary waits. */
   protected static final Condition PLAYING = new Condition() {
      public boolean holds() {
         return GameScreen.gameState == 2 && !GameScreen.boardDroppingIn && !GameScreen.tutorialPending && !GameScreen.levelEnded;
      }
   };

   /** Waits until the condition holds, pressing fire on messages and end screens once they take keys. */
   protected static void until(final Condition condition) throws Exception {
      if (!waitFor(new Condition() {
         public boolean holds() throws Exception {
            if (condition.holds()) {
               return true;
            }
            if ((GameScreen.gameState >= 10 || GameScreen.levelEnded) && System.currentTimeMillis() > GameScreen.deadline + 300) {
               key(-5);
            }
            return false;
         }
      }, 30000)) {
         throw new AssertionError("waited in vain; state " + GameScreen.gameState);
      }
   }

   /**
    * From the main menu: a new game is played until the pause menu, then left for the main menu,
    * which saves the progress.
    */
   protected static void playAndLeave() throws Exception {
      choose(18);
      final Condition paused = new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting() && ((Boolean)get(GameUtil.class, "menuInGame")).booleanValue();
         }
      };
      long end = System.currentTimeMillis() + 40000;
      while (!paused.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no pause menu");
         }
         if (GameScreen.gameState == 11) {
            // a tip: it closes once its delay is over
            Thread.sleep(800);
            key(-5);
         } else if (GameScreen.gameState == 2) {
            key(-7);
            waitFor(paused, 1500);
         }
         Thread.sleep(50);
      }
      choose(7);
      choose(4);
      if (!waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameScreen.gameState == 1 && menuWaiting() && !paused.holds();
         }
      }, 30000)) {
         throw new AssertionError("no main menu");
      }
   }

   protected static void start() throws Exception {
      if (screen != null) {
         return;
      }
      Thread host = new Thread() {
         public void run() {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                  "--propertiesjad", "match-three.jad", "NET_Lizard"});
         }
      };
      host.setDaemon(true);
      host.start();
      if (!waitFor(new Condition() {
         public boolean holds() {
            return NET_Lizard.screen != null;
         }
      }, 20000)) {
         throw new AssertionError("the MIDlet did not start");
      }
      screen = NET_Lizard.screen;
   }

   /** Starts the game and answers the start prompts (sound: yes) until the main menu waits for a choice. */
   protected static void startToMenu() throws Exception {
      start();
      long end = System.currentTimeMillis() + 30000;
      while (!(GameScreen.gameState == 1 && menuWaiting())) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no main menu; state " + GameScreen.gameState);
         }
         if (GameScreen.gameState == 8 || GameScreen.gameState == 3) {
            Thread.sleep(300);
            key(-6);
         }
         Thread.sleep(50);
      }
   }

   /** True while GameUtil's menu is open and waiting for keys. */
   protected static boolean menuWaiting() throws Exception {
      return ((Boolean)get(GameUtil.class, "menuOpen")).booleanValue();
   }

   protected static void key(int code) throws Exception {
      screen.keyPressed(code);
      Thread.sleep(80);
      screen.keyReleased(code);
      Thread.sleep(120);
   }

   /** The emulator's screen: it sends pointer events through its event thread, in turn with paint. */
   protected static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   protected static void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      Thread.sleep(60);
      display().pointerReleased(x, y);
      Thread.sleep(150);
   }

   protected static boolean waitFor(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (condition.holds()) {
            return true;
         }
         Thread.sleep(20);
      }
      return condition.holds();
   }

   protected static boolean waitState(final int state, long millis) throws Exception {
      return waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.gameState == state;
         }
      }, millis);
   }

   /** The row index of the selected entry of the open GameUtil menu. */
   protected static int selectedRow() throws Exception {
      byte[][] table = (byte[][])get(GameUtil.class, "menuTable");
      int page = GameUtil.menuPage;
      int cursor = ((Integer)get(GameUtil.class, "menuCursor")).intValue();
      return table[page][4 + cursor];
   }

   /** Moves the open menu's cursor down to the entry of the given row index. */
   protected static void select(int row) throws Exception {
      for (int i = 0; i < 12 && selectedRow() != row; i++) {
         key(-2);
      }
      if (selectedRow() != row) {
         throw new AssertionError("no menu entry " + row);
      }
   }

   /** Chooses the entry of the given row index in the open menu. */
   protected static void choose(int row) throws Exception {
      select(row);
      key(-5);
   }

   static int value(Class owner, String name) throws Exception {
      return ((Integer)get(owner, name)).intValue();
   }

   /** The centre line of the given row of the open menu, where GameUtil draws it. */
   protected static int rowY(int row) throws Exception {
      byte[] page = ((byte[][])get(GameUtil.class, "menuTable"))[GameUtil.menuPage];
      int itemHeight = value(GameUtil.class, "itemHeight");
      int gap = value(GameUtil.class, "itemGap");
      int top = value(GameUtil.class, "menuY");
      int height = value(GameUtil.class, "menuHeight");
      if (page[1] >= 0) {
         top += itemHeight;
         height -= itemHeight;
      }
      int first = value(GameUtil.class, "menuFirst");
      int step = itemHeight + gap;
      int visible = (height + gap) / step;
      if (page[2] > visible) {
         visible = (height - step + gap) / step;
      }
      int shown = Math.min(page[2] - first, Math.max(1, visible));
      for (int i = first; i < first + shown; i++) {
         if (page[4 + i] == row) {
            return top + (height - shown * step + gap >> 1) + (i - first) * step + (itemHeight >> 1);
         }
      }
      throw new AssertionError("row " + row + " not shown");
   }

   /**
    * True when the rectangle of the screen holds readable text: pixels with a contrast of at least
    * 4.5:1 (as WCAG counts it) to the rectangle's commonest colour, its background.
    */
   protected static boolean readable(int x, int y, int w, int h) {
      int[] pixels = pixels();
      java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
      for (int row = y; row < y + h; row++) {
         for (int col = x; col < x + w; col++) {
            counts.merge(pixels[row * screen.getWidth() + col] & 0xFFFFFF, 1, Integer::sum);
         }
      }
      int background = java.util.Collections.max(counts.entrySet(), java.util.Map.Entry.comparingByValue()).getKey();
      double b = luminance(background) + 0.05;
      for (int rgb : counts.keySet()) {
         double a = luminance(rgb) + 0.05;
         if (Math.max(a, b) / Math.min(a, b) >= 4.5) {
            return true;
         }
      }
      return false;
   }

   private static double luminance(int rgb) {
      double[] weights = {0.0722, 0.7152, 0.2126};
      double sum = 0;
      for (int i = 0; i < 3; i++) {
         double c = (rgb >> 8 * i & 0xFF) / 255.0;
         sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
      }
      return sum;
   }

   /** The screen as paint draws it now, as RGB pixels (width getWidth()). */
   protected static int[] pixels() {
      int w = screen.getWidth();
      int h = screen.getHeight();
      Image image = Image.createImage(w, h);
      screen.paint(image.getGraphics());
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      return rgb;
   }

   protected static Object get(Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   protected static void set(Class owner, String name, Object value) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   /** Calls a GameScreen method by name (the first one of that name and argument count). */
   protected static Object call(String name, Object[] args) throws Exception {
      Method[] methods = GameScreen.class.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            methods[i].setAccessible(true);
            return methods[i].invoke(screen, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** A Player that counts its starts and stops: MicroEmulator makes none on a machine without a sound device. */
   protected static Player countingPlayer() {
      return (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            starts += name.equals("start") ? 1 : 0;
            stops += name.equals("stop") ? 1 : 0;
            return name.equals("getState") ? (Object)Integer.valueOf(Player.PREFETCHED) : name.equals("setMediaTime") ? (Object)Long.valueOf(0) : null;
         }
      });
   }

   /** The sound volume GameController plays at. */
   protected static int volume() throws Exception {
      return ((Integer)get(GameController.class, "volume")).intValue();
   }

   protected static int alert() throws Exception {
      return ((Integer)get(Alerts.class, "shown")).intValue();
   }

   protected static void alertShown(final int kind) throws Exception {
      assertTrue("alert " + kind, waitFor(new Condition() {
         public boolean holds() throws Exception {
            return alert() == kind;
         }
      }, 10000));
   }

   protected static void menuBack() throws Exception {
      assertTrue("main menu", waitFor(new Condition() {
         public boolean holds() throws Exception {
            return alert() == 0 && GameScreen.gameState == 1 && menuWaiting();
         }
      }, 10000));
   }
}
