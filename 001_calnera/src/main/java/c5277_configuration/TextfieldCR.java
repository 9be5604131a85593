package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

/**
 * Builds a TEXTFIELD record whose value comes with a regex pattern.
 */
public class TextfieldCR extends ConfigurationRecord
{
    public TextfieldCR (int l_id, String l_name, String l_value, String l_regex)
    {
        super(EConfigurationRecordType.TEXTFIELD, l_id);

        this.name = l_name;
        this.value = l_value;
        // The pattern is only stored; set_value does not check new values against it.
        this.regex = l_regex;
    }

    public TextfieldCR (int l_id, String l_name, String l_value, String l_regex, boolean l_read_only)
    {
        super(EConfigurationRecordType.TEXTFIELD, l_id);

        this.name = l_name;
        this.value = l_value;
        this.regex = l_regex;
        // The shorter overload leaves read_only at its default, false.
        this.read_only = l_read_only;
    }
}
