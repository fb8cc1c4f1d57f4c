package tv.accedo.tve.viaccessorca.util;

import android.os.ConditionVariable;

/**
 * A {@link ConditionVariable} that opens only after {@link #open()} has been called a given number
 * of times, e.g. once per finished request of a group.
 */
public class CounterConditionVariable {

    private final ConditionVariable conditionVariable = new ConditionVariable();
    private int count;

    /**
     * @param count the number of {@link #open()} calls that open the condition; 0 or less opens it
     *            at once
     */
    public CounterConditionVariable(int count) {
        this.count = count;
        if (count <= 0) {
            conditionVariable.open();
        }
    }

    /**
     * Counts one call; the last of the expected calls releases the threads in {@link #block()}.
     * Calls beyond the count change nothing.
     */
    public synchronized void open() {
        count--;
        if (count <= 0) {
            conditionVariable.open();
        }
    }

    /**
     * Waits until {@link #open()} has been called the given number of times.
     */
    public void block() {
        conditionVariable.block();
    }
}
