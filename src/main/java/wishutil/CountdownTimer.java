package wishutil;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down whole seconds on the main looper: a tick with the seconds left at once and then each
 * second, and onTimeout when none are left.
 */
public class CountdownTimer {
    public interface Listener {
        void onTick(int leftSecond);

        void onTimeout();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private int leftSecond;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (leftSecond <= 0) {
                listener.onTimeout();
                return;
            }
            listener.onTick(leftSecond--);
            handler.postDelayed(this, 1000);
        }
    };

    private CountdownTimer(int seconds, Listener listener) {
        this.leftSecond = seconds;
        this.listener = listener;
    }

    public static CountdownTimer start(int seconds, Listener listener) {
        CountdownTimer timer = new CountdownTimer(seconds, listener);
        timer.handler.post(timer.tick);
        return timer;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
