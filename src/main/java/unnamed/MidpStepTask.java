package unnamed;

import zt.MidpOne;

/* Runs one of MidpOne's numbered steps and reports its failures. */
public class MidpStepTask implements Runnable {
    final MidpOne midp;
    private final int step;

    public MidpStepTask(MidpOne owner, int step) {
        this.midp = owner;
        this.step = step;
    }

    public void run() {
        try {
            if (step == 0) {
                MidpOne.runStep0(midp);
            } else if (step == 1) {
                MidpOne.runStep1(midp);
            } else if (step == 2) {
                MidpOne.runStep2(midp);
            } else if (step == 3) {
                MidpOne.runStep3(midp);
            } else if (step == 4) {
                MidpOne.runStep4(midp);
            } else if (step == 5) {
                MidpOne.runStep5(midp);
            } else if (step == 6) {
                MidpOne.runStep6(midp);
            }
        } catch (OutOfMemoryError e) {
            MidpOne.showError(
                    midp,
                    "Not enough memory",
                    "TLS needs more Java memory than this phone currently provides. "
                    + "Close other apps and try again. If it persists, send this result to support.");
        } catch (Exception e) {
            MidpOne.showError(midp, "Connection error", e.toString());
        } finally {
            MidpOne.setBusy(midp, false);
        }
    }
}
