package tv.accedo.tve.blocks.android.service;

/**
 * execute() takes and returns nothing, so a task works only through side effects.
 */
public interface QueueRunner {

    /**
     * Execute the task of a given runner.
     *
     */
    void execute();

}
