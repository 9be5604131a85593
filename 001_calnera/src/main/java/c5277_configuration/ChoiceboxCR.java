/*
 * Builds a CHOICE_BOX record holding the current value as a string and a map of options keyed by
 * integer.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

import java.util.HashMap;

public class ChoiceboxCR extends ConfigurationRecord
{
    public ChoiceboxCR (int l_id, String l_name, String l_value, HashMap<Integer, String> l_items)
    {
        super(EConfigurationRecordType.CHOICE_BOX, l_id);

        this.name = l_name;
        this.value = l_value;
        // The map is stored as given, not copied, so later changes by the caller show through
        // get_list.
        this.list = l_items;
        this.read_only = false;
    }

    public ChoiceboxCR (int l_id, String l_name, String l_value, HashMap<Integer, String> l_items, boolean l_readonly)
    {
        super(EConfigurationRecordType.CHOICE_BOX, l_id);

        this.name = l_name;
        this.value = l_value;
        this.list = l_items;
        this.read_only = l_readonly;
    }
}
