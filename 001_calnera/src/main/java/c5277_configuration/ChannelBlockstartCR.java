/*
 * Builds a BLOCK_START record tagged with the DEVICE_CHANNEL keyword, whose value records whether
 * it is expanded as "1" or "0".
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class ChannelBlockstartCR extends ConfigurationRecord
{
    public ChannelBlockstartCR (int l_id, String l_name)
    {
        super(EConfigurationRecordType.BLOCK_START, l_id);

        this.name = l_name;
        this.value = "0";
        this.keyword = EKeyword.DEVICE_CHANNEL;
    }

    /**
     * Same as the two-argument form when l_expanded is false; get_cblocks opens blocks only on
     * CBLOCK_START, not on this type.
     */
    public ChannelBlockstartCR (int l_id, String l_name, boolean l_expanded)
    {
        super(EConfigurationRecordType.BLOCK_START, l_id);

        this.name = l_name;
        this.value = l_expanded ? "1" : "0";
        this.keyword = EKeyword.DEVICE_CHANNEL;
    }
}
