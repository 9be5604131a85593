/*
 * Holds a project user as an id and a login read from the NAME key, and writes them back under the
 * same two keys; both fields are fixed at construction.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A user of the project (its login under NAME)
public class User
{
    private final long id;
    private final String login;

    public User(wObject l_wobj)
    {
        id = l_wobj.get(wDict.ID).getLong();
        login = l_wobj.get(wDict.NAME).getString();
    }

    public wObject get_wobjs()
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wString(wDict.NAME, login));
        return result;
    }

    public long get_id()
    {
        return id;
    }

    public String get_login()
    {
        return login;
    }
}
