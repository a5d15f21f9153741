package com.teldavo.texpandpro;

import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.db.PhraseRepository;

/**
 * The app's singletons outlive a Robolectric test's application: each test starts them afresh.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{PhraseRepository.class, AnchorParser.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
