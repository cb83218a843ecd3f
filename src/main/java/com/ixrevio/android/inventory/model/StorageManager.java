/*
 * User responsible for storage, holding a user ID, a user name, and first and last names.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONObject;

public class StorageManager implements Serializable {

    private int userID;
    private String userName;
    private String firstName;
    private String lastName;

    /**
     * An instance method that ignores this and returns a new object, so it needs an existing
     * instance to call; missing keys give 0 or empty strings.
     */
    public StorageManager fromJSON(JSONObject manager) {
        StorageManager result = new StorageManager();
        result.userID = manager.optInt("userID");
        result.userName = manager.optString("userName");
        result.firstName = manager.optString("firstName");
        result.lastName = manager.optString("lastName");
        return result;
    }

    public int getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
