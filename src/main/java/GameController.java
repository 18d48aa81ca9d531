import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameController {
   public static GameController instance;
   public static Player[] sounds;
   public static Player player;
   public static int soundId;
   public static int defaultVolume = 100;

   public static GameController create(MIDlet midlet) {
      return null;
   }

   public static void init(NET_Lizard host) {
   }

   public static void loadSounds() {
   }

   public static void play(int index) {
   }

   public static void playLooped(int index) {
   }

   public static void playSound() {
   }

   public static void pause() {
   }

   public static void resume() {
   }

   public static void vibrate(int millis) {
   }
}
