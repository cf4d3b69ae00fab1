/*
 * Runs a chosen MidpOne step on whichever thread runs this object, and turns any failure into a
 * page shown to the user. The busy state is cleared when it finishes, including after a failure.
 */
package unnamed;

import zt.MidpOne;

/* Runs one of MidpOne's numbered steps and reports its failures. */
public class RequestTask implements Runnable {
    final MidpOne midp;
    private final int step;

    public RequestTask(MidpOne owner, int step) {
        this.midp = owner;
        this.step = step;
    }

    public void run() {
        try {
            // The step is chosen by number, from 0 to 6. Any other number runs nothing but still
            // clears busy.
            if (step == 0) {
                MidpOne.runSecureTest(midp);
            } else if (step == 1) {
                MidpOne.runPairing(midp);
            } else if (step == 2) {
                MidpOne.runServices(midp);
            } else if (step == 3) {
                MidpOne.runChats(midp);
            } else if (step == 4) {
                MidpOne.runMessages(midp);
            } else if (step == 5) {
                MidpOne.runSend(midp);
            } else if (step == 6) {
                MidpOne.runSocketTest(midp);
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory errors get their own page. Other Errors are not caught, although the
            // finally block still runs.
            MidpOne.showPageFor(
                    midp,
                    "Not enough memory",
                    "TLS needs more Java memory than this phone currently provides. "
                    + "Close other apps and try again. If it persists, send this result to support.");
        } catch (Exception e) {
            // Any other exception is shown as its toString text.
            MidpOne.showPageFor(midp, "Connection error", e.toString());
        } finally {
            // Runs on every path, so a failed step still clears the busy state.
            MidpOne.setBusy(midp, false);
        }
    }
}
