/*
 * Checks that a Java caller can implement the SDK's OfferingsDelegate and Extractor as lambdas,
 * and that both take null input as the example shows.
 */
package com.qonversion.android.sdk.internal;

import static org.junit.Assert.assertEquals;

import com.qonversion.android.sdk.dto.offerings.QOffering;
import com.qonversion.android.sdk.internal.extractor.Extractor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J90: README's example of the SDK's callback interfaces, as a Java caller implements them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryInterfacesTest {
    @Test
    public void readmeExampleImplementsTheCallbacks() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records the offering id, or null for a null offering, so the list shows each call in
        // order.
        OfferingsDelegate delegate = offering -> seen.add(offering == null ? null : offering.getOfferingID());
        // A null response gives "" rather than null.
        Extractor<JSONObject> ids = response -> response == null ? "" : response.optString("id");

        delegate.offeringByIDWasCalled(new QOffering("main"));
        delegate.offeringByIDWasCalled(null);
        // Arrays.asList keeps the null entry, so the list must match both calls in order.
        assertEquals(Arrays.asList("main", null), seen);
        assertEquals("42", ids.extract(new JSONObject().put("id", "42")));
        assertEquals("", ids.extract(null));
    }
}
