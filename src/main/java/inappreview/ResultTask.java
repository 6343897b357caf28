/*
 * When run, this task hands the wrapped task to the client to run once the review service is
 * connected. If that hand-off throws, the error goes to this task's completion source.
 */
package inappreview;

import tasks.CompletionSource;

final class ResultTask extends TaskRunnable {

    final ReviewServiceClient manager;

    final TaskRunnable task;

    ResultTask(ReviewServiceClient manager, CompletionSource source, TaskRunnable task) {
        super(source);
        this.manager = manager;
        this.task = task;
    }

    @Override
    protected final void execute() {
        ReviewServiceClient.runWhenConnected(manager, task);
    }

}
