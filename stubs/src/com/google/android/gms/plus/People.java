// Stand-in for Google Play services' com.google.android.gms.plus.People: the people come from
// the settings file stubs/social.properties (see stubs.SocialSettings).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.SocialSettings;

public final class People {

    public static final class LoadPeopleResult implements Result {

        private final Status status;
        private final PersonBuffer personBuffer;

        LoadPeopleResult(Status status, PersonBuffer personBuffer) {
            this.status = status;
            this.personBuffer = personBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }
    }

    People() {
    }

    /** The signed-in account, or null when the settings file names none or cannot be read. */
    public Person getCurrentPerson(GoogleApiClient client) {
        try {
            SocialSettings settings = SocialSettings.read();
            if (settings != null && settings.getAccount() != null) {
                SocialSettings.Person account = settings.getAccount();
                return new Person(account.id, account.name, account.imageUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The signed-in account's friends, all in one page. Without an account in the settings
     * file the status is SIGN_IN_REQUIRED; an unreadable file gives INTERNAL_ERROR.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        List<Person> people = new ArrayList<Person>();
        int statusCode;
        try {
            SocialSettings settings = SocialSettings.read();
            if (settings == null || settings.getAccount() == null) {
                statusCode = CommonStatusCodes.SIGN_IN_REQUIRED;
            } else {
                for (SocialSettings.Person friend : settings.getFriends()) {
                    people.add(new Person(friend.id, friend.name, friend.imageUrl));
                }
                statusCode = CommonStatusCodes.SUCCESS;
            }
        } catch (IOException e) {
            statusCode = CommonStatusCodes.INTERNAL_ERROR;
        }
        return new PendingResult<LoadPeopleResult>(
                new LoadPeopleResult(new Status(statusCode), new PersonBuffer(people)));
    }
}
