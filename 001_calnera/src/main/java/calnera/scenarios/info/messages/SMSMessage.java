/*
 * A text-only message of SMS type with no fields of its own.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

public class SMSMessage extends Message {
    public SMSMessage(String l_text) {
        super(EInformType.SMS, l_text);
    }
}
