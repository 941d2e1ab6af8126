/*
 * Holds a list of key-value configuration entries.
 */
package com.huawei.anyoffice.mail.bd;

import java.util.List;

public class SettingsCfgBD{
	/**
	 * No list is created, so getConfigs returns null until setConfigs runs.
	 */
	private List<KeyValueBD> configs;
	
	public SettingsCfgBD(){
		
	}

	public List<KeyValueBD> getConfigs() {
		return configs;
	}

	public void setConfigs(List<KeyValueBD> configs) {
		this.configs = configs;
	}	
}
