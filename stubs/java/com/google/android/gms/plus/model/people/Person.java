// Stand-in for Google Play services' Plus Person: the signed-in user's profile.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String mId;

    /**
     * The library's Person is an interface that People hands out, whereas here it is a plain class
     * made from an id alone.
     */
    public Person(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
