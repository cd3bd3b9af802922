/*
 * Holds fixed configuration for pushing replies: the names of two HTTP headers that carry a
 * channel number and a signature, the channel number itself, and Base64 text for RSA and AES keys.
 * Every member is a public static final String set from a literal. Other classes therefore read
 * these values directly, with no setup and no call order. Java inlines such constants into the
 * classes that use them, so changing a value means recompiling those classes too.
 */
package cn.com.talrolor.push.lujintongreply;

public class Config {

    // HTTP 通用请求头
    public static final String X_LJT_ACN_CHANNEL_NO = "X-LJT-ACN-CHANNEL-NO";
    public static final String X_LJT_ACN_SIGN = "X-LJT-ACN-SIGN";

    // 渠道号
    public static final String CHANNEL_NO = "YOUR_CHANNEL_NO";

    // RSA 密钥对（Base64）
    public static final String privateKey = "YOUR_PRIVATE_KEY_BASE64";
    /**
     * Like the other key fields, this holds Base64 text, so it must be decoded before a key object
     * can be built from it.
     */
    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmnTZAfHpntWwnWDtVqc0TGFNmwomatnIl8IDnVAubIaanq0NpmVs8WURab9rcSSRD3X2iaaA81np/+dzEe2ROR2T2rUkmvqm7FiXFbEKf4K9eRw0gAp80hPrjJ63O/gAi2WizrgXKe1CZQnwV91VBn6Rntb+cf3BAfVl9Dz8zVvVkR9m36S6q1I/pcz/kmGG61ebRdbViGEaGZ6g2CQe7qiXK7jaGh1I+tfuDKh4zpumeZw/AP9McYRV4qogYkHsNWhSYEZBBZs23+ZlSB0aODvOyZNLosf2I/MDdsEQfXTjg4Y4ve5fBhBqGHKKQxShYeIHMvzf/7gel/tuOYrm6QIDAQAB";

    // AES 密钥（Base64）
    public static final String AES_SECRET_KEY_BASE64 = "YOUR_AES_SECRET_KEY_BASE64";

    // 请求用 RSA 密钥对（Base64）
    public static final String REQUEST_RSA_PRIVATE_KEY_BASE64 = "YOUR_REQUEST_RSA_PRIVATE_KEY_BASE64";
    /**
     * The request keys are separate constants from the key pair above and from the response key
     * below, so each can be changed without touching the others.
     */
    public static final String REQUEST_RSA_PUBLIC_KEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhE46jpcSw1xSqY6S/sAUbWF1DLlaJPr7rANmnXsuUJFpepp9qk4zf7xpxFGu3BykgWwG+1Jf5v7Wbh0XoMXCtnLo/77nifWYHTQnYxZ50lUz2DClUYjqTEdiytiTHApoImm0+0RQ5qDZ2JE1CdEPMXrBGYhFVjp/+90Kozvz3bAMLafZzE7SqDzj+QVPzy+aPm7LuL+Qg5JB3Xb3wTcASk+Xs0mnwY9oZrk0HTJMbG/pdigJSAh4HktFnSB1zewHKj59Ig6ozthi2aq9e4+fWHNCzkRQWfYQn3RGg+iWOR3F9bA7qmKd/164wTlLCyiuKaKxW4ZFDAVcKtDBnU52aQIDAQAB";

    // 响应用 RSA 公钥（Base64）
    public static final String RESPONSE_RSA_PUBLIC_KEY_BASE64 = "publicKeyBase64:MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmBpvkGvQ46HD1IoElmXOv+Dl9a/lrl22sRjDuN4JaAHRT+XJt9jli14L+OlBidDGiE5Ad3ZbLE16WwtMyczz1RBCsNq9lmkIzCE0kBcTUkcnx7Z5hYtlurHzmS2jaX0xziB3YaKln2zFvNic/Icah36qebQCYYDTi+hBGLc0x+Q4TS2ygAlWXkjBPBi3NqYwyoz6VHwEj1F9b6QFENH32Ze4/KWuBTYeRxtJg4hY8nG8QdYwP8rj2jvcV801FZDiGhisQErr8QcRIIR+2DwLz2itsTDGs/T7RFRPQ12cYDnLUKu87FvOoieJwBaIUuPpzjw2eRrMpAeHnsZ9Cg8VBQIDAQAB";

}
