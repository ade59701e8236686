/*
 * Sends signed and optionally encrypted gateway requests over HTTP, then decrypts and verifies the
 * replies. Each request path stores its body in the shared bizContent field and calls build, which
 * signs and then encrypts. Signing writes its protocol fields and signature into headerMap, which
 * the request then sends. Replies go through parseResponse for JSON calls or parseFileResponse for
 * downloads: both decrypt unless the gateway says otherwise, check the signature against the
 * gateway public key, and the download path also checks an MD5. Calls on one instance share
 * bizContent, sign, headerMap and tempMap, so they are made one after another.
 */
package cn.com.talrovan.core;

import cn.com.bouncycastle.tls.TLSUtils;
import cn.com.talrovan.constant.Charset;
import cn.com.talrovan.constant.EncryptType;
import cn.com.talrovan.constant.EncryptTypeEnum;
import cn.com.talrovan.constant.ErrorCodeEnum;
import cn.com.talrovan.constant.Format;
import cn.com.talrovan.constant.HeaderConst;
import cn.com.talrovan.constant.SignType;
import cn.com.talrovan.crypto.DigestUtils;
import cn.com.talrovan.entity.FileInfo;
import cn.com.talrovan.exception.ResponseRuntimeException;
import cn.com.talrovan.version.Version;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;



/**
 * Configure an instance through a constructor, a create factory or the chained setters before any
 * request, because every request method reads the current field values at call time.
 */
public class DefaultHttpClient {
    /**
     * Connection timeout in milliseconds (10 * 1000 = 10,000 ms), handed to hutool's
     * setConnectionTimeout unless setConnectTimeout changes it.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Read timeout in milliseconds (60 * 1000 = 60,000 ms), used as the request's read timeout.
     */
    public static final int DEFAULT_TIMEOUT = 60 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(DefaultHttpClient.class);
    /**
     * Builds a client with only an app id; the matching constructor forces signType and
     * encryptType to NONE, so no signature is computed and bodies go out as plain text.
     */
    public static DefaultHttpClient create(String appId) {
        DefaultHttpClient client = new DefaultHttpClient(appId);
        return client;
    }
    public static DefaultHttpClient create(String appId, String appPrivateKey, String gatewayPublicKey) {
        // Passes an empty encrypt key, which keeps encrypt and decrypt inert: both need a
        // non-empty key before they touch the body.
        return create(appId, appPrivateKey, gatewayPublicKey, "");
    }
    public static DefaultHttpClient create(String appId, String appPrivateKey, String gatewayPublicKey, String encryptKey) {
        DefaultHttpClient client = new DefaultHttpClient(appId, appPrivateKey, gatewayPublicKey, encryptKey);
        return client;
    }
    public static DefaultHttpClient create(String appId, String appPrivateKey,String appPrivateKeyPwd, String gatewayPublicKey, String encryptKey) {
        DefaultHttpClient client = new DefaultHttpClient(appId, appPrivateKey,appPrivateKeyPwd, gatewayPublicKey, encryptKey);
        return client;
    }

    private String appId;
    private String appPrivateKey;
    /**
     * Password for the app private key, passed unchanged to every CryptoUtils.sign call; empty
     * unless set.
     */
    private String appPrivateKeyPwd="";
    /**
     * Request body for the current call; each request method overwrites it, and build may then
     * replace it with its encrypted Base64 form.
     */
    private String bizContent = "";
    private String charset = Charset.UTF8.getValue();
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private String proxyHost = "";
    private int proxyPort;
    /**
     * Encryption runs only when this key is non-empty and encryptType is not NONE, compared
     * case-insensitively; either one alone turns it off.
     */
    private String encryptKey = "";
    private String encryptType = EncryptTypeEnum.NONE.getValue();
    private String format = Format.JSON.getValue();
    private String gatewayPublicKey;
    /**
     * Sorted header map sent with every request; default headers are added at construction, and
     * each sign call writes its protocol fields into it, overwriting the same keys on the next
     * call.
     */
    private final Map<String, String> headerMap = new TreeMap<>();


    /**
     * Signature from the most recent sign call; it is read again when signAndEncry builds its
     * result map.
     */
    private String sign = "";
    private String signType = SignType.NONE.getValue();
    private int timeout = DEFAULT_TIMEOUT;
    /**
     * Passed to hutool's Method.valueOf, so it must name one of that enum's constants, such as
     * "POST"; any other name throws before the request is sent.
     */
    private String method = "POST";
    /**
     * When true, requests get a socket factory built by TLSUtils from findTrustCerts; execute
     * applies it only to https URLs, while download and upload apply it whatever the scheme.
     */
    private boolean sslFlag = true;


    public DefaultHttpClient setSslFlag(boolean sslFlag) {
        this.sslFlag = sslFlag;
        return this;
    }


    /**
     * Scratch map handed to every CryptoUtils encrypt and decrypt call; its contents are managed
     * by CryptoUtils and kept for the life of the instance.
     */
    private Map<String, String> tempMap = new HashMap<>();

    /**
     * Caller-supplied Base64 certificate strings; a non-empty array replaces both built-in sets in
     * findTrustCerts.
     */
    private String[] trustCerts;

    public String[] getTrustCerts() {
        return trustCerts;
    }
    
    public DefaultHttpClient setTrustCerts(String[] trustCerts) {
		this.trustCerts = trustCerts;
		return this;
	}
    
    // Explicitly set certificates win; otherwise hosts whose first label ends with "tywl" use the production chain.
    private String[] findTrustCerts(String url) {
    	if(trustCerts!=null && trustCerts.length>0) {
    		return trustCerts;
    	}
    	
    	String[] urlRex= url.split("\\.");
    	if(urlRex.length<2) {
    		return trustCert_test;
    	}
    	
    	if(urlRex[0].endsWith("tywl")) {
    		return trustCert_prod;
    	}else {
    		return trustCert_test;
    	}
    }
    

