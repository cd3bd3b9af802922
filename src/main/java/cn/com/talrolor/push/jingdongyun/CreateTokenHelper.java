/*
 * Builds the object every push request starts from: the account and timestamp in clear plus a
 * token, the lowercase MD5 hex of account, password and timestamp joined with nothing between
 * them.
 */
package cn.com.talrolor.push.jingdongyun;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;

public class CreateTokenHelper {
    private final String account;
    private final String password;
    private final String timestamp;

    public CreateTokenHelper(String account, String password, String timestamp) {
        this.account = account;
        this.password = password;
        this.timestamp = timestamp;
    }

    /**
     * Each call returns a new object, so callers can add their own keys to it.
     */
    public JSONObject getRequestObjWithToken() {
        JSONObject requestObj = new JSONObject();

        //将account添加到返回的对象
        requestObj.put("account", account);
        //根据account、password、timestamp生成token值并转成小写
        String token = DigestUtil.md5Hex(account + password + timestamp).toLowerCase();
        //将token添加到返回结果对象
        requestObj.put("token", token);
        //将timestamp添加到返回结果对象
        requestObj.put("timestamp", timestamp);
        return requestObj;
    }

}
