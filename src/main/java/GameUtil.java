import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's helper: fonts, images, resources, record stores, numbers, text layout, and the views
// (menus, text pages, messages, loading bar) that GameScreen opens and paint draws through
// drawViews.
public final class GameUtil {
   public static final GameUtil resources = new GameUtil();
   public static TextRenderer[] fonts;
   // Cheat-code state kept by GameScreen.keyPressed in state 11; a code sets one of the flags.
   public static int cheatState;
   // The info list's check boxes are the cheat flags: the code typed on the list ticks them.
   public static boolean[] cheatFlags = new boolean[4];
   // When the current view opened: keys within a second of it do not count for the code.
   public static long viewOpenTime;
   // Fixed-point offsets closer to 0 than one pixel snap to 0.
   public static int minDelta = 1 << 8;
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

   private static final int SHIFT = 8;
   private static final int TEXT_COLOR = 0x000000;
   private static final int KEY_COLOR = 0xCD9741;
   // Selector rows as runStartSequence (main menu) and runDialogLoop (pause menu) preset them:
   // volume, vibration, quiet mode, touch mode. -1: that menu has no such row.
   private static final int[] MAIN_SELECTORS = {8, 9, 33, 37};
   private static final int[] PAUSE_SELECTORS = {1, 18, -1, -1};

   private static int screenWidth;
   private static int screenHeight;
   private static Random random = new Random();
   private static Hashtable language;
   private static String layoutSource;

   // Record buffer: writes fill it from the front, reads take from the back.
   private static byte[] record;
   private static int recordPos;

   // Menu
   private static boolean menuOpen;
   private static byte[][] menuTable;
   private static String[] menuLabels;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int itemHeight;
   private static int itemGap;
   private static boolean menuInGame;
   private static int menuCursor;
   private static int menuFirst;
   // Pages left through a link, as int[]{page, cursor}, for the back key.
   private static Vector pageStack = new Vector();

   // Text view, list or message
   private static boolean viewOpen;
   private static String[] viewLines;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static boolean viewCentred;
   private static boolean viewSoftKey;
   private static boolean viewAnyKey;
   private static boolean viewChecks;
   private static int viewScroll;

   // Loading bar
   private static boolean loadingOpen;
   private static int loadSteps;
   private static int loadDone;
   private static int loadX;
   private static int loadY;
   private static int loadWidth;
   private static int loadHeight;
   private static String loadLabel;

