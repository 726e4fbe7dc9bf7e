package eventbridge;

/** Holds the callback that an ActionTask hands its result to. */
public class TaskHolder {
    public Callback callback;

    public interface Callback {
        void onResult(int id, Object extra);
    }
}
