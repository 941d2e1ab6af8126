/*
 * Carries device-compliance results as a ViolationBD extending BasicBD that holds one WebInfo, a
 * serializable set of boolean flags. The flag meanings come from the field comments (rooting, no
 * password, no full-disk encryption, outdated OS or app, and login requirements); the class only
 * stores them and draws no conclusion from them.
 */
package com.huawei.anyoffice.mail.bd;

import java.io.Serializable;

public class ViolationBD extends BasicBD
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Public and also exposed through getWinfo and setWinfo, so it can be read or replaced either
     * way; it is null until one of the two assigns it.
     */
    public WebInfo webInfo;
    
    /**
     * The accessor names use "Winfo" rather than the field name, so bean-style tooling sees a
     * property called winfo.
     */
    public WebInfo getWinfo()
    {
        return webInfo;
    }
    
    public void setWinfo(WebInfo winfo)
    {
        this.webInfo = winfo;
    }
    
    /**
     * Static nested, so a WebInfo can be created and serialized without a ViolationBD; as a
     * non-transient field it is also written whenever a ViolationBD is serialized, which requires
     * it to be Serializable as it is here.
     */
    public static class WebInfo implements Serializable
    {
        /**
         * 序列化ID
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 越狱
         */
        private boolean rootFlag;
        
        /**
         * 免密码
         */
        private boolean nopasswdFlag;
        
        /**
         * 非全盘加密
         */
        private boolean decryptFlag;
        
        /**
         * os版本不是最新版本
         */
        private boolean osverFlag;
        
        /**
         * app版本不是最新版本
         */
        private boolean appNormalFlag;
        
        /**
         * 必须使用app登陆
         */
        private boolean loginFlag;
        
        /**
         * 登陆其他app必须使用AnyOffice
         */
        private boolean appNeedFlag;
        
        /**
         * 违规操作触发mdm下发配置
         */
        private boolean mdmcfgFlag;
        
        /**
         * All flags are primitive booleans, so each reads false until its setter is called, and
         * false cannot be told apart from a flag that was never reported.
         */
        public boolean isRootFlag()
        {
            return rootFlag;
        }
        
        public void setRootFlag(boolean rootFlag)
        {
            this.rootFlag = rootFlag;
        }
        
        public boolean isNopasswdFlag()
        {
            return nopasswdFlag;
        }
        
        public void setNopasswdFlag(boolean nopasswdFlag)
        {
            this.nopasswdFlag = nopasswdFlag;
        }
        
        public boolean isDecryptFlag()
        {
            return decryptFlag;
        }
        
        public void setDecryptFlag(boolean decryptFlag)
        {
            this.decryptFlag = decryptFlag;
        }
        
        public boolean isOsverFlag()
        {
            return osverFlag;
        }
        
        public void setOsverFlag(boolean osverFlag)
        {
            this.osverFlag = osverFlag;
        }
        
        public boolean isAppNormalFlag()
        {
            return appNormalFlag;
        }
        
        public void setAppNormalFlag(boolean appNormalFlag)
        {
            this.appNormalFlag = appNormalFlag;
        }
        
        public boolean isLoginFlag()
        {
            return loginFlag;
        }
        
        public void setLoginFlag(boolean loginFlag)
        {
            this.loginFlag = loginFlag;
        }
        
        public boolean isAppNeedFlag()
        {
            return appNeedFlag;
        }
        
        public void setAppNeedFlag(boolean appNeedFlag)
        {
            this.appNeedFlag = appNeedFlag;
        }
        
        public boolean isMdmcfgFlag()
        {
            return mdmcfgFlag;
        }
        
        public void setMdmcfgFlag(boolean mdmcfgFlag)
        {
            this.mdmcfgFlag = mdmcfgFlag;
        }
        
    }
    
}