   public static void init(Canvas canvas, int width, int height) {
      screenWidth = width;
      screenHeight = height;
      fonts = new TextRenderer[]{new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
            new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM))};
   }

   // Loads the key=value table that getString reads ("strings"); missing means empty.
   public static void loadLanguage() {
      language = new Hashtable();
      Vector list = readLines("strings");
      if (list == null) {
         return;
      }
      for (int i = 0; i < list.size(); i++) {
         String line = (String)list.elementAt(i);
         int eq = line.indexOf('=');
         if (eq > 0) {
            language.put(line.substring(0, eq), line.substring(eq + 1));
         }
      }
   }

   // Stand-in: the ints in decimal, one after another.
   public static String decodeString(int[] packed) {
      StringBuffer name = new StringBuffer();
      for (int i = 0; i < packed.length; i++) {
         name.append(packed[i]);
      }
      return name.toString();
   }

   // ---- images ----

   public static Image loadImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (Exception e) {
         return null;
      }
   }

   // Like loadImage, but a missing image throws.
   public static Image createImage(String name) throws IOException {
      return Image.createImage("/" + name);
   }

   // Scales the region (x, y, w, h) of image to targetWidth x targetHeight. smooth averages the
   // four source pixels around each sample; without keepAlpha the result is opaque. mode is a
   // transform; 0 (none) is the only one the game passes.
   public static Image scaleImage(Image image, int x, int y, int w, int h, int targetWidth, int targetHeight, int mode, boolean keepAlpha, boolean smooth) {
      int[] src = new int[w * h];
      image.getRGB(src, 0, w, x, y, w, h);
      int[] dst = new int[targetWidth * targetHeight];
      for (int ty = 0; ty < targetHeight; ty++) {
         int sy = ty * h / targetHeight;
         int syBelow = sy + 1 < h ? sy + 1 : sy;
         for (int tx = 0; tx < targetWidth; tx++) {
            int sx = tx * w / targetWidth;
            int pixel = src[sy * w + sx];
            if (smooth) {
               int sxRight = sx + 1 < w ? sx + 1 : sx;
               pixel = average(pixel, src[sy * w + sxRight], src[syBelow * w + sx], src[syBelow * w + sxRight]);
            }
            dst[ty * targetWidth + tx] = keepAlpha ? pixel : pixel | 0xFF000000;
         }
      }
      return Image.createRGBImage(dst, targetWidth, targetHeight, keepAlpha);
   }

   private static int average(int a, int b, int c, int d) {
      int result = 0;
      for (int shift = 0; shift < 32; shift += 8) {
         int sum = (a >>> shift & 0xFF) + (b >>> shift & 0xFF) + (c >>> shift & 0xFF) + (d >>> shift & 0xFF);
         result |= (sum >> 2) << shift;
      }
      return result;
   }

   // ---- resources ----

   // The class-path resource "/" + name: the whole of it for length -1, else its first length
   // bytes. null when missing.
   public final byte[] readBytes(String name, int length) {
      InputStream in = GameUtil.class.getResourceAsStream("/" + name);
      if (in == null) {
         return null;
      }
      try {
         try {
            if (length >= 0) {
               byte[] data = new byte[length];
               new DataInputStream(in).readFully(data);
               return data;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
               out.write(buffer, 0, n);
            }
            return out.toByteArray();
         } finally {
            in.close();
         }
      } catch (IOException e) {
         return null;
      }
   }

   // Text table: UTF-8 lines, one string each; a line holding only "#" starts the next group.
   public final String[][] readStrings(String name) {
      Vector list = readLines(name);
      if (list == null) {
         return null;
      }
      Vector groups = new Vector();
      Vector group = new Vector();
      for (int i = 0; i < list.size(); i++) {
         String line = (String)list.elementAt(i);
         if (line.equals("#")) {
            groups.addElement(group);
            group = new Vector();
         } else {
            group.addElement(line);
         }
      }
      groups.addElement(group);
      String[][] result = new String[groups.size()][];
      for (int i = 0; i < result.length; i++) {
         group = (Vector)groups.elementAt(i);
         result[i] = new String[group.size()];
         group.copyInto(result[i]);
      }
      return result;
   }

   // Byte count of the resource at path (which starts with "/"), 0 when missing.
   public final int resourceSize(String path) {
      InputStream in = GameUtil.class.getResourceAsStream(path);
      if (in == null) {
         return 0;
      }
      int size = 0;
      try {
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0) {
            size += n;
         }
         in.close();
      } catch (IOException e) {
      }
      return size;
   }

   // The lines of a UTF-8 text resource, with the two characters \n turned into a line break.
   private static Vector readLines(String name) {
      byte[] data = resources.readBytes(name, -1);
      if (data == null) {
         return null;
      }
      String all;
      try {
         all = new String(data, "UTF-8");
      } catch (IOException e) {
         return null;
      }
      Vector list = new Vector();
      int start = 0;
      while (start < all.length()) {
         int end = all.indexOf('\n', start);
         if (end < 0) {
            end = all.length();
         }
         String line = all.substring(start, end);
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         int escape;
         while ((escape = line.indexOf("\\n")) >= 0) {
            line = line.substring(0, escape) + "\n" + line.substring(escape + 2);
         }
         list.addElement(line);
         start = end + 1;
      }
      return list;
   }

   // ---- text ----

   // Splits text at line breaks ("\n", "\r\n"), then wraps each line to width: at spaces when
   // words is set (a word wider than width is cut), else at any character.
   public final String[] wrapText(String text, TextRenderer font, int width, boolean words) {
      Vector out = new Vector();
      int start = 0;
      while (true) {
         int end = text.indexOf('\n', start);
         String line = text.substring(start, end < 0 ? text.length() : end);
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         wrapLine(line, font, width, words, out);
         if (end < 0) {
            break;
         }
         start = end + 1;
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   private static void wrapLine(String line, TextRenderer font, int width, boolean words, Vector out) {
      int length = line.length();
      if (length == 0) {
         out.addElement("");
         return;
      }
      int start = 0;
      while (start < length) {
         int end = start;
         int lastSpace = -1;
         while (end < length && font.stringWidth(line.substring(start, end + 1)) <= width) {
            if (line.charAt(end) == ' ') {
               lastSpace = end;
            }
            end++;
         }
         if (end == length) {
            out.addElement(line.substring(start));
            return;
         }
         int cut = end;
         if (words && line.charAt(end) != ' ' && lastSpace > start) {
            cut = lastSpace;
         }
         if (cut == start) {
            cut = start + 1;
         }
         out.addElement(line.substring(start, cut));
         start = cut;
         while (start < length && line.charAt(start) == ' ') {
            start++;
         }
      }
   }

   // The value for key in the "strings" table, or null.
   public final String getString(String key) {
      if (language == null) {
         loadLanguage();
      }
      return (String)language.get(key);
   }

   // The text layoutText lays out; keep appends to the text set before.
   public static void setText(String text, boolean keep) {
      layoutSource = keep && layoutSource != null ? layoutSource + text : text;
   }

   // Breaks the text from setText into lines (wrapped to textWidth when textWrapEnabled) and
   // measures them into lineHeights, lineCount and textHeight.
   public static void layoutText() {
      lines = resources.wrapText(layoutSource, fonts[GameScreen.textFontIndex], textWrapEnabled ? textWidth : Integer.MAX_VALUE, true);
      measureMessage();
      textHeight = measuredHeight;
   }

   // The default box for the screen's layout mode (set by GameScreen.chooseLayoutMode), centred.
   public static void applyLayout() {
      boxWidth = Math.min(GameScreen.layoutBoxWidth, screenWidth);
      boxHeight = Math.min(GameScreen.layoutBoxHeight, screenHeight);
      boxX = screenWidth - boxWidth >> 1;
      boxY = screenHeight - boxHeight >> 1;
   }

   // Measures lines: one line height each, into lineHeights, lineCount and measuredHeight;
   // textTop is where the block starts when centred on the screen.
   public static void measureMessage() {
      TextRenderer font = fonts[GameScreen.textFontIndex];
      lineCount = lines.length;
      lineHeights = new int[lineCount];
      measuredHeight = 0;
      for (int i = 0; i < lineCount; i++) {
         lineHeights[i] = font.getHeight() + font.lineGap;
         measuredHeight += lineHeights[i];
      }
      textTop = screenHeight - measuredHeight >> 1;
   }

   // ---- record stores ----
   // One record per store. Values are written front to back (boolean 1 byte, int 2, long 4) and
   // read back from the end, so readRecord takes them in the reverse order of writeRecord.

   // Loads the store's record for reading; false when the store is missing or its record is not
   // size bytes long (the reads then give their defaults).
   public static boolean openRecord(String name, int size) {
      record = null;
      recordPos = 0;
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            if (store.getNumRecords() > 0) {
               record = store.getRecord(1);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         record = null;
      }
      if (record == null || record.length != size) {
         record = null;
         return false;
      }
      recordPos = size;
      return true;
   }

   public static void startRecord(int size) {
      record = new byte[size];
      recordPos = 0;
   }

   public static void writeData(byte[] data) {
      System.arraycopy(data, 0, record, recordPos, data.length);
      recordPos += data.length;
   }

   public static byte[] intToBytes(int value) {
      return new byte[]{(byte)(value >> 8), (byte)value};
   }

   public static byte[] intsToBytes(int[] values) {
      byte[] data = new byte[values.length * 2];
      for (int i = 0; i < values.length; i++) {
         data[i * 2] = (byte)(values[i] >> 8);
         data[i * 2 + 1] = (byte)values[i];
      }
      return data;
   }

   public static byte[] longToBytes(long value) {
      return new byte[]{(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
   }

   public static byte[] booleanToBytes(boolean value) {
      return new byte[]{(byte)(value ? 1 : 0)};
   }

   public static byte[] booleansToBytes(boolean[] values) {
      byte[] data = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         data[i] = (byte)(values[i] ? 1 : 0);
      }
      return data;
   }

   // The reads return fallback (or false, or zeros) once the record has nothing left.
   public static int readInt(int fallback) {
      if (recordPos < 2) {
         return fallback;
      }
      recordPos -= 2;
      return (short)(record[recordPos] << 8 | record[recordPos + 1] & 0xFF);
   }

   public static long readLong(long fallback) {
      if (recordPos < 4) {
         return fallback;
      }
      recordPos -= 4;
      return record[recordPos] << 24 | (record[recordPos + 1] & 0xFF) << 16 | (record[recordPos + 2] & 0xFF) << 8 | record[recordPos + 3] & 0xFF;
   }

   public static boolean readBoolean() {
      if (recordPos < 1) {
         return false;
      }
      return record[--recordPos] != 0;
   }

   public static boolean[] readBooleans(int count) {
      boolean[] values = new boolean[count];
      if (recordPos < count) {
         return values;
      }
      recordPos -= count;
      for (int i = 0; i < count; i++) {
         values[i] = record[recordPos + i] != 0;
      }
      return values;
   }

   public static int[] readInts(int count) {
      int[] values = new int[count];
      if (recordPos < count * 2) {
         return values;
      }
      recordPos -= count * 2;
      for (int i = 0; i < count; i++) {
         values[i] = (short)(record[recordPos + i * 2] << 8 | record[recordPos + i * 2 + 1] & 0xFF);
      }
      return values;
   }

   // Stores what was written since startRecord as the store's record.
   public static void saveRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(record, 0, recordPos);
            } else {
               store.setRecord(1, record, 0, recordPos);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   public static void closeRecord() {
      record = null;
      recordPos = 0;
   }

   public static boolean recordExists(String name) {
      String[] names = RecordStore.listRecordStores();
      if (names != null) {
         for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
               return true;
            }
         }
      }
      return false;
   }

   public static void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
   }

   // Empties the store's record, keeping the store.
   public static void clearRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            if (store.getNumRecords() > 0) {
               store.setRecord(1, new byte[0], 0, 0);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   // ---- numbers: fixed point with 8 fraction bits ----

   public static int toFixed(int value) {
      return value << SHIFT;
   }

   public static int fromFixed(int value) {
      return value >> SHIFT;
   }

   // The part of value taken off in one easing step: value / divisor.
   public static int fraction(int value, int divisor) {
      return value / divisor;
   }

   public static int abs(int value) {
      return value < 0 ? -value : value;
   }

   // Uniform in [min, max], both included.
   public static int randomRange(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }

   // ---- frames ----

   // One frame of a view that blocks its caller.
   static void frame() {
      NET_Lizard.screen.refreshScreen();
      try {
         Thread.sleep(40L);
      } catch (InterruptedException e) {
      }
   }

   // Runs frames until a key comes, and takes it.
   private static int nextKey() {
      int key;
      do {
         frame();
         key = GameScreen.lastKey;
      } while (key == 0);
      GameScreen.lastKey = 0;
      return key;
   }

   private static String label(String[] labels, int index) {
      return index >= 0 && index < labels.length ? labels[index] : "";
   }

   // ---- menu ----
   // The table has one row per entry: page {0, title, count, cursor, rows...}, action {1, label, 1},
   // selector {2, options, current, 1, labels...} and link {3, label, page, 1}.

   public static void openMenu(byte[][] table, String[] labels, int x, int y, int width, int pageHeight, int itemHeight, int itemOffset, boolean pause) {
      menuTable = table;
      menuLabels = labels;
      menuX = x;
      menuY = y;
      menuWidth = width;
      menuHeight = pageHeight;
      GameUtil.itemHeight = itemHeight;
      itemGap = itemOffset;
      menuInGame = pause;
      pageStack.removeAllElements();
      menuPage = 0;
      menuCursor = table[0][3];
      menuFirst = 0;
      menuOpen = true;
      GameScreen.lastKey = 0;
   }

   // Runs the menu until an action row is chosen and returns its row index. Links and selectors
   // are handled here. Back on the first page of the pause menu returns -1 (resume).
   public static byte pollMenuAction() {
      while (true) {
         int key = nextKey();
         byte[] page = menuTable[menuPage];
         int count = page[2];
         if (key == -7 || key == Canvas.KEY_POUND) {
            if (pageStack.size() > 0) {
               int[] back = (int[])pageStack.lastElement();
               pageStack.removeElementAt(pageStack.size() - 1);
               menuPage = back[0];
               menuCursor = back[1];
               menuFirst = 0;
            } else if (menuInGame) {
               return -1;
            }
            continue;
         }
         if (count == 0) {
            continue;
         }
         if (menuCursor >= count) {
            menuCursor = count - 1;
         }
         int rowIndex = page[4 + menuCursor];
         byte[] row = menuTable[rowIndex];
         switch (key) {
         case -1:
         case Canvas.KEY_NUM2:
            menuCursor = (menuCursor + count - 1) % count;
            break;
         case -2:
         case Canvas.KEY_NUM8:
            menuCursor = (menuCursor + 1) % count;
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (row[0] == 2) {
               changeSelector(rowIndex, -1);
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            if (row[0] == 2) {
               changeSelector(rowIndex, 1);
            }
            break;
         case -5:
         case -6:
         case Canvas.KEY_NUM5:
            if (row[0] == 1) {
               return (byte)rowIndex;
            }
            if (row[0] == 2) {
               changeSelector(rowIndex, 1);
            } else if (row[0] == 3) {
               openPage(row[2]);
            }
            break;
         default:
            break;
         }
      }
   }

   // Shows page: back to it when it was left through a link, else onward from the current one.
   private static void openPage(int page) {
      int found = stackIndex(page);
      if (found >= 0) {
         menuCursor = ((int[])pageStack.elementAt(found))[1];
         pageStack.setSize(found);
      } else {
         pageStack.addElement(new int[]{menuPage, menuCursor});
         menuCursor = menuTable[page][3];
      }
      menuPage = page;
      menuFirst = 0;
   }

   private static int stackIndex(int page) {
      for (int i = 0; i < pageStack.size(); i++) {
         if (((int[])pageStack.elementAt(i))[0] == page) {
            return i;
         }
      }
      return -1;
   }

   // Steps a selector row and applies its value to the game, which keeps it in NLJEW2_opt.
   private static void changeSelector(int rowIndex, int step) {
      byte[] row = menuTable[rowIndex];
      int options = row[1];
      row[2] = (byte)((row[2] + step + options) % options);
      int value = row[2];
      int[] rows = menuInGame ? PAUSE_SELECTORS : MAIN_SELECTORS;
      if (rowIndex == rows[0]) {
         GameScreen.soundVolume = value * 10;
         GameScreen.soundEnabled = value > 0;
         GameScreen.applyVolume(GameScreen.soundVolume);
      } else if (rowIndex == rows[1]) {
         GameScreen.vibrateFlag = value == 0;
      } else if (rowIndex == rows[2]) {
         GameScreen.quietMode = value == 1;
      } else if (rowIndex == rows[3]) {
         GameScreen.touchEnabled = value == 0;
      } else {
         return;
      }
      GameScreen.writeRecord((byte)0);
   }

   // After the caller edited the table or set menuPage: shows menuPage from its first item.
   public static void rebuildMenu() {
      int found = stackIndex(menuPage);
      if (found >= 0) {
         pageStack.setSize(found);
      }
      menuCursor = menuTable[menuPage][3];
      menuFirst = 0;
   }

   public static void closeMenu() {
      menuOpen = false;
      pageStack.removeAllElements();
   }

   private static void drawMenu(Graphics g) {
      byte[] page = menuTable[menuPage];
      int count = page[2];
      if (menuCursor >= count) {
         menuCursor = count > 0 ? count - 1 : 0;
      }
      // Each menu is drawn in the font the game sized it for: the pause menu's width comes from
      // its labels measured in fonts[textFontIndex], the main menu's rows from fonts[fontIndex].
      TextRenderer font = fonts[menuInGame ? GameScreen.textFontIndex : GameScreen.fontIndex];
      int centreX = menuX + (menuWidth >> 1);
      int margin = font.getHeight() >> 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      GameScreen.drawPanel(g, menuX, menuY, menuWidth, menuHeight);
      int top = menuY;
      int height = menuHeight;
      g.setColor(TEXT_COLOR);
      if (page[1] >= 0) {
         font.drawString(g, label(menuLabels, page[1]), centreX, top + (itemHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
         top += itemHeight;
         height -= itemHeight;
      }
      int step = itemHeight + itemGap;
      int visible = (height + itemGap) / step;
      // Rows that don't fit scroll; half a row above and below them takes a tap to scroll.
      boolean scrolls = count > visible;
      if (scrolls) {
         visible = (height - step + itemGap) / step;
      }
      if (visible < 1) {
         visible = 1;
      }
      if (menuCursor < menuFirst) {
         menuFirst = menuCursor;
      }
      if (menuCursor >= menuFirst + visible) {
         menuFirst = menuCursor - visible + 1;
      }
      int shown = Math.min(count - menuFirst, visible);
      int first = top + (height - shown * step + itemGap >> 1);
      int y = first;
      for (int i = menuFirst; i < menuFirst + shown; i++) {
         byte[] row = menuTable[page[4 + i]];
         int centreY = y + (itemHeight >> 1);
         if (i == menuCursor) {
            GameScreen.drawPlate(g, centreX, centreY, menuWidth - (margin << 1), itemHeight);
         }
         String text = row[0] == 2 ? label(menuLabels, row[4 + row[2]]) : label(menuLabels, row[1]);
         g.setColor(TEXT_COLOR);
         font.drawString(g, text, centreX, centreY, Graphics.VCENTER | Graphics.HCENTER);
         if (row[0] == 2 && i == menuCursor) {
            // The arrows stand beside the text.
            int side = (font.stringWidth(text) >> 1) + 2;
            font.drawString(g, "<", centreX - side, centreY, Graphics.VCENTER | Graphics.RIGHT);
            font.drawString(g, ">", centreX + side, centreY, Graphics.VCENTER | Graphics.LEFT);
         }
         // A tap chooses the item; on a selector the left half steps back, the right half on.
         if (GameScreen.isTappedIn(menuX, y, menuWidth, itemHeight)) {
            menuCursor = i;
            GameScreen.lastKey = row[0] != 2 ? -5 : GameScreen.touchX < centreX ? -3 : -4;
         }
         y += step;
      }
      if (scrolls) {
         if (menuFirst > 0) {
            font.drawString(g, "^", centreX, top + (first - top >> 1), Graphics.VCENTER | Graphics.HCENTER);
            if (GameScreen.isTappedIn(menuX, top, menuWidth, first - top)) {
               menuCursor = menuFirst - 1;
            }
         }
         if (menuFirst + shown < count) {
            font.drawString(g, "v", centreX, y + (top + height - y >> 1), Graphics.VCENTER | Graphics.HCENTER);
            if (GameScreen.isTappedIn(menuX, y, menuWidth, top + height - y)) {
               menuCursor = menuFirst + shown;
            }
         }
      }
      String[] keys = GameScreen.labels[1];
      GameScreen.drawSoftKeys(g, keys[0], pageStack.size() > 0 || menuInGame ? keys[1] : null, KEY_COLOR);
   }

   // ---- text views, lists and messages: one scrolling page of lines in a box ----

   // The strings of all groups in order, an empty line between groups.
   private static String[] flatten(String[][] groups) {
      if (groups == null) {
         return new String[0];
      }
      Vector all = new Vector();
      for (int i = 0; i < groups.length; i++) {
         if (i > 0) {
            all.addElement("");
         }
         for (int j = 0; j < groups[i].length; j++) {
            all.addElement(groups[i][j]);
         }
      }
      String[] result = new String[all.size()];
      all.copyInto(result);
      return result;
   }

   // centred: lines centred (else left-aligned); softKey: a back soft key; anyKey: any key or tap
   // closes it once GameScreen.deadline has passed (else up/down scroll and select/back close).
   private static void openView(String[] items, int x, int y, int width, int height, boolean centred, boolean softKey, boolean anyKey) {
      TextRenderer font = fonts[GameScreen.textFontIndex];
      int margin = font.getHeight() >> 1;
      Vector all = new Vector();
      for (int i = 0; i < items.length; i++) {
         String[] wrapped = resources.wrapText(items[i], font, width - (margin << 1), true);
         for (int j = 0; j < wrapped.length; j++) {
            all.addElement(wrapped[j]);
         }
      }
      viewLines = new String[all.size()];
      all.copyInto(viewLines);
      viewX = x;
      viewY = y;
      viewWidth = width;
      viewHeight = height;
      viewCentred = centred;
      viewSoftKey = softKey;
      viewAnyKey = anyKey;
      viewChecks = false;
      viewScroll = 0;
      viewOpen = true;
      viewOpenTime = System.currentTimeMillis();
      GameScreen.lastKey = 0;
   }

   private static int visibleLines() {
      TextRenderer font = fonts[GameScreen.textFontIndex];
      int n = (viewHeight - font.getHeight()) / (font.getHeight() + font.lineGap);
      // The list keeps its last line for the check boxes.
      if (viewChecks) {
         n--;
      }
      return n < 1 ? 1 : n;
   }

   // Blocks, running frames, until the view is closed by its keys.
   private static void runView() {
      while (viewOpen) {
         int key = nextKey();
         int last = viewLines.length - visibleLines();
         if (viewAnyKey) {
            if (System.currentTimeMillis() >= GameScreen.deadline) {
               viewOpen = false;
            }
         } else if (key == -1 || key == Canvas.KEY_NUM2) {
            if (viewScroll > 0) {
               viewScroll--;
            }
         } else if (key == -2 || key == Canvas.KEY_NUM8) {
            if (viewScroll < last) {
               viewScroll++;
            }
         } else if (key == -5 || key == -6 || key == -7 || key == Canvas.KEY_NUM5) {
            viewOpen = false;
         }
      }
   }

   private static void drawView(Graphics g) {
      TextRenderer font = fonts[GameScreen.textFontIndex];
      int lineHeight = font.getHeight() + font.lineGap;
      int margin = font.getHeight() >> 1;
      int visible = visibleLines();
      int shown = Math.min(viewLines.length - viewScroll, visible);
      g.setClip(0, 0, screenWidth, screenHeight);
      GameScreen.drawPanel(g, viewX, viewY, viewWidth, viewHeight);
      int y = viewY + margin;
      if (viewCentred && viewLines.length <= visible) {
         y = viewY + (viewHeight - shown * lineHeight >> 1);
      }
      g.setClip(viewX, viewY, viewWidth, viewHeight);
      g.setColor(TEXT_COLOR);
      for (int i = viewScroll; i < viewScroll + shown; i++) {
         if (viewCentred) {
            font.drawString(g, viewLines[i], viewX + (viewWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
         } else {
            font.drawString(g, viewLines[i], viewX + margin, y, Graphics.TOP | Graphics.LEFT);
         }
         y += lineHeight;
      }
      // Arrows at the right edge when there is more above or below.
      int arrow = margin;
      int arrowX = viewX + viewWidth - margin - arrow;
      if (viewScroll > 0) {
         g.fillTriangle(arrowX, viewY + margin + arrow, arrowX + arrow, viewY + margin + arrow, arrowX + (arrow >> 1), viewY + margin);
      }
      if (viewScroll + shown < viewLines.length) {
         int bottom = viewY + viewHeight - margin;
         g.fillTriangle(arrowX, bottom - arrow, arrowX + arrow, bottom - arrow, arrowX + (arrow >> 1), bottom);
      }
      // The list's check boxes, bottom left.
      if (viewChecks) {
         for (int i = 0; i < 3; i++) {
            int boxLeft = viewX + margin + i * (arrow << 1);
            int boxTop = viewY + viewHeight - margin - arrow;
            g.drawRect(boxLeft, boxTop, arrow, arrow);
            if (cheatFlags[i]) {
               g.fillRect(boxLeft + 2, boxTop + 2, arrow - 3, arrow - 3);
            }
         }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if (viewAnyKey) {
         if (GameScreen.isTappedIn(0, 0, screenWidth, screenHeight)) {
            GameScreen.lastKey = Canvas.KEY_NUM5;
         }
      } else if (GameScreen.isTappedIn(viewX, viewY, viewWidth, viewHeight >> 1)) {
         GameScreen.lastKey = -1;
      } else if (GameScreen.isTappedIn(viewX, viewY + (viewHeight >> 1), viewWidth, viewHeight - (viewHeight >> 1))) {
         GameScreen.lastKey = -2;
      }
      if (viewSoftKey) {
         GameScreen.drawSoftKeys(g, null, GameScreen.labels[1][1], KEY_COLOR);
      }
   }

   // The strings of the text table stored under the hidden name.
   public static String[] toListItems(int[] packedName) {
      return flatten(resources.readStrings(decodeString(packedName)));
   }

   public static void openList(String[] items, int x, int y, int width, int height, boolean a, boolean centred, boolean c, int d, boolean softKey, boolean anyKey) {
      openView(items, x, y, width, height, centred, softKey, anyKey);
      viewChecks = true;
   }

   public static void runList() {
      runView();
   }

   public static void closeList() {
      viewOpen = false;
   }

   // A page of the text table resource name.
   public static void openTextView(String name, int x, int y, int width, int height, boolean a, boolean centred, boolean c, int d, boolean softKey, boolean anyKey) {
      openView(flatten(resources.readStrings(name)), x, y, width, height, centred, softKey, anyKey);
   }

   public static void runTextView() {
      runView();
   }

   public static void closeTextView() {
      closeList();
   }

   public static void showMessage(String message, int x, int y, int width, int height, boolean a, boolean centred, boolean c, int d, boolean softKey, boolean anyKey) {
      openView(new String[]{message}, x, y, width, height, centred, softKey, anyKey);
   }

   public static void waitForMessage() {
      runView();
   }

   // Drops the key or tap that closed a message, so the game does not act on it too.
   public static void resetInput() {
      GameScreen.lastKey = 0;
      GameScreen.keyReleasedFlag = false;
      GameScreen.pointerDown = false;
      GameScreen.releasePending = false;
      GameScreen.stalePress = true;
   }

   // ---- loading bar ----

   public static void startLoading(int steps, int x, int y, int width, int height, String label) {
      loadSteps = steps;
      loadDone = 0;
      loadX = x;
      loadY = y;
      loadWidth = width;
      loadHeight = height;
      loadLabel = label;
      loadingOpen = true;
   }

   public static void advanceLoading(int steps) {
      loadDone += steps;
      if (loadDone > loadSteps) {
         loadDone = loadSteps;
      }
      NET_Lizard.screen.refreshScreen();
   }

   public static void finishLoading() {
      loadingOpen = false;
   }

   private static void drawLoading(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x5A2D00);
      g.fillRect(loadX, loadY, loadWidth, loadHeight);
      g.setColor(0xFFE080);
      g.fillRect(loadX, loadY, loadSteps > 0 ? loadWidth * loadDone / loadSteps : 0, loadHeight);
      if (loadLabel != null) {
         g.setColor(TEXT_COLOR);
         fonts[GameScreen.textFontIndex].drawString(g, loadLabel, loadX + (loadWidth >> 1), loadY - 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   // paint's hook: the open views over the screen. The menu shows only in its own state (1), so
   // the screens opened from it (help, list, picker, confirmation) cover it.
   public static void drawViews(Graphics g) {
      if (menuOpen && GameScreen.gameState == 1) {
         drawMenu(g);
      }
      if (loadingOpen) {
         drawLoading(g);
      }
      if (viewOpen) {
         drawView(g);
      }
   }
}
