/*
 * Reads and writes the session and settings in the default shared preferences. Users and trainers
 * go through read and write as Gson JSON, while flags and times are stored as plain values. Every
 * instance opens the same store, so a new UserPreferences sees what another wrote, and reset
 * clears everything except the permission flags.
 */
package taldarel.store;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import taldarel.App;
import taldarel.model.Trainer;
import taldarel.model.User;
import taldarel.model.UserType;

/**
 * The signed-in session and the user's settings, kept in the default shared preferences; users
 * and trainers are stored as JSON.
 */
public class UserPreferences {

    private static final String KEY_CURRENT_USER = "ptd.current.user";
    private static final String KEY_VIEWING_AS_CLIENT = "ptd.trainer.viewing.as.client";
    private static final String KEY_SELECTED_TRAINER = "ptd.selected.trainer";
    private static final String KEY_SCHEDULE_EVENTS = "ptd.schedule.events";
    private static final String KEY_SCHEDULE_EVENT_TIME = "ptd.schedule.event.time";
    private static final String KEY_PERMISSION_ASKED = "ptd.permission.asked.";

    /**
     * App.appContext must be set before the first instance is made.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.appContext);
    private final Gson gson = new Gson();

    public User getCurrentUser() {
        return read(KEY_CURRENT_USER, User.class);
    }

    public void setCurrentUser(User user) {
        write(KEY_CURRENT_USER, user);
    }

    public UserType getUserType() {
        User user = getCurrentUser();
        // No signed-in user gives null, not a default type.
        return user == null ? null : user.getType();
    }

    public User getTrainerViewingAsClient() {
        return read(KEY_VIEWING_AS_CLIENT, User.class);
    }

    public void setTrainerViewingAsClient(User client) {
        write(KEY_VIEWING_AS_CLIENT, client);
    }

    public Trainer getSelectedTrainer() {
        return read(KEY_SELECTED_TRAINER, Trainer.class);
    }

    public void setSelectedTrainer(Trainer trainer) {
        write(KEY_SELECTED_TRAINER, trainer);
    }

    public boolean getScheduleEvents() {
        return preferences.getBoolean(KEY_SCHEDULE_EVENTS, false);
    }

    public void setScheduleEvents(boolean scheduleEvents) {
        preferences.edit().putBoolean(KEY_SCHEDULE_EVENTS, scheduleEvents).apply();
    }

    public int getScheduleEventTime() {
        // 0 when never set, which AlertTime.alertTimeForId reads as AtTime.
        return preferences.getInt(KEY_SCHEDULE_EVENT_TIME, 0);
    }

    public void setScheduleEventTime(int alertTimeId) {
        preferences.edit().putInt(KEY_SCHEDULE_EVENT_TIME, alertTimeId).apply();
    }

    /**
     * True the first time it is called for a permission, when the system has not been asked for it
     * yet and its rationale flag is still false; records that it has been asked.
     */
    public boolean isFirstPermissionRequest(String permission) {
        // Example: the first call for permission p finds no ptd.permission.asked.p flag and
        // returns true; the flag is then set, so every later call for p returns false.
        boolean first = !preferences.getBoolean(KEY_PERMISSION_ASKED + permission, false);
        preferences.edit().putBoolean(KEY_PERMISSION_ASKED + permission, true).apply();
        return first;
    }

    /**
     * Forgets the session and the settings, as on logout.
     */
    public void reset() {
        // Permission-asked flags are not removed, so permissions stay marked as asked after
        // logout.
        preferences.edit()
            .remove(KEY_CURRENT_USER)
            .remove(KEY_VIEWING_AS_CLIENT)
            .remove(KEY_SELECTED_TRAINER)
            .remove(KEY_SCHEDULE_EVENTS)
            .remove(KEY_SCHEDULE_EVENT_TIME)
            .apply();
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        // A missing key gives null; stored JSON becomes a new object on each call.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(String key, Object value) {
        // A null value is stored as null, which removes the key, so read then returns null.
        preferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }
}
