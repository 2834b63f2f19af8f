/*
 * Contract for a button action: icon and label resources, offline availability, executing it, and
 * releasing it.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.core.command.RetainedFragment;

public interface IButtonAction {

	int getDrawableRes();

	int getStringRes();

	boolean isAvailableOffline();

	void execute(RetainedFragment retainedFragment);

	void dispose();
}
