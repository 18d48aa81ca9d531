import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
   public static final GameUtil text = new GameUtil();
   public static final GameUtil resources = text;
   public static TextRenderer[] fonts;
   public static int cheatState;
   public static boolean[] cheatFlags = new boolean[4];
   public static long lastKeyTime;
   public static int minDelta = 1;
   public static String[] lines;
   public static int[] lineHeights;
   public static int lineCount;
   public static int textTop;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int boxX;
   public static int boxY;
   public static int boxWidth;
   public static int boxHeight;
   public static boolean textWrapEnabled;
   public static boolean messageShown;
   public static int measuredHeight;
   public static int menuPage;
   public static boolean[] listChecks;
   public static Image[] selectorFrames;

   public static void init(Canvas canvas, int width, int height) {
   }

   public static void loadLanguage() {
   }

   public static String decodeString(int[] packed) {
      return null;
   }

   public static Image loadImage(String name) {
      return null;
   }

   public static Image createImage(String name) {
      return null;
   }

   public static Image scaleImage(Image image, int x, int y, int w, int h, int targetWidth, int targetHeight, int mode, boolean keepAlpha, boolean smooth) {
      return image;
   }

   public final byte[] readBytes(String name, int length) {
      return null;
   }

   public final String[][] readStrings(String name) {
      return null;
   }

   public final int resourceSize(String path) {
      return 0;
   }

   public final String[] wrapText(String text, TextRenderer font, int width, boolean words) {
      return null;
   }

   public final String getString(String key) {
      return null;
   }

   public static void setText(String text, boolean keep) {
   }

   public static void layoutText() {
   }

   public static void applyLayout() {
   }

   public static void measureMessage() {
   }

   public static boolean openRecord(String name, int size) {
      return false;
   }

   public static void startRecord(int size) {
   }

   public static void writeData(byte[] data) {
   }

   public static byte[] intToBytes(int value) {
      return null;
   }

   public static byte[] intsToBytes(int[] values) {
      return null;
   }

   public static byte[] longToBytes(long value) {
      return null;
   }

   public static byte[] booleanToBytes(boolean value) {
      return null;
   }

   public static byte[] booleansToBytes(boolean[] values) {
      return null;
   }

   public static int readInt(int fallback) {
      return 0;
   }

   public static long readLong(long fallback) {
      return 0L;
   }

   public static boolean readBoolean() {
      return false;
   }

   public static boolean[] readBooleans(int count) {
      return null;
   }

   public static int[] readInts(int count) {
      return null;
   }

   public static void saveRecord(String name) {
   }

   public static void closeRecord() {
   }

   public static boolean recordExists(String name) {
      return false;
   }

   public static void deleteRecord(String name) {
   }

   public static void clearRecord(String name) {
   }

   public static int toFixed(int value) {
      return 0;
   }

   public static int fromFixed(int value) {
      return 0;
   }

   public static int fraction(int value, int shift) {
      return 0;
   }

   public static int abs(int value) {
      return 0;
   }

   public static int jitter(int range) {
      return 0;
   }

   public static int randomRange(int min, int max) {
      return min;
   }

   public static void openMenu(byte[][] table, String[] labels, int x, int y, int width, int pageHeight, int itemHeight, int itemOffset, boolean pause) {
   }

   public static byte pollMenuAction() {
      return 0;
   }

   public static void rebuildMenu() {
   }

   public static void closeMenu() {
   }

   public static String[] toListItems(int[] packedName) {
      return null;
   }

   public static void openList(String[] items, int x, int y, int width, int height, boolean a, boolean b, boolean c, int d, boolean e, boolean f) {
   }

   public static void runList() {
   }

   public static void closeList() {
   }

   public static void openTextView(String name, int x, int y, int width, int height, boolean a, boolean b, boolean c, int d, boolean e, boolean f) {
   }

   public static void runTextView() {
   }

   public static void closeTextView() {
   }

   public static void showMessage(String text, int x, int y, int width, int height, boolean a, boolean b, boolean c, int d, boolean e, boolean f) {
   }

   public static void waitForMessage() {
   }

   public static void resetInput() {
   }

   public static void startLoading(int steps, int x, int y, int width, int height, String label) {
   }

   public static void advanceLoading(int steps) {
   }

   public static void finishLoading() {
   }

   public static void loadSelectorFrames() {
   }

   public static void drawViews(Graphics g) {
   }
}
