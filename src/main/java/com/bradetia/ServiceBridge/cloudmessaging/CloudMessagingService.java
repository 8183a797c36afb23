/*
 * Keeps the push-messaging token and an opt-out flag in a key-value store, and acts on incoming
 * push messages. setup must run first, because every other method uses the store it opens.
 * Registering clears the opt-out and sends any stored token to the backend, and stopping sets the
 * opt-out. A new token is stored and then either registered or left opted out. Incoming messages
 * that announce new jobs show a notification unless the opt-out is set.
 */
package com.bradetia.ServiceBridge.cloudmessaging;

import com.bradetia.ServiceBridge.newjobnotification.NewJobNotificationService;
import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.applciation.ServiceRequestResult;
import com.bradetia.core.network.NetworkService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CloudMessagingService implements Service {
    private KeyValueStorage _storage;
    /**
     * Only the presence of this key matters; its stored boolean value is never read.
     */
    private static final String KEY_IGNORE_MESSAGES = "IGNORE_MESSAGES";
    private static final String KEY_TOKEN = "TOKEN";

    @Override
    public void setup() {
        _storage = CoreApplication.get().getKeyValueStorage("CloudMessagingService");
    }

    public void registerWithBackend() {
        _storage.beginTransaction()
                .remove(KEY_IGNORE_MESSAGES)
                .commitTransaction();

        // Without a stored token there is nothing to register, although the opt-out has already
        // been cleared above.
        if (!_storage.contains(KEY_TOKEN)) return;
        String token = _storage.getString(KEY_TOKEN, "");
        RegisterForPushNotificationsRequest request = new RegisterForPushNotificationsRequest(token);
        CoreApplication.get()
                .requestService(NetworkService.class)
                .makeRequest(request, RegisterForPushNotificationsRequest.RegisterForPushNotificationsResponse.class);
    }

    public void stopCloudMessages() {
        _storage.beginTransaction()
                .putBoolean(KEY_IGNORE_MESSAGES, true)
                .commitTransaction();
    }

    void changeToken(String token) {
        // Read before writing because clear() below would erase the flag; stopCloudMessages then
        // writes it back.
        boolean ignoring = _storage.contains(KEY_IGNORE_MESSAGES);
        if (token == null) {
            // A null token wipes the whole store, the opt-out flag included.
            _storage.beginTransaction().clear().commitTransaction();
        } else {
            _storage.beginTransaction().putString(KEY_TOKEN, token).commitTransaction();
        }

        if (ignoring) stopCloudMessages();
        else registerWithBackend();
    }

    void processMessage(final RemoteMessage message) {
        if (_storage.contains(KEY_IGNORE_MESSAGES)) return;

        Map<String, String> data = message.getData();
        // The message must carry a numeric NewJobsAvailable. If it is absent or not a number,
        // the message is ignored.
        int newJobsAvailable;
        try {
            newJobsAvailable = Integer.parseInt(data.get("NewJobsAvailable"));
        } catch (NumberFormatException e) {
            return;
        }
        final String messageText = data.get("NotificationMessage");
        // For example, NewJobsAvailable "2" shows a notification with NotificationMessage, while
        // "0" or a negative count shows nothing.
        if (newJobsAvailable > 0) {
            CoreApplication.get()
                    .requestService(NewJobNotificationService.class, new ServiceRequestResult<NewJobNotificationService>() {
                        @Override
                        public void onServiceReady(NewJobNotificationService newJobNotificationService) {
                            // Runs once the service is ready. messageText is final so the callback
                            // can capture it, and it is null if the message lacked that key.
                            newJobNotificationService.showNotification(messageText);
                        }
                    });
        }
    }

}
