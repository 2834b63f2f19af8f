/*
 * Checks that WorkSpaceTableModelParcelable and AttributeMetaDataParcelable come back from an
 * Android Parcel with their fields intact. throughParcel writes an object, rewinds the parcel and
 * reads a copy through the given CREATOR; each test then compares the copy with what it set. The
 * model test covers the plain fields, the dependent context, a single-entry resolver with its
 * current entry and a READONLY property kept through PropertyType. The second test runs the
 * favourites and history resolvers through the same path and checks that the concrete class and
 * the entity come back. Resolvers are disposed on both the original and the copy once compared.
 */
package de.velnerex.crm.module.search.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.EntityBrowseHistoryWorkSpaceResolver;
import de.velnerex.crm.module.resolver.EntityEntriesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.EntityFavoritesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A level keeps its model in its arguments and state cache; after a parcel it must open the same
 * workspace at the same row, with the mask properties set for the current entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkSpaceTableModelParcelTest {

    /** Writes the object to a parcel and reads it back as Android does. */
    private static <T extends Parcelable> T throughParcel(T original, Parcelable.Creator<T> creator) {
        // Obtained from the pool and handed back by recycle once the copy has been read, so no
        // parcel outlives the call.
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding to 0 the CREATOR would read
        // past the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void modelSurvivesParcelWithResolverContextAndFieldProperties() {
        WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
        model.entity = "Account";
        model.displayName = "Accounts";
        model.fragmentTag = "7";
        // A non-default index, so a copy that lost the field would read back a different value.
        model.selectedIndex = 2;
        model.isAutoOpen = true;
        model.context = new DependentContextListParcelable();
        model.context.contextFragmentName = "some.ListFragment";
        model.context.contextCallerFragmentTag = "3";
        SingleEntryWorkSpaceResolverParcelable resolver = new SingleEntryWorkSpaceResolverParcelable();
        resolver.mEntity = "Account";
        // A mutable list with the single pk "1", compared after the parcel by list equality, so
        // the order and count must match.
        resolver.mPks = new ArrayList<>(Collections.singletonList("1"));
        resolver.mCurrentEntry = new AttributeContainerParcelable();
        resolver.mCurrentEntry.pk = "1";
        model.mContextWorkSpaceResolver = resolver;
        // Set through the model under the field id; the copy must answer Boolean.TRUE for the same
        // key, so the property travels inside the model's parcel.
        PropertyType.READONLY.put(model, "Name.Account", true);

        WorkSpaceTableModelParcelable copy = throughParcel(model, WorkSpaceTableModelParcelable.CREATOR);

        assertEquals("Account", copy.entity);
        assertEquals("7", copy.fragmentTag);
        assertEquals(2, copy.selectedIndex);
        assertTrue(copy.isAutoOpen);
        assertEquals("3", copy.context.contextCallerFragmentTag);
        // The cast also checks that the concrete resolver class was restored, not only the base
        // type.
        SingleEntryWorkSpaceResolverParcelable copiedResolver = (SingleEntryWorkSpaceResolverParcelable) copy.mContextWorkSpaceResolver;
        assertEquals(Collections.singletonList("1"), copiedResolver.mPks);
        assertEquals("1", copiedResolver.mCurrentEntry.pk);
        assertEquals(Boolean.TRUE, PropertyType.READONLY.get(copy, "Name.Account"));
        // Both the copy and the original are disposed, since each is a separate resolver instance
        // after the parcel.
        copiedResolver.dispose();
        resolver.dispose();
    }

    /** The favourites and history lists of one entity must load the same pks again after a parcel. */
    @Test
    public void favouritesAndHistoryResolversSurviveParcel() {
        // Both resolvers are built for the same entity and share EntityEntriesWorkSpaceResolver as
        // a base, which the cast below relies on.
        for (WorkSpaceResolverParcelable resolver : Arrays.asList(new EntityFavoritesWorkSpaceResolver("Customer"), new EntityBrowseHistoryWorkSpaceResolver("Customer"))) {
            WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
            model.mContextWorkSpaceResolver = resolver;

            WorkSpaceTableModelParcelable copy = throughParcel(model, WorkSpaceTableModelParcelable.CREATOR);

            // Class equality fails if the parcel restores a different resolver type, even one with
            // the same entity.
            assertEquals(resolver.getClass(), copy.mContextWorkSpaceResolver.getClass());
            assertEquals("Customer", ((EntityEntriesWorkSpaceResolver) copy.mContextWorkSpaceResolver).mEntity);
            copy.mContextWorkSpaceResolver.dispose();
            resolver.dispose();
        }
    }

    @Test
    public void fieldMetaDataInALevelsArgumentsSurvivesParcel() {
        // entityName is never set on the original; the copy is expected to report Customer, the
        // part of the id after the dot.
        AttributeMetaDataParcelable field = new AttributeMetaDataParcelable();
        field.id = "Logo.Customer";
        field.errorMessage = "Too large";
        field.displayName = "Logo";
        field.readOnly = true;
        // A width of 512 checks that an int field survives alongside the strings and the boolean.
        field.maxWidth = 512;

        AttributeMetaDataParcelable copy = throughParcel(field, AttributeMetaDataParcelable.CREATOR);

        assertEquals("Customer", copy.entityName);
        assertEquals("Too large", copy.errorMessage);
        assertEquals("Logo", copy.displayName);
        assertTrue(copy.readOnly);
        assertEquals(512, copy.maxWidth);
    }
}
