// Stand-in for Amazon Device Messaging's handler base (see ADM): the app's IntentService that gets
// ADM's registration answers and messages.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Routes each intent: RECEIVE to onMessage; REGISTRATION by its extra to onRegistrationError, else
 * onUnregistered, else onRegistered; other actions are dropped.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADM.EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            }
        }
    }
}
