/*
 * Downloads one image field's bytes, caches them, and refreshes the field when the current detail
 * level shows the same entry. Before the request, a progress indicator for the field is shown on
 * the UI thread. convertStreamToString reads the body in chunks and posts progress steps.
 * writeToOfflineStorage writes the bytes to the image cache under entity, pk, field and checksum,
 * and records success. handleResultInUI sends a value-change event on success and hides the
 * indicator in every case.
 */
package de.velnerex.crm.module.entity.command;

import android.util.Log;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.entity.localCache.ImageStatus;
import de.velnerex.crm.module.entity.parcelable.FileMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class LoadImageCommand extends AbstractRestCommand<FileMetaDataParcelable, byte[]> {

    private AttributeMetaDataParcelable mAttributeProperties;
    private CursorMainFragment mCursorMainFragment;
    private String mFieldName;
    private AttributeValueDataDimensionParcelable mValue;
    private String mEntityName;
    private String mPk;
    private boolean mIsSuccessful;

    public LoadImageCommand(String entityName, String pk, String fieldName, AttributeMetaDataParcelable attributeProperties, AttributeValueDataDimensionParcelable value, CursorMainFragment cursorMainFragment) {
        // The URL path continues with entity name, pk and field name, and representation=binary
        // asks for raw bytes.
        super("image/v1/images/field", RestHttpRequestMethod.GET, FileMetaDataParcelable.class, "");
        mPathParams.add(entityName);
        mPathParams.add(pk);
        mPathParams.add(fieldName);
        mQueryParams.put("representation", "binary");

        mAttributeProperties = attributeProperties;
        mCursorMainFragment = cursorMainFragment;
        mFieldName = fieldName;
        mValue = value;
        mEntityName = entityName;
        mPk = pk;
    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();

        // The indicator is shown through a posted Runnable, so observers receive it on the UI
        // thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefaultObservable.getInstance().handleLoadImageProgressVisibility(new ImageStatus(mFieldName, ImageStatus.ProgressVisibility.VISIBLE));
            }
        });

    }

    @Override
    protected void resolveParcelable(byte[] byteArray) {

    }

    @Override
    protected void writeToOfflineStorage(byte[] ba) {
        // Null bytes, as returned after a read error, and a failed cache write both leave
        // mIsSuccessful false.
        mIsSuccessful = ba != null && ImageCacheController.getInstance().writeToImageCache(mContext, mEntityName, mPk, mFieldName, mValue.checksum, ba);
    }

    @Override
    protected boolean handleResultInUI() {
        if(mIsSuccessful) {
            // The event is tagged with the current level fragment of the current level container,
            // and sent only when that level shows the entry whose image was loaded.
            // A container that is still being filled has no level yet; the cached image is then
            // found when a level shows the field.
            LevelContainerFragment currentContainer = mCursorMainFragment.mLevelContainerPagerAdapter.getCount() > 0
                    ? mCursorMainFragment.mLevelContainerPagerAdapter.getCurrentFragment() : null;
            AbstractLevelFragment currentLevelFragment = currentContainer != null && currentContainer.mLevelPagerAdapter != null
                    && currentContainer.mLevelPagerAdapter.getCount() > 0 ? currentContainer.mLevelPagerAdapter.getCurrentFragment() : null;
            // Both the type and the pk must match. An image finishing after the user moved to
            // another entry triggers no event.
            if (currentLevelFragment instanceof DetailViewLevelFragment
                    && mPk.equals(((DetailViewLevelFragment) currentLevelFragment).getWorkSpace().mCurrentEntry.pk)) {
                ValueChangeEvent event = new ValueChangeEvent(currentLevelFragment.getTag(), mAttributeProperties, mValue);
                DefaultObservable.getInstance().handleValueChange(event);
            }
        }
        // The indicator is hidden whether or not the download and cache write succeeded.
        DefaultObservable.getInstance().handleLoadImageProgressVisibility(new ImageStatus(mFieldName, ImageStatus.ProgressVisibility.INVISIBLE));
        return super.handleResultInUI();
    }

    @Override
    protected void setRestRequestHeaderFields(HttpURLConnection conn) {
        super.setRestRequestHeaderFields(conn);

        // Accept octet-stream matches the binary representation requested by the query parameter.
        conn.setRequestProperty("Accept", "application/octet-stream");

        // A chunk length of 0 selects the connection's default chunk size.
        conn.setChunkedStreamingMode(0);
    }

    @Override
    protected byte[] convertStreamToString(HttpURLConnection conn, InputStream is) {
        // getContentLength is -1 when the length is unknown, in which case the buffer is ONE_KB
        // bytes instead of the full length.
        int contentLength = (int)conn.getContentLength();

        byte[] buffer = new byte[contentLength == -1 ? DocumentMetaDataCommand.ONE_KB : contentLength];
        // Above ONE_KB, byteSize counts ONE_KB chunks; otherwise it stays the raw byte size. It is
        // the basis for the progress step below.
        int byteSize = mValue.byteSize > DocumentMetaDataCommand.ONE_KB ? (int)Math.ceil(mValue.byteSize / DocumentMetaDataCommand.ONE_KB) : mValue.byteSize;
        // Each read asks for at most ONE_KB bytes and never more than the expected size, so the
        // buffer size is never exceeded.
        int readSize = Math.min(mValue.byteSize, DocumentMetaDataCommand.ONE_KB);

        // number of read chunks after which one progress step is reported
        int step = (int) Math.ceil(byteSize / 100);
        // Example: byteSize 250 gives step 2, so every second chunk posts one progress unit and
        // count restarts at 0. Below 100, step is 0 and no progress is posted.
        int count = 0;
        int index;
        // The output stream starts at ONE_MB capacity and grows past it as needed.
        ByteArrayOutputStream result = new ByteArrayOutputStream(DocumentMetaDataCommand.ONE_MB);
        try {
            while((index = is.read(buffer, 0, readSize)) != -1) {
                count++;
                result.write(buffer, 0, index);
                if(count == step) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each report adds one unit, posted to the UI thread because reading
                            // happens in this method.
                            DefaultObservable.getInstance().handleProgressChanged(1);
                        }
                    });
                    count = 0;
                }
            }
        } catch (IOException e) {
            // On a read error no bytes are returned, so nothing partial is cached.
            Log.e(AbstractRestCommand.class.getName(), "Error while trying to convert given InputStream to String.", e);
            return null;
        } finally {
            try {
                // The stream is closed in the finally block, after both a complete read and a read
                // error.
                is.close();
            } catch (IOException e) {
                Log.e(AbstractRestCommand.class.getName(), "Error while trying to closeTransaction given InputStream.", e);
            }
        }

        return result.toByteArray();
    }
}
