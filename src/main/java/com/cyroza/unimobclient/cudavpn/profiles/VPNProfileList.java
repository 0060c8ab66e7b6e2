/*
 * Keeps the app's single in-memory list of VPN profiles and stores it in app-private storage.
 * getInstance creates the instance on its first call and fills it with load. ITEMS keeps insertion
 * order and ITEM_MAP indexes the same objects by UUID string; add, update and remove keep the two
 * in step. save writes each profile to its own <uuid>.vp file by Java serialization, then records
 * the UUID keys in the cudavpnsettings preferences under profilelist; load reads that set back and
 * deserializes each named file.
 */
package com.cyroza.unimobclient.cudavpn.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VPNProfileList
{
    private static final String TAG = "CudaVPN_VPNProfileList";

    /**
     * Set once by getInstance and kept for the life of the process.
     */
    private static VPNProfileList mInstance = null;

    public List<VPNProfile> ITEMS = new ArrayList<VPNProfile>();
    public Map<String, VPNProfile> ITEM_MAP = new HashMap<String, VPNProfile>();

    private VPNProfileList()
    {
    }

    /**
     * Synchronized so two first callers cannot both construct and load; the context is used only
     * on that first call and ignored afterwards.
     */
    public static synchronized VPNProfileList getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new VPNProfileList();
            mInstance.load(context);
        }
        return mInstance;
    }




    /**
     * Uniqueness is by profile name, compared case-sensitively, not by UUID: adding a second
     * profile named Home returns false and changes nothing. load skips profiles with a null name
     * before calling this.
     */
    public boolean addProfile(VPNProfile item)
    {
        boolean is_unique = true;

        for (int i = 0; i < ITEMS.size(); i++)
        {
            if (ITEMS.get(i).getProfileName().compareTo(item.getProfileName()) == 0) { is_unique = false; break; }
        }

        if (is_unique)
        {
            ITEMS.add(item);
            ITEM_MAP.put(item.getUUID().toString(), item);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches by name: the first entry with the same name is replaced in place, keeping its list
     * position, its old UUID key is dropped from the map, and false is returned. Otherwise the
     * item is appended and true is returned, so the result means "was added", not success.
     */
    public boolean updateProfile(VPNProfile item)
    {
        boolean is_unique = true;

        for (int i = 0; i < ITEMS.size(); i++)
        {
            if (ITEMS.get(i).getProfileName().compareTo(item.getProfileName()) == 0)
            {
                ITEM_MAP.remove(ITEMS.get(i).getUUID().toString());
                ITEMS.set(i, item);
                ITEM_MAP.put(item.getUUID().toString(), item);
                return false;
            }
        }

        ITEMS.add(item);
        ITEM_MAP.put(item.getUUID().toString(), item);
        return true;
    }

    /**
     * List.remove matches with equals, which VPNProfile does not override, so only the same object
     * is removed. The .vp file stays on disk, but after the next save its key is no longer listed,
     * so load skips it.
     */
    public void removeProfile(VPNProfile item)
    {
        ITEMS.remove(item);
        ITEM_MAP.remove(item.getUUID().toString());
    }

    public void save(Context context)
    {
        IOException possible_ioexception = null;
        for (int i = 0; i < ITEMS.size(); i++)
        {
            try {
                VPNProfile thisItem = ITEMS.get(i);

                // store profile data
                String filename = thisItem.getUUID().toString() + ".vp";
                // MODE_PRIVATE overwrites any existing file of this name, and try-with-resources
                // closes the stream even when writeObject fails.
                try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE))) {
                    os.writeObject(thisItem);
                }
            }
            catch (IOException x)
            {
                // remember this exception so it can be logged
                possible_ioexception = x;
            }
            if (possible_ioexception != null)
            {
                Log.e(TAG, "save() FAILED, Error " + possible_ioexception.getMessage());
            }
        }

        // store a list containing each and every UUID storing a profile
        Set<String> itemsToSave = ITEM_MAP.keySet();
        SharedPreferences prefs = context.getSharedPreferences("cudavpnsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putStringSet("profilelist", itemsToSave);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefsEditor.apply();
    }

    /**
     * Clears both collections first, so a reload replaces the contents rather than merging. A
     * missing profilelist entry yields an empty list. Because profiles pass through addProfile, of
     * two files with the same profile name only the first one read is kept, and since the stored
     * set has no defined order the resulting list order may differ from before.
     */
    public void load(Context context)
    {
        ITEMS.clear();
        ITEM_MAP.clear();

        SharedPreferences prefs = context.getSharedPreferences("cudavpnsettings", Context.MODE_PRIVATE);

        Exception possible_ioexception = null;

        Set<String> itemsToLoad = prefs.getStringSet("profilelist", null);

        if (itemsToLoad == null)
            itemsToLoad = new HashSet<String>();

        for (String loadKey : itemsToLoad)
        {
            try {
                String filename = loadKey + ".vp";

                VPNProfile newItem;
                try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(filename))) {
                    newItem = (VPNProfile) is.readObject();
                }
                // A profile with a null name is dropped, since addProfile compares names.
                if (newItem != null && newItem.getProfileName() != null)
                {
                    addProfile(newItem);
                }

            } catch (StreamCorruptedException stream_e) {
                possible_ioexception = stream_e;
            } catch (FileNotFoundException fnf_e) {
                possible_ioexception = fnf_e;
            } catch (IOException io_e) {
                possible_ioexception = io_e;
            } catch (ClassNotFoundException cnf_e) {
                possible_ioexception = cnf_e;
            }
            if (possible_ioexception != null)
            {
                Log.e(TAG, "load() FAILED, Error " + possible_ioexception.getMessage());
            }
        }
    }
}
