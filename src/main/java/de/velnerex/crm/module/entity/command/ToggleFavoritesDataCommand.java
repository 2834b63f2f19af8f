/*
 * Sends a PUT to the favorites endpoint for one entity type and a list of primary keys. Once the
 * result reaches the UI step, it starts a new chain that reloads the favorite keys for the
 * workspace.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.search.parcelable.EntityEntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;
import java.util.List;

public class ToggleFavoritesDataCommand
    extends AbstractRestCommand<EntityEntriesContainerParcelable, String>
{
  private WorkSpaceParcelable mWorkSpace;
  
  public ToggleFavoritesDataCommand(final String entityType, final List<String> pks, final WorkSpaceParcelable workSpace)
  {
    super("favorite/v1/favorites", RestHttpRequestMethod.PUT, EntityEntriesContainerParcelable.class, "");
    // The entity type is a path parameter, and all keys share the single "pk" query parameter.
    mPathParams.add(entityType);
    mQueryParams.put("pk", pks);
    mWorkSpace = workSpace;
  }

  @Override
  protected boolean handleResultInUI()
  {
    List<AbstractCommand> nextChain = new ArrayList<AbstractCommand>();
    nextChain.add(new LoadFavoritePksCommand(mWorkSpace));
    // A new chain on the retained fragment is created here, rather than the command being appended
    // to this one.
    CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, nextChain);
    return super.handleResultInUI();
  }
}
