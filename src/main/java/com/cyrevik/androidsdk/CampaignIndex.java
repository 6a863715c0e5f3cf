/*
 * Builds a lookup from beacon UUID and packed major/minor to the index specs of a protobuf
 * payload. For each payload index, the constructor stores the spec in a list, sets its BeaconID
 * name to the map key and adds each packed value to one FrequencyIndex per UUID key. Each value
 * points at the spec's list position. findCampaign packs major and minor the same way to find a
 * spec. toBundle and getCampaignId expose that spec's names, and the remaining getters read the
 * payload's campaigns, geofences and tags.
 */
package com.cyrevik.androidsdk;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import com.cyrevik.androidsdk.utils.FrequencyIndex;
import com.cyrevik.wire.Messages;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Campaigns and mappings for all current beacons.
 */
public class CampaignIndex {
    private final Messages.Payload payload;
    /**
     * Keyed by the entries keys, which findCampaign compares with the beacon UUID by exact string
     * match.
     */
    private SimpleArrayMap<String, FrequencyIndex> index = new SimpleArrayMap<>();
    // index specs, addressed by the positions stored in the frequency indexes
    private ArrayList<Messages.Index> beacons = new ArrayList<>();

    public CampaignIndex(Messages.Payload payload) {
        this.payload = payload;
        indexCampaigns(payload);
    }

    private void indexCampaigns(Messages.Payload payload) {
        // Without indexes the lookup stays empty and every findCampaign returns null.
        if (payload.indexes == null) {
            return;
        }

        for (Map.Entry<String, Messages.Index> indice : payload.indexes.entrySet()) {
            Messages.Index spec = indice.getValue();

            // Skipped specs take no list position.
            if (spec == null || spec.entries == null) {
                continue;
            }

            if (spec.names == null) {
                spec.names = new ArrayMap<>();
            }

            // Overwrites any BeaconID the payload set; getCampaignId reads it back.
            spec.names.put("BeaconID", indice.getKey());
            // The position in beacons is used as the id, e.g. the third kept spec gets 2.
            final int campaignId = beacons.size();
            beacons.add(spec);

            for (Map.Entry<String, Messages.Index.IntList> idx : spec.entries.entrySet()) {
                String key = idx.getKey();
                int[] majorMinors = idx.getValue().values;
                FrequencyIndex finder = index.get(key);

                // One finder is shared by every spec that lists the same UUID key.
                if (finder == null) {
                    finder = new FrequencyIndex(1, 0.75f);
                }

                for (int majorMinor : majorMinors) {
                    finder.put(majorMinor, campaignId);
                }

                // Needed so a newly created finder is stored; putting an existing one back changes
                // nothing.
                index.put(key, finder);
            }
        }
    }

    public boolean hasBeaconKey(String key) {
        return index.containsKey(key);
    }

    public Messages.Index findCampaign(String uuid, int major, int minor) {
        if (index == null) {
            return null;
        }

        if (index.containsKey(uuid)) {
            FrequencyIndex finder = index.get(uuid);
            // Entries must use the same packing: major 1 and minor 2 give 65538.
            int majorMinor = (major << 16) + minor;
            int campaignId = finder.get(majorMinor);

            if (campaignId != -1) {
                return beacons.get(campaignId);
            }
        }

        return null;
    }

    public Bundle toBundle(Beacon beacon) {
        Messages.Index spec = findCampaign(beacon.getUuid(), beacon.major, beacon.minor);

        if (spec == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        // names is never null here, since indexCampaigns creates it for every kept spec.
        for (Map.Entry<String, String> entry : spec.names.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return bundle;
    }

    public String getCampaignId(Beacon beacon) {
        Messages.Index spec = findCampaign(beacon.getUuid(), beacon.major, beacon.minor);

        if (spec == null) {
            return null;
        }

        return spec.names.get("BeaconID");
    }

    public static CampaignIndex fromBytes(byte[] data) {
        Messages.Payload payload;

        try {
            // Malformed bytes give null rather than an exception.
            payload = Messages.Payload.parseFrom(data);
        } catch (InvalidProtocolBufferNanoException e) {
            return null;
        }

        if (payload == null) {
            return null;
        }

        return new CampaignIndex(payload);
    }

    public Messages.Campaign[] getRules() {
        return payload.campaigns;
    }

    public Map<String, Messages.Stats> getGeofences() {
        return payload.geofences;
    }

    public boolean hasGeofence(String geofenceId) {
        if (payload == null) {
            return false;
        }

        // True only when some tag equals the id exactly.
        for (String tag : payload.tags) {
            if (tag.equals(geofenceId)) {
                return true;
            }
        }

        return false;
    }

    public Bundle getGeofenceBundle(String geofenceId) {
        // The id must be a key of geofences, or spec is null and reading it throws.
        final Messages.Stats spec = payload.geofences.get(geofenceId);
        Bundle bundle = new Bundle();

        if (spec.properties != null) {
            for (Map.Entry<String, String> entry : spec.properties.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        // These fixed keys are written last, so they override properties of the same name.
        bundle.putString("GeofenceID", geofenceId);
        bundle.putFloat("latitude", spec.latitude);
        bundle.putFloat("longitude", spec.longitude);
        bundle.putInt("radius", spec.radius);

        return bundle;
    }
}
