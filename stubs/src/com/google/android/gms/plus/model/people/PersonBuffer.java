// Stand-in for Google Play services' com.google.android.gms.plus.model.people.PersonBuffer.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {

    private List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<Person>(people);
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int position) {
        return people.get(position);
    }

    /** Releases the people; the buffer is empty afterwards. */
    public void close() {
        people = new ArrayList<Person>();
    }
}
