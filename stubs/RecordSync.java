public final class RecordSync {
   public static int status;

   public static void reset() {
   }
}
