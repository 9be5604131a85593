/*
 * Builds an HBLOCK_START record whose value starts as "0"; get_cblocks handles it like any member
 * record.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class HBlockstartCR extends ConfigurationRecord
{
    public HBlockstartCR (int l_id, String l_name)
    {
        super(EConfigurationRecordType.HBLOCK_START, l_id);

        this.name = l_name;
        this.value = "0";
    }
}
