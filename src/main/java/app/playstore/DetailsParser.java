/*
 * Extracts named app detail fields from a store details page. parseDetails first collects each
 * embedded data callback block, keyed by its ds name and parsed as a JSON array. Then, for each
 * field, resolveValue walks a fixed index path through the matching block. Every field in the
 * table gets a string value, which is empty when its block or an inner array is absent.
 */
package app.playstore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsParser {
    // Follows the index path from position index through the nested arrays of node
    private String resolveValue(JSONArray node, JSONArray path, int index) throws JSONException {
        if (node == null) {
            return "";
        }
        int position = path.getInt(index);
        // At the last index the element is returned as text, so a nested array such as screenshots
        // comes back as its JSON text. An index past the end gives an empty string.
        if (index == path.length() - 1) {
            return node.optString(position, "");
        }
        // isNull also holds for an index past the end, so a short array ends the walk with an
        // empty string. An element that is present but is not an array makes getJSONArray throw.
        if (node.isNull(position)) {
            return "";
        }
        return resolveValue(node.getJSONArray(position), path, index + 1);
    }

    public HashMap<String, String> parseDetails(String jSONString) throws JSONException {
        JSONObject jsonObj;
        // Each field maps to its data block key followed by the index path inside that block
        jsonObj = new JSONObject("{\n  title: ['ds:4', 1, 2, 0, 0],\n  descriptionHTML: ['ds:4', 1, 2, 72, 0, 1],\n  summary: ['ds:4', 1, 2, 73, 0, 1],\n  installs: ['ds:4', 1, 2, 13, 0],\n  minInstalls: ['ds:4', 1, 2, 13, 1],\n  maxInstalls: ['ds:4', 1, 2, 13, 2],\n  score: ['ds:4', 1, 2, 51, 0, 1],\n  scoreText: ['ds:4', 1, 2, 51, 0, 0],\n  ratings: ['ds:4', 1, 2, 51, 2, 1],\n  reviews: ['ds:4', 1, 2, 51, 3, 1],\n  histogram: ['ds:4', 1, 2, 51, 1],\n  price: ['ds:4', 1, 2, 57, 0, 0, 0, 0, 1, 0, 0],\n  free: ['ds:4', 1, 2, 57, 0, 0, 0, 0, 1, 0, 0],\n  currency: ['ds:3', 0, 2, 0, 0, 0, 1, 0, 1],\n  priceText: ['ds:4', 1, 2, 57, 0, 0, 0, 0, 1, 0, 2],\n  available: ['ds:4', 1, 2, 18, 0],\n  offersIAP: ['ds:4', 1, 2, 19, 0],\n  IAPRange: ['ds:4', 1, 2, 19, 0],\n  androidVersion: ['ds:4', 1, 2, 140, 1, 1, 0, 0, 1],\n  androidVersionText: ['ds:4', 1, 2, 140, 1, 1, 0, 0, 1],\n  developer: ['ds:4', 1, 2, 68, 0],\n  developerId: ['ds:4', 1, 2, 68, 1, 4, 2],\n  developerEmail: ['ds:4', 1, 2, 69, 1, 0],\n  developerWebsite: ['ds:4', 1, 2, 69, 0, 5, 2],\n  developerAddress: ['ds:4', 1, 2, 69, 2, 0],\n  privacyPolicy: ['ds:4', 1, 2, 99, 0, 5, 2],\n  developerInternalID: ['ds:4', 1, 2, 68, 1, 4, 2],\n  genre: ['ds:4', 1, 2, 79, 0, 0, 0],\n  genreId: ['ds:4', 1, 2, 79, 0, 0, 2],\n  familyGenre: ['ds:5', 0, 12, 13, 1, 0],\n  familyGenreId: ['ds:5', 0, 12, 13, 1, 2],\n  icon: ['ds:4', 1, 2, 95, 0, 3, 2],\n  headerImage: ['ds:4', 1, 2, 96, 0, 3, 2],\n  screenshots: ['ds:4', 1, 2, 78, 0],\n  video: ['ds:4', 1, 2, 100, 0, 0, 3, 2],\n  videoImage: ['ds:4', 1, 2, 100, 1, 0, 3, 2],\n  contentRating: ['ds:4', 1, 2, 9, 0],\n  contentRatingDescription: ['ds:4', 1, 2, 9, 2, 1],\n  adSupported: ['ds:4', 1, 2, 48],\n  released: ['ds:4', 1, 2, 10, 0],\n  updated: ['ds:4', 1, 2, 145, 0, 1, 0],\n  version: ['ds:4', 1, 2, 140, 0, 0, 0],\n  recentChanges: ['ds:4', 1, 2, 144, 1, 1],\n  comments: ['ds:8', 0]\n}");
        // Each match runs lazily from one AF_initDataCallback to the nearest closing script tag,
        // so each block is matched on its own.
        Pattern scriptPattern = Pattern.compile(">AF_initDataCallback[\\s\\S]*?</script");
        Pattern keyPattern = Pattern.compile("(ds:.*?)'");
        Pattern dataPattern = Pattern.compile("data\\:([\\s\\S]*?), sideChannel");
        Matcher matcher = scriptPattern.matcher(jSONString);
        HashMap hashMap = new HashMap();
        while (matcher.find()) {
            String group = matcher.group();
            Matcher keyMatcher = keyPattern.matcher(group);
            Matcher dataMatcher = dataPattern.matcher(group);
            // The key match includes the closing quote, which is stripped. A block lacking a key
            // or data is skipped, and a later block with the same key replaces an earlier one.
            String key = keyMatcher.find() ? keyMatcher.group().replace("'", ""):null;
            JSONArray dataArray = null;
            if (dataMatcher.find()) {
                // The match still holds the data: prefix and the trailing sideChannel marker, so
                // both are cut off. Malformed JSON throws out of parseDetails.
                String data = dataMatcher.group().replaceFirst("data:", "");
                if (data.lastIndexOf(", sideChannel") != -1) {
                    data = data.substring(0, data.lastIndexOf(", sideChannel"));
                }
                dataArray = new JSONArray(data);
            }
            if (!(key == null || dataArray == null)) {
                hashMap.put(key, dataArray);
            }
        }
        HashMap hashMap2 = new HashMap();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String field = keys.next();
            JSONArray path = jsonObj.getJSONArray(field);
            // Entry 0 of the path picks the block, and the walk starts at entry 1. For title
            // ['ds:4', 1, 2, 0, 0] it reaches block[1][2][0] and returns element 0 of that array
            // as text.
            hashMap2.put(field, resolveValue((JSONArray) hashMap.get(path.getString(0)), path, 1));
        }
        return hashMap2;
    }
}