    /**
     * Built-in trust material: Base64 strings handed to TLSUtils.createSSLSocketFactory. This test
     * set has one entry and the production set below has three.
     */
    private String[] trustCert_test = {"MIIE3zCCAsegAwIBAgIQIBUE73ioT/uUtl5Th6tHXjANBgkqhkiG9w0BAQsFADBaMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRkwFwYDVQQDDBBDRkNBIEFDUyBURVNUIENBMB4XDTE1MTAyMjA2MzExNFoXDTM1MTAxNzA2MzExNFowXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBBQ1MgVEVTVCBPQ0EzMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL4/zA8dovZQ7egRQmhWR2R4Y53pVI7zRsvz/6nv6W7F35L5S4lyqT+1fyHrXe4VZVnMtiHDE6x0Ex0IkYhQ5gaep/GbfvGOZoP9keSccFfkS/yhuDyuN5Po2XvXhdxy88FBAlZEy2R04jYiZvSZiCKF1y0TngpXPF+qorQ0SUWwTWgrm3gwQMaHMTGLQ2tRHqQv9xBtsTlFw1dwNHPHUUtsUhwRPPGJ+m6nVRxrKDnVAFT3mtEpi7s48/AEdT8JxB8BZ0KfE48YcZ9GZ3EbiF465pQ4C2pUImo4dlJaVKVRjq3Myhe4YtFH0/oPw8OM41BGp3/OBUbaSzyI1kIqE5MCAwEAAaOBnTCBmjAfBgNVHSMEGDAWgBSTXOb+MzFPYTFWEYzMV8ec6AtG+TAPBgNVHRMBAf8EBTADAQH/MDcGA1UdHwQwMC4wLKAqoCiGJmh0dHA6Ly8yMTAuNzQuNDIuMy9BQ1NfQ0EvUlNBL2NybDEuY3JsMA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQUmj20rmVY+85aBXgmoG0rBIa6xuwwDQYJKoZIhvcNAQELBQADggIBAEBHxg3XmdRr7Oc4IdBtfx1uNEP4d9p8MNMyRlt0dk8FjvHPM+XO+8DSk5SzcHusbul+RR/PIkbHwcxVMMmBYO4wkWWhS3XfF+suwWK9BCjx4d+qqSa45APOgrohl8OfW1+08oPoafJyHOG0Uuz1iSSCQMOC+iAZNvC/vlDgZ8o1nvBYCWToFFEgjRou8y74xdsko6cMLqOHEKrPGcYTMRgOn71HC/N4t1GO0QNDArjWhuTTy9pjMcf2t2ulZUPgF8PGb6OR9h0/JyHfACyS54mBiK9ucFX0jetfj36lwHhfJ76LdgpGbmDH6ev1c96iQa56orC3nnOOa5JAcv8+OoG/ENyFWR5lWRycz8Q7wJ1vViLFkZw07KD8GSGDr7pJ5BjUxdB/IshzKpu/HxUtSavWzy4CnM2u/ukR5+pZGgfmQEwRam/5XkSPSjABtwa7ULuFEOXkKo6+UNAyPdYHMMccjqPwar2WPZgRbxMRtTGDF793LAImErdD0ksxq00zBI8hycGEXeEqsiOvuEttNVFWkY2XhvoCyH1s7I5DdSMhK08sHvJXY2F1r081G2J0UXM76VmvZ1HvdvSOgMDsp1CCN8yrMndQPB65c8vcUpGiChv2o0W5wrNHONSJLKXWlFIMIqOktMZfzA9Z8NIvSpEZibiYXHdzwHAjuB2fo6Zr"};
    private String[] trustCert_prod = {"MIIE3zCCAsegAwIBAgIQIBUE73ioT/uUtl5Th6tHXjANBgkqhkiG9w0BAQsFADBaMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRkwFwYDVQQDDBBDRkNBIEFDUyBURVNUIENBMB4XDTE1MTAyMjA2MzExNFoXDTM1MTAxNzA2MzExNFowXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBBQ1MgVEVTVCBPQ0EzMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL4/zA8dovZQ7egRQmhWR2R4Y53pVI7zRsvz/6nv6W7F35L5S4lyqT+1fyHrXe4VZVnMtiHDE6x0Ex0IkYhQ5gaep/GbfvGOZoP9keSccFfkS/yhuDyuN5Po2XvXhdxy88FBAlZEy2R04jYiZvSZiCKF1y0TngpXPF+qorQ0SUWwTWgrm3gwQMaHMTGLQ2tRHqQv9xBtsTlFw1dwNHPHUUtsUhwRPPGJ+m6nVRxrKDnVAFT3mtEpi7s48/AEdT8JxB8BZ0KfE48YcZ9GZ3EbiF465pQ4C2pUImo4dlJaVKVRjq3Myhe4YtFH0/oPw8OM41BGp3/OBUbaSzyI1kIqE5MCAwEAAaOBnTCBmjAfBgNVHSMEGDAWgBSTXOb+MzFPYTFWEYzMV8ec6AtG+TAPBgNVHRMBAf8EBTADAQH/MDcGA1UdHwQwMC4wLKAqoCiGJmh0dHA6Ly8yMTAuNzQuNDIuMy9BQ1NfQ0EvUlNBL2NybDEuY3JsMA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQUmj20rmVY+85aBXgmoG0rBIa6xuwwDQYJKoZIhvcNAQELBQADggIBAEBHxg3XmdRr7Oc4IdBtfx1uNEP4d9p8MNMyRlt0dk8FjvHPM+XO+8DSk5SzcHusbul+RR/PIkbHwcxVMMmBYO4wkWWhS3XfF+suwWK9BCjx4d+qqSa45APOgrohl8OfW1+08oPoafJyHOG0Uuz1iSSCQMOC+iAZNvC/vlDgZ8o1nvBYCWToFFEgjRou8y74xdsko6cMLqOHEKrPGcYTMRgOn71HC/N4t1GO0QNDArjWhuTTy9pjMcf2t2ulZUPgF8PGb6OR9h0/JyHfACyS54mBiK9ucFX0jetfj36lwHhfJ76LdgpGbmDH6ev1c96iQa56orC3nnOOa5JAcv8+OoG/ENyFWR5lWRycz8Q7wJ1vViLFkZw07KD8GSGDr7pJ5BjUxdB/IshzKpu/HxUtSavWzy4CnM2u/ukR5+pZGgfmQEwRam/5XkSPSjABtwa7ULuFEOXkKo6+UNAyPdYHMMccjqPwar2WPZgRbxMRtTGDF793LAImErdD0ksxq00zBI8hycGEXeEqsiOvuEttNVFWkY2XhvoCyH1s7I5DdSMhK08sHvJXY2F1r081G2J0UXM76VmvZ1HvdvSOgMDsp1CCN8yrMndQPB65c8vcUpGiChv2o0W5wrNHONSJLKXWlFIMIqOktMZfzA9Z8NIvSpEZibiYXHdzwHAjuB2fo6Zr",
    		"MIIDrzCCApegAwIBAgIQCDvgVpBCRrGhdWrJWZHHSjANBgkqhkiG9w0BAQUFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0wNjExMTAwMDAwMDBaFw0zMTExMTAwMDAwMDBaMGExCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5jb20xIDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsBCSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7PT19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQABo2MwYTAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUA95QNVbRTLtm8KPiGxvDl7I90VUwHwYDVR0jBBgwFoAUA95QNVbRTLtm8KPiGxvDl7I90VUwDQYJKoZIhvcNAQEFBQADggEBAMucN6pIExIK+t1EnE9SsPTfrgT1eXkIoyQY/EsrhMAtudXH/vTBH1jLuG2cenTnmCmrEbXjcKChzUyImZOMkXDiqw8cvpOp/2PV5Adg06O/nVsJ8dWO41P0jmP6P6fbtGbfYmbW0W5BjfIttep3Sp+dWOIrWcBAI+0tKIJFPnlUkiaY4IBIqDfv8NZ5YBberOgOzW6sRBc4L0na4UU+Krk2U886UAb3LujEV0lsYSEY1QSteDwsOoBrp+uvFRTp2InBuThs4pFsiv9kuXclVzDAGySj4dzp30d8tbQkCAUw7C29C79Fv1C5qfPrmAESrciIxpg0X40KPMbp1ZWVbd4=",
    		"MIIFCDCCA/CgAwIBAgIQBsk1GubwrG6wBvsMKqcyQTANBgkqhkiG9w0BAQsFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0yMDAzMTMxMjAwMDBaFw0zMDAzMTMxMjAwMDBaMEwxCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxJjAkBgNVBAMTHURpZ2lDZXJ0IFNlY3VyZSBTaXRlIENOIENBIEczMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8FvLH8zXOPwMrB5ZEdaUtfupXVj3ADIIt9uabxZnmnOJVeER4gBDBmuZ/5zvatiKLqzE05lw03rvSXjiWjAwGSZQWbxz4qUIxGxOpvypsW5tbvcnKkPG9vs2tj+u+KSKCCMA792c4rroXOBHjlQHl+ET+xnWc3nxobw7yL1vThEcBkCsLiu4BE5eETMzEpluZ5hVT31EISTkU+L2qoVPqvl2vCLKmb4iKJYHpGIm1qVGRgf54kxfhRl9rEu4k2rQeUaJh4r5dKz1y0TFBwLIAM4nwGVc61H5S874Mt1Zw5i2kxnRymMNg5FFuCkQFIrjUlFvlDohMoBNRvbtzHQAHQIDAQABo4IBzzCCAcswHQYDVR0OBBYEFETZyEozjtNSjaeSlGEfmsilt+zLMB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA4GA1UdDwEB/wQEAwIBhjAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwEgYDVR0TAQH/BAgwBgEB/wIBADAzBggrBgEFBQcBAQQnMCUwIwYIKwYBBQUHMAGGF2h0dHA6Ly9vY3NwLmRpZ2ljZXJ0LmNuMEAGA1UdHwQ5MDcwNaAzoDGGL2h0dHA6Ly9jcmwuZGlnaWNlcnQuY24vRGlnaUNlcnRHbG9iYWxSb290Q0EuY3JsMIHOBgNVHSAEgcYwgcMwgcAGBFUdIAAwgbcwKAYIKwYBBQUHAgEWHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwgYoGCCsGAQUFBwICMH4MfEFueSB1c2Ugb2YgdGhpcyBDZXJ0aWZpY2F0ZSBjb25zdGl0dXRlcyBhY2NlcHRhbmNlIG9mIHRoZSBSZWx5aW5nIFBhcnR5IEFncmVlbWVudCBsb2NhdGVkIGF0IGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9ycGEtdWEwDQYJKoZIhvcNAQELBQADggEBAIEbzergTPhY7dFwqeIB+fRlzYgIfo40x1uqb+sH3imvCC5V57mSVVPXwEe2hDHCpo2+zGGqot60EkVtLF0+bUpCXffc3mzVx6ti7GX+znUK5Vh41aoNy1AUara/iWQbcUXo32BrRPmXE+kMzt3VWxQE6ybPr/l4SAcusEOmuwCTzzkTRttvWCa9VLgY5SsZ0jIj+/eRvQJRxv8x24/HrTI95OMo+cTFs6iaigj+k85GmxtbpYEJJ4M8E6AtrBQ/i6/jhVY5RssEcxn0sUEvl8LpxnlrvyedD9l6digYDmB5jATBq8i8aaLiD7gyah3GHeziwuKmebv3CeTy44o+ORM="};

    
    

