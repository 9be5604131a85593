/*
 * A record of type BLOCK_END; get_cblocks treats it as the close of a block.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class BlockendCR extends ConfigurationRecord
{
    public BlockendCR (int l_id)
    {
        super(EConfigurationRecordType.BLOCK_END, l_id);
    }
}
