/*
 * Names the transport schemes a connection can use and creates the unconnected socket for each.
 * schemeOf turns a scheme string into a constant by matching the protocol string rather than the
 * constant name. create returns a plain Socket for TCP, UNKNOWN and HTTP, and an SSLSocket for
 * every other constant. When no SSLContext is supplied, create builds one through getTLSContext
 * or, for GM_SSL, through getGMSSLContext; both load their JSSE provider by class name through
 * reflection.
 */
package cn.lanriza.api.net;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * 连接协议
 *
 */
public enum ConnectionProtocol {

    UNKNOWN("UNKNOWN"),
    TCP("TCP"),
    HTTP("HTTP"),
    HTTPS("HTTPS"),
    SECRET("SECRET"),
    TLS("TLS"),
    TLS10("TLSv1.0"),
    TLS11("TLSv1.1"),
    TLS12("TLSv1.2"),
    TLS13("TLSv1.3"),
    GM_SSL("GMSSL"),
    ;

    private final String protocol;

    ConnectionProtocol(String protocol){
        this.protocol = protocol;
    }

    public String protocol(){
        return this.protocol;
    }

    /**
     * The socket is created unconnected. Caller-supplied suites take precedence, GM_SSL otherwise
     * gets one fixed suite, and the other TLS constants keep the context's defaults.
     */
    Socket create(SSLContext context, String[] cipherSuits) throws IOException {
        switch (this){
            case TCP:
            case UNKNOWN:
            case HTTP:
                return new Socket();
            default:
                if(context==null){
                    context = this == GM_SSL ? getGMSSLContext() :getTLSContext();
                }
                SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket();
                if(cipherSuits != null && cipherSuits.length>0){
                    // 指定算法套件
                    socket.setEnabledCipherSuites(cipherSuits);
                } else if(GM_SSL == this){
                    // 推荐使用的gm-ssl套件
                    socket.setEnabledCipherSuites(new String[]{"TLS_ECC_WITH_SM4_128_CBC_SM3"});
                }
                return socket;
        }
    }

    /**
     * Null or blank gives TCP; otherwise a case-insensitive match on the protocol string decides,
     * and no match gives UNKNOWN. Examples: "https" gives HTTPS and "tlsv1.2" gives TLS12, but
     * "TLS12" gives UNKNOWN because only the string "TLSv1.2" matches.
     */
    static ConnectionProtocol schemeOf(String scheme){

        if(scheme==null || scheme.trim().length()==0)
            return TCP;

        for (ConnectionProtocol protocol : values())
            if (protocol.protocol.equalsIgnoreCase(scheme))
                return protocol;

        return UNKNOWN;
    }

    /**
     * Loads the Bouncy Castle JSSE provider reflectively, so it is only needed at run time when a
     * TLS socket is built without a caller context. The inner catch takes any failure, including
     * an unavailable protocol or random algorithm, and reports it as a load failure. Only
     * context.init errors reach the outer catch.
     */
    SSLContext getTLSContext() throws IOException {
        try {
            String providerClassName = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";
            Class<?> providerClass;
            Provider provider;
            SSLContext context;
            SecureRandom random;
            try {
                providerClass = Class.forName(providerClassName);
                provider = (Provider) providerClass.newInstance();
                // The enum's protocol string names the context; HTTPS and SECRET take the
                // provider's TLS context, and TLSv1.0 its "TLSv1".
                context = SSLContext.getInstance(this == TLS10 ? "TLSv1"
                        : this == HTTPS || this == SECRET ? "TLS" : this.protocol(), provider);
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (Exception e){
                String error = "Can not load " + providerClassName;
                throw ExceptionHelper.create(new IOException(error), e);
            }
            // Null key and trust managers leave them to the provider's defaults.
            context.init(null, null, random);
            return context;
        } catch (GeneralSecurityException e) {
            throw ExceptionHelper.create(new IOException("Create TLS failed"), e);
        }
    }

    /**
     * Same shape as getTLSContext, but it loads two providers by class name: the context comes
     * from the first and the SecureRandom from the second. A failure loading either class or
     * getting either instance yields the load-failure IOException.
     */
    SSLContext getGMSSLContext() throws IOException {
        try {
            String providerClassName = "cn.lanriza.security.tls.jsse.provider.UnionJsseProvider";
            String cryptoProviderClassName = "cn.lanriza.security.tls.jsse.provider.UnionCryptoProvider";
            Class<?> providerClass, cryptoProviderClass;
            Provider provider, cryptoProvider;
            SSLContext context;
            SecureRandom random;
            try {
                providerClass = Class.forName(providerClassName);
                provider = (Provider) providerClass.newInstance();
                cryptoProviderClass = Class.forName(cryptoProviderClassName);
                cryptoProvider = (Provider) cryptoProviderClass.newInstance();

                context = SSLContext.getInstance(GM_SSL.protocol(), provider);
                random = SecureRandom.getInstance("URNG", cryptoProvider);
            } catch (Exception e){
                String error = "Can not load class " + providerClassName +", Please confirm whether the dependency security-tls exists";
                IOException exception = new IOException(error);
                throw ExceptionHelper.create(exception, e);
            }
            context.init(null, null, random);
            return context;
        } catch (GeneralSecurityException e) {
            throw ExceptionHelper.create(new IOException("Create GM-TLS failed"), e);
        }
    }

}
