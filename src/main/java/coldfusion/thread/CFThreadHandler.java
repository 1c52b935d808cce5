package coldfusion.thread;

/**
 * Runs the task of a cfthread "run" action. Each server edition supplies its own handler, which
 * decides when and on which thread the task runs.
 */
public interface CFThreadHandler {
	public void handleTask(Task task);
}
