// Stand-in for the host engine: the landscape's main thread, whose queue runs on the ticker.
package view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ThreadController {
    private final Ticker ticker;

    public ThreadController(Ticker ticker) {
        this.ticker = ticker;
    }

    /** Everything runs on the one thread of the start, so the check always holds. */
    public void checkThread() {
    }

    /** Runs the task on the next tick. */
    public void post(Function0<Unit> task) {
        postDelayed(task, 0L);
    }

    /** Runs the task once the ticker has advanced by the delay (milliseconds). */
    public void postDelayed(Function0<Unit> task, long delay) {
        final long due = ticker.getTime() + delay;
        ticker.add(new kotlin.jvm.functions.Function1<Long, Unit>() {
            @Override
            public Unit invoke(Long delta) {
                if (ticker.getTime() >= due) {
                    ticker.remove(this);
                    task.invoke();
                }
                return Unit.INSTANCE;
            }
        });
    }
}
