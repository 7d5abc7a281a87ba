/*
 * Holds one advertised app's download details (package, ad id, names, URL, MD5, token, shortcut
 * flag) together with the DownloadTask attached to it.
 */
package com.zalnolix.widget;

public class AdInfo {

	// 应用包名
	String packName;
	// 广告ID
	String adId;
	// 中文名
	String zhName;
	// 下载链接
	String downUrl;
	// 该下载任务
	DownloadTask task;
	// 应用
	String appName;
	
	// MD5
	String md5;
	
	String token;
	
	// 是否添加快捷方式
	String shortcutFlag;
	
	/**
	 * Each argument fills the field of the same meaning; appName and task stay unset until
	 * assigned directly.
	 */
	public AdInfo(String pack_name, String ad_id, String zh_name, String url, String md5, String token, String isShortCut){
		this.packName = pack_name;
		this.adId = ad_id;
		this.zhName = zh_name;
		this.downUrl = url;
		this.md5 = md5;
		this.token = token;
		this.shortcutFlag = isShortCut;
	}
	
	public AdInfo(){
		
	}
}
