/*
 * Builds a CHECK_BOX record that stores its checked state as the string "1" or "0", with "" when
 * the state passed in is null.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class CheckBoxCR extends ConfigurationRecord
{
    public CheckBoxCR (int l_id, String l_name, Boolean l_selected)
    {
        super(EConfigurationRecordType.CHECK_BOX, l_id);

        this.name = l_name;
        this.value = (null == l_selected) ? "" : l_selected ? "1" : "0";
        this.read_only = false;
    }

    public CheckBoxCR (int l_id, String l_name, Boolean l_selected, boolean l_readonly)
    {
        super(EConfigurationRecordType.CHECK_BOX, l_id);

        this.name = l_name;
        this.value = (null == l_selected) ? "" : l_selected ? "1" : "0";
        this.read_only = l_readonly;
    }

    // F-tors --------------------------------
    public boolean is_selected ()
    {
        // True only for "1", so both "0" and the empty unknown state read as not selected.
        return null != this.value && this.value.equals("1");
    }
}
