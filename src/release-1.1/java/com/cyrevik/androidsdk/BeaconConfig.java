/*
 * Turns a JSON configuration string into an array of ServiceEntry objects. Each entry holds its
 * triggers (action payloads plus one BeaconRegion) and its ServiceCriteria (date window, platform
 * flags, interval). parse creates an empty BeaconConfig and passes the JSON root to parseServices,
 * which walks the nested arrays in one pass and stores the finished array only at the end. Every
 * child object gets this config as its owner. Most fields are read with throwing getters, so one
 * missing or mistyped required key makes the whole parse fail.
 */
package com.cyrevik.androidsdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconConfig {


    private ServiceEntry[] services;

    /**
     * On any JSONException, including a string that is not a JSON object, it prints the stack
     * trace and returns null, so callers must check for null.
     */
    public static BeaconConfig parse(String jsonString) {
        BeaconConfig config = new BeaconConfig();

        try {
            JSONObject json = new JSONObject(jsonString);

            config.parseServices(json);

            return config;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void parseServices(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("services");

        // Arrays are sized from the JSON arrays, so an empty services list gives an empty array
        // rather than null.
        ServiceEntry[] serviceArray = new ServiceEntry[array.length()];

        for (int i = 0; i < array.length(); i++) {
            JSONObject service = array.getJSONObject(i);
            ServiceEntry entry = new ServiceEntry(this);
            JSONArray triggers = service.getJSONArray("triggers");
            Trigger[] triggerArray = new Trigger[triggers.length()];

            for (int ii = 0; ii < triggers.length(); ii++) {

                JSONObject trigger = triggers.getJSONObject(ii);
                Trigger triggerObject = new Trigger(this);

                JSONArray actions = trigger.getJSONArray("actions");
                NotificationPayload[] actionsArray = new NotificationPayload[actions.length()];

                for (int iii = 0; iii < actions.length(); iii++) {
                    actionsArray[iii] = NotificationPayload.fromJson(actions.getJSONObject(iii));
                }

                triggerObject.setActions(actionsArray);

                // Region

                JSONObject beaconRegions = trigger.getJSONObject("beacon_regions");
                BeaconRegion regionObject = new BeaconRegion(this);
                regionObject.setNotifyOnEnter(beaconRegions.getBoolean("enter"));
                regionObject.setNotifyOnExit(beaconRegions.getBoolean("exit"));
                regionObject.setRange(beaconRegions.getInt("range"));


                // Ids

                JSONObject ids = beaconRegions.getJSONObject("ids");

                // Lower-cased UUID strings map to a map from Integer major to Integer[] minors;
                // for example {"AB":{"7":[1,2]}} becomes "ab" -> {7 -> [1, 2]}.
                Map idObject = new HashMap();

                for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                    String key = keys.next();

                    Map uuidObject = new HashMap();

                    // optJSONObject gives null when the value is not an object, so such a UUID
                    // still gets an entry, mapped to an empty map.
                    JSONObject minorObjects = ids.optJSONObject(key);

                    if (minorObjects != null) {

                        for (Iterator<String> keys2 = minorObjects.keys(); keys2.hasNext(); ) {
                            String key2 = keys2.next();
                            JSONArray array2 = minorObjects.getJSONArray(key2);

                            Integer[] minors = new Integer[array2.length()];

                            for (int iv = 0; iv < minors.length; iv++) {
                                minors[iv] = array2.getInt(iv);
                            }

                            // Major keys arrive as JSON object names, which are strings, and are
                            // turned into Integer here.
                            uuidObject.put(Integer.valueOf(key2), minors);

                        }
                    }
                    idObject.put(key.toLowerCase(), uuidObject);
                }

                regionObject.setIds(idObject);

                regionObject.setDelay(beaconRegions.getInt("delay"));

                triggerObject.setRegion(regionObject);

                triggerArray[ii] = triggerObject;
            }

            entry.setTriggers(triggerArray);

            entry.setId(service.getString("id"));

            //Criteria

            JSONObject criteria = service.getJSONObject("criteria");
            ServiceCriteria serviceCriteria = new ServiceCriteria(this);

            JSONObject date = criteria.getJSONObject("date");
            DateCriteria dateCriteria = new DateCriteria(this);
            // Dates are kept as the raw JSON strings; nothing parses or checks their format here.
            dateCriteria.setEndDate(date.getString("end_date"));
            dateCriteria.setStartMinute(date.getInt("start_minute"));
            dateCriteria.setEndMinute(date.getInt("end_minute"));
            JSONArray weekdays = date.getJSONArray("weekdays");

            // The weekdays array takes whatever length the JSON gives; nothing requires seven
            // entries.
            boolean[] weekdaysArray = new boolean[weekdays.length()];

            for (int j = 0; j < weekdays.length(); j++) {
                weekdaysArray[j] = weekdays.getBoolean(j);
            }

            dateCriteria.setWeekdays(weekdaysArray);
            dateCriteria.setStartDate(date.getString("start_date"));

            serviceCriteria.setDate(dateCriteria);

            //Platform Criteria
            JSONObject platformJson = criteria.getJSONObject("platform");

            PlatformCriteria platformCriteria = new PlatformCriteria(this);
            platformCriteria.setIosEnabled(platformJson.getBoolean("ios"));
            platformCriteria.setAndroidEnabled(platformJson.getBoolean("android"));

            serviceCriteria.setPlatform(platformCriteria);
            // interval is read as a JSON int, and ServiceEntry.computeExpiry treats it as minutes.
            serviceCriteria.setInterval(criteria.getInt("interval"));

            entry.setCriteria(serviceCriteria);

            serviceArray[i] = entry;
        }

        // This is set only after every service has parsed, so a failure part-way leaves services
        // unset, and parse returns null anyway.
        setServices(serviceArray);
    }


    public ServiceEntry[] getServices() {
        return services;
    }

    public void setServices(ServiceEntry[] services) {
        this.services = services;
    }
}
