/*
 * Builds KEYWORD records carrying a name, an EKeyword and optionally a value and a parameter; the
 * three constructors differ only in which of these they set.
 */
package c5277_configuration;

import calnera.enums.EConfigurationRecordType;

public class KeywordCR extends ConfigurationRecord
{
    public KeywordCR(int l_id, String l_name, EKeyword l_keyword)
    {
        super(EConfigurationRecordType.KEYWORD, l_id);

        this.name = l_name;
        this.value = "";
        this.keyword = l_keyword;
    }

    public KeywordCR (int l_id, String l_name, String l_value, EKeyword l_keyword)
    {
        super(EConfigurationRecordType.KEYWORD, l_id);

        this.name = l_name;
        this.value = l_value;
        this.keyword = l_keyword;
    }

    public KeywordCR (int l_id, String l_name, String l_value, String l_param, EKeyword l_keyword)
    {
        super(EConfigurationRecordType.KEYWORD, l_id);

        this.name = l_name;
        this.value = l_value;
        // The extra parameter is kept in the regex field, so get_regex returns it.
        this.regex = l_param;
        this.keyword = l_keyword;
    }
}
