/*
 * Holds the mail client's shared constants: message and request codes, intent-extra keys, flag and
 * status strings, Intent action names, HTML/CSS fragments for the mail-body WebView, and pixel
 * sizes. Most fields are literal compile-time constants, which Java copies into each class that
 * reads them, so editing one only reaches classes that are recompiled. The pixel sizes call
 * MailMainActivity.getSCREEN_DENSITY(), and the two StringBuffer fields are built by code. These
 * run once, when the interface is initialized, which happens on first access to such a non-literal
 * field. Reading a literal constant does not trigger it. Whatever density the activity reports at
 * that moment is kept for the life of the process.
 */
package com.huawei.anyoffice.mail.bd;

import com.huawei.anyoffice.mail.activity.MailMainActivity;

/**
 * 常量类
 */
public interface Constant
{
    /**
     * 邮箱初次登录(首次添加邮箱)
     */
    public static final String FIRST_LOGIN = "0";
    
    /**
     * 邮箱非首次登录
     */
    public static final String NO_FIRST_LOGIN = "1";
    
    /**
     * 日志：首次登录
     */
    public static final String LOG_FIRST_LOGIN = "0";
    
    /**
     * 日志：非首次登录
     */
    public static final String LOG_NO_FIRST_LOGIN = "1";
    
