/*
 * Serializable, cloneable value type for one mail participant, given by an address and a display
 * name. equals and hashCode compare both fields and treat null as a value, so PersonBD works as a
 * key in sets and maps.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;

public class PersonBD implements Serializable, Cloneable
{
    private static final long serialVersionUID = 2748262953730820467L;

    private String address;

    private String displayName;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PersonBD)
        {
            PersonBD oPersonBD = (PersonBD)obj;
            // The check is null-safe: two null addresses count as equal, and a null on only one
            // side counts as different. The same rule applies to the display name.
            return (this.getAddress() == null ? oPersonBD.getAddress() == null : this.getAddress().equals(oPersonBD.getAddress()))
                && (this.getDisplayName() == null ? oPersonBD.getDisplayName() == null : this.getDisplayName().equals(oPersonBD.getDisplayName()));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Null fields contribute 0, so a person with both fields null hashes to 100. Any two
        // persons equal under equals get the same sum, which keeps hash-based collections
        // consistent.
        return (this.getAddress() == null ? 0 : this.getAddress().hashCode())
            + (this.getDisplayName() == null ? 0 : this.getDisplayName().hashCode()) + 100;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Object.clone makes a shallow copy, which is enough here because both fields are
        // immutable Strings. It stays protected, so only this package and subclasses can call it.
        return super.clone();
    }
}
