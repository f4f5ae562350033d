/*
 * Holds the logged-in user's state as one lazily created instance shared by the whole process. The
 * first getInstance call runs init, which sets the native PB library's working paths, writes its
 * service and logging configuration from saved preferences, and registers callbacks. It then calls
 * PBInferface.Init; when auto-login is on, the first returned user fills uid, username, password
 * and companyList. The cid and OA lookups scan companyList and fall back to its first entry. clear
 * resets the instance and drops it, so the next getInstance runs init again.
 */
package com.zaldalio.gzk.global;

import android.content.Context;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.DeviceSystemData;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.LogonUserData;
import com.zaldalio.gzk.pb.bean.UserStatusChangeElement;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GInfo {

    /**
     * Zero-length array used only as the monitor for getInstance and clear, so creating and
     * dropping the instance never overlap.
     */
    private static final Byte[] lock = new Byte[0];
    /**
     * The single instance: null before the first getInstance and again after clear.
     */
    private static GInfo gList;

    /**
     * Zero means not logged in: hasLogin tests this, and init sets it only on the auto-login path.
     */
    public int uid = 0;
    public int activeCid = 0;
    public UserStatusChangeElement pc_status;

    public String username;
    public String password;

    /**
     * Starts as an empty list and is replaced by the user's list on auto-login; every lookup below
     * checks it for null before scanning.
     */
    private List<LoginCompanyUserInfo> companyList = new ArrayList<>();

    /**
     * Makes init run its body once per instance; clearSelf sets it back to false.
     */
    private boolean hasInit = false;

    /**
     * init runs inside the lock, so the first caller blocks until PBInferface.Init returns; it
     * always uses App.gContext, not a caller's context.
     */
    public static GInfo getInstance() {
        synchronized (lock) {
            if (gList == null) {
                LogUtil.dout("GInfo getInstance :: start ");
                gList = new GInfo();
                gList.init(App.gContext);
                LogUtil.dout("GInfo getInstance :: end ");
            }
            return gList;
        }
    }

    /**
     * True only when init or a caller has set a nonzero uid.
     */
    public synchronized boolean hasLogin(Context context) {
        LogUtil.dout("GInfo hasLogin :: uid == " + uid);
        return uid != 0;
    }

    /**
     *  获取设备信息
     */
    private DeviceSystemData getDeviceData(Context context) {
        // Builds the device description passed to PBInferface.Init; platform is sent as the
        // constant 2 and network_type is left empty.
        DeviceSystemData data = new DeviceSystemData();
        data.version = SystemUtility.getVersionCode(context);
        data.platform = 2;
        String data_os_version= SystemUtility.getSystemVersion();
        data.os_version=data_os_version;
        String data_mobile_info=SystemUtility.getPhoneModel();
        data.mobile_info=data_mobile_info;
        data.network_type = "";
        return data;
    }

    /**
     * 初始化lib库并执行login
     */
    private synchronized void init(Context context) {
        if (!hasInit){
            // The same dispatcher port is used in both configuration branches below.
            int port = 8883;

            LogUtil.dout("start Init");
            String rootDir = FileUtil.getRootCacheDir();
            String databaseDir = context.getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
            LogUtil.dout("start SetWorkingPath ::"+rootDir+"::"+databaseDir);
            // Working paths are set first, ahead of every configuration call and Init: the cache
            // root and the app's private "database" directory.
            PBInferface.SetWorkingPath(rootDir,databaseDir);
            LogUtil.dout("after SetWorkingPath");

            String ip = Prefutil.getString(context, "pref.config", null);
            if(ip!=null){
                PBInferface.SetConfiguration("LAST_UPDATE_SERVICE_LIST_TIME_STAMP", "0");
                PBInferface.SetConfiguration("IP_DISTRIBUTOR_SERVICENAME", ip);
                PBInferface.SetConfiguration("IP_DISTRIBUTOR_SERVICEPORT", "" + port);
                PBInferface.SetConfiguration("SERVICENAME", "127.0.0.1");
                PBInferface.SetConfiguration("SERVICEPORT", "0");

                PBInferface.SetConfiguration("UPGRADE_SERVICENAME", "127.0.0.1");
                PBInferface.SetConfiguration("UPGRADE_SERVICEPORT", "0");
            }else{
                PBInferface.SetConfiguration("IP_DISTRIBUTOR_SERVICENAME", "dispatch.example");
                PBInferface.SetConfiguration("IP_DISTRIBUTOR_SERVICEPORT", "" + port);
            }

            // The logging preference switches ENABLE_LOGGING and the debug view together;
            // ENABLE_LOGGING_CALLBACK stays "1" in both branches.
            if(Prefutil.getBoolean(context, "pref.app.log",false)){
                PBInferface.SetConfiguration("ENABLE_LOGGING","1");
                PBInferface.SetConfiguration("ENABLE_LOGGING_CALLBACK","1");
                PBInferface.SetConfiguration("ENABLE_LOGGING_TO_DEBUG_VIEW", "1");

            }else{
                PBInferface.SetConfiguration("ENABLE_LOGGING_TO_DEBUG_VIEW", "0");
                PBInferface.SetConfiguration("ENABLE_LOGGING","0");
                PBInferface.SetConfiguration("ENABLE_LOGGING_CALLBACK","1");
            }
            LogUtil.dout("start SetMessageCallbackFunction");
            // Registers PBCallback.handleMessage for messages and PBCallback.Print_Log_Text for
            // log lines, naming the class by its slash-separated path.
            PBInferface.SetMessageCallbackFunction(context.getApplicationContext(), "com/zaldalio/gzk/pb/PBCallback", "handleMessage","com/zaldalio/gzk/pb/PBCallback", "Print_Log_Text");
            LogUtil.dout("after SetMessageCallbackFunction");
            LogUtil.dout("start SetDefaultDownloadImageResolution");
            PBInferface.SetDefaultDownloadImageResolution(DisplayUtil.THUM_WIDTH, DisplayUtil.THUM_HEIGHT);
            LogUtil.dout("after SetDefaultDownloadImageResolution");
            boolean isAutoLogin = Prefutil.getBoolean(context, "pref.auto.login.new145", false);
            LogUtil.dout("start PBInferface.Init ::"+isAutoLogin);
            ArrayList<LogonUserData> userList = PBInferface.Init(getDeviceData(context), isAutoLogin);
            LogUtil.dout("after PBInferface.Init");

            // Login is restored only when the list is non-empty and auto-login is on. Otherwise
            // uid is 0, but a first saved user name is still copied; for example, auto-login off
            // with one saved user sets username and leaves password untouched.
            if ((userList == null) || (userList.size() <= 0) || (isAutoLogin == false)) {
                if(userList != null && userList.size() > 0){
                    username = userList.get(0).user_name;
                }
                uid = 0;
            } else {
                // Only the first user is used: its uid, trimmed name, MD5 password and company
                // list are copied, then the JPush alias and the Bugly user data are set from them.
                uid = userList.get(0).uid;
                username = userList.get(0).user_name.trim();
                password = userList.get(0).pass_word_md5;
                companyList = userList.get(0).m_login_company_user_info_list;
                //JPush设置标签
                JPushInterface.setAliasAndTags(context,""+uid,null,null);
                //Bugly数据
                CrashReport.setUserId(username);
                CrashReport.putUserData(context, "UID", ""+uid);
                CrashReport.putUserData(context, "UserName", ""+username);
            }
            // Set even when no one is logged in, so init does not run again until clear.
            hasInit = true;
            LogUtil.dout("after start Init");
        }
    }


    /**
     * 首个为管理员的企业的cid，没有则返回默认cid
     */
    public synchronized int getAdminCid(){
        // Returns the first company, in list order, whose m_is_admin is 1; with none, getCid gives
        // the first company's cid, or 0 for an empty list.
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_is_admin == 1){
                    return comInfo.m_cid;
                }
            }
            //不是管理员默认返回第一个用户树
        }
        return getCid();
    }

    /**
     * 当前默认登陆pass的cid
     */
    public synchronized int getCid(){
        // The first entry counts as the default company; returns 0 when there are no companies.
        if(companyList != null && companyList.size() > 0){
            return companyList.get(0).m_cid;
        }
        return 0;
    }

    /**
     * 判断是否在cid为200010001的企业中
     */
    public synchronized boolean isInGZKCompany(){
        // Linear scan for the fixed cid 200010001; a null list gives false.
        if(companyList != null){
            for(int i=0;i<companyList.size();i++){
                if(companyList.get(i).m_cid == 200010001){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取当前本应用app的cid
     */
    public synchronized int getCid(Context context) {
        // Matches the client cid from SystemUtility, else falls back to the first company.
        // Example: cids [5, 7] with appCid 7 gives 7, appCid 9 gives 5, and an empty list gives 0.
        int appCid = SystemUtility.getClientCid(context);
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_cid == appCid){
                    return comInfo.m_cid;
                }
            }
            //如果找不到当前企业cid 就返回首个
        }
        return getCid();
    }

    /**
     * 当前登陆用户是否为管理员且首次登陆
     */
    public synchronized boolean ifAdminAndFirstLogin(){

        if(!ifAdmin()){
            return false;
        }

        // The key is per user: uid 42 gives "42pref.admin.first.login". The preference defaults to
        // true, so an admin with no stored flag counts as a first login.
        String KEY_ADMIN_FIRST_LOGIN = uid + "pref.admin.first.login";
        boolean isClientAdmin = Prefutil.getBoolean(App.gContext, KEY_ADMIN_FIRST_LOGIN, true);
        if(isClientAdmin){
            return isClientAdmin;
        }
        return false;
    }

    /**
     * 当前登陆用户是否在任一企业为管理员
     */
    public synchronized boolean ifAdmin(){
        // True if the user is admin in any company.
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_is_admin == 1){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 当前登陆用户是否在此企业中为管理员
     */
    public synchronized boolean ifAdmin(int cid){
        // Both the cid and the admin flag must match on the same entry.
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_cid == cid && comInfo.m_is_admin == 1){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取当前pass账号的管理员公司列表
     */
    public synchronized ArrayList<LoginCompanyUserInfo> getCompanyListIsAdmin(){
        // Builds a new list on each call; its entries are the same objects as in companyList.
        ArrayList<LoginCompanyUserInfo> list = new ArrayList<>();
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_is_admin == 1){
                    list.add(comInfo);
                }
            }
        }
        return list;
    }

    /**
     * 当前版本所处cid的OA地址
     */
    public synchronized String getOAUrl(Context context) {
        // Same matching as getCid(Context), but it returns oa_url; with no match it falls back to
        // the first company's URL, or null when the list is empty.
        int appCid = SystemUtility.getClientCid(context);
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_cid == appCid){
                    return comInfo.oa_url;
                }
            }
            //不是返回第一个用户树
        }
        return getOAUrl();
    }

    /**
     * 获取首个（默认）用户树下的OAUrl
     */
    private synchronized String getOAUrl(){
        if(companyList != null && companyList.size() > 0){
            return companyList.get(0).oa_url;
        }
        return null;
    }

    /**
     * 获取指定企业的OA地址
     * @param cid 所在企业id
     */
    public synchronized String getOAUrl(int cid){
        // Unlike the Context overload, there is no fallback: no matching cid gives null.
        if(companyList != null && companyList.size() > 0){
            for (LoginCompanyUserInfo comInfo : companyList){
                if (comInfo.m_cid == cid){
                    return comInfo.oa_url;
                }
            }
        }
        return null;
    }

    /**
     * 获取企业列表
     */
    public synchronized List<LoginCompanyUserInfo> getCompanyList() {
        // Returns the internal list itself, not a copy.
        return companyList;
    }

    /**
     * Copies the entries into the existing list instead of replacing it, and does nothing if the
     * field is null. A null argument makes addAll throw after the list has already been cleared.
     */
    public synchronized void setCompanyList(ArrayList<LoginCompanyUserInfo> companyList) {
        if(this.companyList != null) {
            this.companyList.clear();
            this.companyList.addAll(companyList);
        }
    }


    /**
     * Resets uid, username and hasInit, and empties companyList in place.
     */
    private void clearSelf() {
        LogUtil.dout("GInfo clear");
        uid = 0;
        username=null;
        if(companyList!=null) {
            companyList.clear();
        }
        hasInit = false;
    }

    /**
     * After this, the next getInstance builds a fresh instance and runs init, with its native
     * calls, again.
     */
    public static void clear() {
        synchronized (lock) {
            if (gList != null) {
                gList.clearSelf();
                gList = null;
            }
        }
    }

    /**
     * Static, so it is shared across instances and survives clear.
     */
    private static String rootUrl;
    public  int currentOACid;
    private  String currentOAUrl;

    public  void setOAUrl(String rootUrl){
        this.currentOAUrl=rootUrl;
        if(currentOAUrl==null){
            return;
        }
        Pattern r = Pattern.compile("^http://[^/]+");
        Matcher m=r.matcher(currentOAUrl);
        if(m.find()){
            GInfo.rootUrl=m.group();
        }else{
            r = Pattern.compile("^https://[^/]+");
             m=r.matcher(currentOAUrl);
            if(m.find()){
                GInfo.rootUrl=m.group();
            }
        }
    }

    public  String getRootUrl(){
        return rootUrl;
    }
    public String getFileUrl(String tableName,String fieldName,int keyValue){


        String rootUrl= GInfo.getInstance().getRootUrl();
        String taskFileUrl=rootUrl+"/getfield?tableName="+ tableName +"&fieldName="+fieldName+"&keyValue="+keyValue;
            taskFileUrl=taskFileUrl+"&user="+ Uri.encode(GInfo.getInstance().username)+"&password="+Uri.encode(GInfo.getInstance().password)+"&cid="+  GInfo.getInstance().currentOACid;

        return taskFileUrl;
    }

}
