/*
 * Immutable EventBus request that names services to start and services to stop, together with the
 * context to use and a text label.
 */
package com.lannotec.rdmute.messages;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

public class StartFeatureMessage {

    public final String message;
    public final Context context;
    public final List<? extends Class> toBeStartedServices;
    public final List<? extends Class> toBeStoppedServices;

    public StartFeatureMessage(Context context, String message, @Nullable List<? extends Class> toBeStartedServices, @Nullable List<? extends Class> toBeStoppedServices) {
        this.context = context;
        this.message = message;
        this.toBeStartedServices = toBeStartedServices;
        this.toBeStoppedServices = toBeStoppedServices;
    }

}
