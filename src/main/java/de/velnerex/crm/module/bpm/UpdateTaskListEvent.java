package de.velnerex.crm.module.bpm;

/**
 * Asks the observing CursorMainFragment to run QueryTaskListCommand.
 */
public class UpdateTaskListEvent {
}
