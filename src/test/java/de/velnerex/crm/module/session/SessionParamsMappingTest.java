/*
 * Maps session JSON through ObjectMapperHelper, writes it to a Parcel and reads it back through
 * CREATOR. Token and short name must survive, an unknown key must be ignored, and a field absent
 * from the JSON must stay null. Truncated JSON must map to null rather than throw.
 */
package de.velnerex.crm.module.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stored session (pref sessionParams) is JSON that must survive mapping and parcelling. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionParamsMappingTest {

    @Test
    public void sessionFromServerJsonKeepsTokenThroughParcel() {
        // The "unknown" key checks that mapping tolerates properties the class does not declare.
        SessionParamsParcelable session = ObjectMapperHelper.INSTANCE.getMappedParcelable(
                "{\"sessionToken\":\"t-1\",\"shortCut\":\"anna\",\"unknown\":1}", SessionParamsParcelable.class);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Resetting the position to 0 makes createFromParcel read from the start, not from the end
        // where writing stopped.
        parcel.setDataPosition(0);
        SessionParamsParcelable copy = SessionParamsParcelable.CREATOR.createFromParcel(parcel);
        assertEquals("t-1", copy.sessionToken);
        assertEquals("anna", copy.shortCut);
        assertNull(copy.systemInfo);
    }

    @Test
    public void malformedJsonMapsToNull() {
        // The input stops after a key, so mapping fails and null is the expected result.
        assertNull(ObjectMapperHelper.INSTANCE.getMappedParcelable("{\"sessionToken\":", SessionParamsParcelable.class));
    }
}
