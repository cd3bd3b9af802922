/*
 * Defines one public string constant that names an account key.
 */
package cn.com.talrolor.push.context;

public class PingAnContext {


    public static final String PING_AN_ACCOUNT = "p_a_account";

}
