package de.velnerex.crm.module.entity.localCache;

import android.app.Activity;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.entity.command.LoadImageCommand;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes the entries written to the local database (LazyLoadImageStatus) and downloads each
 * image of theirs that is not cached yet, one LoadImageCommand per image. Registered by
 * CursorMainFragment while it is resumed.
 */
public class LazyLoadImageObserverHelper implements Observer {

    private final Activity mActivity;
    private final CursorMainFragment mCursorMainFragment;
    /**
     * Images asked for, keyed "entity/pk/field/checksum", with the chain that loads them (null
     * until it is created), so an entry written twice while its image loads does not load it
     * twice. Once the chain has ended, an image that is not cached (again) is asked for anew.
     */
    private final Map<String, CommandChain> mRequestedImages = new HashMap<>();

    public LazyLoadImageObserverHelper(Activity activity, CursorMainFragment cursorMainFragment) {
        mActivity = activity;
        mCursorMainFragment = cursorMainFragment;
    }

    /**
     * Entries are written on the command threads, so the commands are started on the UI thread.
     * Drafts and entries without values are skipped, and nothing loads while offline.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof LazyLoadImageStatus)) {
            return;
        }
        Object object = ((LazyLoadImageStatus) data).getObject();
        if (!(object instanceof AttributeContainerParcelable) || object instanceof DraftParcelable) {
            return;
        }
        final AttributeContainerParcelable entry = (AttributeContainerParcelable) object;
        if (entry.values == null || entry.pk == null || !Utilities.isReachable(mActivity)) {
            return;
        }

        final ArrayList<AbstractCommand> commands = new ArrayList<>();
        final ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, AbstractAttributeValueParcelable> value : entry.values.entrySet()) {
            if (!(value.getValue() instanceof AttributeValueDataDimensionParcelable)) {
                continue;
            }
            AttributeValueDataDimensionParcelable image = (AttributeValueDataDimensionParcelable) value.getValue();
            // Only images that are stored on the server and not carried in the value.
            if (Utilities.isEmpty(image.checksum) || image.byteSize <= 0 || !Utilities.isEmpty(image.value)) {
                continue;
            }
            if (ImageCacheController.resolveImageFile(mActivity, entry.entity, entry.pk, value.getKey(), image.checksum) != null) {
                continue;
            }
            String key = entry.entity + "/" + entry.pk + "/" + value.getKey() + "/" + image.checksum;
            synchronized (mRequestedImages) {
                if (mRequestedImages.containsKey(key) && (mRequestedImages.get(key) == null
                        || CommandLogicController.getINSTANCE().getCommandChains().contains(mRequestedImages.get(key)))) {
                    continue;
                }
                mRequestedImages.put(key, null);
            }
            keys.add(key);
            AttributeMetaDataParcelable attributeMetaData = AttributeMetaDataLogicController.resolveAttributeMetaData(value.getKey());
            commands.add(new LoadImageCommand(entry.entity, entry.pk, value.getKey(), attributeMetaData, image.clone(), mCursorMainFragment));
        }

        if (commands.size() > 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommandChain chain = mCursorMainFragment.mRetainedFragment != null
                            ? CommandLogicController.getINSTANCE().createCommandChain(mCursorMainFragment.mRetainedFragment, commands) : null;
                    synchronized (mRequestedImages) {
                        for (String key : keys) {
                            if (chain != null) {
                                mRequestedImages.put(key, chain);
                            } else {
                                mRequestedImages.remove(key);
                            }
                        }
                    }
                }
            });
        }
    }
}
