/*
 * An IM notification: the base message of IM type plus a title, both fixed at construction.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

public class IMMessage extends Message {
    private String title;

    public IMMessage(String l_title, String l_text) {
        super(EInformType.IM, l_text);
        title = l_title;
    }

    public String get_title() {
        return title;
    }
}
