import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the trial and purchase module, outside code that can't be had. It answers that the
 * full game is not bought, so the game runs in trial mode: main-menu entry 27 is shown, and from
 * level lockLevel on the game stops and hands the screen to this module. Its purchase screen only
 * says that the full game is not bought; a key or a tap closes it and the game goes back to the
 * menu, with nothing bought.
 *
 * Only a test's own call may set paid; nothing in the game does.
 */
public final class SoundPlayer {
   // the full game counts as bought; set by tests only
   public static boolean paid;

   private static final String[] TEXT = {"Trial version", "The full game is not bought, so the game stops here.", "Press a key to go back to the menu."};

   private static Canvas canvas;
   private static TextRenderer font;
   // the purchase screen is up
   private static boolean shown;
   // it was closed: the game goes back to the menu
   private static boolean closed;
   // the release of the key that closed it is swallowed too
   private static boolean release;

   public static void init(Canvas c, TextRenderer f) {
      canvas = c;
      font = f;
   }

   // trial mode while the full game is not bought
   public static boolean checkEnabled(boolean trial) {
      return !paid;
   }

   public static boolean shouldExit() {
      return false;
   }

   public static boolean isInterrupted(boolean inMenu) {
      boolean back = closed;
      closed = false;
      return back;
   }

   public static boolean isSuspended() {
      return shown;
   }

   public static boolean isBusy() {
      return shown;
   }

   // the game stops here: the purchase screen takes over
   public static void stop() {
      shown = true;
      closed = false;
   }

   // the real module is told when the main menu is up; this one needs nothing of it
   public static void setActive(boolean active) {
   }

   public static boolean handleKey(int keyCode) {
      if (!shown) {
         return false;
      }
      shown = false;
      closed = true;
      release = true;
      return true;
   }

   // A tap while shown: the press is taken, and the release closes it as a key does.
   public static boolean handleTap(boolean released) {
      if (!shown) {
         return false;
      }
      if (released) {
         shown = false;
         closed = true;
      }
      return true;
   }

   public static boolean handleRelease() {
      if (release) {
         release = false;
         return true;
      }
      return shown;
   }

   public static void draw(Graphics g) {
      if (!shown) {
         return;
      }
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      int line = font.getHeight() + 2;
      g.setClip(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
      String[][] lines = new String[TEXT.length][];
      int count = TEXT.length - 1;
      for (int p = 0; p < TEXT.length; p++) {
         lines[p] = GameUtil.resources.wrapText(TEXT[p], font, width - 16, true);
         count += lines[p].length;
      }
      // the paragraphs, a blank line between them, in the middle of the screen
      int y = (height - count * line) / 2;
      for (int p = 0; p < TEXT.length; p++) {
         for (int i = 0; i < lines[p].length; i++) {
            centre(g, lines[p][i], width, y);
            y += line;
         }
         y += line;
      }
   }

   private static void centre(Graphics g, String s, int width, int y) {
      font.drawString(g, s, (width - font.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }
}
