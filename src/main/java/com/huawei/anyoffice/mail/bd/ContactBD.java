/*
 * Reply bean for one contact: id and type, several name forms, phone numbers, email, department,
 * address, icon and a selection mark, all plain strings. Extending BasicBD makes it Serializable
 * and gives it the engine's error code. Getters and setters store and return values unchanged.
 */
package com.huawei.anyoffice.mail.bd;

public class ContactBD extends BasicBD
{
    private static final long serialVersionUID = 1L;

    /**
     * id and type are the same pair that DisplayContactBD carries along with clientDisplayName.
     */
    private String id;
    private String type;
    /**
     * name, displayName, clientDisplayName, asciiName and pingyin are separate fields; nothing
     * here derives one from another.
     */
    private String name;
    private String displayName;
    private String clientDisplayName;
    private String asciiName;
    private String pingyin;
    private String email;
    /**
     * number is kept apart from the three phone fields below.
     */
    private String number;
    private String mobilePhone;
    private String homePhone;
    private String businessPhone;
    private String department;
    private String address;
    private String icon;
    /**
     * Text flag that defaults to "0", so a new contact starts with that value rather than null;
     * every other field starts null.
     */
    private String isSelected = "0";

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getClientDisplayName()
    {
        return clientDisplayName;
    }

    public void setClientDisplayName(String clientDisplayName)
    {
        this.clientDisplayName = clientDisplayName;
    }

    public String getAsciiName()
    {
        return asciiName;
    }

    public void setAsciiName(String asciiName)
    {
        this.asciiName = asciiName;
    }

    public String getPingyin()
    {
        return pingyin;
    }

    public void setPingyin(String pingyin)
    {
        this.pingyin = pingyin;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getMobilePhone()
    {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone)
    {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone()
    {
        return homePhone;
    }

    public void setHomePhone(String homePhone)
    {
        this.homePhone = homePhone;
    }

    public String getBusinessPhone()
    {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone)
    {
        this.businessPhone = businessPhone;
    }

    public String getDepartment()
    {
        return department;
    }

    public void setDepartment(String department)
    {
        this.department = department;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getIsSelected()
    {
        return isSelected;
    }

    public void setIsSelected(String isSelected)
    {
        this.isSelected = isSelected;
    }
}
