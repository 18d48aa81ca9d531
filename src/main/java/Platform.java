public final class Platform {
   public static boolean allowsBackground() {
      return false;
   }
}
