/*
 * Stand-in for the Facebook SDK 3 com.facebook.model.GraphUser: a Facebook user as the Graph API
 * answers it (the stand-in's one implementation is in com.facebook.Request).
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    JSONObject getInnerJSONObject();
}
