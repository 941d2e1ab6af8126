/*
 * Reply bean for a list: an error code, an int count and a list of items whose type is not
 * checked.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class ListBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    /**
     * count is stored on its own and is not updated by setItems.
     */
    private int count;

    private List<?> items;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * The items are of the bean type the filling call put in, e.g. ContactBD or MailFolderBD.
     */
    @SuppressWarnings("unchecked")
    public <T extends BasicBD> List<T> getItems()
    {
        // The cast is unchecked, so a wrong element type shows up as a ClassCastException only
        // where an element is used.
        return (List<T>) items;
    }

    public void setItems(List<?> items)
    {
        this.items = items;
    }
}
