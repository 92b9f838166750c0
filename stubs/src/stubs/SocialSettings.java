// Part of the stand-ins for the Facebook SDK and Google+ people: the account that signs in and
// its friends, read from the settings file stubs/social.properties.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The file is a UTF-8 properties file: {@code account.id}, {@code account.name},
 * {@code account.email}, then {@code friend.1.id}, {@code friend.1.name}, {@code friend.1.email},
 * {@code friend.1.image} (optional picture URL), {@code friend.2.id} ... numbered from 1 without
 * gaps. Its path is the system property {@code stubs.social}, by default
 * {@code stubs/social.properties} in the working directory.
 */
public final class SocialSettings {

    public static final class Person {
        public final String id;
        public final String name;
        public final String email;
        public final String imageUrl;

        Person(String id, String name, String email, String imageUrl) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.imageUrl = imageUrl;
        }
    }

    private final Person account;
    private final List<Person> friends;

    private SocialSettings(Person account, List<Person> friends) {
        this.account = account;
        this.friends = friends;
    }

    public static File file() {
        return new File(System.getProperty("stubs.social", "stubs/social.properties"));
    }

    /** The settings, or null when the file is absent. */
    public static SocialSettings read() throws IOException {
        File file = file();
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            properties.load(reader);
        } finally {
            reader.close();
        }
        List<Person> friends = new ArrayList<Person>();
        for (int i = 1; properties.getProperty("friend." + i + ".id") != null; i++) {
            friends.add(person(properties, "friend." + i + "."));
        }
        Person account = properties.getProperty("account.id") == null ? null : person(properties, "account.");
        return new SocialSettings(account, Collections.unmodifiableList(friends));
    }

    private static Person person(Properties properties, String prefix) {
        return new Person(properties.getProperty(prefix + "id").trim(),
                properties.getProperty(prefix + "name", "").trim(),
                properties.getProperty(prefix + "email", "").trim(),
                properties.getProperty(prefix + "image"));
    }

    /** The account that signs in, or null when the file names none. */
    public Person getAccount() {
        return account;
    }

    public List<Person> getFriends() {
        return friends;
    }
}
