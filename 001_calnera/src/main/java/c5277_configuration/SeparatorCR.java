package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

/**
 * Builds a SEPARATOR record with only a type and id; name and value stay "".
 */
public class SeparatorCR extends ConfigurationRecord
{
    public SeparatorCR (int l_id)
    {
        super(EConfigurationRecordType.SEPARATOR, l_id);
    }
}
