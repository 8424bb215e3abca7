/*
 * Reads loosely shaped dashboard JSON without failing: a missing object becomes an empty one, and
 * an array becomes a list of its object elements. orderedTasks uses own and completion to pick one
 * child's tasks; for a daily view it also drops finished one-time tasks and sorts the rest.
 */
package id.tumbuh.keluarga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FamilyData {
    static JSONObject object(JSONObject source, String key) {
        JSONObject object = source == null ? null : source.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }
    static List<JSONObject> array(JSONObject source, String key) {
        return list(source == null ? null : source.optJSONArray(key));
    }
    /**
     * Non-object elements are skipped, so [{"a":1}, 5, null] yields a list of one; a null array
     * gives an empty list that callers may modify.
     */
    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i += 1) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) result.add(item);
            }
        }
        return result;
    }
    /**
     * Arguments alternate key then value, keys must be Strings, and an odd count reaches past the
     * end of the array.
     */
    static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }
    static List<JSONObject> own(JSONObject source, String key, String childId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : array(source, key)) if (item.optString("childId").equals(childId)) result.add(item);
        return result;
    }
    static JSONObject completion(JSONObject dashboard, String taskId, String date, boolean anyDate) {
        for (JSONObject item : array(dashboard, "completions")) if (item.optString("taskId").equals(taskId) && (anyDate || item.optString("date").equals(date))) return item;
        return null;
    }
    static List<JSONObject> orderedTasks(JSONObject dashboard, String childId, String date, boolean daily) {
        List<JSONObject> tasks = own(dashboard, "tasks", childId);
        if (daily) {
            // A one-time task is dropped only when the first completion found for it, on any date,
            // is approved and dated other than the given day.
            tasks.removeIf(task -> {
                JSONObject latest = completion(dashboard, task.optString("id"), date, true);
                return task.optString("repeat").equals("once") && latest != null && latest.optString("status").equals("approved") && !latest.optString("date").equals(date);
            });
            // Tasks with no matching completion come before done ones, then sort by period in the
            // order Pagi, Siang, Sore, Malam, where an unknown period has index -1 and comes
            // first; one-time tasks match a completion of any date, repeating ones only the given
            // date.
            tasks.sort(Comparator.comparingInt((JSONObject task) -> completion(dashboard, task.optString("id"), date, task.optString("repeat").equals("once")) == null ? 0 : 1)
                .thenComparingInt(task -> Arrays.asList("Pagi", "Siang", "Sore", "Malam").indexOf(task.optString("period"))));
        }
        return tasks;
    }
    static String textNumber(double value) {
        // Whole values drop the decimal, so 3.0 gives "3", while 2.5 gives "2.5".
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format(Locale.US, "%.1f", value);
    }
}
