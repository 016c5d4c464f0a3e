// Stand-in for Google Play services' Plus: the account and profile of the account GoogleAuthUtil is signed in as.
package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    /** Connects only once the person has chosen the device's account for this app. */
    public static final Api API = new Api() {
        @Override
        protected boolean canConnect() {
            return GoogleAuthUtil.getChosenAccount() != null;
        }
    };

    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    private Plus() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return GoogleAuthUtil.getChosenAccount();
        }

        /** Forgets the chosen account: the next connect needs the account chooser again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            checkConnected(client);
            GoogleAuthUtil.setChosenAccount(null);
        }
    }

    public static final class People {
        private People() {
        }

        /** The profile of the signed-in account, with the id set for it. */
        public Person getCurrentPerson(GoogleApiClient client) {
            checkConnected(client);
            String id = GoogleAuthUtil.getSignedInPersonId();
            // The Person built here holds only the id, whereas the library's Person also gives the
            // display name, image and other profile fields.
            return id == null ? null : new Person(id);
        }

        /** The stand-in account has no circles, so there is nothing to load. */
        public void loadVisible(GoogleApiClient client, String pageToken) {
            // This returns nothing and loads nothing, whereas the library's loadVisible returns a
            // PendingResult that yields the visible people.
            checkConnected(client);
        }
    }
}
