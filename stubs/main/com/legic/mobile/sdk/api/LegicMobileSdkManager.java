/*
 * Stand-in for the LEGIC mobile SDK (the dormakaba BLE key wallet), a device SDK that no
 * registry serves: only the members this app calls, kept in memory. It keeps its started and
 * registered state, its BLE interface and the deployed key files; registration, synchronization
 * and unregistration answer the registered listeners at once. A dormakaba lock in reach is
 * simulated: when an active file becomes the default on an active BLE interface, the lock reads it
 * (posted to the main looper), and sendLcMessage is answered with the lock's answer (lockAnswer:
 * one status byte, 0 grants access; there is one lock, shared by every wallet; with
 * setLockInReach(false) no lock reads the file). synchronizeWithBackend fetches the wallet's key files from
 * {serverUrl}/files?token={registration token} (the back-end stand-in serves them); deployFile puts
 * a key file here directly.
 */
package com.legic.mobile.sdk.api;

import android.os.Handler;
import android.os.Looper;
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener;
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener;
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener;
import com.legic.mobile.sdk.api.types.LcConfirmationMethod;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;
import com.legic.mobile.sdk.api.types.RfInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LegicMobileSdkManager {
    private static final LegicMobileSdkStatus OK = new LegicMobileSdkStatus(true, null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LegicMobileSdkRegistrationEventListener> registrationListeners = new CopyOnWriteArrayList<>();
    private final List<LegicMobileSdkSynchronizeEventListener> synchronizeListeners = new CopyOnWriteArrayList<>();
    private final List<LegicNeonFileEventListener> fileListeners = new CopyOnWriteArrayList<>();
    private final List<LegicReaderEventListener> readerListeners = new CopyOnWriteArrayList<>();
    private final List<LegicNeonFile> files = new CopyOnWriteArrayList<>();
    private final List<LegicNeonFile> activeFiles = new CopyOnWriteArrayList<>();
    private final Set<RfInterface> activeInterfaces = EnumSet.noneOf(RfInterface.class);
    private boolean started;
    private String serverUrl;
    private String registrationToken;
    private boolean registered;
    private String registrationId;
    private LegicNeonFile defaultFile;
    private static volatile byte[] lockAnswer = {0};
    private static volatile boolean lockInReach = true;

    public synchronized void start(String walletId, String userName, String password, String serverUrl)
            throws LegicMobileSdkException {
        if (walletId == null || walletId.isEmpty() || serverUrl == null || serverUrl.isEmpty()) {
            throw new LegicMobileSdkException("Wallet id and server URL are required");
        }
        started = true;
        this.serverUrl = serverUrl;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isRegisteredToBackend() {
        return registered;
    }

    public void initiateRegistration(String registrationId, List<RfInterface> interfaces,
            LcConfirmationMethod confirmationMethod) throws LegicMobileSdkException {
        requireStarted();
        synchronized (this) {
            this.registrationId = registrationId;
        }
        for (LegicMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendRegistrationStartDoneEvent(OK);
        }
    }

    /** Finishes the registration that initiateRegistration began, with the back end's token. */
    public void register(String token) throws LegicMobileSdkException {
        requireStarted();
        LegicMobileSdkStatus status;
        synchronized (this) {
            if (registrationId == null) {
                status = new LegicMobileSdkStatus(false, "registration was not initiated");
            } else if (token == null || token.isEmpty()) {
                status = new LegicMobileSdkStatus(false, "no registration token");
            } else {
                registered = true;
                registrationToken = token;
                status = OK;
            }
        }
        for (LegicMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendRegistrationFinishedDoneEvent(status);
        }
    }

    /** Unregisters the wallet; its files are gone with it. */
    public void unregister() throws LegicMobileSdkException {
        requireStarted();
        LegicMobileSdkStatus status;
        synchronized (this) {
            status = registered ? OK : new LegicMobileSdkStatus(false, "not registered");
            registered = false;
            registrationId = null;
            registrationToken = null;
            files.clear();
            activeFiles.clear();
            defaultFile = null;
        }
        for (LegicMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendUnregisterDoneEvent(status);
        }
    }

    public boolean isRfInterfaceSupported(RfInterface rfInterface) {
        return rfInterface == RfInterface.BLE;
    }

    public synchronized boolean isRfInterfaceActive(RfInterface rfInterface) {
        return activeInterfaces.contains(rfInterface);
    }

    public synchronized void activateRfInterface(RfInterface rfInterface) throws LegicMobileSdkException {
        requireStarted();
        activeInterfaces.add(rfInterface);
    }

    /** The stand-in's files are addressed one way only, so the mode changes nothing. */
    public void setLcProjectAddressingMode(boolean enabled) {
    }

    /** Brings the wallet's files up to date with the back end; only a registered wallet can. */
    public void synchronizeWithBackend() throws LegicMobileSdkException {
        requireStarted();
        for (LegicMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
            listener.synchronizationStartEvent();
        }
        LegicMobileSdkStatus status;
        if (!isRegisteredToBackend()) {
            status = new LegicMobileSdkStatus(false, "not registered");
        } else {
            try {
                replaceFiles(fetchFiles());
                status = OK;
            } catch (IOException | RuntimeException e) {
                status = new LegicMobileSdkStatus(false, e.toString());
            }
        }
        for (LegicMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
            listener.synchronizationDoneEvent(status);
        }
    }

    private List<Map<String, String>> fetchFiles() throws IOException {
        String token;
        String base;
        synchronized (this) {
            token = registrationToken;
            base = serverUrl;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base + "/files?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Key server answered " + connection.getResponseCode());
            }
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<Map<String, String>> result = new ArrayList<>();
            for (JsonElement file : body.getAsJsonArray("files")) {
                Map<String, String> meta = new HashMap<>();
                file.getAsJsonObject().entrySet().forEach(e -> meta.put(e.getKey(), e.getValue().getAsString()));
                result.add(meta);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /** Keeps the files the server still lists (and their state), drops the others, adds new ones. */
    private void replaceFiles(List<Map<String, String>> served) {
        List<Map<String, String>> missing = new ArrayList<>(served);
        for (LegicNeonFile file : files) {
            Map<String, String> meta = new HashMap<>();
            file.getMetaData().forEach((key, value) -> meta.put(key, value.getStringValue()));
            if (!missing.remove(meta)) {
                files.remove(file);
                activeFiles.remove(file);
            }
        }
        for (Map<String, String> meta : missing) {
            deployFile(meta);
        }
    }

    /** Deploys a key file with the given meta data to this wallet. */
    public LegicNeonFile deployFile(Map<String, String> meta) {
        LegicNeonFile file = new LegicNeonFile(meta);
        files.add(file);
        for (LegicNeonFileEventListener listener : fileListeners) {
            listener.backendFileChangedEvent(file);
        }
        return file;
    }

    public List<LegicNeonFile> getAllFiles() throws LegicMobileSdkException {
        requireStarted();
        return new ArrayList<>(files);
    }

    public List<LegicNeonFile> getAllFilesWithState(LegicNeonFileState state) throws LegicMobileSdkException {
        return getAllFiles();
    }

    public void activateFile(LegicNeonFile file) throws LegicMobileSdkException {
        requireDeployed(file);
        if (!activeFiles.contains(file)) {
            activeFiles.add(file);
        }
    }

    public void deactivateFile(LegicNeonFile file) throws LegicMobileSdkException {
        requireDeployed(file);
        activeFiles.remove(file);
    }

    /** The default file is the one a lock reads; a lock in reach reads it straight away. */
    public void setDefault(LegicNeonFile file, LegicNeonFileDefaultMode mode, boolean isDefault)
            throws LegicMobileSdkException {
        requireDeployed(file);
        synchronized (this) {
            defaultFile = isDefault ? file : (defaultFile == file ? null : defaultFile);
        }
        if (isDefault && lockInReach && activeFiles.contains(file) && isRfInterfaceActive(RfInterface.BLE)) {
            handler.post(() -> {
                for (LegicReaderEventListener listener : readerListeners) {
                    listener.readerReadFileEvent(file, RfInterface.BLE);
                }
            });
        }
    }

    /** Sends a message to the lock through the active default file; the lock answers it. */
    public void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface)
            throws LegicMobileSdkException {
        byte[] answer;
        synchronized (this) {
            if (defaultFile == null || !activeFiles.contains(defaultFile) || !activeInterfaces.contains(rfInterface)) {
                throw new LegicMobileSdkException("No active file to send the message with");
            }
            answer = lockAnswer.clone();
        }
        handler.post(() -> {
            for (LegicReaderEventListener listener : readerListeners) {
                listener.readerLcMessageEvent(answer, mode, rfInterface);
            }
        });
    }

    /** What the simulated lock answers: one status byte, 0 grants access, else its error code. */
    public static void setLockAnswer(byte[] answer) {
        lockAnswer = answer.clone();
    }

    public static void setLockInReach(boolean inReach) {
        lockInReach = inReach;
    }

    public void registerForRegistrationEvents(LegicMobileSdkRegistrationEventListener listener) {
        registrationListeners.add(listener);
    }

    public void unregisterForRegistrationEvents(LegicMobileSdkRegistrationEventListener listener) {
        registrationListeners.remove(listener);
    }

    public void registerForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.add(listener);
    }

    public void unregisterForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.remove(listener);
    }

    public void registerForFileEvents(LegicNeonFileEventListener listener) {
        if (!fileListeners.contains(listener)) {
            fileListeners.add(listener);
        }
    }

    public void registerForReaderEvents(LegicReaderEventListener listener) {
        if (!readerListeners.contains(listener)) {
            readerListeners.add(listener);
        }
    }

    /** Removes the object from every kind of listener it was registered as. */
    public void unregisterAnyEvents(Object listener) {
        registrationListeners.remove(listener);
        synchronizeListeners.remove(listener);
        fileListeners.remove(listener);
        readerListeners.remove(listener);
    }

    private synchronized void requireStarted() throws LegicMobileSdkException {
        if (!started) {
            throw new LegicMobileSdkException("SDK is not started");
        }
    }

    private void requireDeployed(LegicNeonFile file) throws LegicMobileSdkException {
        requireStarted();
        if (!files.contains(file)) {
            throw new LegicMobileSdkException("File is not deployed");
        }
    }
}