    /**
     * Sent as the decimal string of this value among the signed protocol fields; 0 unless
     * setTimestampOffset changes it.
     */
    private long timestampOffset = 0;


    /**
     * Every other constructor calls this one first, so the default headers are always in headerMap
     * before any field is set.
     */
    public DefaultHttpClient() {
        addDefaultHead();
    }

    public DefaultHttpClient(String appId) {
        this();
        this.appId = appId;
        this.signType = SignType.NONE.getValue();
        this.encryptType = EncryptTypeEnum.NONE.getValue();
    }

    public DefaultHttpClient(String appId, String appPrivateKey, String gatewayPublicKey) {
        this();
        this.appId = appId;
        this.appPrivateKey = appPrivateKey;
        this.gatewayPublicKey = gatewayPublicKey;
    }

    public DefaultHttpClient(String appId, String appPrivateKey, String gatewayPublicKey, String encryptKey) {
        this();
        this.appId = appId;
        this.appPrivateKey = appPrivateKey;
        this.gatewayPublicKey = gatewayPublicKey;
        this.encryptKey = encryptKey;
    }

    public DefaultHttpClient(String appId, String appPrivateKey,String appPrivateKeyPwd, String gatewayPublicKey, String encryptKey) {
        this();
        this.appId = appId;
        this.appPrivateKey = appPrivateKey;
        this.appPrivateKeyPwd = appPrivateKeyPwd;
        this.gatewayPublicKey = gatewayPublicKey;
        this.encryptKey = encryptKey;
    }

    /**
     * Uses put, so calling this again (as signAndEncry does) resets these three keys to their
     * defaults, overwriting a Content-Type, SDK version or User-Agent the caller set.
     */
    private void addDefaultHead() {
    	headerMap.put("Content-Type","application/json");
        String sdkVersion = Version.getVersion();
        headerMap.put(HeaderConst.SDK_VERION,sdkVersion);
        headerMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 Ares");
    }

