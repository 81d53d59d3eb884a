/*
 * Keeps one CacheItem per track URL in a HashMap. Lookups never add entries and fall back to
 * defaults for unknown URLs, while every setter goes through itemFor and so creates the item
 * first. Only status changes reach the single listener; position, path and the downloaded flag
 * change silently. toJson and writeToParcel write the same four fields, and fromJson and CREATOR
 * read them back, rebuilding the map through itemFor. The listener is neither saved nor parceled,
 * so a restored map has none.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache held in memory: track URL to cache item. Setting a value for an unknown URL adds
 * its item. It travels between the cache service and its loader and saver as a Parcelable and is
 * kept on disk as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public boolean hasItem(String fromUri) {
        // True for any known URL, even one whose download is not finished; isInCache also needs
        // the downloaded flag.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    @Override
    public String getLocalName(String fromUri) {
        // An unknown URL has the empty path, so its local name is empty too.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * A path in the cache folder made from the URL's hash and its last path segment, so two URLs
     * ending in the same name get two files.
     */
    @Override
    public String createFileName(String fromUri) {
        // For a URL ending in /a/Track 1.mp3?t=5, the query is dropped and the last segment Track
        // 1.mp3 becomes Track_1.mp3. The hex hash of the whole URL, query included, is put in
        // front, giving <hash>_Track_1.mp3 under getCachePath. A URL with no slash keeps its whole
        // text as the name, since lastIndexOf gives -1.
        String name = fromUri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The audio_cache folder in the app's external files, or in its own files without external
     * storage.
     */
    @Override
    public String getCachePath() {
        Context context = AndromoApplication.getContext();
        // getExternalFilesDir gives null when external storage is not available, hence the
        // fallback.
        File dir = context.getExternalFilesDir("audio_cache");
        return (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unlike the setters, this does not add an unknown URL; the caller gets CacheItem.empty()
        // instead.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The only place items are added, so any setter registers its URL.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        itemFor(fromUri).position = position;
    }

    @Override
    public void updateItem(String fromUri, int position, CacheItem.Status status) {
        // Position is set first, so a listener that reads the item during onStatusChanged already
        // sees it.
        setPosition(fromUri, position);
        setStatus(fromUri, status);
    }

    /**
     * The listener hears of a status only when it changes.
     */
    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = itemFor(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        itemFor(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Builds one JSON object keyed by URL; each value holds filePath, position, the status by
        // enum name, and downloaded.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("filePath", item.filePath);
            value.put("position", item.position);
            value.put("status", item.status.name());
            value.put("downloaded", item.downloaded);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A value that is not an object throws JSONException; missing fields fall back to the
            // empty path, 0, NONE and false.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.itemFor(key);
            item.filePath = value.optString("filePath");
            item.position = value.optInt("position");
            // A status name that is not a Status constant throws IllegalArgumentException, not
            // JSONException.
            item.status = CacheItem.Status.valueOf(value.optString("status", CacheItem.Status.NONE.name()));
            item.downloaded = value.optBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then the fields in a fixed order that createFromParcel reads back
        // one for one; changing one side alone misreads every later entry.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.position);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.filePath = in.readString();
                item.position = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
