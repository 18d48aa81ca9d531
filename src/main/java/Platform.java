/**
 * What the platform allows the game.
 */
public final class Platform {
   // MIDP phones stop a hidden application's work, so hideNotify pauses the level
   public static boolean allowsBackground() {
      return false;
   }
}