    /**
     * headerMap is a TreeMap with natural ordering, so a null name throws NullPointerException. A
     * header whose name matches a signed protocol field is overwritten by the next sign call.
     */
    public DefaultHttpClient addHeader(String name, String value) {
        headerMap.put(name, value);
        return this;
    }

    /**
     * Copies every entry into the sorted header map, with the same null-key rule and the same
     * overwriting by later sign calls as addHeader.
     */
    public DefaultHttpClient addHeaders(Map<String, String> headers) {
        headerMap.putAll(headers);
        return this;
    }

    /**
     * Signing must come before encryption: sign reads bizContent while it is still plain text, so
     * the signature covers the plain body and the wire carries the ciphertext.
     */
    private DefaultHttpClient build() {
        sign();
        encrypt();
        return this;
    }

    /**
     * Uses the same condition as encrypt, so a client that sent plain bodies also reads reply
     * bodies as plain text and returns them unchanged.
     */
    private String decrypt(String data) {
        if (StrUtil.isEmpty(this.encryptKey) || EncryptTypeEnum.NONE.getValue().equalsIgnoreCase(this.encryptType)) {
            return data;
        }
       
        String dataAfterDecry = CryptoUtils.decryptStr(encryptType, encryptKey, data, tempMap);
        return dataAfterDecry;
    }

    /**
     * Replaces bizContent in place with the Base64 ciphertext; when encryption is off the field
     * keeps its plain text.
     */
    private void encrypt() {
        if (StrUtil.isNotEmpty(this.encryptKey) && !EncryptTypeEnum.NONE.getValue().equalsIgnoreCase(this.encryptType)) {
            String dataAfterEncry = CryptoUtils.encryptBase64(this.encryptType, this.encryptKey, this.bizContent, tempMap);
            bizContent = dataAfterEncry;
        }
    }

    /**
     * The file bytes are Base64-encoded first and that text is encrypted, which parseFileResponse
     * mirrors by Base64-decoding after decrypt. It returns null when encryption is off, but upload
     * calls it only after checking the same condition.
     */
    private String encrypt(byte[] fileByte) throws UnsupportedEncodingException {
        if (StrUtil.isNotEmpty(this.encryptKey) && !EncryptTypeEnum.NONE.getValue().equalsIgnoreCase(this.encryptType)) {
            return CryptoUtils.encryptBase64(this.encryptType, this.encryptKey, Base64.encode(fileByte), tempMap);
        }
        return null;
    }

    public Response execute(String url, Map<String, Object> bizContentMap) {
        // Serializes the map to JSON with hutool, so the signature and any encryption cover the
        // JSON text.
        String bodyStr = JSONUtil.toJsonStr(bizContentMap);
        return execute(url, bodyStr);
    }

