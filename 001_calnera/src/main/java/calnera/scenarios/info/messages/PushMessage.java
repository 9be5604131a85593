/*
 * A push notification: the base message of PUSH type plus a title, both fixed at construction.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

public class PushMessage extends Message {
    private String title;

    public PushMessage(String l_title, String l_text) {
        super(EInformType.PUSH, l_text);
        title = l_title;
    }

    public String get_title() {
        return title;
    }
}
