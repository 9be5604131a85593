/*
 * Base notification holding a channel type, a text and a set of recipient user ids; subclasses fix
 * the type in their constructors.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

import java.util.HashSet;

public class Message {
    protected HashSet<Long> user_ids = new HashSet<>();
    protected String text;
    protected EInformType type;

    public Message(EInformType l_type, String l_text) {
        type = l_type;
        text = l_text;
    }

    public void add_user(long l_id) {
        // Because this is a set, adding the same id twice keeps one entry.
        user_ids.add(l_id);
    }

    public HashSet<Long> get_users() {
        return user_ids;
    }

    public String get_text() {
        return text;
    }

    public EInformType get_type() {
        return type;
    }
}
