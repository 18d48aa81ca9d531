import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SoundPlayer {
   public static void init(Canvas canvas, TextRenderer font) {
   }

   public static boolean checkEnabled(boolean trial) {
      return true;
   }

   public static boolean shouldExit() {
      return false;
   }

   public static boolean isInterrupted(boolean inMenu) {
      return false;
   }

   public static boolean isSuspended() {
      return false;
   }

   public static boolean isBusy() {
      return false;
   }

   public static void stop() {
   }

   public static void setActive(boolean active) {
   }

   public static boolean handleKey(int keyCode) {
      return false;
   }

   public static boolean handleRelease() {
      return false;
   }

   public static void draw(Graphics g) {
   }
}
