/*
 * Holds a title string and a chosen or not-chosen boolean.
 */
package com.huawei.anyoffice.mail.bd;

public class QuestionTypeInfo 
{
    private boolean isChoosed;
    
    private String title;
    
    /**
     * The no-argument constructor starts unchosen with an empty title rather than null; the other
     * constructor stores its arguments unchecked.
     */
    public QuestionTypeInfo() {
    	isChoosed = false;
    	title = "";
	}
    
    public QuestionTypeInfo(boolean choosed,String title) {
    	super();
    	this.isChoosed = choosed;
    	this.title = title;
	}

	public boolean isChoosed() {
		return isChoosed;
	}

	public void setChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
    
}
