/*
 * Holds one entry for the feedback image list: whether it is the add icon, and an image path. Both
 * are set in the constructor, which overrides the field defaults. The path getter is getPath while
 * its setter is setImgPath.
 */
package com.huawei.anyoffice.mail.bd;

public class FeedbackImgInfo {
	private boolean isAddIcon = false;
	private String imgPath = "";
	
	public FeedbackImgInfo(boolean isAddIcon,String path){
		this.isAddIcon =isAddIcon;
		this.imgPath = path;
	}

	public boolean isAddIcon() {
		return isAddIcon;
	}

	public void setAddIcon(boolean isAddIcon) {
		this.isAddIcon = isAddIcon;
	}

	public String getPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	
}
