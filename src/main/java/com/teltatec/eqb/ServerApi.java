/*
 * Holds the server base address and every endpoint URL built from it. SERVER_HOST comes from the
 * "eqb.server" system property, falling back to the built-in default when it is unset. Each
 * endpoint is concatenated once when the class loads, so reassigning SERVER_HOST later leaves the
 * endpoint strings unchanged.
 */
package com.teltatec.eqb;

public class ServerApi {
    /**
     * The property must be set before this class is first touched, since it is read only during
     * class initialization.
     */
    public static String SERVER_HOST = System.getProperty("eqb.server", "https://www.api-host.example/tax");//公共域名

    /**
     * None of these fields is final, so any caller can overwrite a single endpoint at runtime.
     */
    public static String LOGIN = SERVER_HOST + "/u/user/login";//登录
    public static String smsByIdCard = SERVER_HOST + "/code/smsByIdCard";//手机验证码
    public static String resetPassword = SERVER_HOST + "/u/user/resetPassword";//重置密码
    public static String getPorjectAppPage = SERVER_HOST + "/c/paymentOrder/getPorjectAppPage";//项目列表
    public static String getStatus = SERVER_HOST + "/u/user/getStatus";//获取认证状态
    public static String upload = SERVER_HOST + "/u/auth/upload";//上传身份证照片
    public static String getKey = SERVER_HOST + "/u/user/getKey";//获取ocr秘钥
    public static String idCardOCR = SERVER_HOST + "/u/auth/idCardOCR";//调用idCardOCR证件识别
    public static String openLicense = SERVER_HOST + "/u/user/openLicense";//调用openLicense生成口令码
    public static String getSignUrl = SERVER_HOST + "/u/user/getSignUrl";//调用getSignUrl生成脸部认证唯一编码
    public static String realNameAuth = SERVER_HOST + "/u/auth/realNameAuth";//调用realNameAuth进行实名认证
    public static String faceAuth = SERVER_HOST + "/u/auth/faceAuth";//调用faceAuth人脸认证结果查询
    public static String openAgreement = SERVER_HOST + "/u/user/openAgreement";//签署承诺书
    public static String smsCheck = SERVER_HOST + "/u/user/smsCheck";//签署承诺书时验证短信验证码
    public static String logout = SERVER_HOST + "/logout";//退出
    public static String info = SERVER_HOST + "/u/user/info";//个人信息
    public static String getMsg = SERVER_HOST + "/u/user/getMsg";//消息
}
