/*
 * An email notification of EMAIL type, adding a title and a map of named attachments to the base
 * text and recipients.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

import java.util.HashMap;

public class EmailMessage extends Message {
    private String title;
    private HashMap<String, String> attach = new HashMap<>();

    public EmailMessage(String l_title, String l_text) {
        super(EInformType.EMAIL, l_text);
        title = l_title;
    }

    public void add_attach(String l_name, String l_attach) {
        // A repeated name replaces the earlier attachment.
        attach.put(l_name, l_attach);
    }

    public HashMap<String, String> get_attach() {
        return attach;
    }

    public String get_title() {
        return title;
    }
}