    /**
     * Returns a Response in every case: the status and body are parsed when the server answers,
     * and exceptions are converted by ResponseUtils instead of being thrown.
     */
    public Response execute(String url, String bizContent) {
        this.bizContent = bizContent;
        build();
        try {

            HttpRequest request = new HttpRequest(url);

            // Configured method, POST by default; an unknown name throws IllegalArgumentException
            // here, which the last catch turns into a default error Response.
            request.setMethod(Method.valueOf(getMethod()));

            request.addHeaders(headerMap);
            request.setConnectionTimeout(connectTimeout);
            request.setReadTimeout(timeout);
            request.body(this.bizContent);
            // Plain http URLs keep hutool's default socket handling; only https ones get the
            // factory built from the selected certificates, and any checked exception from
            // TLSUtils ends in the last catch.
            if(sslFlag && url.startsWith("https")) {
                SSLSocketFactory sslSocketFactory = TLSUtils.createSSLSocketFactory("TLSv1.2",findTrustCerts(url));
                request.setSSLSocketFactory(sslSocketFactory);
            }

            // The proxy is used only when a host was given; proxyPort defaults to 0 when setProxy
            // was never called.
            if (StrUtil.isNotEmpty(proxyHost)) {
                InetSocketAddress addr = new InetSocketAddress(this.proxyHost, this.proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                request.setProxy(proxy);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("HTTP\u8bf7\u6c42\u5730\u5740\t\uff1a{}", url);
                logger.debug("HTTP\u8bf7\u6c42\u65b9\u6cd5\t\uff1a{}", request.getMethod());
                logger.debug("HTTP\u8bf7\u6c42\u5934\t\uff1a{}", request.headers());
                logger.debug("HTTP\u8bf7\u6c42\u539f\u6587\t\uff1a{}", bizContent);
                logger.debug("HTTP\u8bf7\u6c42\u4f53\t\uff1a{}", this.bizContent);
            }
            HttpResponse response = request.execute();

            return parseResponse(response);
        } catch (IORuntimeException e) {
            logger.info("e:{}", e);
            return ResponseUtils.parseIORuntimeException(e);
        } catch (HttpException e) {
            logger.info("e:{}", e);
            return ResponseUtils.HttpException(e);
        } catch (Exception e) {
            logger.info("e:{}", e);
            return ResponseUtils.DefaultException(e);
        }

    }
    public FileInfo download(String url){
        // Downloads with an empty body; build still runs, so the empty string is signed and, when
        // encryption is on, encrypted before sending.
        return download(url,"");
    }
    public File downloadToFile(String url,String filePath){
        // download throws ResponseRuntimeException on any rejected reply, so the file is written
        // only after every check in parseFileResponse passes.
        FileInfo fileInfo = download(url);

       return  FileUtil.writeBytes(fileInfo.getDatas(), filePath);
    }
    public File downloadToFile(String url,String filePath,String bizContent){
        FileInfo fileInfo = download(url,bizContent);
        return  FileUtil.writeBytes(fileInfo.getDatas(), filePath);
    }
    /**
     * Unlike execute, failures reach the caller as exceptions rather than as a Response, and the
     * reply goes through the file checks in parseFileResponse.
     */
    public FileInfo download(String url,String bizContent){
        this.bizContent = bizContent;
        build();
        try {
            HttpRequest request = new HttpRequest(url);
            request.setMethod(Method.valueOf(getMethod()));
            request.addHeaders(headerMap);
            request.setConnectionTimeout(connectTimeout);
            request.setReadTimeout(timeout);
            request.body(this.bizContent);
            if (StrUtil.isNotEmpty(proxyHost)) {
                InetSocketAddress addr = new InetSocketAddress(this.proxyHost, this.proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                request.setProxy(proxy);
            }
            // Applied to http and https URLs alike, using the "GMTLSV1.1" protocol name. If the
            // factory cannot be built the error is logged and the request goes ahead with hutool's
            // default socket handling.
            if(sslFlag){
                 SSLSocketFactory sslSocketFactory = null;
                try {
                    sslSocketFactory = TLSUtils.createSSLSocketFactory("GMTLSV1.1",findTrustCerts(url));
                    request.setSSLSocketFactory(sslSocketFactory);
                } catch (GeneralSecurityException e) {
                    logger .error("e\uff1a{}",e);
                } catch (IOException e) {
                    logger .error("e\uff1a{}",e);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("HTTP\u8bf7\u6c42\u5730\u5740\t\uff1a{}", url);
                logger.debug("HTTP\u8bf7\u6c42\u65b9\u6cd5\t\uff1a{}", request.getMethod());
                logger.debug("HTTP\u8bf7\u6c42\u5934\t\uff1a{}", request.headers());
                logger.debug("HTTP\u8bf7\u6c42\u539f\u6587\t\uff1a{}", bizContent);
                logger.debug("HTTP\u8bf7\u6c42\u4f53\t\uff1a{}", this.bizContent);
            }

            HttpResponse response = request.execute();

            return parseFileResponse(response);
        } catch (RuntimeException e) {
            throw e;
        }

    }

    /**
     * Sends the file as one multipart form field. The signature covers the MD5 of the raw bytes,
     * never the encrypted form, so the gateway can check it after decrypting.
     */
    public Response upload(String url, String name, String fileName, byte[] fileBytes) {
        try {
        	// Must run before the request is built so that the file MD5, its signature and the
        	// protocol fields are already in headerMap when the headers are copied.
        	sign(fileBytes);


            HttpRequest request = null;

            logger.debug("fileBytes:{}", fileBytes);
            // The multipart content is encrypted only when the key and type are non-empty and the
            // type is not NONE. In that case the field holds the UTF-8 bytes of Base64 ciphertext
            // taken over the Base64 of the file; in every other case it holds the raw bytes.
            if (StrUtil.isNotEmpty(this.encryptKey) && StrUtil.isNotEmpty(this.encryptType)) {
                if (!EncryptTypeEnum.NONE.getValue().equalsIgnoreCase(this.encryptType)) {
                    String enctryFile = encrypt(fileBytes);
                    request = HttpRequest.post(url).form(name, enctryFile.getBytes("UTF-8"), fileName);
                    logger.debug("enctryFile:{}", enctryFile);
                } else {
                    request = HttpRequest.post(url).form(name, fileBytes, fileName);
                }
            } else {
                request = HttpRequest.post(url).form(name, fileBytes, fileName);
            }

            // hutool's post(url) starts the request as POST; this replaces that with the
            // configured method, which is POST unless setMethod changed it.
            request.setMethod(Method.valueOf(getMethod()));
            request.addHeaders(headerMap);
            request.setConnectionTimeout(connectTimeout);
            request.setReadTimeout(timeout);

            if (StrUtil.isNotEmpty(proxyHost)) {
                InetSocketAddress addr = new InetSocketAddress(this.proxyHost, this.proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                request.setProxy(proxy);
            }

            // As in download, the factory uses "GMTLSV1.1" and is applied whatever the scheme; a
            // failure here is caught below and returned as a default error Response.
            if (sslFlag) {
                SSLSocketFactory sslSocketFactory = TLSUtils.createSSLSocketFactory("GMTLSV1.1",findTrustCerts(url));
                request.setSSLSocketFactory(sslSocketFactory);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("HTTP\u8bf7\u6c42\u5730\u5740\t\uff1a{}", url);
                logger.debug("HTTP\u8bf7\u6c42\u65b9\u6cd5\t\uff1a{}", request.getMethod());
                logger.debug("HTTP\u8bf7\u6c42\u5934\t\uff1a{}", request.headers());
                logger.debug("HTTP\u8bf7\u6c42\u539f\u6587\t\uff1a{}", bizContent);
                logger.debug("HTTP\u8bf7\u6c42\u4f53\t\uff1a{}", bizContent);
            }
            HttpResponse response = request.execute();

            return parseResponse(response);
        } catch (IORuntimeException e) {
            return ResponseUtils.parseIORuntimeException(e);
        } catch (HttpException e) {
            return ResponseUtils.HttpException(e);
        } catch (Exception e) {
            return ResponseUtils.DefaultException(e);
        }

    }

    public Response upload(String url, String name, String fileName, File file) {
        // Reads the whole file into memory. This runs outside the try block of the byte-array
        // overload, so a read failure reaches the caller as hutool's IORuntimeException.
        byte[] fileBytes = FileUtil.readBytes(file);
        
        return upload(url,name, fileName, fileBytes);
    }

    public Response upload(String url, String name, String fileName, String filePath) {
        // Only wraps the path; a missing file shows up as a read failure in the File overload.
        File file = new File(filePath);
        return upload(url,  name, fileName, file);
    }

    /**
     * Returns the HTML without contacting the server. The form carries the live header map,
     * signature fields included, and the encrypted body, and the charset is fixed at UTF-8.
     */
    public String createAutoFormSubmitHtml(String url, String prodCode, String bizContent) {
        this.bizContent = bizContent;
        build();
        return createAutoFormSubmitHtml(url, getHeaderMap(), this.bizContent, prodCode, "UTF-8");
    }

    /**
     * Signs and encrypts like execute, then posts the form-encoded header JSON, body and product
     * code through HttpURLConnection and returns the raw response text, without decryption or
     * signature checks.
     */
    public String createUrl(String url, String prodCode, String bizContent) throws IOException {
        this.bizContent = bizContent;
        build();

        return createUrl(url, getHeaderMap(), this.bizContent, prodCode, "UTF-8");
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPrivateKey() {
        return appPrivateKey;
    }

    public String getBizContent() {
        return bizContent;
    }

    public String getCharset() {
        return charset;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public String getFormat() {
        return format;
    }

    public String getGatewayPublicKey() {
        return gatewayPublicKey;
    }

    public String getHeader(String name) {
        // Absent names give an empty string rather than null.
        String value = headerMap.get(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public Map<String, String> getHeaderMap() {
        // Returns the live map rather than a copy, so changes made through it apply to every later
        // request.
        return headerMap;
    }

    public String getSignType() {
        return signType;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getMethod() {
        return method;
    }

    public DefaultHttpClient setMethod(String method) {
        this.method = method;
        return this;
    }

    public long getTimestampOffset() {
        return timestampOffset;
    }

    /**
     * The value is sent among the signed protocol fields, so it must match what the gateway
     * expects or verification there fails.
     */
    public DefaultHttpClient setTimestampOffset(long timestampOffset) {
        this.timestampOffset = timestampOffset;
        return this;
    }


    public String getAppPrivateKeyPwd() {
        return appPrivateKeyPwd;
    }

    public void setAppPrivateKeyPwd(String appPrivateKeyPwd) {
        this.appPrivateKeyPwd = appPrivateKeyPwd;
    }

    /**
     * Only statuses from 200 to 399 are parsed; for example 302 takes the success path and 500
     * gets a default error. Within the success path the body is decrypted first and then verified,
     * so the signature is checked against plain text.
     */
    private Response parseResponse(HttpResponse response) {
        int httpStatus = response.getStatus();

        if (logger.isDebugEnabled()) {
            logger.debug("HTTP\u54cd\u5e94\u7801\t\uff1a{}", httpStatus);
            logger.debug("HTTP\u54cd\u5e94\u5934\t\uff1a{}", response.headers());
            logger.debug("HTTP\u54cd\u5e94\u4f53\t\uff1a{}", response.body());
        }
        if (200 <= httpStatus && httpStatus < 400) {
            String body = response.body();
            
            // hutool's toBoolean gives false for a missing header, so by default the reply is
            // decrypted and its signature checked.
            boolean skipEncrypt = BooleanUtil.toBoolean(response.header("x-gw-skip-encrypt"));
            boolean skipSign = BooleanUtil.toBoolean(response.header("x-gw-skip-sign"));
            if(skipEncrypt==false){
                body = decrypt(body);
                logger.debug("HTTP\u54cd\u5e94\u4f53\u89e3\u5bc6\t\uff1a{}", body);
            }
            
            
            if(skipSign==false){
                String signStr = response.header(HeaderConst.SIGN);
                // validate approves without any check when this client has signing turned off, so
                // an unsigned reply passes in that case.
                boolean valid = validate(signStr, body);
                if (!valid) {
                    return ResponseUtils.errorResponse(ErrorCodeEnum.VALIDATE_FAIL);
                }
            }

            Response rsp = ResponseUtils.parse(body);
            rsp.setHttpStatus(httpStatus);
            // A successful reply the gateway chose not to sign is rejected when this client signs
            // its own requests. Error replies pass through as parsed. For example, with signType
            // set to something other than NONE and x-gw-skip-sign true, a success body becomes
            // RESPONSE_ILLEGAL.
            if(rsp.isSuccess() && skipSign && StrUtil.isNotEmpty(signType)&&!SignType.NONE.getValue().equalsIgnoreCase(signType)){
                return ResponseUtils.errorResponse(ErrorCodeEnum.RESPONSE_ILLEGAL);
            }
            
            return rsp.setHeader(response.headers());
        } else {
            // The body is not read on this path; the caller gets only the status code and headers
            // on a default error.
            return ResponseUtils.errorResponse(ErrorCodeEnum.DEFAULT_ERROR)
                    .setHttpStatus(httpStatus)
                    .setHeader(response.headers());
        }
    }
    /**
     * Returns the file bytes, MD5 and name, or throws ResponseRuntimeException whose message is
     * the numeric error code as text.
     */
    private FileInfo parseFileResponse(HttpResponse response) {
        int httpStatus = response.getStatus();

        FileInfo fileInfo = new FileInfo();
        if (logger.isDebugEnabled()) {
            logger.debug("HTTP\u54cd\u5e94\u7801\t\uff1a{}", httpStatus);
            logger.debug("HTTP\u54cd\u5e94\u5934\t\uff1a{}", response.headers());
            logger.debug("HTTP\u54cd\u5e94\u4f53\t\uff1a{}", response.body());
        }
        if (200 <= httpStatus && httpStatus < 400) {
            String body = response.body();
            byte[] bodyBytes = response.bodyBytes();
            boolean skipEncrypt = BooleanUtil.toBoolean(response.header("x-gw-skip-encrypt"));
            boolean skipSign = BooleanUtil.toBoolean(response.header("x-gw-skip-sign"));
            String md5 = response.header("x-gw-file-md5");
            String fileName = response.header("x-gw-file-name");
            if(skipEncrypt==false){
                body = decrypt(body);
                logger.debug("HTTP\u54cd\u5e94\u4f53\u89e3\u5bc6\t\uff1a{}", body);
                // Reverses encrypt(byte[]): the decrypted text is Base64 of the file, so the raw
                // body bytes are replaced by its decoded form.
                bodyBytes  = Base64.decode(body);
            }
           
            
            // The signature covers the x-gw-file-md5 header value, not the bytes; the bytes are
            // tied to it by the MD5 check below.
            if(skipSign==false){
                String signStr = response.header("x-gw-file-md5-sign");
                boolean valid = validate(signStr, md5);
                if (!valid) {
                    throw new ResponseRuntimeException(ErrorCodeEnum.FILE_VALIDATE_FAIL.getValue().toString());
                }
            } else if (StrUtil.isNotEmpty(signType) && !SignType.NONE.getValue().equalsIgnoreCase(signType) && StrUtil.isNotEmpty(appPrivateKey)) {
                throw new ResponseRuntimeException(ErrorCodeEnum.FILE_VALIDATE_FAIL.getValue().toString());
            }
            
            // Hashes the final bytes (after decryption) and compares them case-insensitively with
            // the header. If the x-gw-file-md5 header is missing, the comparison is against null,
            // which fails, and FILE_MD5_VALIDATE_FAIL is thrown.
            if (bodyBytes!=null){
                String nowMD5 = DigestUtils.md5Hex(bodyBytes);
                if(!nowMD5.equalsIgnoreCase(md5)){
                    throw new ResponseRuntimeException(ErrorCodeEnum.FILE_MD5_VALIDATE_FAIL.getValue().toString());
                }
            }
            fileInfo.setDatas(bodyBytes);
            fileInfo.setMd5(md5);
            fileInfo.setFileName(fileName);

            return fileInfo;
        } else {
            // For example, a 404 throws FILE_NOT_FOUND, while 403 or 500 throw FILE_DOWNLOAD_FAIL.
            if(httpStatus==404){
                throw new ResponseRuntimeException(ErrorCodeEnum.FILE_NOT_FOUND.getValue().toString());
            }
            throw new ResponseRuntimeException(ErrorCodeEnum.FILE_DOWNLOAD_FAIL.getValue().toString());
        }
    }

    public DefaultHttpClient setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public DefaultHttpClient setAppPrivateKey(String appPrivateKey) {
        this.appPrivateKey = appPrivateKey;
        return this;
    }

    public DefaultHttpClient setBizContent(String bizContent) {
        this.bizContent = bizContent;
        return this;
    }

    /**
     * The charset only travels as a signed protocol field in the headers; the enum overload stores
     * its string value.
     */
    public DefaultHttpClient setCharset(Charset charset) {
        this.charset = charset.getValue();
        return this;
    }

    public DefaultHttpClient setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public DefaultHttpClient setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public DefaultHttpClient setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
        return this;
    }
    public DefaultHttpClient setEncryptType(EncryptTypeEnum encryptType) {
        this.encryptType = encryptType.getValue();
        return this;
    }

    public DefaultHttpClient setEncryptType(EncryptType encryptType) {
        this.encryptType = encryptType.getValue();
        return this;
    }

    public DefaultHttpClient setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public DefaultHttpClient setFormat(Format format) {
        this.format = format.getValue();
        return this;
    }

    public DefaultHttpClient setFormat(String format) {
        this.format = format;
        return this;
    }

    public DefaultHttpClient setGatewayPublicKey(String gatewayPublicKey) {
        this.gatewayPublicKey = gatewayPublicKey;
        return this;
    }

    public DefaultHttpClient setSignType(SignType signType) {
        this.signType = signType.getValue();
        return this;
    }

    public DefaultHttpClient setSignType(String signType) {
        this.signType = signType;
        return this;
    }

    public DefaultHttpClient setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * An empty host turns the proxy off again, because every request method checks
     * isNotEmpty(proxyHost).
     */
    public DefaultHttpClient setProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        return this;
    }

    /**
     * Always writes the eight protocol fields to headerMap, with a fresh UUID message id and the
     * current time from DateUtil.now, so every call gets new values. The signature and the sign
     * header are added only when signing is enabled.
     */
    private void sign() {
        Map<String, String> signMap = new TreeMap<>();
        signMap.put(HeaderConst.APP_ID, this.appId);
        String msgId = IdUtil.fastUUID();
        signMap.put(HeaderConst.MSG_ID, msgId);
        signMap.put(HeaderConst.ENCRYPT_TYPE, this.encryptType);
        signMap.put(HeaderConst.SIGN_TYPE, this.signType);
        String timestamp = DateUtil.now();
        signMap.put(HeaderConst.TIMESTAMP, timestamp);
        signMap.put(HeaderConst.TIMESTAMP_OFFSET, String.valueOf(timestampOffset));
        signMap.put(HeaderConst.FORMAT, this.format);
        signMap.put(HeaderConst.CHARSET, this.charset);
        // Signing needs a non-empty signType other than NONE and a non-empty private key.
        // Otherwise no sign header is set in this call, though the protocol fields are still sent.
        if (StrUtil.isNotEmpty(this.signType) && !SignType.NONE.getValue().equalsIgnoreCase(this.signType) && StrUtil.isNotEmpty(appPrivateKey)) {
            signMap.put(HeaderConst.BIZ_CONTENT, this.bizContent);

            Set<String> keys = signMap.keySet();
            StringBuffer sb = new StringBuffer(10);

            // Joins the entries in sorted key order as key=value&, with no encoding, so the
            // gateway must rebuild exactly this string; for example {a=1, b=2} gives "a=1&b=2&"
            // before the trim below.
            for (String key : keys) {
                String value = signMap.get(key);
                String kv = String.format("%s=%s&", key, value);
                sb.append(kv);
            }

            // Drops the trailing '&' left by the loop; the buffer is never empty here because at
            // least nine fields were added.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            
            
            this.sign = CryptoUtils.sign(this.signType, appPrivateKey, sb.toString(), appPrivateKeyPwd);
            
            logger.debug("\u7b7e\u540d\u4fe1\u606f\uff1a{}", sb.toString());

            // The body is signed but must not become a header, so it is removed before signMap is
            // copied into headerMap.
            signMap.remove(HeaderConst.BIZ_CONTENT);
            headerMap.put(HeaderConst.SIGN, this.sign);
        }
        addHeaders(signMap);
    }
    
    /**
     * Same field set as sign(), except the hex MD5 of the raw file bytes replaces the body. That
     * MD5 stays in signMap, so it is also sent as the x-gw-file-md5 header, and the signature goes
     * in x-gw-file-md5-sign.
     */
    private void sign(byte[] data) {
        Map<String, String> signMap = new TreeMap<>();
        signMap.put(HeaderConst.APP_ID, this.appId);
        String msgId = IdUtil.fastUUID();
        signMap.put(HeaderConst.MSG_ID, msgId);
        signMap.put(HeaderConst.ENCRYPT_TYPE, this.encryptType);
        signMap.put(HeaderConst.SIGN_TYPE, this.signType);
        String timestamp = DateUtil.now();
        signMap.put(HeaderConst.TIMESTAMP, timestamp);
        signMap.put(HeaderConst.TIMESTAMP_OFFSET, String.valueOf(timestampOffset));
        signMap.put(HeaderConst.FORMAT, this.format);
        signMap.put(HeaderConst.CHARSET, this.charset);
        if (StrUtil.isNotEmpty(this.signType) && !SignType.NONE.getValue().equalsIgnoreCase(this.signType) && StrUtil.isNotEmpty(appPrivateKey)) {
        	 String nowMD5 = DigestUtils.md5Hex(data);
        	 signMap.put("x-gw-file-md5", nowMD5);
            Set<String> keys = signMap.keySet();
            StringBuffer sb = new StringBuffer(10);

            for (String key : keys) {
                String value = signMap.get(key);
                String kv = String.format("%s=%s&", key, value);
                sb.append(kv);
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            
            
            this.sign = CryptoUtils.sign(this.signType, appPrivateKey, sb.toString(), appPrivateKeyPwd);
            
            logger.debug("\u7b7e\u540d\u4fe1\u606f\uff1a{}", sb.toString());

            headerMap.put("x-gw-file-md5-sign", sign);
        }
        addHeaders(signMap);
    }

    /**
     * Returns true without checking when this client's own signing is off. The check is decided by
     * signType and the app private key, while the verification itself uses the gateway public key.
     */
    private boolean validate(String signStr, String srcData) {

        if (StrUtil.isEmpty(this.signType) || SignType.NONE.getValue().equalsIgnoreCase(this.signType) || StrUtil.isEmpty(appPrivateKey)) {
            return true;
        }
        
        return CryptoUtils.validate(signType, gatewayPublicKey, signStr, srcData);
    }

    /**
     * Builds a page that posts the header JSON, body and product code as hidden fields as soon as
     * it loads. Each value passes through HtmlUtil.escape before it is placed in an attribute.
     */
    public static String createAutoFormSubmitHtml(String reqUrl, Map<String, String> header, String bizContent, String prodCode, String charsetName) {

        StringBuffer sf = new StringBuffer();
        String headerStr = mapToJsonString(header);
        sf.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\"/></head><body>");
        sf.append("<form id=\"pay_form\" action=\"" + HtmlUtil.escape(reqUrl) + "\" method=\"post\">");
        sf.append("<input type=\"hidden\" name=\"header\" id=\"header\" value='" + HtmlUtil.escape(headerStr) + "'/>");
        sf.append("<input type=\"hidden\" name=\"bizContent\" id=\"bizContent\" value='" + HtmlUtil.escape(bizContent) + "'/>");
        sf.append("<input type=\"hidden\" name=\"prodCode\" id=\"prodCode\" value=\"" + HtmlUtil.escape(prodCode) + "\"/>");
        sf.append("</form>");
        sf.append("</body>");
        sf.append("<script type=\"text/javascript\">");
        sf.append("document.all.pay_form.submit();");
        sf.append("</script>");
        sf.append("</html>");
        return sf.toString();
    }

    public static String createUrl(String reqUrl, Map<String, String> header, String bizContent, String prodCode, String charsetName) throws IOException {


        // The body and header JSON are URL-encoded as UTF-8, while prodCode is added as given, so
        // it must already be valid in a form-encoded string.
        bizContent = URLEncoder.encode(bizContent, "UTF-8");

        String headerStr = mapToJsonString(header);
        headerStr = URLEncoder.encode(headerStr, "UTF-8");
        String params = "header=" + headerStr + "&bizContent=" + bizContent + "&prodCode=" + prodCode;

        URL url = new URL(reqUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = params.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            os.flush();
        }

        // getInputStream throws IOException for error statuses, which leaves this method through
        // its throws clause. readLine drops line breaks, so a multi-line reply comes back joined
        // into one line.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charsetName));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        System.out.println(response.toString());

        connection.disconnect();
        return response.toString();
    }

    /**
     * Writes a flat JSON object, skipping null and empty values and copying names and values
     * between quotes as they are. For example {A=1, B=""} gives "{\"A\":\"1\"}"; if every value is
     * empty the buffer is only "{", so nothing is trimmed and the result is "{}".
     */
    public static String mapToJsonString(Map<String, String> header) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        if (header != null && !header.isEmpty()) {
            Set<String> keys = header.keySet();
            for (String name : keys) {
                String value = header.get(name);
                if (value != null && !value.isEmpty()) {
                    buffer.append("\"").append(name).append("\"").append(":").append("\"").append(value).append("\",");
                }
            }
            int len = buffer.length();
            if (len > 1) {
                buffer.deleteCharAt(len - 1);
            }
        }
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Prepares a signature and body for the caller to send through their own channel. It returns
     * an empty map when signing is off, because both result entries are filled only inside the
     * signing branch.
     */
    public Map createSignAndEnctry(String bizContent) {
        this.bizContent = bizContent;
        Map resultMap = signAndEncry();
        return resultMap;

    }

    /**
     * Unlike sign(), this signs the JSON text of every header entry plus the protocol fields and
     * the body, and makes that JSON the new bizContent. Encryption runs only inside the signing
     * branch.
     */
    private Map signAndEncry() {
        Map<String, String> resultMap = new HashMap<>();
        Map<String, String> signMap = new TreeMap<>();

        // Restores the default headers before they are copied, so the signed JSON always contains
        // them with their default values.
        addDefaultHead();
        // Copies every header currently in the map, including the sign header and fields left by
        // an earlier request, so they become part of the signed text.
        signMap.putAll(headerMap);
        signMap.put(HeaderConst.APP_ID, this.appId);
        String msgId = IdUtil.randomUUID();
        signMap.put(HeaderConst.MSG_ID, msgId);
        signMap.put(HeaderConst.ENCRYPT_TYPE, this.encryptType);
        signMap.put(HeaderConst.SIGN_TYPE, this.signType);
        String timestamp = DateUtil.now();
        signMap.put(HeaderConst.TIMESTAMP, timestamp);
        signMap.put(HeaderConst.TIMESTAMP_OFFSET, String.valueOf(timestampOffset));
        signMap.put(HeaderConst.FORMAT, this.format);
        signMap.put(HeaderConst.CHARSET, this.charset);
        if (StrUtil.isNotEmpty(this.signType) && !SignType.NONE.getValue().equalsIgnoreCase(this.signType) && StrUtil.isNotEmpty(appPrivateKey)) {
            signMap.put(HeaderConst.BIZ_CONTENT, this.bizContent);
            JSONObject signInfo = new JSONObject();

            Set<String> keys = signMap.keySet();
            for (String key : keys) {
                String value = signMap.get(key);
                signInfo.put(key, value);
            }
            String signStr = "";
            if (!signInfo.isEmpty()) {
                signStr = signInfo.toString();
            }
            this.sign = CryptoUtils.sign(this.signType, appPrivateKey, signStr, appPrivateKeyPwd);
            logger.debug("\u7b7e\u540d\u4fe1\u606f\uff1a{}", signStr.toString());
            this.bizContent = signStr.toString();
            if (StrUtil.isNotEmpty(this.encryptKey) && !EncryptTypeEnum.NONE.getValue().equalsIgnoreCase(this.encryptType)) {
                String dataAfterEncry = CryptoUtils.encryptBase64(this.encryptType, this.encryptKey, this.bizContent, tempMap);
                this.bizContent = dataAfterEncry;
            }
            // The "encrypt" entry holds the signed JSON as ciphertext when encryption is on and as
            // plain JSON when it is off.
            resultMap.put("sign", sign);
            resultMap.put("encrypt", bizContent);
        }
        return resultMap;
    }
}
