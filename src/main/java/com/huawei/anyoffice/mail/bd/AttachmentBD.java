/*
 * Holds the state of one mail attachment: its identifier, original and renamed file names and
 * paths, a save-as path, and transfer progress (status, size, current size, percent, operation,
 * flag). Every value is kept as a String, and the class is serializable through BasicBD. clone()
 * copies it field by field, so a copy can be changed through its setters without touching the
 * original.
 */
package com.huawei.anyoffice.mail.bd;

import com.huawei.anyoffice.log.L;

public class AttachmentBD extends BasicBD implements Cloneable
{
    private static final long serialVersionUID = 1571779673004921299L;

    private String attachID;
    
    private String fileName;
    
    private String filePath;
    
    private String asSavePath;
    
    /** 
     * 重命名后的文件名
     */
    private String newFileName;
    
    /** 
     * 重命名后的路径
     */
    private String newPath;
    
    private String status;
    
    private String size;
    
    private String currentSize;
    
    private String percent;
    
    private String operation;
    
    private String flag;
    
    /**
     * Every field starts as "" so getters return empty strings rather than null until a setter
     * stores something else.
     */
    public AttachmentBD()
    {
        this.attachID = "";
        this.fileName = "";
        this.filePath = "";
        this.asSavePath = "";
        this.newFileName = "";
        this.newPath = "";
        this.status = "";
        this.size = "";
        this.currentSize = "";
        this.percent = "";
        this.operation = "";
        this.flag = "";
    }
    
    /**
     * Parameter order differs from field order: newName comes between fileName and filePath, and
     * newPath comes after filePath. asSavePath is not a parameter and always starts as "". The
     * other arguments are stored as given, including null.
     */
    public AttachmentBD(String attachID, String fileName,String newName,String filePath,
            String newPath,String status, String size, String currentSize,
            String percent, String operation, String flag)
    {
        this.attachID = attachID;
        this.fileName = fileName;
        this.newFileName = newName;
        this.filePath = filePath;
        this.asSavePath = "";
        this.newPath = newPath;
        this.status = status;
        this.size = size;
        this.currentSize = currentSize;
        this.percent = percent;
        this.operation = operation;
        this.flag = flag;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getAttachID()
    {
        return attachID;
    }

    public void setAttachID(String attachID)
    {
        this.attachID = attachID;
    }

    public String getSize()
    {
        return size;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getAsSavePath()
    {
        return asSavePath;
    }

    public void setAsSavePath(String asSavePath)
    {
        this.asSavePath = asSavePath;
    }

    public String getCurrentSize()
    {
        return currentSize;
    }

    public void setCurrentSize(String currentSize)
    {
        this.currentSize = currentSize;
    }

    public String getFlag()
    {
        return flag;
    }

    public void setFlag(String flag)
    {
        this.flag = flag;
    }

    public String getPercent()
    {
        return percent;
    }

    public void setPercent(String percent)
    {
        this.percent = percent;
    }

    public String getNewFileName()
    {
        return newFileName;
    }

    public void setNewFileName(String newFileName)
    {
        this.newFileName = newFileName;
    }
    

    public String getNewPath()
    {
        return newPath;
    }

    public void setNewPath(String newPath)
    {
        this.newPath = newPath;
    }

    public String getOperation()
    {
        return operation;
    }
    
    public void setOperation(String operation)
    {
        this.operation = operation;
    }
    
    /**
     * Object.clone copies every field by reference. All fields are immutable Strings that the
     * setters only replace, so the copy and the original stay independent. If super.clone throws,
     * the failure is logged under the "UI_MAIL_WR" tag and null is returned, so callers that cast
     * the result must be ready for null.
     */
    public Object clone()
    {
    	AttachmentBD attModel = null;
    	try{
    		attModel = (AttachmentBD)super.clone();
    	}catch(CloneNotSupportedException e)
    	{
    		L.infoWithTag("UI_MAIL_WR", "AttachmentBD clone failured");
    	}
    	return attModel;
    }
}
