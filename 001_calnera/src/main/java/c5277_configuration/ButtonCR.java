/*
 * Builds a BUTTON record whose name and value hold the given name and action id.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class ButtonCR extends ConfigurationRecord
{
    public ButtonCR (int l_id, String l_name, String l_action_id)
    {
        super(EConfigurationRecordType.BUTTON, l_id);

        this.name = l_name;
        this.value = l_action_id;
        this.read_only = false;
    }

    /**
     * l_disabled becomes the read-only flag, so set_value can no longer replace the action id; the
     * shorter constructor leaves it editable.
     */
    public ButtonCR (int l_id, String l_name, String l_action_id, boolean l_disabled)
    {
        super(EConfigurationRecordType.BUTTON, l_id);

        this.name = l_name;
        this.value = l_action_id;
        this.read_only = l_disabled;
    }
}
