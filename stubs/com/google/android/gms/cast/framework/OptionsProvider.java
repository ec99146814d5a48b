package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for Google Cast's OptionsProvider, which the manifest names for CastContext.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
