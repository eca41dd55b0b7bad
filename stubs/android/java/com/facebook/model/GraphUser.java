// Stand-in for the Facebook Android SDK 3.x (com.facebook.model): there is no Facebook sign-in
// service on this machine, so Graph results are built locally from JSON.
package com.facebook.model;

/** A Facebook user; each getter reads its JSON key, or returns null when absent. */
public interface GraphUser extends GraphObject {

    /** Key "id". */
    String getId();

    /** Key "name". */
    String getName();

    /** Key "first_name". */
    String getFirstName();

    /** Key "last_name". */
    String getLastName();

    /** Key "birthday". */
    String getBirthday();
}
