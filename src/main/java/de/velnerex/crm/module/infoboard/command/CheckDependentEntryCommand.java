/*
 * Searches for entries linked to the master workspace's current entry through a named relation and
 * filtered by a slave entity, by POSTing a query to "workspace/v1/search". beforeCommandCall
 * builds the result config and query payload, then lets the base class continue. handleResultInUI
 * opens a workspace list level for the relation when the search returned elements, and otherwise
 * opens the slave entity directly. Both paths end by returning the base class result.
 */
package de.velnerex.crm.module.infoboard.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.module.bpm.parcelable.OpenEntityClientUpdateTaskParcelable;
import de.velnerex.crm.module.infoboard.ClientUpdateTaskHandler;
import de.velnerex.crm.module.resolver.SubViewWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.command.AbstractWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.ExtendedSearchQueryParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;

public class CheckDependentEntryCommand extends AbstractWorkSpaceCommand
{

	private WorkSpaceParcelable mMasterWorkSpace;
	private RelationMetaDataParcelable mRelation; 
	private OpenEntityClientUpdateTaskParcelable mSlave;
	private AbstractLevelFragment mCurrentFragment;

	public CheckDependentEntryCommand(WorkSpaceParcelable masterWorkSpace, RelationMetaDataParcelable relation	, OpenEntityClientUpdateTaskParcelable slave, AbstractLevelFragment currentFragment, String fragmentTag)
	{
		// The master workspace's id goes to the base constructor, so masterWorkSpace and its
		// metaData must be non-null.
		super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, fragmentTag, 
				false, masterWorkSpace.metaData.id);
		mMasterWorkSpace = masterWorkSpace;
		mRelation = relation;
		mSlave = slave;
		mCurrentFragment = currentFragment;
	}

	@Override
	public void beforeCommandCall()
	{
		
		// mConfig and mPayload are base-class fields, set here before super.beforeCommandCall
		// runs.
		mConfig = new ResultConfigParcelable();
		mConfig.displayNameType = ResultConfigParcelable.FieldConfigType.LIST_FIELDS;
		// The query ties the master's current entry, the slave task and the relation name
		// together.
		ExtendedSearchQueryParcelable query = new ExtendedSearchQueryParcelable(mMasterWorkSpace.mCurrentEntry, mSlave, mRelation.name);		
		mPayload = new QueryContainerParcelable(mConfig,query);

		super.beforeCommandCall();
	}

	@Override
	protected boolean handleResultInUI()
	{
		// Counts as found only when the result exists and its element list is non-empty.
		if ( mResultParcelable != null && ((WorkSpaceParcelable) mResultParcelable).elements != null && ((WorkSpaceParcelable) mResultParcelable).elements.size() > 0){

			//there is an entry available, open the WorkSpace with the according mContextWorkSpaceResolver
			  SubViewWorkSpaceResolverParcelable mContextWorkSpaceResolver = new SubViewWorkSpaceResolverParcelable();
			  mContextWorkSpaceResolver.mMasterWorkSpaceId = mMasterWorkSpace.metaData.id;
			  mContextWorkSpaceResolver.mCurrentEntry = mMasterWorkSpace.mCurrentEntry;
			  mContextWorkSpaceResolver.mRelation = mRelation;
			  // The slave's keys are carried along as extra primary keys for the sub-view.
			  mContextWorkSpaceResolver.mAdditionalPks = mSlave.pks;
			  
			  WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
			  model.drawableId = mSlave.entity;
			  model.displayName = mRelation.displayName;
			  // The list starts at its first element and is marked for automatic opening.
			  model.selectedIndex = 0;
			  model.fragmentTag = mFragmentTag;
			  model.entity = mSlave.entity;
			  model.mContextWorkSpaceResolver = mContextWorkSpaceResolver;
			  model.isAutoOpen = true;
			  
			  // The list fragment is opened as a new level inside the current fragment's level
			  // container, through a command chain on the retained fragment.
			  CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, 
					  new OpenEntityLevelCommand(WorkSpaceListLevelFragment.newInstance(model), mCurrentFragment.getRetainedVO().mLevelContainerFragment, true));
								
			}
		// no dependent entry found, open the entry itself
		else {
			// A null or empty result opens the slave entity through the same handler used for
			// single open-entity tasks.
			ClientUpdateTaskHandler.openSingleEntityClientUpdateTask(mSlave, mRetainedFragment);			
		}
		return super.handleResultInUI();
	}
}