    /**
     * AutoCompleteTextView垂直偏移量
     */
    public static final int AUTO_COMPLETE_TEXTVIEW_VERTICAL_OFFSET =
        (int)(10 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * AutoCompleteTextView 提示框的高度
     */
    public static final int AUTO_COMPLETE_TEXTVIEW_HINT_VIEW_HEIGHT =
        (int)(40 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 收件人输入框 横向默认间距
     */
    public static final int DEFAULT_HORIZONTAL_SPACING =
        (int)(3 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 收件人输入框 竖向默认行间距
     */
    public static final int DEFAULT_VERTICAL_SPACING =
        (int)(3 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 收件人输入框 竖向初始行间距
     */
    public static final int DEFAULT_VERTICAL_INITSPACING =
        (int)(4 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 邮箱展示类型 :展示邮箱类型 0： 普通邮箱类型
     */
    public static final int NORMAIL_MAIL_TYPE = 0;
    
    /**
     * 邮箱展示类型 :展示邮箱类型 1： 未读箱
     */
    public static final int UNREAD_MAIL_TYPE = 1;
    
    /**
     * 草稿箱/暂存箱
     */
    public static final int DRAFT_OUTBOX = 1;
    
    /**
     * 新邮件
     */
    public static final int NEW_MAIL = -1;
    
    /**
     * 设置邮箱界面传过来的实参key值
     */
    public static final String FACTOR_TYPE = "factorType";
    
    /**
     * 修改手机号或邮箱时传递的服务器用户认证方式
     */
    public static final String USER_CODE_AGAINST = "0";
    
    /**
     * 返回客户端同意用户认证方式
     */
    public static final String USER_CODE_AGREE = "1";
    
    /**
     * 修改手机号或邮箱时传递的认证方式：短信认证码
     */
    public static final int FACTOR_TYPE_SMS = 1;
    
    /**
     * 修改手机号或邮箱时传递的认证方式：邮件认证码
     */
    public static final int FACTOR_TYPE_EMAIL = 2;
    
    /**
     * 修改手机号或邮箱时传递的认证方式：静态码认证码
     */
    public static final int FACTOR_TYPE_STATICCODE = 3;
    
    /**
     * 邮箱地址的key值
     */
    public static final String FACTOR_MAIL = "mailAddr";
    
    /**
     * 手机号的key值
     */
    public static final String FACTOR_PHONE = "phoneNumber";
    
    /**
     * 异常启动的key值
     */
    public static final String EXCEPTION_START = "exceptionStart";
    
    /**
     * 加载完整邮件正文区域的开始部分
     */
    public static final String NEED_LOAD_MIME_START =
        "<div style='width: 100%;height:100px !important;border-top: 3px dashed #DDD;"
            + "margin-top:20px;font-size: 14px;z-index:10;position:absolute;left:0px;right:0px;"
            + "text-align: center;' ><p style='margin-top:1em !important;margin-bottom:1em !important;margin-left:10px;'>";
    /**
     * 是否已选择图片的key值
     */
    public static final String HASSELECT_PIC = "hasSelectPic";
    
    /**
     * A whole HTML page whose only content is one image stretched to 100% of the body's width and
     * height on a white background. The image name has no scheme or directory, so a WebView
     * resolves it against whatever base URL the page is loaded with. The field is final but a
     * StringBuffer is not: an append or setLength by any caller changes the page for every later
     * reader. Callers should read toString() and edit that copy instead.
     */
    public static final StringBuffer WELCOME_HTML = new StringBuffer("<html><body bgcolor=\"white\">"
        + "<img src=\"xxx.gif\" style=\"height:100%;width:100%\"></body></html>");
    
    /**
     * Middle piece of the "load complete message" banner, meant to be joined as
     * NEED_LOAD_MIME_START, banner text, this piece, link text, NEED_LOAD_MIME_END. It closes the
     * paragraph that START opened. It adds a hidden progress image with id moreMailContentId,
     * loaded from the app's bundled assets. It opens a link with id downloadLable. A tap runs
     * three statements in order: show the image, hide the link, then set window.location to the
     * loadMIMEMailContent address. The tap therefore leaves the page only as a navigation to that
     * exact address.
     */
    public static final String NEED_LOAD_MIME_MIDDLE =
        "</p><img id='moreMailContentId' src='file:///android_asset/www/process.gif' style='line-height:30px;height:28px;"
            + "margin-top:20px;vertical-align:middle;display:none'><a id='downloadLable' style='padding: 5px 15px 5px 15px;"
            + "color: #157EFB;text-decoration:none;' onclick=document.getElementById('moreMailContentId')."
            + "style.display='';document.getElementById('downloadLable')."
            + "style.display='none';window.location='http://svnlocal/nativeMail/loadMIMEMailContent';>";
    
    /**
     * Closes the link opened by NEED_LOAD_MIME_MIDDLE and then the div opened by
     * NEED_LOAD_MIME_START. Without it both elements stay open, and any markup appended afterwards
     * is parsed as part of the banner.
     */
    public static final String NEED_LOAD_MIME_END = "</a></div>";
    
    /**
     * Style sheet for a twelve-bar spinner. #floatingBarsG is an absolutely placed 32×32 box, and
     * each .blockG bar is 2×5 px, scaled to 0.4. The fadeG animation takes each bar from black to
     * white over 1.04 s, repeating without end. The rotateG_01 to rotateG_12 rules place and turn
     * the bars around the box. For example, rotateG_04 sits at left 8px, top 0, 0°, and rotateG_10
     * at left 8px, bottom 12px, 180°. Start delays step down from 1.17 s to 0.44 s, then 1.3 s, so
     * the dark bar moves round. Every setting is written five times (-moz, -webkit, -ms, -o,
     * unprefixed), so an edit must change all five.
     */
    public static final StringBuffer MAIL_CONTENT_LEFT_AREA_STYLE_CSS =
        new StringBuffer(" <style> #floatingBarsG{position:absolute;width:32px;height:32px}")
            .append(".blockG{position:absolute;background-color:#FFFFFF;width:2px;height:5px;")
            .append("-moz-border-radius:8px 8px 0 0;-moz-transform:scale(0.4);-moz-animation-name:fadeG;-moz-animation-duration:1.04s;")
            .append("-moz-animation-iteration-count:infinite;-moz-animation-direction:linear;")
            .append("-webkit-border-radius:8px 8px 0 0;-webkit-transform:scale(0.4);-webkit-animation-name:fadeG;")
            .append("-webkit-animation-duration:1.04s;-webkit-animation-iteration-count:infinite;-webkit-animation-direction:linear;")
            .append("-ms-border-radius:8px 8px 0 0;-ms-transform:scale(0.4);-ms-animation-name:fadeG;-ms-animation-duration:1.04s;")
            .append("-ms-animation-iteration-count:infinite;-ms-animation-direction:linear;")
            .append("-o-border-radius:8px 8px 0 0;-o-transform:scale(0.4);-o-animation-name:fadeG;-o-animation-duration:1.04s;")
            .append("-o-animation-iteration-count:infinite;-o-animation-direction:linear;")
            .append("border-radius:8px 8px 0 0;transform:scale(0.4);animation-name:fadeG;animation-duration:1.04s;")
            .append("animation-iteration-count:infinite;animation-direction:linear;}")
            .append("#rotateG_01{left:0px;top:8px;-moz-animation-delay:1.1700000000000002s;-moz-transform:rotate(-90deg);")
            .append("-webkit-animation-delay:1.1700000000000002s;-webkit-transform:rotate(-90deg);")
            .append("-ms-animation-delay:1.1700000000000002s;-ms-transform:rotate(-90deg);-o-animation-delay:1.1700000000000002s;")
            .append("-o-transform:rotate(-90deg);animation-delay:1.1700000000000002s;transform:rotate(-90deg);}")
            .append("#rotateG_02{left:2px;top:4px;-moz-animation-delay:1.10s;-moz-transform:rotate(-65deg);")
            .append("-webkit-animation-delay:1.10s;")
            .append("-webkit-transform:rotate(-65deg);-ms-animation-delay:1.10s;-ms-transform:rotate(-65deg);")
            .append("-o-animation-delay:1.10s;-o-transform:rotate(-65deg);animation-delay:1.10s;transform:rotate(-65deg);}")
            .append("#rotateG_03{left:5px;top:1px;-moz-animation-delay:1.03s;-moz-transform:rotate(-30deg);")
            .append("-webkit-animation-delay:1.03s;-webkit-transform:rotate(-30deg);-ms-animation-delay:1.03s;-ms-transform:rotate(-30deg);")
            .append("-o-animation-delay:1.03s;-o-transform:rotate(-30deg);animation-delay:1.03s;transform:rotate(-30deg);}")
            .append("#rotateG_04{left:8px;top:0px;-moz-animation-delay:0.93s;-moz-transform:rotate(0deg);")
            .append("-webkit-animation-delay:0.93s;-webkit-transform:rotate(0deg);")
            .append("-ms-animation-delay:0.93s;-ms-transform:rotate(0deg);-o-animation-delay:0.93s;-o-transform:rotate(0deg);")
            .append("animation-delay:0.93s;transform:rotate(0deg);}")
            .append("#rotateG_05{right:18px;top:1px;-moz-animation-delay:0.86s;-moz-transform:rotate(30deg);")
            .append("-webkit-animation-delay:0.86s;-webkit-transform:rotate(30deg);-ms-animation-delay:0.86s;-ms-transform:rotate(30deg);")
            .append("-o-animation-delay:0.86s;-o-transform:rotate(30deg);animation-delay:0.86s;transform:rotate(30deg);}")
            .append("#rotateG_06{right:15px;top:4px;-moz-animation-delay:0.79s;-moz-transform:rotate(65deg);")
            .append("-webkit-animation-delay:0.79s;-webkit-transform:rotate(65deg);-ms-animation-delay:0.79s;-ms-transform:rotate(65deg);")
            .append("-o-animation-delay:0.79s;-o-transform:rotate(65deg);animation-delay:0.79s;transform:rotate(65deg);}")
            .append("#rotateG_07{top:8px;right:14px;-moz-animation-delay:0.72s;-moz-transform:rotate(90deg);-webkit-animation-delay:0.72s;")
            .append("-webkit-transform:rotate(90deg);-ms-animation-delay:0.72s;-ms-transform:rotate(90deg);")
            .append("-o-animation-delay:0.72s;-o-transform:rotate(90deg);animation-delay:0.72s;transform:rotate(90deg);}")
            .append("#rotateG_08{right:16px;bottom:16px;-moz-animation-delay:0.65s;-moz-transform:rotate(115deg);-webkit-animation-delay:0.65s;")
            .append("-webkit-transform:rotate(115deg);-ms-animation-delay:0.65s;-ms-transform:rotate(115deg);-o-animation-delay:0.65s;")
            .append("-o-transform:rotate(115deg);animation-delay:0.65s;transform:rotate(115deg);}")
            .append("#rotateG_09{right:18px;bottom:13px;-moz-animation-delay:0.58s;-moz-transform:rotate(145deg);-webkit-animation-delay:0.58s;")
            .append("-webkit-transform:rotate(145deg);-ms-animation-delay:0.58s;-ms-transform:rotate(145deg);-o-animation-delay:0.58s;")
            .append("-o-transform:rotate(145deg);animation-delay:0.58s;transform:rotate(145deg);}")
            .append("#rotateG_10{left:8px;bottom:12px;-moz-animation-delay:0.51s;-moz-transform:rotate(180deg);-webkit-animation-delay:0.51s;")
            .append("-webkit-transform:rotate(180deg);-ms-animation-delay:0.51s;-ms-transform:rotate(180deg);")
            .append("-o-animation-delay:0.51s;-o-transform:rotate(180deg);animation-delay:0.51s;transform:rotate(180deg);}")
            .append("#rotateG_11{left:4px;bottom:13px;-moz-animation-delay:0.44s;-moz-transform:rotate(-150deg);-webkit-animation-delay:0.44s;")
            .append("-webkit-transform:rotate(-150deg);-ms-animation-delay:0.44s;-ms-transform:rotate(-150deg);")
            .append("-o-animation-delay:0.44s;-o-transform:rotate(-150deg);animation-delay:0.44s;transform:rotate(-150deg);}")
            .append("#rotateG_12{left:1px;bottom:16px;-moz-animation-delay:1.3s;-moz-transform:rotate(-120deg);-webkit-animation-delay:1.3s;")
            .append("-webkit-transform:rotate(-120deg);-ms-animation-delay:1.3s;-ms-transform:rotate(-120deg);")
            .append("-o-animation-delay:1.3s;-o-transform:rotate(-120deg);animation-delay:1.3s;transform:rotate(-120deg);}")
            .append("@-moz-keyframes fadeG{0%{background-color:#000000}100%{background-color:#FFFFFF}}")
            .append("@-webkit-keyframes fadeG{0%{background-color:#000000}100%{background-color:#FFFFFF}}")
            .append("@-ms-keyframes fadeG{0%{background-color:#000000}100%{background-color:#FFFFFF}}")
            .append("@-o-keyframes fadeG{0%{background-color:#000000}100%{background-color:#FFFFFF}}")
            .append("@keyframes fadeG{0%{background-color:#000000}100%{background-color:#FFFFFF}} </style>");
    
    /**
     * First of four pieces of the "read more content" banner, joined as HEAD, paragraph text,
     * MIDDLE_1, MIDDLE_2, button text, END. This piece opens an absolutely positioned span
     * stretched from left 0 to right 0, 100px high with a dashed top border. Inside it opens the
     * paragraph that holds the banner text. MAIL_CONTENT_LEFT_AREA_STR_MIDDLE_1 closes that
     * paragraph and MAIL_CONTENT_LEFT_AREA_STR_END closes the span.
     */
    public static final String MAIL_CONTENT_LEFT_AREA_STR_HEAD =
        "<span style='width:100%;height:100px !important;border-top:3px dashed #DDD;margin-top:20px !important;"
            + "font-size: 14px;z-index:10;position:absolute;left:0px;right:0px;' ><p style='margin-top:1em "
            + "!important;margin-bottom:1em !important;margin-left:10px'>";
    
    /**
     * Closes the banner paragraph and opens the rounded, bordered button div with id
     * downloadLable, 220px wide. Its onclick first un-hides the element with id floatingBarsG,
     * then sets window.location to the readMoreMailContent address. floatingBarsG is defined only
     * in MAIL_CONTENT_LEFT_AREA_STR_MIDDLE_2, so that piece must be in the same page. Otherwise
     * getElementById returns null, reading .style on it throws, and the navigation never runs.
     */
    public static final String MAIL_CONTENT_LEFT_AREA_STR_MIDDLE_1 =
        "</p><div id='downloadLable' style='border:1px solid #BFC2C5;background-color:#EFF2F7;margin-left:20px;margin-right:50px;"
            + "width:220px;line-height:20px;padding:5px 30px 5px 15px;border-radius:8px;text-decoration:none;'  onclick="
            + "document.getElementById('floatingBarsG').style.display='';"
            + "window.location='http://svnlocal/nativeMail/readMoreMailContent';>";
    
    /**
     * Spinner markup placed inside the button div. It is an anchor with id floatingBarsG, hidden
     * by display:none until the MIDDLE_1 onclick clears that style. The anchor holds twelve divs
     * of class blockG with ids rotateG_01 to rotateG_12, the same selectors
     * MAIL_CONTENT_LEFT_AREA_STYLE_CSS styles, so a renamed id must be renamed in both places. The
     * piece ends by opening a second anchor, indented 30px, which takes the button's label text.
     */
    public static final String MAIL_CONTENT_LEFT_AREA_STR_MIDDLE_2 =
        "<a id='floatingBarsG' style='display:none;'><div class='blockG' id='rotateG_01'></div>"
            + "<div class='blockG' id='rotateG_02'></div>"
            + "<div class='blockG' id='rotateG_03'></div>"
            + "<div class='blockG' id='rotateG_04'></div>"
            + "<div class='blockG' id='rotateG_05'></div>"
            + "<div class='blockG' id='rotateG_06'></div>"
            + "<div class='blockG' id='rotateG_07'></div>"
            + "<div class='blockG' id='rotateG_08'></div>"
            + "<div class='blockG' id='rotateG_09'></div>"
            + "<div class='blockG' id='rotateG_10'></div>"
            + "<div class='blockG' id='rotateG_11'></div>"
            + "<div class='blockG' id='rotateG_12'></div></a><a style='margin-left:30px;'>";
    
    /**
     * Closes, innermost first, the label anchor opened at the end of MIDDLE_2, the button div from
     * MIDDLE_1 and the span from HEAD. MIDDLE_2 closes its own spinner anchor, so nothing else
     * remains open.
     */
    public static final String MAIL_CONTENT_LEFT_AREA_STR_END = "</a></div></span>";
    
    /**
     * 默认下载附件
     */
    public static final String DEFAULT_DOWNLOAD_ATTACHMENT = "1";
    
    /**
     * 打开附件
     */
    public static final String OPEN_ATTACHMENT = "0";
    
    /**
     * 保存附件
     */
    public static final String SAVE_ATTACHMENT = "2";
    
    /**
     * 注册广播权限
     */
    public static final String PERMISSION_REGISTER_BROADCAST = "com.huawei.anyoffice.mail.REGISTER_BROADCAST";
    
    /**
     * 设备类型：手机
     */
    public static final String PHONE_DEVICE = "Phone";
    
    /**
     * 设备类型：平板
     */
    public static final String PAD_DEVICE = "Pad";
    
    /**
     * 设备类型：miniPad
     */
    public static final String MINI_PAD_DEVICE = "MiniPad";
    
    /**
     * 显示提示点
     */
    public static final String SHOWWARMPOINT = "1";
    
    /**
     * anyoffice分屏模式下整体进行水平分割
     */
    public static final String SCREEN_HORIZONTAL = "horizontal";
    
    /**
     * anyoffice分屏模式下整体进行竖直分割
     */
    public static final String SCREEN_VERTICAL = "vertical";
    
    /**
     * 区分手机与平板的临界值
     */
    public static final double PHONE_PAD = 7.1;
    
    /**
     * 绑定服务器失败错误码
     */
    public static final int BIND_FAILURE_ERROR_REJECT = 13;
    
    /**
     * 客户端自升级类型
     */
    public static final String SELF_UPDATE_TYPE = "1";
    
    /**
     * 移动云盘上传成功
     */
    public static final int CLOUD_DISK_UPLOAD_OK = 0;
    
    /**
     * 移动云盘用户认证错误
     */
    public static final int CLOUD_DISK_AUTH_ERROR = 1;
    
    /**
     * 未安装移动云盘apk
     */
    public static final int CLOUD_DISK_APK_NOT_EXIST = 2;
    
    /**
     * 移动云盘因连接服务器失败错误
     */
    public static final int CLOUD_DISK_REMOTE_CONNECT_ERR = 3;
    
    /**
     * Fixed user-agent text. Being a literal, it is copied into reading classes at compile time,
     * so a change here needs those classes rebuilt before it shows up.
     */
    public final static String WEBVIEW_USER_AGENT = "HUAWEI MediaPad Build/HuaweiMediaPad) AppleWebKit";
    
    /**
     * a.是否允许修改客户端设置（0：不允许 1：允许）
     */
    public static final String CLIENT_SETTINGS_EN = "1";
    
    /**
     * b.网关协议开启
     */
    public static final String GATEWAY_PROTOCOL_EN = "1";
    
    /**
     * c.发送邮件功能（ 0：回复转发功能开启 1：回复转发功能禁用；3：回复功能功能开启，转发功能禁用）
     */
    public static final String MAIL_REPLY_FORWARD_EN = "0";
    
    /**
     * c.发送邮件功能（ 0：回复转发功能开启 1：回复转发功能禁用；3：回复功能功能开启，转发功能禁用）
     */
    public static final String MAIL_REPLY_FORWARD_RSS = "3";
    
    /**
     * 成功
     */
    public static final String SUCCESS = "0";
    
    /**
     * 错误状态
     */
    public static final String ERROR_STATUS = "0";
    
    /**
     * 一般错误
     */
    public static final String NORMAL_ERROR = "1";
    
    /**
     * 头像广播
     */
    public static final String ACTION = "com.anymail.head.img";
    
    /**
     * 查询联系人广播
     */
    public static final String ACTION_CONTACT = "com.anymail.contact";
    
    /**
     * 显示邮件服头像标志位
     */
    public static final String HEAD_IMG_SHOW = "1";
    
    /**
     * 设置网络状态
     */
    public static final int SET_NETWORK_STATUS = 1;
    
    /**
     * 添加联系人
     */
    public static final String ADDTYPE = "addType";
    
    /**
     * 代表是本地联系人
     */
    public static final String LOCAL_CONTACT_TYPE = "0";
    
    /**
     * 代表是缓存联系人
     */
    public static final String BUFFER_CONTACT_TYPE = "-2";
    
    /**
     * 代表是企业联系人
     */
    public static final String REMOTE_CONTACT_TYPE = "-3";
    
    /**
     * 图片mimeType
     */
    public static final String IMAGE_MIME = "image/*";
    
    /**
     * 视频mimeType
     */
    public static final String VIDEO_MIME = "video/*";
    
    /**
     * 图库请求码
     */
    public static final int REQUESTCODE_APP_DETAIL = 0;
    
    /**
     * 读邮件配置名称
     */
    public static final String READ_MAIL_PREF_NAME = "readmail";
    
    /**
     * 已读邮件类型
     */
    public static final String READ_TYPE = "1";
    
    /**
     * 草稿箱/已发邮件界面选择TO
     */
    public static final int TO_TYPE = 3;
    
    /**
     * 新邮件类型
     */
    public static final String NEW_MAIL_TYPE = "3";
    
    /**
     * 收件箱类型
     */
    public static final String INBOX_TYPE = "inbox";
    
    /**
     * 草稿箱类型
     */
    public static final String DRAFT_TYPE = "drafts";
    
    /**
     * 已发送类型
     */
    public static final String SENT_TYPE = "sent";
    
    /**
     * 垃圾箱类型
     */
    public static final String TRASH_TYPE = "trash";
    
    /**
     * 暂存箱类型
     */
    public static final String OUTBOX_TYPE = "outbox";
    
    /**
     * 星标类型
     */
    public static final String FLAG_TYPE = "favBox";
    
    /**
     * 未读类型
     */
    public static final String UNREAD_TYPE = "unreadBox";
    
    /**
     * Path text beginning with a slash, to be placed after a host part. A base that already ends
     * in "/" would produce "//" when the two are joined.
     */
    public static final String EAS_TRAVELER = "/servlet/traveler";
    
    /**
     * EAS reply marker. The EAS set runs reply "1", reply-all "2", forward "3". The Domino set
     * further down uses "1" for forward and "2" for reply, so the same string means different
     * actions depending on which set the code is working with.
     */
    public static final String EAS_REPLY_FLAG = "1";
    
    /**
     * EAS forward marker "3". The same text also appears in MAIL_REPLY_FORWARD_RSS and
     * REPLY_MAIL_CREATE, so a bare "3" can only be read with its field known.
     */
    public static final String EAS_FORWARD_FLAG = "3";
    
    /**
     * EAS reply-all marker "2". It lies between reply and forward in value, though it is declared
     * after forward.
     */
    public static final String EAS_REPLY_ALL_FLAG = "2";
    
    /**
     * 星标（domino）
     */
    public static final String STAR_TYPE = "0";
    
    /**
     * 转发（domino）
     */
    public static final String FORWARD_MAIL_TYPE = "1";
    
    /**
     * 转发邮件移动类型（domino）
     */
    public static final String FORWARD_MAIL_CHANGED_TYPE = "5";
    
    /**
     * 回复（domino）
     */
    public static final String REPLY_MAIL_TYPE = "2";
    
    /**
     * 回复邮件移动类型（domino）
     */
    public static final String REPLY_MAIL_CHANGED_TYPE = "6";
    
    /**
     * 创建日程（domino）
     */
    public static final String REPLY_MAIL_CREATE = "3";
    
    /**
     * 已发送-已接受状态
     */
    public static final String REPLY_MAIL_ACCEPTED = "4";
    
    /**
     * 已发送-已拒绝状态
     */
    public static final String REPLY_MAIL_DECLIINED = "5";
    
    /**
     * 已发送-已取消邀约状态
     */
    public static final String REPLY_MAIL_CANCELED = "-1";
    
    /**
     * 日程邀约邮件
     */
    public static final String CALENDAR_ID = "calendar_id";
    
    /**
     * 日程
     */
    public static final String SCHEDULE_ID = "schedule_id";
    
    /**
     * 同意参与日程
     */
    public static final String ACCEPT_CALENDAR_MAIL = "0";
    
    /**
     * 拒绝参与日程
     */
    public static final String REFUSE_CALENAR_MAIL = "1";
    
    /**
     * 日程邀约邮件不需处理
     */
    public static final String CALENDAR_MAIL_STATUS_ATTENDEE_HANDLE = "0";
    
    /**
     * 回复转发类型
     */
    public static final String REPLY_FORWARD_TYPE = "4";
    
    /**
     * 转发
     */
    public static final String FORWARD_PREFIX = "Fw: ";
    
    /**
     * 回复
     */
    public static final String REPLY_PREFIX = "Re: ";
    
    /**
     * 文件夹管理来源
     */
    public static final String FOLDER_MANAGE_FROM = "folderManageFrom";
    
    /**
     * 从转移邮件参数传递
     */
    public static final String FOLDER_MANAGE_FROM_MOVE_MAIL = "moveMail";
    
    /**
     * 未读邮件
     */
    public static final String UN_READ_MAIL = "0";
    
    /**
     * 不允许复用账号
     */
    public static final String DISABLE_REUSE_ACCOUNT = "0";
    
    /**
     * 已读邮件标志
     */
    public static final String READ_FLAG = "1";
    
    /**
     * 默认折叠夹路径
     */
    public static final String DEFAULTFLDPATH = "defaultFldPath";
    
    /**
     * 当前选中折叠夹
     */
    public static final String CURRENT_FOLDER_PATH = "currentFolderPath";
    
    /**
     * 当前选中折叠夹名称
     */
    public static final String CURRENT_FOLDER_NAME = "currentFolderName";
    
    /**
     * 未读邮件状态
     */
    public static final String UNREAD_FLAG = "0";
    
    /**
     * 星标邮件标志
     */
    public static final String STAR_FLAG = "1";
    
    /**
     * 重要邮件标志
     */
    public static final String IMPORTANT = "2";
    
    /**
     * 取消星标邮件标志
     */
    public static final String UNSTAR_FLAG = "0";
    
    /**
     * 普通邮件标志
     */
    public static final String NORMAL_IMPORTANT = "0";
    
    /**
     * 存在附件
     */
    public static final String HAS_ATTACHMENT = "1";
    
    /**
     * 已有附件
     */
    public static final String EXIST_ATTACHEMNTS = "existAttachments";
    
    /**
     * 默认异常启动标志
     */
    public static final String DEFAULT_EXCEPTIONSTART = "0";
    
    /**
     * 回复/转发邮件的分隔样式
     */
    public static final String SEPARATE = "<div name=\"AnyOffice-Background-Image\" style=\"border-top:1px solid #B5C4DF;font-size:14px;line-height:20px;padding:8px; background-image:url(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAABBCAYAAAAQTc7lAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAN0lEQVR42mJ48u7PfyYGBoZ/cOIvKgsb8QeVhZ/4jYX7GwsXpxh+gghTcLoFJ4HmS2wEUlgBBgAjPkNRQlGPfAAAAABJRU5ErkJggg==); background-repeat: repeat-x;\">";
    
    /**
     * 进DraftOutboxFragment在搜索状态下
     */
    public static final int SEARCH_DRAFT_OUTBOX_FOLDER = 3;
    
    /**
     * 发送中邮件模式
     */
    public static final String SENDING_MAIL_MODE = "1";
    
    /**
     * 显示分屏
     */
    public static final int SHOW_SPLIT_SCREEN = 1;
    
    /**
     * 隐藏分屏
     */
    public static final int HIDE_SPLIT_SCREEN = 0;
    
    /**
     * 文件路径前缀长度
     */
    public static final int FILE_PREFIX_LENGTH = 7;
    
    /**
     * 显示搜索栏
     */
    public static final int SHOW_SEARCH_BAR = 1;
    
    /**
     * 隐藏搜索栏
     */
    public static final int HIDE_SEARCH_BAR = 0;
    
    /**
     * 显示加载框
     */
    public static final int SHOW_LOADING_DIALOG = 1;
    
    /**
     * 不需要显示本地的联系人
     */
    public static final int SELECT_CONTACT_NOT_FROM_DROPDOWN_MENU = 0;
    
    /**
     * 显示本地的联系人
     */
    public static final int SELECT_CONTACT_FROM_DROPDOWN_MENU = 1;
    
    /**
     * 隐藏加载框
     */
    public static final int HIDE_LOADING_DIALOG = 0;
    
    /**
     * 标记是否是从filemanager跳转过来
     */
    public static final String IS_FILEMANAGER = "isFileManager";
    
    /**
     * filemanage直接跳转到邮箱时
     */
    public static final int ENTER_EDIT_MAIL = 1020;
    
    /**
     * 获取邮件详情
     */
    public static final int GET_MAIL_DETAIL = 5;
    
    /**
     * 获取邮件详情图片
     */
    public static final int GET_MAIL_DETAIL_IAMGE = 6;
    
    /**
     * 安全检查对话框
     */
    public static final int DIALOG_SECURITY_CHECK = 1020;
    
    /**
     * 核查安全违规点击重新登录弹出框
     */
    public static final int RELOGIN_DIALOG_SHOW = 1013;
    
    /**
     * 抽取的MailMainFragment的TAG
     */
    public static final String MAIL_MAIN_FRAGMENT_TAG = "MailMainFragmentTag";
    
    /**
     * 抽取的ReadMailFragment的TAG
     */
    public static final String READ_MAIL_FRAGMENT_TAG = "ReadMailFragmentTag";
    
    /**
     * 抽取的FolderEdit的TAG
     */
    public static final String FOLDER_EDIT_FRAGMENT_TAG = "FolderEditFragmentTag";
    
    /**
     * 抽取的FolderManage的TAG
     */
    public static final String FOLDER_MANAGE_FRAGMENT_TAG = "FolderManageFragmentTag";
    
    /**
     * 来源类型
     */
    public static final int FROM_TYPE = 2;
    
    /**
     * 已发送邮箱发送失败状态
     */
    public static final String MAIL_SENT_FAILURE_TYPE = "fromMailSentFail";
    
    /**
     * 公司通讯录
     */
    public static final int COMPANY_CONTACT = 1;
    
    /**
     * 默认文档打开应用
     */
    public static final String DEFAULT_DOC_OPEN_APP = "AnyView";
    
    /**
     * 加解密日志标签
     */
    public static final String ENC_DEC_TAG = "EncodeDecode";
    
    /**
     * Tag string compared by exact, case-sensitive text.
     */
    public static final String MEM_RECOVERY = "MemRecovery";
    
    /**
     * Tag string compared by exact, case-sensitive text, like MEM_RECOVERY.
     */
    public static final String PERFORMANCE = "Performance";
    
    /**
     * 普通联系人头像大小
     */
    public static final int HEAD_IMAGE_SIZE_NORMAL =
        (int)(50 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 0行联系人头像大小
     */
    public static final int HEAD_IMAGE_SIZE_ZERO_LINE =
        (int)(46 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 头像layout左右padding值
     */
    public static final int HEAD_IMAGE_LAYOUT_MARGIN =
        (int)(12 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 头像layout top距离
     */
    public static final int HEAD_IMAGE_LAYOUT_MARGIN_TOP =
        (int)(15 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 普通联系人操作的padding值
     */
    public static final int OPERATE_NORMAL_PADDING =
        (int)(25 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 0行联系人操作的padding值
     */
    public static final int OPERATE_ZERO_LINE_PADDING =
        (int)(20 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 日程列表视图
     */
    public static final String CALENDAR_LIST_MODEL = "CalendarListView";
    
    /**
     * 查询联系人加载数
     */
    public static final int GET_COUNT = 14;
    
    /**
     * 预分配集合空间大小
     */
    public static final int SYC_NUMBER = 100;
    
    /**
     * 查询默认
     */
    public static final int SEARCH_RESULT = 0;
    
    /**
     * 查询本地联系人
     */
    public static final int LOCAL_SEARCH = 0;
    
    /**
     * 查询远程企业通讯录
     */
    public static final int REMOTE_SEARCH = 1;
    
    /**
     * 搜索过滤界面展示
     */
    public static final int REMOTE_FILTER = 2;
    
    /**
     * 同步联系人成功
     */
    public static final int SYNC_CONTACT_SUCCESS = 0;
    
    /**
     * 同步联系人失败
     */
    public static final int SYNC_CONTACT_FAILURE = 1;
    
    /**
     * 列表显示
     */
    public static final int UPDATE_SEARCHLIST = 4;
    
    /**
     * 联系人同步图标
     */
    public static final int CONTACT_SYNC = 1;
    
    /**
     * 同步联系人消息
     */
    public static final int SYNC_CONTACT = 5;
    
    /**
     * MessageService服务名称
     */
    public static final String MESSAGE_SERVICE_NAME =
        "com.huawei.anyoffice.mail.service.MessageService";
    
    /**
     * autoConnectService服务名称
     */
    public static final String AUTO_CONNECT_SERVICE_NAME =
        "com.huawei.anyoffice.mail.service.AutoConnectService";
    
    /**
     * FragmentTabHost组件
     */
    public static final int TAB_CONTACT = 0;
    
    /**
     * FragmentTabHost组件
     */
    public static final int TAB_GROUP = 1;
    
    /**
     * FragmentTabHost组件
     */
    public static final int TAB_FREQUENT = 2;
    
    /**
     * WIFI名称展示个数
     */
    public static final int WIFI_SSID_DISPLAY_NUMBER = 2;
    
    /**
     * 标记是从addContactActivity进入的
     */
    public static final int FROM_ADD_CONTACT_ACTIVITY = 5;
    
    /**
     * 编辑态中全选&取消全选按钮
     */
    public static final int SELECT_BACK_BTN = 0;
    
    /**
     * 编辑态中全选&取消全选按钮
     */
    public static final int SELECT_OK_BTN = 1;
    
    /**
     * 对话框中间按钮
     */
    public static final int DIALOG_CENTER_BTN = -3;
    
    /**
     * 对话框左按钮
     */
    public static final int DIALOG_LEFT_BTN = -2;
    
    /**
     * 对话框右按钮
     */
    public static final int DIALOG_RIGHT_BTN = -1;
    
    /**
     * 表示远程联系人删除失败
     */
    public static final int ADD_ACTIVITY_DELETE_CONTACT_FAILED = 5;
    
    /**
     * 表示远程联系人删除成功
     */
    public static final int ADD_ACTIVITY_DELETE_CONTACT_SUCCESS = 4;
    
    /**
     * 表示远程修改联系人失败
     */
    public static final int ADD_ACTIVITY_EDIT_CONTACT_FAILED = 3;
    
    /**
     * 表示远程修改联系人成功
     */
    public static final int ADD_ACTIVITY_EDIT_CONTACT_SUCCESS = 2;
    
    /**
     * 表示远程添加联系人成功
     */
    public static final int ADD_ACTIVITY_ADD_CONTACT_SUCCESS = 0;
    
    /**
     * 标记是从联系人详细信息界面进入的
     */
    public static final int FROM_RELATION_DETAIL_ACTIVITY = 2;
    
    /**
     * 标记是从选择联系人界面进入的
     */
    public static final int FROM_RELATION_SELECT_ACTIVITY = 1;
    
    /**
     * 标记是从联系人主界面进入的
     */
    public static final int FROM_RELATION_MAIN_ACTIVITY = 0;
    
    /**
     * 标记是从联系人界面搜索页面进入的
     */
    public static final int FROM_RELATION_SEARCH_ACTIVITY = 7;
    
    /**
     * 远程联系人删除
     */
    public static final int DELETE_CONTACT = 1;
    
    /**
     * 没有联系人权限
     */
    public static final int CONTACT_NOT_LEGAL_DETAIL = 0;
    
    /**
     * 添加联系人成功
     */
    public static final int CONTACT_ADD_SUCCEED_DETAIL = 1;
    
    /**
     * 添加联系人失败
     */
    public static final int CONTACT_ADD_FAIL_DETAIL = 2;
    
    /**
     * 禁止查询联系人
     */
    public static final int QUERY_CONTACT_FORBID_DETAIL = 4;
    
    /**
     * 表示联系人权限
     */
    public static final java.lang.String CONTACT_PERMISSION = "0";
    
    /**
     * 表示日程权限
     */
    public static final java.lang.String CALENDAR_PERMISSION = "0";
    
    /**
     * 表示无日程权限
     */
    public static final java.lang.String NO_CALENDAR_PERMISSION = "1";
    
    /**
     * 表示无联系人权限
     */
    public static final java.lang.String NO_CONTACT_PERMISSION = "1";
    
    /**
     * 服务器返回码表示邮箱权限
     */
    public static final int CONTACT_NOT_LEGAL = 7;
    
    /**
     * 服务器返回码表示邮箱权限
     */
    public static final int CONTACT_QUERY_FORBID = 8;
    
    /**
     * 最大远程联系人数
     */
    public static final int CONTACT_MAX_COUNT = 5;
    
    /**
     * anyoffice签名权限
     */
    public static final String ANYOFFICE_PERMISSION =
        "com.huawei.anyoffice.permisson.SIGNATURE";
    
    /**
     * 关闭应用
     */
    public static final int APP_CLOSE = 1011;
    
    /**
     * 权限请求码
     */
    public static final int PERMOSSOIN_REQUESTCODE = 1;
    
    /**
     * 权限请求码二
     */
    public static final int PERMOSSOIN_REQUESTCODE_TWO = 2;
    
    /**
     * 表示从邮件搜索界面跳转到联系人
     */
    public static final int FROM_MAIL_SEARCTH_ACTIVITY = 8;
    
    /**
     * 表示从联系人跳转到日程添加界面
     */
    public static final int FROM_CALENDAR_INVITE_ACTIVITY = 3;
    
    /**
     * 表示从联系人跳转到添加写邮件界面
     */
    public static final int FROM_WRITE_MAIL_ACTIVITY = 4;
    
    /**
     * 表示从联系人跳转到添加日程添加界面
     */
    public static final int FROM_CALENDAR_ADD_SCHEDULE_ACTIVITY = 6;
    
    /**
     * 表示从联系人跳转到日程添加自定义提醒界面
     */
    public static final int FROM_CALENDAR_ADD_SCHEDULE_CUSTOM = 9;
    
    /**
     * 添加日程请求码
     */
    public static final int CALENDAR_ADD_SCHEDULE_REQUESTCODE = 101;
    
    /**
     * 添加日程返回码
     */
    public static final int CALENDAR_ADD_SCHEDULE_RESULTCODE = 102;
    
    /**
     * 添加日程自定义请求码
     */
    public static final int CALENDAR_ADD_SCHEDULE_CUSTOM_REQUESTCODE = 103;
    
    /**
     * 日程详情返回码
     */
    public static final int CALENDAR_DETAIL_RESULTCODE = 300;
    
    /**
     * 日程详情返回错误码的key值
     */
    public static final String CALENDAR_DETAIL_RETURN_ERRORCODE = "return_errorcode";
    
    /**
     * 表示从日程详情跳转到联系人选择界面
     */
    public static final int CALENDAR_INVITE_REQUESTCODE = 100;
    
    /**
     * 邀请返回码
     */
    public static final int CALENDAR_INVITE_RESULTCODE = 201;
    
    /**
     * 自定义返回码
     */
    public static final int CALENDAR_CUSTOM_RESULTCODE = 202;
    
    /**
     * 表示添加日程界面
     */
    public static final int ADD_SCHEDULE_REQUEST_CODE = 1;
    
    /**
     * 表示日程详情界面
     */
    public static final int DETAIL_SCHEDULE_REQUEST_CODE = 0;
    
    /**
     * 添加拍照
     */
    public static final int ADD_CAMARA = 4;
    
    /**
     * 添加视频
     */
    public static final int ADD_VIDEO = 2;
    
    /**
     * 添加文件
     */
    public static final int ADD_FILE = 1;
    
    /**
     * 添加重要性
     */
    public static final int ADD_IMPORTANT = 2;
    
    /**
     * 添加图片
     */
    public static final int ADD_PICTURE = 3;
    
    /**
     * 1月
     */
    public static final int JANU = 1;
    
    /**
     * 2月
     */
    public static final int FEB = 2;
    
    /**
     * 3月
     */
    public static final int MAR = 3;
    
    /**
     * 4月
     */
    public static final int APR = 4;
    
    /**
     * 5月
     */
    public static final int MAY = 5;
    
    /**
     * 6月
     */
    public static final int JUN = 6;
    
    /**
     * 7月
     */
    public static final int JUL = 7;
    
    /**
     * 8月
     */
    public static final int AUG = 8;
    
    /**
     * 9月
     */
    public static final int SEP = 9;
    
    /**
     * 10月
     */
    public static final int OCT = 10;
    
    /**
     * 11月
     */
    public static final int NOV = 11;
    
    /**
     * 12月
     */
    public static final int DEC = 12;
    
    /**
     * 服务启动来源
     */
    public static final String START_SERVICE_FROM = "start_service_from";
    
    /**
     * 未下载附件类型，0
     */
    public static final String ATTACHMENT_NOT_DOWNLOAD = "0";
    
    /**
     * 已下载附件类型，1
     */
    public static final String ATTACHMENT_DOWNLOADED = "1";
    
    /**
     * 下载中附件类型，2
     */
    public static final String ATTACHMENT_DOWNLOADING = "2";
    
    /**
     * 下载暂停附件类型,3
     */
    public static final String ATTACHMENT_PAUSE = "3";
    
    /**
     * 邮件文件夹
     */
    public static final int MAIL_FOLDER = 0;
    
    /**
     * 暂存箱/草稿邮件类型
     */
    public static final String OUTBOX_DRAFT_MAIL_TYPE = "4";
    
    /**
     * 添加联系人
     */
    public static final int ADD_CONTACT = 4;
    
    /**
     * 更新邮件
     */
    public static final int UPDATE_MAIL = 5;
    
    /**
     * 第一次编辑邮件离开保存草稿
     */
    public static final int OUTBOX_LEAVE_EDIT = 2000;
    
    /**
     * 添加附件超过最大个数
     */
    public static final int MAIL_ATTACHMENTS_EXCEED_MAX_NUMBER = 32;
    
    /**
     * 添加附件超过最大大小,20M
     */
    public static final int MAIL_ATTACHMENTS_EXCEED_SIZE = 20971520;
    
    /**
     * 登录成功
     */
    public static final int MAIL_LOGIN_SUCCESS = 1002;
    
    /**
     * 登录失败
     */
    public static final int MAIL_LOGIN_FAILED = 1003;
    
    /**
     * 邮箱配置信息变更
     */
    public static final int MAIL_LOGIN_VALUE_CHANGE = 10;
    
    /**
     * 邮箱认证信息变更
     */
    public static final int MAIL_LOGIN_VERIFICATION_CHANGE = 14;
    
    /**
     * 用户绑定
     */
    public static final int ASSERT_BINDED_BY_USER = 1;
    
    /**
     * 删除搜索本地文件的表
     */
    public static final int DELETE_SEARCH = 1;
    
    /**
     * The message codes from here to SET_QUICK_TIMER are small ints that reuse values across
     * names: CONTACT_MESSAGE is 4, CALENDAR_MESSAGE 2, CALENDAR_WIDGET 3 and NETWORK_MESSAGE 3.
     * Java rejects a switch with two case labels of equal value. Names sharing a number therefore
     * cannot both be cases in one switch, and a receiver given only the int cannot tell them
     * apart.
     */
    public static final int CONTACT_MESSAGE = 4;
    
    /**
     * Value 2, shared with CALENDAR_MESSAGE_UPDATE, EMAIL_SENDING, NET_WORK_CONNECTING and
     * NET_WORK_ONLINE_THREAD.
     */
    public static final int CALENDAR_MESSAGE = 2;
    
    /**
     * Value 3, equal to NETWORK_MESSAGE.
     */
    public static final int CALENDAR_WIDGET = 3;
    
    /**
     * Value 3, equal to CALENDAR_WIDGET. Only the context a code arrives in separates the two.
     */
    public static final int NETWORK_MESSAGE = 3;
    
    /**
     * Intent action text. An IntentFilter matches an action by exact string equality, so the text
     * here and the text in any filter must agree character for character.
     */
    public static final String PUSHSERVICE_EMAIL_ACTION = "pushservice_email_action";
    
    /**
     * Calendar counterpart of PUSHSERVICE_EMAIL_ACTION. The two are told apart only by their text.
     */
    public static final String PUSHSERVICE_CALENDAR_ACTION = "pushservice_calendar_action";
    
    /**
     * Action text matched exactly, spelling included; a filter using a differently spelled word
     * would not receive it.
     */
    public static final String PUSHSERVICE_CANCLE = "pushservice_cancle";
    
    /**
     * Widget action text; it differs from CALENDAR_WIDGET_REFRESH_ACTION only in its last word,
     * which is all a filter can tell them apart by.
     */
    public static final String CALENDAR_WIDGET_UPDATE_ACTION = "calendar_widget_update";
    
    /**
     * Refresh counterpart of CALENDAR_WIDGET_UPDATE_ACTION, matched by exact text in the same way.
     */
    public static final String CALENDAR_WIDGET_REFRESH_ACTION = "calendar_widget_refresh";
    
    /**
     * Type string "5". The same text is used by FORWARD_MAIL_CHANGED_TYPE and
     * REPLY_MAIL_DECLIINED, so it only has meaning next to the field it is compared with.
     */
    public static final String MOVE_TYPE = "5";
    
    /**
     * Scene codes: calendar 2, write mail 5, read mail 6.
     */
    public static final int CALENDAR_SCENE = 2;
    
    /**
     * Read-mail scene, 6. It is one above WRITE_MAIL_SCENE, so a range test over 5–6 covers both
     * mail scenes but not the calendar.
     */
    public static final int READ_MAIL_SCENE = 6;
    
    /**
     * Write-mail scene, 5.
     */
    public static final int WRITE_MAIL_SCENE = 5;
    
    /**
     * Bottom-bar kinds run NORMAL_BOTTOM_BAR 1, EDIT_BOTTOM_BAR 2, SEARCH_BOTTOM_BAR 3; SLIDE_FLAG
     * (5) sits outside that run.
     */
    public static final int SEARCH_BOTTOM_BAR = 3;
    
    /**
     * Value 5, next to SLIDE_INBOX 3 and SLIDE_UNREAD 4 declared further down.
     */
    public static final int SLIDE_FLAG = 5;
    
    /**
     * Edit bar, 2, in the 1–3 bottom-bar run.
     */
    public static final int EDIT_BOTTOM_BAR = 2;
    
    /**
     * Normal bar, 1, the lowest of the bottom-bar kinds.
     */
    public static final int NORMAL_BOTTOM_BAR = 1;
    
    /**
     * Bottom-button positions are numbered 1 to 4, with 5 for any other button. There is no 0, so
     * an unset int field (default 0) matches none of them.
     */
    public static final int BOTTOM_ONE_BTN = 1;
    
    /**
     * Second bottom-button position.
     */
    public static final int BOTTOM_TWO_BTN = 2;
    
    /**
     * Third bottom-button position.
     */
    public static final int BOTTOM_THR_BTN = 3;
    
    /**
     * Fourth bottom-button position.
     */
    public static final int BOTTOM_FOR_BTN = 4;
    
    /**
     * Catch-all code 5, one past the four numbered positions.
     */
    public static final int BOTTOM_OTHER_BTN = 5;
    
    /**
     * Paired with SET_GRAY (22); the two are consecutive, so 21–22 is the whole pair.
     */
    public static final int SET_LIGHT = 21;
    
    /**
     * Gray counterpart of SET_LIGHT.
     */
    public static final int SET_GRAY = 22;
    
    /**
     * 600 000 equals 10 × ONE_MINUTES (60 × 1000), which is ten minutes when read in milliseconds
     * as ONE_MINUTES is.
     */
    public static final int SYC_PERIOD = 600000;
    
    /**
     * Network states: NET_WORK_OFFLINE 0, NET_WORK_ONLINE 1, NET_WORK_CONNECTING 2. An int field
     * that was never set reads 0 and so looks offline.
     */
    public static final int NET_WORK_ONLINE = 1;
    
    /**
     * Connecting, 2; equal to NET_WORK_ONLINE_THREAD, so the two cannot share a switch.
     */
    public static final int NET_WORK_CONNECTING = 2;
    
    /**
     * Value 2, the same as NET_WORK_CONNECTING.
     */
    public static final int NET_WORK_ONLINE_THREAD = 2;
    
    /**
     * Offline, 0, which is also Java's default for an unassigned int field.
     */
    public static final int NET_WORK_OFFLINE = 0;
    
    /**
     * String flag "1", compared with equals() like the other "0"/"1" flags in this interface.
     */
    public static final String CALENDAR_EMAIL = "1";
    
    /**
     * Email progress codes: EMAIL_MESSAGE 1, EMAIL_SENDING 2, EMAIL_SEND_SUCCESS 3.
     */
    public static final int EMAIL_SENDING = 2;
    
    /**
     * First of the email progress codes.
     */
    public static final int EMAIL_MESSAGE = 1;
    
    /**
     * Last of the email progress codes, 3.
     */
    public static final int EMAIL_SEND_SUCCESS = 3;
    
    /**
     * Value 10. MAIL_LIST_MOVE_REFRESH_CURRENT_MAIL (11) and REFRESH_CURRENT_MAIL (9) are separate
     * codes next to it.
     */
    public static final int MOVE_REFRESH_CURRENT_MAIL = 10;
    
    /**
     * Value 2, the same number as CALENDAR_MESSAGE.
     */
    public static final int CALENDAR_MESSAGE_UPDATE = 2;
    
    /**
     * Timer codes: SET_TIMER 0 and SET_QUICK_TIMER 2, with no code 1.
     */
    public static final int SET_TIMER = 0;
    
    /**
     * Quick-timer code, 2.
     */
    public static final int SET_QUICK_TIMER = 2;
    
    /**
     * 单点登录开关
     */
    public static final String HWIT_SSO_ENABLE = "1";
    
    /**
     * 获取新邮件
     */
    public static final int GET_NEW_EMAIL = 1;
    
    /**
     * 获取新日程
     */
    public static final int GET_NEW_SCHEDULE = 1;
    
    /**
     * 六行
     */
    public static final int SIX_LINES = 6;
    
    /**
     * 两行
     */
    public static final int TWO_LINES = 2;
    
    /**
     * 附件工作目录
     */
    public static final String WORK_PATH =
        "/AnyMail/download/encAttachment/UserData";
    
    /**
     * 容量警告
     */
    public static final String ERROR_ENOSPC = "10028";
    
    /**
     * UPLOADING_ACCESSORY
     */
    public static final int UPLOADING_ACCESSORY = 2;
    
    /**
     * 是否导出
     */
    public static final int IS_EXPORT = 4;
    
    /**
     * 附件保存到个人目录3
     */
    public static final int EXPORT_TO_PHONE = 3;
    
    /**
     * 刷新从服务器查询到的本地联系人的头部图标
     */
    public static final int REFRESH_CONTACT_DETAIL = 5;
    
    /**
     * 附件操作页面各个操作
     */
    public static final int TYPE_TXT = 4;
    
    /**
     * Attachment-action codes: TYPE_PPT 2, TYPE_XLS 3 and TYPE_TXT 4. The int ATTACH_TYPE_DOC (1)
     * and ATTACH_TYPE_DEFAULT (0) are declared further down.
     */
    public static final int TYPE_PPT = 2;
    
    /**
     * Spreadsheet code, 3, between the presentation and text codes.
     */
    public static final int TYPE_XLS = 3;
    
    /**
     * Error code held as a String, so it must be compared with equals() against a String code. An
     * int 10014 does not equal it.
     */
    public static final String ERROR_MAIL_NOT_FOUND = "10014";
    
    /**
     * Extension strings are all lower case and have no leading dot. An equals() test against an
     * unfolded name part such as "DOC" or ".doc" does not match.
     */
    public static final String ATTACH_TYPE_DOC_TXT = "doc";
    
    /**
     * Lower-case extension; a test with endsWith("doc") also matches names ending in "docx"? No,
     * but endsWith("doc") fails for "docx", so both fields must be checked.
     */
    public static final String ATTACH_TYPE_DOCX_TXT = "docx";
    
    /**
     * Lower-case presentation extension, matched like ATTACH_TYPE_DOC_TXT.
     */
    public static final String ATTACH_TYPE_PPT_TXT = "ppt";
    
    /**
     * Lower-case extension, distinct from ATTACH_TYPE_PPT_TXT only by its final letter.
     */
    public static final String ATTACH_TYPE_PPTX_TXT = "pptx";
    
    /**
     * Lower-case text-file extension.
     */
    public static final String ATTACH_TYPE_TXT_TXT = "txt";
    
    /**
     * Lower-case extension; "xls" is a prefix of it, so a startsWith test on "xls" would also
     * accept this one.
     */
    public static final String ATTACH_TYPE_XLSX_TXT = "xlsx";
    
    /**
     * Lower-case spreadsheet extension.
     */
    public static final String ATTACH_TYPE_XLS_TXT = "xls";
    
    /**
     * Int attachment type 1. ATTACH_TYPE_DEFAULT (0) covers everything else, and 0 is also the int
     * default value.
     */
    public static final int ATTACH_TYPE_DOC = 1;
    
    /**
     * Fallback type 0, the value an unassigned int field already holds.
     */
    public static final int ATTACH_TYPE_DEFAULT = 0;
    
    /**
     * Error code held as a String, like ERROR_MAIL_NOT_FOUND.
     */
    public static final String ERROR_MAIL_ATTACHMENT_TO_CLOUD = "10018";
    
    /**
     * Status string "2". It is compared by text, so "2" and an int 2 are not equal.
     */
    public static final String DEC_SUCCESS_STATUS = "2";
    
    /**
     * Status string "1", the same text as ATTACHMENT_DOWNLOADED.
     */
    public static final String DOWNLOAD_SUCCESS_STATUS = "1";
    
    /**
     * Switch-style string: "0" is off, the same text as DISABLE.
     */
    public static final String DOWNLOAD_BROKEN_DISABLE = "0";
    
    /**
     * "1" is on, the same text as ENABLE.
     */
    public static final String DOWNLOAD_BROKEN_ENABLE = "1";
    
    /**
     * 刷新当前邮件
     */
    public static final int REFRESH_CURRENT_MAIL = 9;
    
    /**
     * 取消下载
     */
    public static final int ATTACHMENT_CANCEL_DOWNLOAD = 0;
    
    /**
     * 下载成功
     */
    public static final int ATTACHMENT_DOWNLOAD_SUCCESS = 1;
    
    /**
     * 开始下载
     */
    public static final int ATTACHMENT_START_DOWNLOAD = 2;
    
    /**
     * 下载失败
     */
    public static final int ATTACHMENT_DOWNLOAD_FAILURED = 3;
    
    /**
     * 保存附件到个人目录失败
     */
    public static final int ATTACHMENT_SAVE_TO_PATH_FAILURED = 4;
    
    /**
     * 更新附件进度
     */
    public static final int UPDATE_ATTACH_PROGRESS = 0;
    
    /**
     * 更新附件状态
     */
    public static final int UPDATE_ATTACH_STATUS = 1;
    
    /**
     * 取消远程下载附件
     */
    public static final int CANCEL_IMAP_ATTACH_DOWNLOAD = 2;
    
    /**
     * 通知前台imap更新附件进度
     */
    public static final int UPDATE_IMAP_ATTACH_PROGRESS = 8;
    
    /**
     * 更新邮件状态,更新成功
     */
    public static final int UPDATE_MAILLIST_SUCCESS = 1;
    
    /**
     * 更新邮件状态,更新不成功
     */
    public static final int UPDATE_MAILLIST_FAIL = 2;
    
    /**
     * config是否SendTo后台,主要类型 1：发送至后台 0:不发送至后台
     */
    public static final String SENDDEBUGLOG_TO_BACKER = "1";
    
    /**
     * config是否SendTo后台,主要类型 1：发送至后台 0:不发送至后台
     */
    public static final String NOT_SENDDEBUGLOG_TO_BACKER = "0";
    
    /**
     * 远程联系人
     */
    public static final int REMOTE_CONTACT = 6;
    
    /**
     * 远程联系人定时器
     */
    public static final int REMOTE_CONTACT_TIMER = 9;
    
    /**
     * config发送日志到问题支撑网站或反馈；1：发送至日志到问题支撑网站或反馈0:不发送至日志到问题支撑网站或反馈
     */
    public static final String SENDDEBUGLOG_TO_SUPPORTWEBSITE = "1";
    
    /**
     * config发送日志到问题支撑网站或反馈；1：发送至日志到问题支撑网站或反馈0:不发送至日志到问题支撑网站或反馈
     */
    public static final String NOT_SENDDEBUGLOG_TO_SUPPORTWEBSITE = "0";
    
    /**
     * 开启
     */
    public static final String ENABLE = "1";
    
    /**
     * 关闭
     */
    public static final String DISABLE = "0";
    
    /**
     * Error code held as a String. It is in the same five-digit family as ERROR_ENOSPC and
     * ERROR_MAIL_NOT_FOUND, so it is compared as text.
     */
    public static final String DOWNLOAD_ATTACHMENT_BEFORE_SENDMAIL =
        "10013";
    
    /**
     * 清除邮件通知数
     */
    public static final int CLEAR_MAIL_NOTIFY_COUNT = 0;
    
    /**
     * Value 12, distinct from MAIL_HAS_FULL_NOTIFY_ID (206), which is the notification id and not
     * this code.
     */
    public static final int MAIL_HAS_FULL = 12;
    
    /**
     * Value 7, the same number as SWITCH_PROTOCOL, LOG_COMPRESS_END and MAIL_STOP.
     */
    public static final int CLICK_NEW_MAIL = 7;
    
    /**
     * 重启应用
     */
    public static final int APP_RESTART = -1;
    
    /**
     * 退出应用
     */
    public static final int APP_QUIT = -2;
    
    /**
     * 重新加载邮件主界面
     */
    public static final int APP_RELOAD = -3;
    
    /**
     * 刷新已读状态
     */
    public static final int REFRESH_READ = 0;
    
    /**
     * 刷新星标状态
     */
    public static final int REFRESH_STAR = 1;
    
    /**
     * 刷新不可用
     */
    public static final int REFRESH_UNUSABLE = 2;
    
    /**
     * Notes服务器
     */
    public static final String NOTES_SERVER = "1";
    
    /**
     * 切换协议
     */
    public static final int SWITCH_PROTOCOL = 7;
    
    /**
     * 邮件通知
     */
    public static final int MAIL_NOTIFY = 6;
    
    /**
     * Value 0, paired with RESET_LOCATION_FINISHED (1).
     */
    public static final int LOAD_WEBVIEWCONTENT_FINISHED = 0;
    
    /**
     * 重置定位完成
     */
    public static final int RESET_LOCATION_FINISHED = 1;
    
    /**
     * 主模式
     */
    public static final int MODEL_MAIN = 0;
    
    /**
     * 搜索模式
     */
    public static final int MODEL_SEARCH = 1;
    
    /**
     * WeekModel
     */
    public static final String CALENDAR_WEEK_MODEL = "CalendarWeekModel";
    
    /**
     * MonthView
     */
    public static final String CALENDAR_MONTH_MODEL = "CalendarMonthView";
    
    /**
     * 每天
     */
    public static final int CALENDAR_DAILY = 0;
    
    /**
     * 每周
     */
    public static final int CALENDAR_WEEKLY = 1;
    
    /**
     * 每月
     */
    public static final int CALENDAR_MONTHLY_DAY = 2;
    
    /**
     * 每月星期中
     */
    public static final int CALENDAR_MONTHLY_WEEK = 3;
    
    /**
     * 每年的日子
     */
    public static final int CALENDAR_YEARLY_DAY = 5;
    
    /**
     * 每年的日子的周
     */
    public static final int CALENDAR_YEARLY_WEEK = 6;
    
    /**
     * 星期天
     */
    public static final int WEEKDAY_SUNDAY = 0;
    
    /**
     * 星期一
     */
    public static final int WEEKDAY_MONDAY = 1;
    
    /**
     * 星期二
     */
    public static final int WEEKDAY_TUESDAY = 2;
    
    /**
     * 星期三
     */
    public static final int WEEKDAY_WEDNESDAY = 3;
    
    /**
     * 星期四
     */
    public static final int WEEKDAY_THURSDAY = 4;
    
    /**
     * 星期五
     */
    public static final int WEEKDAY_FRIDAY = 5;
    
    /**
     * 星期六
     */
    public static final int WEEKDAY_SATURDAY = 6;
    
    /**
     * 一分钟
     */
    public static final int ONE_MINUTES = 60 * 1000;
    
    /**
     * 微信appid
     */
    public static final String wexinAppID = "YOUR_WECHAT_APP_ID";
    
    /**
     * 3M空间
     */
    public static final int THREE_M = 3072;
    
    /**
     * 2M空间
     */
    public static final int TWO_M = 2048;
    
    /**
     * 4M空间
     */
    public static final int FOUR_M = 4096;
    
    /**
     * 12.5 dp turned into pixels. The int cast drops the fraction, so density 1.5 gives 18.75 → 18
     * and density 3.0 gives 37.5 → 37. The value is fixed when the interface is initialized.
     */
    public static final int TOP_BOTTOM_PADDING =
        (int)(12.5 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 写邮件界面的常量
     */
    public static final int TO_CAPSULE_CONTAINER = 0;
    
    /**
     * Recipient containers are numbered TO 0, CC 1, BCC 2. Being zero-based and consecutive, they
     * fit as indexes into a three-element array.
     */
    public static final int CC_CAPSULE_CONTAINER = 1;
    
    /**
     * Last container index, 2.
     */
    public static final int BCC_CAPSULE_CONTAINER = 2;
    
    /**
     * 写邮件类型
     */
    public static final int WRITE_MAIL_TO_GROUP = 0;
    
    /**
     * Recipient kinds run TO_TYPE 3, CC_TYPE 4, BCC_TYPE 5. These differ from the container
     * indexes 0–2, so the two sets cannot be swapped.
     */
    public static final int CC_TYPE = 4;
    
    /**
     * Blind-copy kind, 5, which is also ADD_CONTACT's neighbour UPDATE_MAIL's value.
     */
    public static final int BCC_TYPE = 5;
    
    /**
     * 本地联系人
     */
    public static final int LOCAL_CONTACT = 0;
    
    /**
     * 邮件列表移动后刷新当前邮件
     */
    public static final int MAIL_LIST_MOVE_REFRESH_CURRENT_MAIL = 11;
    
    /**
     * 文件管理模块的common常量
     */
    public static final int ALL_TYPE = 0;
    
    /**
     * Filter kind 1, next to ALL_TYPE 0.
     */
    public static final int SUBJECT_TYPE = 1;
    
    /**
     * 刷新收藏界面
     */
    public static final int REFRESH_MAIL_MAIN_FAV_LIST = 4;
    
    /**
     * 网络恢复，界面通知
     */
    public static final int NET_COMEBACK = 9;
    
    /**
     * Value 5, shared with several other codes such as GET_MAIL_DETAIL and SYNC_CONTACT.
     */
    public static final int DIGITAL_CARD = 5;
    
    /**
     * 折叠界面模式
     */
    public static final int REFRESH_MAIL_MAIN_EXPANDED_LIST = 6;
    
    /**
     * 云盘应用包名
     */
    public static final String CLOUD_SERVICE_PACKAGE_NAME =
        "com.huawei.sharedrive";
    
    /**
     * 云盘中附件存储目录
     */
    public static final String CLOUD_SERVICE_FOLDER_PATH = "EmailAttachment";
    
    /**
     * 操作日志广播
     */
    public static final String OPERATE_CRASH_LOG_RECEIVER =
        "android.intent.action.OPERATE_LOG";
    
    /**
     * 日志压缩结束
     */
    public static final int LOG_COMPRESS_END = 7;
    
    /**
     * 发送压缩日志成功
     */
    public static final int SEND_COMPRESS_LOG_SUCCESS = 8;
    
    /**
     * Failure is -1, outside the positive run that holds LOG_COMPRESS_END 7 and
     * SEND_COMPRESS_LOG_SUCCESS 8.
     */
    public static final int SEND_COMPRESS_LOG_FAIL = -1;
    
    /**
     * 同步联系人
     */
    public static final int SyncContact = 10;
    
    /**
     * 首次刷新已读邮件
     */
    public static final int FIRST_REFRESH_READMAIL = 23;
    
    /**
     * 第一封邮件
     */
    public static final int FIRST_MAIL_IN_MAIL_LIST = 1;
    
    /**
     * 获取下一页
     */
    public static final int GET_NEXT_PAGE = 15;
    
    /**
     * 获取更早的邮件列表
     */
    public static final int GET_ELDER_MAIL_LIST = 1016;
    
    /**
     * 获取邮件数
     */
    public static final int GET_MAIL_COUNT = 1017;
    
    /**
     * 获取下一页
     */
    public static final int GET_NEXT_PAGE_TWO = 17;
    
    /**
     * 文件夹级别
     */
    public static final int MAX_FOLDER_LEVEL = 5;
    
    /**
     * 跳转到目标界面
     */
    public static final int JUMP_TO_TARGET_ACTIVITY = 1014;
    
    /**
     * 目标界面：文件管理
     */
    public static final String TARGET_ACTIVITY_FILEMANAGER = "fileManager";
    
    /**
     * Value 13, the same number as MAIL_SENDER_UPADTE.
     */
    public static final int SHARE = 13;
    
    /**
     * Same 12.5 dp sum as TOP_BOTTOM_PADDING. At density 2.0 it is exactly 25 px, and at 1.5 it
     * truncates to 18.
     */
    public static final int LEFT_RIGHT_PADDING =
        (int)(12.5 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * Capsule width of 160 dp, for example 320 px at density 2.0 and 480 px at 3.0.
     */
    public static final int WRITE_CAPSULE_WIDTH =
        (int)(160 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * Capsule height of 40 dp. It is the same sum as AUTO_COMPLETE_TEXTVIEW_HINT_VIEW_HEIGHT, so
     * the two always come out equal.
     */
    public static final int WRITE_CAPSULE_HEIGHT =
        (int)(40 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * 3 dp padding on the left, top and bottom; at density 1.5 it is 4.5 → 4 px after truncation.
     */
    public static final int WRITE_CAPSULE_LEFT_TOP_BOTTOM_PADDING =
        (int)(3 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * Right padding of 12.5 dp, truncated like LEFT_RIGHT_PADDING.
     */
    public static final int WRITE_CAPSULE_RIGHT_PADDING =
        (int)(12.5 * MailMainActivity.getSCREEN_DENSITY());
    
    /**
     * Plain count, not multiplied by density.
     */
    public static final int WRITE_CAPSULE_THRES_HOLD = 2;
    
    /**
     * 搜索框的headerLayout的顶部Margin偏移 当headerLayout偏移为0时，标题栏高度是48+5 (48和5分别为标题栏上边距和headerLayout下边距，算出来的是静态值)
     */
    public static final int MAIL_TITLEBAR_TOP_MARGIN_ON_SEARCH_HIDE = 48;
    
    /**
     * 搜索框的headerLayout的顶部Margin偏移 当headerLayout偏移为搜索框的高度91，headerLayout与标题栏之间的距离为48+10+5+28 (48和10分别为标题栏上边距和搜索框上边距， 28和5分别为关键字上边距和headerLayout下边距，算出来的是静态值)
     */
    public static final int MAIL_TITLEBAR_TOP_MARGIN_ON_SEARCH_SHOW = 91;
    
    /**
     * 联系人搜索框显示时标题栏的顶部Margin偏移
     */
    public static final int CONTACT_TITLEBAR_TOP_MARGIN_ON_SEARCH_SHOW = 81;
    
    /**
     * Local-search request codes, 1007 and 1008. The value 1007 is also used by NATIVE_INIT_FAIL,
     * so the two cannot share a switch.
     */
    public static final int SEARCH_LOCAL_MAIL_UF = 1007;
    
    /**
     * Value 1008, next to SEARCH_LOCAL_MAIL_UF.
     */
    public static final int SEARCH_LOCAL_MAIL = 1008;
    
    /**
     * 继续获取展示摘要邮件
     */
    public static final int CONTINUE_GET_SUMMARY = 1023;
    
    /**
     * 有摘要邮件
     */
    public static final int HAVE_SUMMARY = 1022;
    
    /**
     * 获取本地文件夹列表
     */
    public static final int GET_LOCAL_FOLDER_LIST = 1010;
    
    /**
     * 获取邮件摘要
     */
    public static final int GET_MAIL_SUMMARY = 1009;
    
    /**
     * Value 1002, equal to MAIL_LOGIN_SUCCESS, so the two cannot be cases of one switch.
     */
    public static final int GET_UID_LIST = 1002;
    
    /**
     * Value 6, the same number as MAIL_NOTIFY and GET_MAIL_DETAIL_IAMGE.
     */
    public static final int GET_NETWORK_INFO = 6;
    
    /**
     * 请求下载策略
     */
    public static final int GET_ATTACHMENT_DOWNLOAD_POLICY = 1021;
    
    /**
     * Value 1025, just above GET_ATTACHMENT_DOWNLOAD_POLICY (1021) through CONTINUE_GET_SUMMARY
     * (1023).
     */
    public static final int REFRESH_LOADING_TXT = 1025;
    
    /**
     * Value 1003, equal to MAIL_LOGIN_FAILED.
     */
    public static final int GET_SPECIFIC_MAILLIST = 1003;
    
    /**
     * Value 1005, equal to GATEWAY_LOGIN_FAIL.
     */
    public static final int GET_UPDATE_STATUS = 1005;
    
    /**
     * Value 1006, equal to NATIVE_INIT_SUCCESS.
     */
    public static final int GET_MAILBOXINFO = 1006;
    
    /**
     * Lowest of the mail-list request codes, 1001.
     */
    public static final int GET_CACHED_MAILLIST = 1001;
    
    /**
     * Int read flag, 1. READ_FLAG holds the same meaning as the String "1", and
     * Integer.valueOf(1).equals("1") is false, so the int and String forms need explicit
     * conversion.
     */
    public static final int MAIL_READ_FLAG = 1;
    
    /**
     * Int unread flag, 0, the counterpart of the String UNREAD_FLAG "0".
     */
    public static final int MAIL_READ_UNFLAG = 0;
    
    /**
     * Int star flag, 1; the String form is STAR_FLAG.
     */
    public static final int MAIL_STAR_FLAG = 1;
    
    /**
     * Int unstar flag, 0; the String form is UNSTAR_FLAG.
     */
    public static final int MAIL_STAR_UNFLAG = 0;
    
    /**
     * Slide targets 3 and 4, below SLIDE_FLAG 5.
     */
    public static final int SLIDE_INBOX = 3;
    
    /**
     * Unread slide target, 4.
     */
    public static final int SLIDE_UNREAD = 4;
    
    /**
     * Mark codes run 1011, 1012, 1014, 1015. The skipped 1013 is RELOGIN_DIALOG_SHOW.
     */
    public static final int MAIL_MARK_UNREAD = 1011;
    
    /**
     * Mark-read code, 1012, equal to SDK_INIT_FAIL.
     */
    public static final int MAIL_MARK_READ = 1012;
    
    /**
     * Mark-star code, 1014, equal to JUMP_TO_TARGET_ACTIVITY.
     */
    public static final int MAIL_MARK_STAR = 1014;
    
    /**
     * Mark-unstar code, 1015, equal to GATEWAY_LOGIN_FAIL_ASYNC_CYCLE.
     */
    public static final int MAIL_MARK_UNSTAR = 1015;
    
    /**
     * List-refresh kinds: 0 for star and read state, 2 for the list, 8 for folders.
     */
    public static final int REFRESH_MAIL_LIST_STAR_AND_READ = 0;
    
    /**
     * Whole-list refresh, 2.
     */
    public static final int REFRESH_MAIL_LIST = 2;
    
    /**
     * Folder-list refresh, 8.
     */
    public static final int REFRESH_FOLDER_LIST = 8;
    
    /**
     * Gateway login results come in pairs: success 1004 and fail 1005, async success 1009 and fail
     * 1010, cycle success 1016 and fail 1015.
     */
    public static final int GATEWAY_LOGIN_SUCCESS = 1004;
    
    /**
     * Async success, 1009, equal to GET_MAIL_SUMMARY.
     */
    public static final int GATEWAY_LOGIN_SUCCESS_ASYNC = 1009;
    
    /**
     * Cycle success, 1016, one above its fail partner; the other two pairs put success first.
     */
    public static final int GATEWAY_LOGIN_SUCCESS_ASYNC_CYCLE = 1016;
    
    /**
     * Plain login failure, 1005.
     */
    public static final int GATEWAY_LOGIN_FAIL = 1005;
    
    /**
     * Async failure, 1010, equal to GET_LOCAL_FOLDER_LIST.
     */
    public static final int GATEWAY_LOGIN_FAIL_ASYNC = 1010;
    
    /**
     * Cycle failure, 1015.
     */
    public static final int GATEWAY_LOGIN_FAIL_ASYNC_CYCLE = 1015;
    
    /**
     * Native init success 1006 and failure 1007. These differ from ERRORCODE_NATIVE_INIT_FAIL
     * (1005), so the two code sets must not be mixed.
     */
    public static final int NATIVE_INIT_SUCCESS = 1006;
    
    /**
     * Native init failure, 1007.
     */
    public static final int NATIVE_INIT_FAIL = 1007;
    
    /**
     * SDK init failure, 1012, not the same as ERRORCODE_SDK_INIT_FAIL (1006).
     */
    public static final int SDK_INIT_FAIL = 1012;
    
    /**
     * AnyOffice支持的分屏配置
     */
    public static final String PAD_SPLIT_SCREEN_INFO =
        "mPadSplitScreenConfig";
    
    /**
     * Error codes held as Strings from here down, compared with equals().
     */
    public static final String ANYMAIL_ERR_COMMON_JSONPARSE = "1001";
    
    /**
     * String code "1002".
     */
    public static final String ANYMAIL_ERR_COMMON_JSONPACK = "1002";
    
    /**
     * String code "1003".
     */
    public static final String ANYMAIL_ERR_COMMON_CANCEL = "1003";
    
    /**
     * String code "1007".
     */
    public static final String ANYMAIL_ERR_COMMON_OFFLINE = "1007";
    
    /**
     * The one int in this run of String error codes. Checking it against a String code needs
     * String.valueOf or Integer.parseInt first.
     */
    public static final int ANYMAIL_ERR_SERVER_OFFLINE = 1008;
    
    /**
     * String code "7002".
     */
    public static final String ANYMAIL_ERR_PROTOCOL_EAS_ACCESS_DENY =
        "7002";
    
    /**
     * String code "10003", five digits like the attachment errors above.
     */
    public static final String ANYMAIL_ERR_ATTACHMENT_NAME_TOO_LONG =
        "10003";
    
    /**
     * String code "4002".
     */
    public static final String ANYMAIL_ERR_ATTACHMENTS_NOT_EXIST = "4002";
    
    /**
     * Name text looked up by exact, case-sensitive match; the field holds the name, not any stored
     * value.
     */
    public static final String HW_W3_MDM_VALUEWORD = "HW_W3_MDM_PASSWORD";
    
    /**
     * Name text looked up by exact match, like HW_W3_MDM_VALUEWORD.
     */
    public static final String HW_AD_MDM_VALUEWORD = "HW_AD_MDM_PASSWORD";
    
    /**
     * Name text looked up by exact match.
     */
    public static final String HW_W3_ACCOUNT = "HW_W3_ACCOUNT";
    
    /**
     * Same text as the package prefix of this interface's own package.
     */
    public static final String HW_PACKAGE_APP = "com.huawei.anyoffice.mail";
    
    /**
     * Name text looked up by exact match.
     */
    public static final String HW_SSO_GROUP = "HW_SSO_GROUP";
    
    /**
     * Name text looked up by exact match.
     */
    public static final String HW_LAST_WRITE_APP = "HW_LAST_WRITE_APP";
    
    /**
     * Page name text.
     */
    public static final String WELCOME = "WelcomePage";
    
    /**
     * Two-letter upper-case region code, the form Locale.getCountry() returns. A comparison with a
     * lower-case "cn" fails unless case is folded.
     */
    public static final String CHINESE_COUNTRY_CODE = "CN";
    
    /**
     * Opens a content div that wraps long words. It has no closing tag of its own; LABEL_DIV_END
     * closes it.
     */
    public static final String REPLY_CONTENT_STYLE = "<div name=\"content\" style=\"word-wrap:break-word;\">";
    
    /**
     * Opens a div that can break a line inside any word. Paired with LABEL_DIV_END.
     */
    public static final String LABEL_DIV_START = "<div style=\"word-break:break-all;\">";
    
    /**
     * Shared closing tag for REPLY_CONTENT_STYLE and LABEL_DIV_START, one per opened div.
     */
    public static final String LABEL_DIV_END = "</div>";
    
    /**
     * Bold opener; LABEL_B_END closes it.
     */
    public static final String LABEL_B_START = "<b>";
    
    /**
     * Bold closer.
     */
    public static final String LABEL_B_END = "</b>";
    
    /**
     * Self-closing line break, so it needs no matching end tag.
     */
    public static final String LABEL_BR = "<br/>";
    
    /**
     * 邮件停止
     */
    public static final int MAIL_STOP = 7;
    
    /**
     * 协议类型
     */
    public static final String IMAP_PROTOCOL = "1";
    
    /**
     * Protocol strings: EAS "0", IMAP "1".
     */
    public static final String EAS_PROTOCOL = "0";
    
    /**
     * String "1"; EAS_PROTOCOL is "0", so the two flags cannot be tested through one shared value.
     */
    public static final String EAS_NEED_LOAD_MIME = "1";
    
    /**
     * IMAP reply marker, "1", the same text as EAS_REPLY_FLAG.
     */
    public static final String IMAP_REPLY_FLAG = "1";
    
    /**
     * 关于
     */
    public static final int ABOUT = 12;
    
    /**
     * 上传日志到支撑网站的广播
     */
    public static final String ACTION_UPLOAD_LOG_TO_WEBSITE = "com.huawei.anyoffice.mail.service.uploadlog";
    
    /**
     * 发送调试日志到后台的服务
     */
    public static final String SEND_TO_BACK_SERVICE = "com.huawei.anyoffice.mail.service.sendDebugLog";
    
    /**
     * 底部栏高度
     */
    public static final int BOTTOM_BAR_HEIGHT = 45;
    
    /**
     * 日程widget离线
     */
    public static final int CALENDAR_WIDGET_OFFLINE = 3;
    
    /**
     * 日程widget日程列表非空
     */
    public static final int CALENDAR_WIDGET_SCHEDULELIST_NOTNULL = 1;
    
    /**
     * 日程widget日程列表为空
     */
    public static final int CALENDAR_WIDGET_SCHEDULELIST_NULL = 2;
    
    /**
     * 删除邮件
     */
    public static final int DELETE_MAIL = 1018;
    
    /**
     * String type "3". DEL_MAIL (4) and DELETE_MAIL (1018) are separate int codes.
     */
    public static final String DELETE_TYPE = "3";
    
    /**
     * Int 4, unrelated in value to DELETE_TYPE "3".
     */
    public static final int DEL_MAIL = 4;
    
    /**
     * String type "2".
     */
    public static final String EXIT_TYPE = "2";
    
    /**
     * 通知ID
     */
    public static final int EMAIL_NOTIFY_ID = 200;
    
    /**
     * Notification ids run 200, 201, 202, 205, 206. Android's NotificationManager replaces a shown
     * notification that has the same id, so distinct ids let these stay on screen together.
     */
    public static final int SEND_NOTIFY_ID = 201;
    
    /**
     * Success notification id, 202.
     */
    public static final int SUCCESS_NOTIFY_ID = 202;
    
    /**
     * Send-failure notification id, 205.
     */
    public static final int MAIL_SENT_FAILURE_NOTIFY_ID = 205;
    
    /**
     * Mailbox-full notification id, 206.
     */
    public static final int MAIL_HAS_FULL_NOTIFY_ID = 206;
    
    /**
     * Value 3412; its notification id is the separate PASSWORD_CHANGE_IN_BACKGROUND_ID.
     */
    public static final int PASSWORD_CHANGE_IN_BACKGROUND = 3412;
    
    /**
     * Notification id 1243, outside the 200-range ids, so it cannot replace those notifications.
     */
    public static final int PASSWORD_CHANGE_IN_BACKGROUND_ID = 1243;
    
    /**
     * Int -1, the same value as APP_RESTART, DIALOG_RIGHT_BTN and SEND_COMPRESS_LOG_FAIL.
     */
    public static final int ERRO = -1;
    
    /**
     * 启动错误码
     */
    public static final int ERRORCODE_POLICY_GET_FAIL = 1000;
    
    /**
     * Startup error codes 1000, 1001, 1002, 1005, 1006. These overlap in number with the message
     * codes above, such as GET_UID_LIST 1002, so the two sets belong to different switches.
     */
    public static final int ERRORCODE_APP_ACCESS_DENY = 1001;
    
    /**
     * Gateway login error, 1002.
     */
    public static final int ERRORCODE_GATEWAY_LOGIN_FAIL = 1002;
    
    /**
     * Native init error, 1005.
     */
    public static final int ERRORCODE_NATIVE_INIT_FAIL = 1005;
    
    /**
     * SDK init error, 1006.
     */
    public static final int ERRORCODE_SDK_INIT_FAIL = 1006;
    
    /**
     * 导出联系人
     */
    public static final int EXPORT_CONTACT = 1;
    
    /**
     * Export failure, 11. It is not tied to EXPORT_TO_PHONE (3) by any arithmetic.
     */
    public static final int EXPORT_TO_PHONE_FAIL = 11;
    
    /**
     * 文件管理器action
     */
    public static final String FILEMANAGER_ACTION = "android.intent.action_hw.FILEMANAGER";
    
    /**
     * 星标邮件
     */
    public static final int FLAG_MAIL_TYPE = 2;
    
    /**
     * Int handling switch: 0 off, 1 on.
     */
    public static final int FLAG_MAIL_VALUE_HANDLE_DISABLE = 0;
    
    /**
     * Handling enabled, 1.
     */
    public static final int FLAG_MAIL_VALUE_HANDLE_ENABLE = 1;
    
    /**
     * 文件夹属性
     */
    public static final String FOLDER_FAV = "1";
    
    /**
     * Folder attribute strings use "1" for set and "0" for not set: favourite, push and subscribe.
     */
    public static final String FOLDER_NOT_FAV = "0";
    
    /**
     * Push set, "1".
     */
    public static final String FOLDER_PUSH = "1";
    
    /**
     * Push not set, "0".
     */
    public static final String FOLDER_NOT_PUSH = "0";
    
    /**
     * Subscribed, "1".
     */
    public static final String FOLDER_SUBSCRIBE = "1";
    
    /**
     * Not subscribed, "0".
     */
    public static final String FOLDER_NOT_SUBSCRIBE = "0";
    
    /**
     * System folder, "1"; no "0" counterpart is declared here.
     */
    public static final String FOLDER_SYS = "1";
    
    /**
     * Zero-based pair 0 and 1.
     */
    public static final int FOLDER_LIST_ITEM_1 = 0;
    
    /**
     * Second of the pair, 1.
     */
    public static final int FOLDER_LIST_ITEM_2 = 1;
    
    /**
     * Value 1.
     */
    public static final int FOLDER_MANAGE = 1;
    
    /**
     * 文件夹最大个数
     */
    public static final int MAX_FOLDER_COUNT = 64;
    
    /**
     * Value 5.
     */
    public static final int REMOVE_FAV_BY_PATH = 5;
    
    /**
     * 回复转发操作
     */
    public static final int REPLY = 2;
    
    /**
     * Compose actions: REPLY 2, FORWARD 3, REPLY_WITH_ATTACHMENT 6, FORWARD_WITH_ATTACHMENT 7,
     * REPLY_ALL 14. The read-mail variants take 8 to 11.
     */
    public static final int FORWARD = 3;
    
    /**
     * Reply with attachments, 6.
     */
    public static final int REPLY_WITH_ATTACHMENT = 6;
    
    /**
     * Forward with attachments, 7.
     */
    public static final int FORWARD_WITH_ATTACHMENT = 7;
    
    /**
     * Reply-all, 14. It sits outside the run of the other compose codes.
     */
    public static final int REPLY_ALL = 14;
    
    /**
     * Read-mail reply, 8.
     */
    public static final int READ_MAIL_REPLY = 8;
    
    /**
     * Read-mail forward, 9.
     */
    public static final int READ_MAIL_FORWARD = 9;
    
    /**
     * Read-mail reply-all, 10.
     */
    public static final int READ_MAIL_REPLY_ALL = 10;
    
    /**
     * Read-mail reply-all with attachments, 11.
     */
    public static final int READ_MAIL_REPLY_ALL_WITH_ATTACHMENT = 11;
    
    /**
     * Next-attachment choice 1 is for plain compose and 2 for reply or forward.
     */
    public static final int NORMAL_CHOOSE_NEXT_ATTACHMENT = 1;
    
    /**
     * Reply or forward variant, 2.
     */
    public static final int REPLY_FORWARD_CHOOSE_NEXT_ATTACHMENT = 2;
    
    /**
     * 邮件列表模式
     */
    public static final int MAIL_NOMAL_MODE = 0;
    
    /**
     * Edit mode, 1.
     */
    public static final int MAIL_EDIT_MODE = 1;
    
    /**
     * Search mode, 2.
     */
    public static final int MAIL_SEARCH_MODE = 2;
    
    /**
     * Search close, 4.
     */
    public static final int MAIL_SEARCH_CLOSE = 4;
    
    /**
     * Search exit, 5.
     */
    public static final int MAIL_SEARCH_EXIT = 5;
    
    /**
     * Search bottom bar, 6.
     */
    public static final int MAIL_SEARCH_BOTTOM = 6;
    
    /**
     * Search bottom bar in edit, 7.
     */
    public static final int MAIL_SEARCH_BOTTOM_EDIT = 7;
    
    /**
     * 刷新当前信息
     */
    public static final int READ_DELETE_REFRESH_CURRENT_INFO = 1;
    
    /**
     * Refresh-current codes: delete 1, read-move 2, list-move 3.
     */
    public static final int READ_MOVE_REFRESH_CURRENT_INFO = 2;
    
    /**
     * List-move refresh, 3.
     */
    public static final int MAIL_LIST_MOVE_REFRESH_CURRENT_INFO = 3;
    
    /**
     * Value 8, also used by REFRESH_FOLDER_LIST.
     */
    public static final int REFRESH_STAR_OR_UNREAD_NUM = 8;
    
    /**
     * Send failure, 11, also used by MAIL_LIST_MOVE_REFRESH_CURRENT_MAIL.
     */
    public static final int MAIL_SENT_FAILURE = 11;
    
    /**
     * Value 12, the same as MAIL_HAS_FULL.
     */
    public static final int MAIL_SENDER_REFRESH = 12;
    
    /**
     * Value 13, the same as SHARE.
     */
    public static final int MAIL_SENDER_UPADTE = 13;
    
    /**
     * 邮件正文mimeType
     */
    public static final String MIME_TYPE = "text/html; charset=UTF-8";
    
    /**
     * 免打扰模式：夜间
     */
    public static final String NOT_DISTURB_NIGHT = "1";
    
    /**
     * 免打扰模式：全天
     */
    public static final String NOT_DISTURB_ALLDAY = "2";
    
    /**
     * Value 2.
     */
    public static final int OTHER = 2;
    
    /**
     * Key text matched exactly.
     */
    public static final String READ_MAIL_CAPSULE_SHOW = "showcapsule";
    
    /**
     * String "0"; compare with equals(), since strings built at run time are not the interned
     * literal and == on them is false.
     */
    public static final String READ_MAIL_IMAGE_NOT_DOWNLOADED = "0";
    
    /**
     * String "0".
     */
    public static final String REMEMBERVALUE_FLAG = "0";
    
    /**
     * 选择图片结果列表的key值
     */
    public static final String RESULT_PICLIST = "picPathList";
    
    /**
     * Selection flags "0" and "1", compared with equals() like the other string flags.
     */
    public static final String SELECTED_FALSE = "0";
    
    /**
     * Selected, "1".
     */
    public static final String SELECTED_TRUE = "1";
    
    /**
     * 选择联系人界面操作结果
     */
    public static final int SELECT_ACTIVITY_DELETE_CONTACT_SUCCESS = 0;
    
    /**
     * Delete failure, 1; success is 0.
     */
    public static final int SELECT_ACTIVITY_DELETE_CONTACT_FAILED = 1;
    
    /**
     * Export, 4.
     */
    public static final int SELECT_ACTIVITY_EXPORT_TO_PHONE = 4;
    
    /**
     * Value 2.
     */
    public static final int SHOW_FAILURE_TOAST = 2;
    
    /**
     * 同步联系人来源
     */
    public static final int SYNC_CONTACT_FROM_PUSH = 0;
    
    /**
     * Sync sources: push 0, after mail login 1. SYNC_CONTACT_THREAD is also 1, so the two cannot
     * share a switch.
     */
    public static final int SYNC_CONTACT_FROM_MAIL_LOGINED = 1;
    
    /**
     * Value 1.
     */
    public static final int SYNC_CONTACT_THREAD = 1;
    
    /**
     * 统计分类
     */
    public static final String TRACKER_CATEGORY = "AnyMail";
    
    /**
     * Category text with an "-SEC" suffix added to TRACKER_CATEGORY's text.
     */
    public static final String TRACKER_CATEGORY_SEC = "AnyMail-SEC";
    
    /**
     * 界面日志标签
     */
    public static final String UI_CALENDAR_TAG = "UI_CALENDAR";
    
    /**
     * UI tag strings, all upper case with a "UI_" prefix, matched by exact text.
     */
    public static final String UI_CONTACT_TAG = "UI_CONTACT";
    
    /**
     * Folder tag; UI_MAIL_FOLDER_TAG is separate.
     */
    public static final String UI_FOLDER_TAG = "UI_FOLDER";
    
    /**
     * Mail-folder tag.
     */
    public static final String UI_MAIL_FOLDER_TAG = "UI_MAIL_FOLDER";
    
    /**
     * Mail-list tag.
     */
    public static final String UI_MAIL_LIST_TAG = "UI_MAIL_LIST";
    
    /**
     * Mail tag text.
     */
    public static final String UI_MAIL_WR_TAG = "UI_MAIL_WR";
    
    /**
     * Notify tag.
     */
    public static final String UI_NOTIFY_TAG = "UI_NOTIFY";
    
    /**
     * Settings tag.
     */
    public static final String UI_SETTINGS_TAG = "UI_SETTINGS";
    
    /**
     * Start tag.
     */
    public static final String UI_START_TAG = "UI_START";
    
    /**
     * Widget tag.
     */
    public static final String UI_WIDGET_TAG = "UI_WIDGET";
    
    /**
     * Value 2, the same as UPLOADING_ACCESSORY.
     */
    public static final int UPLOAD_ATTACHMENT = 2;
    
}
