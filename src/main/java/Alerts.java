import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Alerts {
   public static String[][] messages;

   public static void init(Canvas canvas, TextRenderer font) {
   }

   public static void show(String title, String text) {
   }

   public static void setArea(int y, int height) {
   }

   public static void setContent(String text) {
   }

   public static void setImage(Image image) {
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
