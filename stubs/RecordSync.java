/**
 * STAND-IN for the online record service (scores sent to a server), outside code that can't be
 * had. This one reaches no server: nothing is ever pending, so status stays 0 (1 would mean a
 * send is pending and updateRecord would send again), and reset() clears it.
 */
public final class RecordSync {
   public static int status;

   public static void reset() {
      status = 0;
   }
}
